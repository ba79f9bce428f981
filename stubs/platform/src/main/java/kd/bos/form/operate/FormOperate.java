// Stand-in for the platform's operation a form runs with its options (the source of a list's operation events).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    private final OperateOption option;

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey);
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
