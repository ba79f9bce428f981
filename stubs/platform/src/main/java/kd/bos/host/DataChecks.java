// The host's data-check step: runs a data check (registered as "check.<name>", or named by its class) on the orgs and creation period of its parameters, as the platform's health check does, and gives the bills that break its rule.
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.orm.query.QFilter;

class DataChecks {

    /**
     * The check's result: "total" abnormal bills, the run's "message" (e.g. no orgs given) and the
     * "bills" (id, billno, entity, message). The parameters: "org" (one id or a list), "startdate"
     * and "enddate" ("yyyy-MM-dd" for the whole day, or with a time), given to the check as the
     * condition "org" in the orgs and "createtime" >= start and <= end.
     */
    static Map<String, Object> run(String name, JSONObject params) {
        List<String> registered = Registry.classes("check." + name);
        Object check = TypesContainer.createInstance(registered.isEmpty() ? name : registered.get(0));
        JSONObject values = params == null ? new JSONObject() : params;
        List<Long> orgIds = new ArrayList<>();
        Object org = values.get("org");
        for (Object id : org instanceof JSONArray ? (JSONArray) org : org == null ? List.of() : List.of(org)) {
            orgIds.add(((Number) id).longValue());
        }
        QFilter filter = new QFilter("org", "in", orgIds);
        if (values.get("startdate") != null) {
            filter.and("createtime", ">=", Runner.plain(values.get("startdate")));
        }
        if (values.get("enddate") != null) {
            Object end = Runner.plain(values.get("enddate"));
            if (end instanceof Date && values.getString("enddate").length() == 10) {
                Calendar day = Calendar.getInstance();
                day.setTime((Date) end);
                day.add(Calendar.DAY_OF_MONTH, 1);
                day.add(Calendar.MILLISECOND, -1);
                end = day.getTime();
            }
            filter.and("createtime", "<=", end);
        }
        Object result;
        try {
            check.getClass().getMethod("setQFilter", QFilter.class).invoke(check, filter);
            result = check.getClass().getMethod("getCheckResult").invoke(check);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("total", get(result, "getTotal"));
        printed.put("message", get(result, "getMessage"));
        List<Object> bills = new ArrayList<>();
        for (Object bill : (List<?>) get(result, "getBills")) {
            Map<String, Object> abnormal = new LinkedHashMap<>();
            abnormal.put("id", get(bill, "getBillId"));
            abnormal.put("billno", get(bill, "getBillNo"));
            abnormal.put("entity", get(bill, "getEntityName"));
            abnormal.put("message", get(bill, "getMessage"));
            bills.add(abnormal);
        }
        printed.put("bills", bills);
        return printed;
    }

    private static Object get(Object bean, String getter) {
        try {
            return bean.getClass().getMethod(getter).invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
