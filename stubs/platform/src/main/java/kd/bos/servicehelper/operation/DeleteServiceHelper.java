// Stand-in for the platform's delete service: removes objects from the host's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return delete(entityName, QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1).toArray());
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return delete(type.getName(), pks);
    }

    private static int delete(String entityName, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.delete(entityName, pk) ? 1 : 0;
        }
        return count;
    }
}
