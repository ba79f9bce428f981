// Stand-in for the expense module's standard configuration that the AR/AP module reads: "er_stdconfig" objects (key, value) in the host's store.
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ErStdConfig {

    /** The configured value of the key, or null when it is not configured. */
    public static String get(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("er_stdconfig", "value",
            new QFilter[] {new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }
}
