// Stand-in for the platform's application parameters: "bos_appparameter" objects (appid, org, name, value) in the host's store.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        QFilter filter = new QFilter("appid", "=", appParam.getAppId()).and("name", "=", name);
        if (appParam.getOrgId() != null) {
            filter.and("org", "=", appParam.getOrgId());
        }
        DynamicObject row = QueryServiceHelper.queryOne("bos_appparameter", "value", new QFilter[] {filter});
        return row == null ? null : row.get("value");
    }
}
