// Stand-in for the AR/AP module's write-off of estimated payables: the business payables ("ap_busbill") that financial payables were made from are written off by red business payables for what the financial ones took over.
package kd.fi.arapcommon.service.bus;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.host.Links;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * A plain stand-in for the write-off engine, which would outgrow its callers. A business row is
 * written off by what the financial rows made from it (host links "ap_busbill" row to
 * "ap_finapbill" row) take over: their "e_pricetaxtotal" and "quantity", at most what the business
 * row has not written off yet ("e_unwoffamt", "e_unwoffqty"). Each business bill gets one red
 * write-off bill, audited at once.
 */
public class ApWoffService {

    /** Business row id to the amount and quantity the financial rows take over from it. */
    private final Map<Long, BigDecimal[]> woffByRow = new LinkedHashMap<>();
    /** The business bills with rows to write off. */
    private final Set<Long> busBillIds = new LinkedHashSet<>();
    /** Business bill id to the business and booking dates of its write-off bill; today where none. */
    private final Map<Long, Date[]> woffDates = new LinkedHashMap<>();

    /**
     * Finds what the financial payables take over from business payables and gives the ids of
     * those business payables; write-off bills among the payables ("iswrittenoff") take over
     * nothing.
     */
    public Set<Long> initWoffDetailInfo(DynamicObject[] finBills) {
        Map<Long, DynamicObject> finRows = new LinkedHashMap<>();
        for (DynamicObject finBill : finBills) {
            if (finBill.getBoolean("iswrittenoff")) {
                continue;
            }
            for (DynamicObject row : finBill.getDynamicObjectCollection("detailentry")) {
                finRows.put(row.getLong("id"), row);
            }
        }
        for (Links.Link link : Links.all()) {
            DynamicObject finRow = finRows.get(link.targetEntryId);
            if (finRow == null || !"ap_busbill".equals(link.sourceEntity) || !"ap_finapbill".equals(link.targetEntity)
                || link.sourceEntryId == 0L) {
                continue;
            }
            BigDecimal[] woff = woffByRow.computeIfAbsent(link.sourceEntryId,
                id -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            woff[0] = woff[0].add(finRow.getBigDecimal("e_pricetaxtotal"));
            woff[1] = woff[1].add(finRow.getBigDecimal("quantity"));
            busBillIds.add(link.sourceId);
        }
        return new LinkedHashSet<>(busBillIds);
    }

    /**
     * The business payables' own write-off: what each row has not written off yet, the write-off
     * bill dated as dates gives (business payable id to business and booking date).
     */
    public void initSelfWoffInfo(DynamicObject[] busBills, Map<Long, Date[]> dates) {
        for (DynamicObject busBill : busBills) {
            for (DynamicObject row : busBill.getDynamicObjectCollection("entry")) {
                woffByRow.put(row.getLong("id"), new BigDecimal[] {row.getBigDecimal("e_unwoffamt"), row.getBigDecimal("e_unwoffqty")});
            }
            busBillIds.add(busBill.getLong("id"));
        }
        woffDates.putAll(dates);
    }

    /**
     * Makes the write-off bills for what initWoffDetailInfo or initSelfWoffInfo found: per business bill one
     * "ap_busbill" ("iswrittenoff", billstatus "C", made from it) whose rows take the written-off
     * part of the business rows with the opposite sign; the business rows' "e_unwoffamt",
     * "e_unwoffqty" and "e_unwofflocamt" and the head's "unwoffamt" and "unwofflocamt" go down, and
     * the business bill is marked "hadwrittenoff". A business bill that is gone is refused.
     */
    public void genWoffBill() {
        for (Long busBillId : busBillIds) {
            DynamicObject busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
            if (busBill == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("暂估应付单（%s）不存在或已删除。",
                    "ApWoffService_0", "fi-arapcommon"), busBillId));
            }
            DynamicObject woffBill = BusinessDataServiceHelper.newDynamicObject("ap_busbill");
            long woffBillId = Store.nextId();
            woffBill.set("id", woffBillId);
            for (String field : new String[] {"org", "billtypeid", "biztype", "asstacttype", "asstact", "currency",
                "basecurrency", "exchangerate", "quotation", "exratetable", "payproperty"}) {
                if (busBill.get(field) != null) {
                    woffBill.set(field, busBill.get(field));
                }
            }
            Date[] dates = woffDates.getOrDefault(busBillId, new Date[] {new Date(), new Date()});
            woffBill.set("bizdate", dates[0]);
            if (dates[1] != null) {
                woffBill.set("bookdate", dates[1]);
            }
            woffBill.set("billstatus", "C");
            woffBill.set("iswrittenoff", Boolean.TRUE);
            woffBill.set("sourcebilltype", "ap_busbill");
            woffBill.set("sourcebillid", busBillId);
            woffBill.set("sourcebillno", busBill.getString("billno"));
            int precision = precision(busBill.getDynamicObject("currency"));
            int localPrecision = precision(busBill.getDynamicObject("basecurrency"));
            DynamicObjectCollection woffRows = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject row : busBill.getDynamicObjectCollection("entry")) {
                BigDecimal[] woff = woffByRow.get(row.getLong("id"));
                if (woff == null) {
                    continue;
                }
                BigDecimal amt = cap(woff[0], row.getBigDecimal("e_unwoffamt"));
                BigDecimal qty = cap(woff[1], row.getBigDecimal("e_unwoffqty"));
                if (amt.signum() == 0 && qty.signum() == 0) {
                    continue;
                }
                BigDecimal total = row.getBigDecimal("e_pricetaxtotal");
                BigDecimal share = total.signum() == 0 ? BigDecimal.ZERO : amt.divide(total, 10, RoundingMode.HALF_UP);
                BigDecimal localAmt = row.getBigDecimal("e_pricetaxtotalbase").multiply(share).setScale(localPrecision, RoundingMode.HALF_UP);
                DynamicObject woffRow = woffRows.addNew();
                woffRow.set("id", Store.nextId());
                for (String field : new String[] {"e_material", "e_measureunit", "e_expenseitem", "e_taxrate"}) {
                    if (row.get(field) != null) {
                        woffRow.set(field, row.get(field));
                    }
                }
                woffRow.set("e_quantity", qty.negate());
                woffRow.set("e_pricetaxtotal", amt.negate());
                woffRow.set("e_amount", row.getBigDecimal("e_amount").multiply(share).setScale(precision, RoundingMode.HALF_UP).negate());
                woffRow.set("e_tax", row.getBigDecimal("e_tax").multiply(share).setScale(precision, RoundingMode.HALF_UP).negate());
                woffRow.set("e_pricetaxtotalbase", localAmt.negate());
                row.set("e_unwoffamt", row.getBigDecimal("e_unwoffamt").subtract(amt));
                row.set("e_unwoffqty", row.getBigDecimal("e_unwoffqty").subtract(qty));
                row.set("e_unwofflocamt", row.getBigDecimal("e_unwofflocamt").subtract(localAmt));
                Links.add(new Links.Link("ap_busbill", busBillId, row.getLong("id"), "ap_busbill", woffBillId,
                    woffRow.getLong("id")));
            }
            if (woffRows.isEmpty()) {
                continue;
            }
            woffBill.set("pricetaxtotal", sum(woffRows, "e_pricetaxtotal"));
            woffBill.set("amount", sum(woffRows, "e_amount"));
            woffBill.set("tax", sum(woffRows, "e_tax"));
            woffBill.set("pricetaxtotalbase", sum(woffRows, "e_pricetaxtotalbase"));
            String number = ArApHelper.getNumberRule(woffBill, busBill.getString("org.id"));
            woffBill.set("billno", number == null ? busBill.getString("billno") + "-W" : number);
            busBill.set("unwoffamt", sum(busBill.getDynamicObjectCollection("entry"), "e_unwoffamt"));
            busBill.set("unwofflocamt", sum(busBill.getDynamicObjectCollection("entry"), "e_unwofflocamt"));
            busBill.set("hadwrittenoff", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[] {busBill, woffBill});
        }
    }

    /** The amount, but no more than what is open when open has its sign; nothing when open is zero or of the other sign. */
    private static BigDecimal cap(BigDecimal amount, BigDecimal open) {
        if (open.signum() == 0 || open.signum() != amount.signum()) {
            return BigDecimal.ZERO;
        }
        return open.abs().compareTo(amount.abs()) < 0 ? open : amount;
    }

    private static int precision(DynamicObject currency) {
        return currency == null || !currency.containsProperty("amtprecision") ? 2 : currency.getInt("amtprecision");
    }

    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }
}
