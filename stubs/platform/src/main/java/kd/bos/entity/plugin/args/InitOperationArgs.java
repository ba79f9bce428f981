// Stand-in for the platform's arguments when an operation plug-in starts.
package kd.bos.entity.plugin.args;

public class InitOperationArgs {

    private final String operationKey;

    public InitOperationArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
