// Stand-in for the AR/AP module's operation utilities: whether the current user may run an operation on an entity.
package kd.fi.arapcommon.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.enums.BillOperationEnum;

public class OperationUtils {

    /** Checks the operation's permission item for the current user in the current org. */
    public static boolean hasOperationPermission(String appId, String entityId, BillOperationEnum operation) {
        RequestContext context = RequestContext.get();
        return PermissionServiceHelper.checkPermission(context.getCurrUserId(), "DIM_ORG", context.getOrgId(), appId,
            entityId, operation.getPermItemId()) != 0;
    }
}
