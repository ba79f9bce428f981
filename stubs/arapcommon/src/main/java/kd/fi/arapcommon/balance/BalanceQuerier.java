// Stand-in for the AR/AP module's balance query: the balances kept for closed periods, as of a date, summed by the dimensions asked for.
package kd.fi.arapcommon.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A balance object holds, for one combination of dimension values (org, asstact, currency,
 * basecurrency, ...), the balance up to its "balancedate": "periodamt" in the bill currency and
 * "localperiodamt" in the base currency.
 */
public class BalanceQuerier {

    private final BalanceType type;

    public BalanceQuerier(BalanceType type) {
        this.type = type;
    }

    /**
     * The balances of the orgs as of the date: for each combination of dimension values the
     * balance with the latest balancedate not after the date (references as their ids), among
     * those that pass the filters; rows hold the dimensions, "periodamt" and "localperiodamt".
     */
    public DataSet queryBalance(List<Long> orgIds, Date date, List<String> dimensions, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("org", "in", orgIds));
        all.add(new QFilter("balancedate", "<=", date));
        String select = String.join(",", dimensions) + ",balancedate,periodamt,localperiodamt";
        Map<List<Object>, Map<String, Object>> latest = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(type.getEntity(), select, all.toArray(new QFilter[0]))) {
            List<Object> key = new ArrayList<>(dimensions.size());
            for (String dimension : dimensions) {
                key.add(row.get(dimension));
            }
            Map<String, Object> kept = latest.get(key);
            int order = kept == null ? 1 : compare(row.getDate("balancedate"), (Date) kept.get("balancedate"));
            if (order < 0) {
                continue;
            }
            if (order > 0) {
                kept = new LinkedHashMap<>();
                for (String dimension : dimensions) {
                    kept.put(dimension, row.get(dimension));
                }
                kept.put("balancedate", row.getDate("balancedate"));
                kept.put("periodamt", BigDecimal.ZERO);
                kept.put("localperiodamt", BigDecimal.ZERO);
                latest.put(key, kept);
            }
            kept.put("periodamt", ((BigDecimal) kept.get("periodamt")).add(row.getBigDecimal("periodamt")));
            kept.put("localperiodamt", ((BigDecimal) kept.get("localperiodamt")).add(row.getBigDecimal("localperiodamt")));
        }
        List<String> fields = new ArrayList<>(dimensions);
        fields.add("periodamt");
        fields.add("localperiodamt");
        return new DataSet(fields, new ArrayList<>(latest.values()));
    }

    private static int compare(Date a, Date b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
