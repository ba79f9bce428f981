// Stand-in for the platform's operation service: runs an operation through the host's operation runner.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] bills,
                                                 OperateOption option) {
        return Operations.run(operationKey, entityName, bills, option == null ? OperateOption.create() : option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
                                                 OperateOption option) {
        return Operations.run(operationKey, entityName, Operations.load(entityName, pks),
            option == null ? OperateOption.create() : option);
    }
}
