// Stand-in for the AR/AP module's operation utilities: whether the current user may run an operation on an entity, and the buttons a bill screen or list opened from another application hides.
package kd.fi.arapcommon.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.enums.BillOperationEnum;

public class OperationUtils {

    /** Checks the operation's permission item for the current user in the current org. */
    public static boolean hasOperationPermission(String appId, String entityId, BillOperationEnum operation) {
        RequestContext context = RequestContext.get();
        return PermissionServiceHelper.checkPermission(context.getCurrUserId(), "DIM_ORG", context.getOrgId(), appId,
            entityId, operation.getPermItemId()) != 0;
    }

    /**
     * On a bill screen opened from another application than the entity's own ("ap" for "ap_"
     * entities, "ar" for "ar_"), hides the buttons that carry the bill on into its own
     * application's business: pay apply, push, write-off, liquidation and transfers.
     */
    public static void setButtonUnvisibleByAppId(String entityName, IFormView view) {
        String appId = view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
        int cut = entityName == null ? -1 : entityName.indexOf('_');
        if (appId == null || appId.isEmpty() || cut < 0 || appId.equals(entityName.substring(0, cut))) {
            return;
        }
        view.setVisible(Boolean.FALSE, "payapply", "push", "tblwriteoff", "liquidate", "transferpay", "transferall");
    }

    /**
     * The list's counterpart of setButtonUnvisibleByAppId: on a list opened from another
     * application than the entity's own, hides the toolbar buttons that carry the selected bills on
     * into their own application's business: pay apply, push, write-off, manual settlement,
     * liquidation and transfers.
     */
    public static void setListButtonUnvisibleByAppId(String entityName, IFormView view) {
        String appId = view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
        int cut = entityName == null ? -1 : entityName.indexOf('_');
        if (appId == null || appId.isEmpty() || cut < 0 || appId.equals(entityName.substring(0, cut))) {
            return;
        }
        view.setVisible(Boolean.FALSE, "tblpushpayapply", "tblpush", "tblwriteoff", "handsettle", "tblliquidate",
            "tbltransferpay", "tbltransferall");
    }
}
