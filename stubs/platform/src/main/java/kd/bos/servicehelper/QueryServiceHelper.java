// Stand-in for the platform's query service: flat rows of the selected fields from the host's store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                                int top) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Map<String, Object> values : Store.query(entityName, selectFields, filters, orderBy, top)) {
            DynamicObject row = new DynamicObject(type);
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.query(entityName, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.get(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> row : Store.query(entityName, "id", filters, orderBy, -1)) {
            if (!pks.contains(row.get("id")) && (top < 0 || pks.size() < top)) {
                pks.add(row.get("id"));
            }
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        List<String> fields = new ArrayList<>();
        for (String[] field : Store.selectFields(selectFields)) {
            fields.add(field[1]);
        }
        return new DataSet(fields, Store.query(entityName, selectFields, filters, orderBy, top));
    }
}
