// Stand-in for the platform's operation a screen runs: its key (the source of the screen's operation events).
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private final String operateKey;
    private kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The option the operation runs with: plug-ins set variables on it before it runs. */
    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }

    public void setOption(kd.bos.dataentity.OperateOption option) {
        this.option = option;
    }
}
