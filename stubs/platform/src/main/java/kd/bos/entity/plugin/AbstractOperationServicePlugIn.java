// Stand-in for the platform's base of operation plug-ins: the events an operation fires, in order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    private String operateKey;
    private OperateOption option;
    private OperationResult operationResult;
    private MainEntityType billEntityType;

    /** Set by the host's operation runner before it fires the events. */
    public void setContext(String operateKey, OperateOption option, OperationResult operationResult,
                           MainEntityType billEntityType) {
        this.operateKey = operateKey;
        this.option = option;
        this.operationResult = operationResult;
        this.billEntityType = billEntityType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public void initialize(InitOperationArgs e) {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
