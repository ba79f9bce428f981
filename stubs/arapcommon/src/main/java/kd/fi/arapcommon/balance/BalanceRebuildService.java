// Stand-in for the AR/AP module's balance rebuild of an org from a date: the org's balances ("ap_balance" / "ar_balance") dated from that month on are deleted and made again from the journals of its financial bills (payables or receivables and their payment or receipt bills), one per dimension values and month end, as BalJouMapper maps the fields.
package kd.fi.arapcommon.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.balance.BalJouMappingInfo.CalculateType;

/**
 * Each balance holds, for its dimension values, the sums of the journals dated up to its
 * "balancedate" (the last day of a month), from the month of the rebuild date to the month of the
 * latest journal; the org's journals before the rebuild date count too.
 */
public class BalanceRebuildService {

    private final Long orgId;
    private final Date date;
    private final String app;

    /** The org, the date the balances are rebuilt from, and the application ("ap" or "ar"). */
    public BalanceRebuildService(Long orgId, Date date, String app) {
        this.orgId = orgId;
        this.date = date == null ? new Date() : date;
        this.app = app;
    }

    public void rebuild() {
        BalJouMapper mapper = BalJouMapper.getMapper(!"ar".equals(app));
        Date from = monthEnd(this.date, 0);
        Calendar first = Calendar.getInstance();
        first.setTime(from);
        first.set(Calendar.DAY_OF_MONTH, 1);
        DeleteServiceHelper.delete(mapper.getBalanceEntityKey(), new QFilter[] {new QFilter("org", "=", orgId),
            new QFilter("balancedate", ">=", first.getTime())});

        List<BalJouMappingInfo> dimensions = mapper.getMappings(CalculateType.DIMENSION);
        List<BalJouMappingInfo> sums = mapper.getMappings(CalculateType.SUM);
        StringBuilder select = new StringBuilder("bizdate");
        for (BalJouMappingInfo info : dimensions) {
            select.append(',').append(info.getJournalField());
        }
        for (BalJouMappingInfo info : sums) {
            select.append(',').append(info.getJournalField());
        }
        List<String> finEntities = "ar".equals(app) ? List.of("ar_finarbill", "cas_recbill")
            : List.of("ap_finapbill", "cas_paybill");
        List<DynamicObject> journals = new ArrayList<>(QueryServiceHelper.query(mapper.getJournalEntityKey(),
            select.toString(), new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("sourcebilltype", "in", finEntities)}, "bizdate"));
        if (journals.isEmpty()) {
            return;
        }
        Date last = journals.get(journals.size() - 1).getDate("bizdate");
        List<DynamicObject> balances = new ArrayList<>();
        for (Date monthEnd = from; !monthEnd.after(monthEnd(last == null || last.before(from) ? from : last, 0));
             monthEnd = monthEnd(monthEnd, 1)) {
            Map<List<Object>, BigDecimal[]> totals = new LinkedHashMap<>();
            for (DynamicObject journal : journals) {
                Date bizDate = journal.getDate("bizdate");
                if (bizDate != null && bizDate.after(monthEnd)) {
                    continue;
                }
                List<Object> key = new ArrayList<>(dimensions.size());
                for (BalJouMappingInfo info : dimensions) {
                    key.add(journal.get(info.getJournalField()));
                }
                BigDecimal[] total = totals.computeIfAbsent(key, k -> zeros(sums.size()));
                for (int i = 0; i < sums.size(); i++) {
                    total[i] = total[i].add(journal.getBigDecimal(sums.get(i).getJournalField()));
                }
            }
            for (Map.Entry<List<Object>, BigDecimal[]> total : totals.entrySet()) {
                DynamicObject balance = BusinessDataServiceHelper.newDynamicObject(mapper.getBalanceEntityKey());
                for (int i = 0; i < dimensions.size(); i++) {
                    balance.set(dimensions.get(i).getBalanceField(), reference(dimensions.get(i).getBalanceField(),
                        total.getKey().get(i)));
                }
                for (int i = 0; i < sums.size(); i++) {
                    balance.set(sums.get(i).getBalanceField(), total.getValue()[i]);
                }
                balance.set("balancedate", monthEnd);
                balances.add(balance);
            }
        }
        SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
    }

    /**
     * A reference dimension (org, currencies, counterparty: a supplier on payables, a customer on
     * receivables) as its object; other values as they are.
     */
    private Object reference(String field, Object value) {
        String entity;
        switch (field) {
            case "org":
                entity = "bos_org";
                break;
            case "currency":
            case "basecurrency":
                entity = "bd_currency";
                break;
            case "asstact":
                entity = "ar".equals(app) ? "bd_customer" : "bd_supplier";
                break;
            default:
                return value;
        }
        if (!(value instanceof Number) || ((Number) value).longValue() == 0L) {
            return value;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(value, entity);
        return object == null ? value : object;
    }

    private static BigDecimal[] zeros(int size) {
        BigDecimal[] values = new BigDecimal[size];
        Arrays.fill(values, BigDecimal.ZERO);
        return values;
    }

    /** The last day of the month months after the date's month, at the start of the day. */
    private static Date monthEnd(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, months);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
