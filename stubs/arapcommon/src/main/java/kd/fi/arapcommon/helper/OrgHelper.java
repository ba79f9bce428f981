// Stand-in for the AR/AP module's org helper: the orgs ("bos_org") a user may work in, by org attribute, permission and initial settings.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {

    /**
     * The orgs whose boolean attribute (for example "fisaccounting") is set and in which the user
     * holds the permission item on the entity in the application, as rows of id, number and name.
     */
    public static DynamicObjectCollection getAuthorizedBankOrgByAppId(Long userId, String appId, String entityId,
                                                                      String permissionItem, String attributes) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name",
            new QFilter[] {new QFilter(attributes, "=", Boolean.TRUE)}, "number");
        orgs.removeIf(org -> !permitted(userId, org.getLong("id"), appId, entityId, permissionItem));
        return orgs;
    }

    /** The ids of the orgs getAuthorizedBankOrgByAppId gives. */
    public static List<Long> getAuthorizedBankOrgIds(Long userId, String appId, String entityId, String permissionItem,
                                                     String attributes) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : getAuthorizedBankOrgByAppId(userId, appId, entityId, permissionItem, attributes)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /** The ids of the orgs ("bos_org") in which the current user holds the permission item on the entity in the application. */
    public static List<Long> getAuthorizedBankOrgIds(String appId, String entityId, String permissionItem) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null, "number")) {
            if (permitted(userId, org.getLong("id"), appId, entityId, permissionItem)) {
                ids.add(org.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The orgs that have started payables (receivables when isAr), that is whose init record has
     * a start date, and in which the current user holds the permission item on the entity.
     */
    public static List<DynamicObject> getAuthorizedInitializedOrgs(String entityId, String permissionItem,
                                                                   boolean isAr) {
        String appId = isAr ? "ar" : "ap";
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject init : QueryServiceHelper.query(isAr ? "ar_init" : "ap_init", "org",
            new QFilter[] {QFilter.isNotNull("startdate")})) {
            long orgId = init.getLong("org");
            if (orgId != 0L && permitted(userId, orgId, appId, entityId, permissionItem)) {
                orgIds.add(orgId);
            }
        }
        List<DynamicObject> orgs = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            if (org != null) {
                orgs.add(org);
            }
        }
        return orgs;
    }

    /** Whether the login org has started payables (receivables when isAp is false). */
    public static boolean checkloginOrg(boolean isAp) {
        long orgId = RequestContext.get().getOrgId();
        return QueryServiceHelper.exists(isAp ? "ap_init" : "ar_init",
            new QFilter[] {new QFilter("org", "=", orgId), QFilter.isNotNull("startdate")});
    }

    private static boolean permitted(Long userId, long orgId, String appId, String entityId, String permissionItem) {
        return PermissionServiceHelper.checkPermission(userId == null ? 0L : userId, "DIM_ORG", orgId, appId,
            entityId, permissionItem) != 0;
    }

    /**
     * The org a new bill of the entity starts in: the login org when the current user holds the
     * permission item there, else the first org getAuthorizedBankOrgIds gives; loaded whole, null
     * when the user holds the permission in no org.
     */
    public static DynamicObject getAuthorizedBankOrg(String appId, String entityId, String permissionItem) {
        List<Long> orgIds = getAuthorizedBankOrgIds(appId, entityId, permissionItem);
        if (orgIds.isEmpty()) {
            return null;
        }
        long loginOrgId = RequestContext.get().getOrgId();
        long orgId = orgIds.contains(loginOrgId) ? loginOrgId : orgIds.get(0);
        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
    }

    /** The ids of the orgs getAuthorizedInitializedOrgs gives, in its order. */
    public static List<Long> getAuthorizedInitializedOrgIds(String entityId, String permissionItem, boolean isAr) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : getAuthorizedInitializedOrgs(entityId, permissionItem, isAr)) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
