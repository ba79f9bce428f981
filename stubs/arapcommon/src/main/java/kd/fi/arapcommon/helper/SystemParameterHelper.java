// Stand-in for the AR/AP module's reader of the payable and receivable application parameters, per org, through the platform's parameter service.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParameterHelper {

    /** Application id of accounts payable. */
    static final String AP_APPID = "+HKZHSKFXOX";
    /** Application id of accounts receivable. */
    static final String AR_APPID = "/BBRH+122=39";

    /**
     * The value of one parameter for each org, read in the receivable application when isAr is
     * true and in the payable one otherwise. An org without the parameter maps to null.
     */
    public static Map<Long, Object> batchGetAppParameter(Boolean isAr, List<Long> orgIds, String key) {
        String appId = Boolean.TRUE.equals(isAr) ? AR_APPID : AP_APPID;
        Map<Long, Object> values = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            if (!values.containsKey(orgId)) {
                values.put(orgId, SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId), key));
            }
        }
        return values;
    }
}
