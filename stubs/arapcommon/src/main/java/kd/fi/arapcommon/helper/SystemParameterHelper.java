// Stand-in for the AR/AP module's reader and writer of the payable and receivable application parameters, per org ("bos_appparameter" objects: appid, org, name, value, read through the platform's parameter service), and of its forced amount check (standard configuration "forceValidateAmt").
package kd.fi.arapcommon.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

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
        String appId = appId(isAr);
        Map<Long, Object> values = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            if (!values.containsKey(orgId)) {
                values.put(orgId, SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId), key));
            }
        }
        return values;
    }

    /**
     * The values of several parameters for each org, by parameter name, read like
     * batchGetAppParameter. Texts "true" and "false" are given as Booleans; a parameter an org
     * does not have maps to null.
     */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(Boolean isAr, List<Long> orgIds, String[] keys) {
        String appId = appId(isAr);
        Map<Long, Map<String, Object>> values = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            if (values.containsKey(orgId)) {
                continue;
            }
            Map<String, Object> orgValues = new LinkedHashMap<>(keys.length);
            for (String key : keys) {
                Object value = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId), key);
                if ("true".equals(value) || "false".equals(value)) {
                    value = Boolean.valueOf((String) value);
                }
                orgValues.put(key, value);
            }
            values.put(orgId, orgValues);
        }
        return values;
    }

    /**
     * A yes/no payable parameter of the org: true for the value true, "true" or "1"; false when the
     * org does not have it.
     */
    public static boolean getAPBooleanParam(long orgId, String key) {
        Object value = batchGetAppParameter(Boolean.FALSE, Collections.singletonList(orgId), key).get(orgId);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * Whether the org settles its payables (receivables when isAr) by payment plan row, that is
     * whether its settlement mode parameter (ap_003 / ar_003) is 2.
     */
    public static boolean isPlanSettle(long orgId, boolean isAr) {
        return (isAr ? ArApHelper.getArSettleParam(orgId) : ArApHelper.getApSettleParam(orgId)) == 2;
    }

    /**
     * One payable parameter of the org: texts "true" and "false" are given as Booleans, other
     * values as stored; null when the org does not have it.
     */
    public static Object getAPAppParameter(long orgId, String key) {
        Object value = batchGetAppParameter(Boolean.FALSE, Collections.singletonList(orgId), key).get(orgId);
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf((String) value);
        }
        return value;
    }

    /** One parameter of the org in the application of that id, as stored; null when the org does not have it. */
    public static Object getAppParameter(String appId, long orgId, String key) {
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, orgId), key);
    }

    /**
     * Whether bills get their amounts checked on submit: on unless the standard configuration
     * "forceValidateAmt" is "false".
     */
    public static boolean isForceValidateAmt() {
        return !"false".equalsIgnoreCase(StdConfig.get("forceValidateAmt"));
    }

    /**
     * Sets the parameters (name to value) of the org in the receivable application when isAr is
     * true and in the payable one otherwise: a parameter the org has gets the new value, one it
     * lacks is added.
     */
    public static void setSystemParameter(boolean isAr, long orgId, Map<String, Object> params) {
        String appId = appId(isAr);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle("bos_appparameter", "id,appid,org,name,value",
                new QFilter[] {new QFilter("appid", "=", appId).and("org", "=", orgId).and("name", "=", param.getKey())});
            if (stored == null) {
                stored = BusinessDataServiceHelper.newDynamicObject("bos_appparameter");
                stored.set("appid", appId);
                stored.set("org", orgId);
                stored.set("name", param.getKey());
            }
            stored.set("value", param.getValue());
            SaveServiceHelper.save(new DynamicObject[] {stored});
        }
    }

    private static String appId(Boolean isAr) {
        return Boolean.TRUE.equals(isAr) ? AR_APPID : AP_APPID;
    }
}
