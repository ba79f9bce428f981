// Stand-in for the platform's permission check: granted unless a "host_permdenied" object (user, org, entity, permitem) takes it away.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /**
     * Ignores dimension and appId, unlike the platform.
     */
    public static int checkPermission(long userId, String dimension, long orgId, String appId, String entityId,
                                      String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("org", "=", orgId).and("entity", "=", entityId)
            .and("permitem", "=", permItemId);
        return QueryServiceHelper.exists("host_permdenied", new QFilter[] {filter}) ? 0 : 1;
    }
}
