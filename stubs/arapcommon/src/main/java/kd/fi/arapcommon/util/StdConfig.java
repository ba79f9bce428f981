// Stand-in for the AR/AP module's standard configuration: "arap_stdconfig" objects (key, value) in the host's store, and the payable side's own entries, "ap_stdconfig" objects (key, value), that its list plug-ins move into parameters and delete.
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StdConfig {

    /** The configured value of the key ("arap_stdconfig" first, then "ap_stdconfig"), or null when it is not configured. */
    public static String get(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("arap_stdconfig", "value",
            new QFilter[] {new QFilter("key", "=", key)});
        if (row == null) {
            row = QueryServiceHelper.queryOne("ap_stdconfig", "value", new QFilter[] {new QFilter("key", "=", key)});
        }
        return row == null ? null : row.getString("value");
    }
}
