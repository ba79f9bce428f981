/*
 * Supplies the matching flow that subclasses reuse by naming only the inventory bill entity.
 * mainDataInit turns invoice entries into MatchResult objects and records each scheme field's
 * invoice value. loadMatchBill then either gathers candidates through candidates and matches,
 * sorted by business time, or takes the entries the user selected. For each chosen entry, item
 * builds a priced MatchResultItem, and fillDiff finishes every result with amount differences and
 * a log message. The only state shared across results is the per-call map of quantity already
 * allocated during automatic matching.
 */
package kd.fi.ap.business.invoicematch.match;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.vo.MatchResult;
import kd.fi.ap.vo.MatchResultItem;
import kd.fi.ap.vo.MatchSchemeEntryVO;
import kd.fi.ap.vo.MatchSchemeVO;

/**
 * 收票单与库存单据的匹配：收票明细（ap_invoice.entry）按基本数量匹配库存单据分录（billentry）的剩余可匹配基本数量
 * （remainjoinpricebaseqty，方向与收票明细相同）。匹配方案的每个匹配字段要求库存单据的映射字段与收票单的值相同
 * （基础资料按主键或主数据比较；收票单该字段为空时只有强制匹配字段要求库存单据也为空），时间顺序 F 先入库先匹配，B 后入库先匹配。
 * 每行本次匹配基本数量取剩余可匹配量与收票明细尚未匹配量的较小者，折算为库存单位数量（基本数量 / 换算率 baseqty/qty），
 * 按库存单价（price）、税率（taxrate，%）计算本次金额、税额、价税合计；匹配后记金额、税额、价税合计与收票明细的差异。
 */
public abstract class AbstractInvMatchService {

    /**
     * @return 匹配的库存单据标识
     */
    protected abstract String getBillEntity();

    /**
     * 收票单数据初始化：每条未关联应付的收票明细（e_relatedamt 为0）一个匹配结果，带收票单与明细的信息；
     * 给定方案时记下方案匹配字段在收票单上的值（schemeMap）
     *
     * @param invIds 收票单主键
     * @param scheme 匹配方案，可为空
     */
    public List<MatchResult> mainDataInit(List<Object> invIds, MatchSchemeVO scheme) {
        // Null or empty invoice keys return an empty, mutable list without loading anything.
        List<MatchResult> results = new ArrayList<>();
        if (invIds == null || invIds.isEmpty()) {
            return results;
        }
        // Invoices come back ordered by bill number, so results follow bill number and then entry
        // row order.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice", null,
                new QFilter[]{new QFilter("id", "in", invIds)}, "billno");
        for (DynamicObject invoice : invoices) {
            for (DynamicObject entry : invoice.getDynamicObjectCollection("entry")) {
                // Entries already related to payables are skipped; signum ignores scale, so 0.00
                // counts as zero and the entry is kept.
                if (entry.getBigDecimal("e_relatedamt").signum() != 0) {
                    continue;
                }
                MatchResult result = MatchResult.New();
                result.setInvPk(invoice.getLong("id"));
                result.setInvEntryPk(entry.getLong("id"));
                result.setOrgId(id(invoice.get("org")));
                result.setInvoicecode(invoice.getString("invoicecode"));
                result.setInvoiceno(invoice.getString("invoiceno"));
                result.setBillno(invoice.getString("billno"));
                result.setInvoicetype(invoice.getString("invoicetype"));
                result.setInvoicetypeId(id(invoice.get("invoicetypef7")));
                result.setBiztype(invoice.getString("biztype"));
                result.setAsstactname(invoice.getString("asstactname"));
                result.setBuyername(invoice.getString("buyername"));
                result.setAsstacttype(invoice.getString("asstacttype"));
                result.setAsstactId(id(invoice.get("asstact")));
                result.setCurrencyId(id(invoice.get("currency")));
                result.setMaterialId(id(entry.get("material")));
                Long version = id(entry.get("e_materialversion"));
                // A version id of 0 means no version and is stored as null; any other id is stored
                // as its digits, e.g. 123 becomes "123".
                result.setMaterialversion(version == 0L ? null : String.valueOf(version));
                result.setSpectype(entry.getString("spectype"));
                result.setInvname(entry.getString("e_invname"));
                result.setInvunit(entry.getString("e_invunit"));
                result.setMeasureunit(id(entry.get("measureunit")));
                result.setQuantity(entry.getBigDecimal("quantity"));
                result.setPrice(entry.getBigDecimal("price"));
                result.setTaxrate(entry.getBigDecimal("taxrate"));
                result.setTaxclass(id(entry.get("e_taxclass")));
                result.setDiscountmode(entry.getString("discountmode"));
                result.setDiscountrate(entry.getBigDecimal("discountrate"));
                result.setDiscountamt(entry.getBigDecimal("discountamt"));
                result.setAmount(entry.getBigDecimal("e_amount"));
                result.setTax(entry.getBigDecimal("e_tax"));
                result.setPricetaxtotal(entry.getBigDecimal("e_pricetaxtotal"));
                result.setBaseunit(id(entry.get("e_baseunit")));
                result.setBaseqty(entry.getBigDecimal("e_baseqty"));
                result.setUnrelatedamt(entry.getBigDecimal("e_unrelatedamt"));
                result.setUnmatchamt(entry.getBigDecimal("e_unmatchamt"));
                if (scheme != null) {
                    result.setMatchschemeId(scheme.getSchemePK());
                    for (MatchSchemeEntryVO schemeEntry : schemeEntries(scheme)) {
                        String field = schemeEntry.getMatchfield();
                        // A field like entry.material is read from the invoice entry with the
                        // prefix removed; any other field is read from the invoice header.
                        Object value = field.startsWith("entry.") ? entry.get(field.substring("entry.".length())) : invoice.get(field);
                        if (value instanceof DynamicObject) {
                            DynamicObject object = (DynamicObject) value;
                            // Basedata values are reduced to a key; receivablessupp uses its
                            // masterid when nonzero, so same() can match a target by masterid as
                            // well as by primary key.
                            value = "receivablessupp".equals(field) && object.getLong("masterid") != 0L
                                    ? object.getLong("masterid") : object.getPkValue();
                        }
                        result.getSchemeMap().put(field, value);
                    }
                }
                results.add(result);
            }
        }
        return results;
    }

    /**
     * 按方案自动匹配：每个结果取符合方案、未被本次其他结果占满的库存分录，按时间顺序依次匹配
     *
     * @return 同一顺序的结果，匹配项与差异已填好
     */
    public List<MatchResult> loadMatchBill(List<MatchResult> results, MatchSchemeVO scheme) {
        // Keyed by inventory entry id, this holds the base quantity already given to earlier
        // results in this call, so two invoice entries cannot both take the same open quantity.
        Map<Long, BigDecimal> used = new LinkedHashMap<>();
        for (MatchResult result : results) {
            // Clearing first makes a repeated run replace earlier automatic matches instead of
            // adding to them.
            result.getItems().clear();
            List<Object[]> rows = candidates(result, scheme);
            // A null base quantity becomes zero, which breaks out at once and leaves the result
            // with no items.
            BigDecimal remain = nz(result.getBaseqty());
            for (Object[] row : rows) {
                if (remain.signum() == 0) {
                    break;
                }
                DynamicObject bill = (DynamicObject) row[0];
                DynamicObject entry = (DynamicObject) row[1];
                BigDecimal open = entry.getBigDecimal("remainjoinpricebaseqty").subtract(used.getOrDefault(entry.getLong("id"), BigDecimal.ZERO));
                // Rows fully taken by earlier results are skipped, and only same-signed rows
                // match: a positive invoice entry takes positive open quantity, a negative one
                // takes negative.
                if (open.signum() == 0 || open.signum() != remain.signum()) {
                    continue;
                }
                // Example: remain 10 and open 4 give 4, leaving 6; a next row with open 8 gives 6,
                // leaving 0. With remain -5 and open -3 the amount is -3, leaving -2.
                BigDecimal baseQty = open.abs().min(remain.abs());
                baseQty = remain.signum() < 0 ? baseQty.negate() : baseQty;
                result.getItems().add(item(result, bill, entry, baseQty));
                used.merge(entry.getLong("id"), baseQty, BigDecimal::add);
                remain = remain.subtract(baseQty);
            }
            fillDiff(result, remain);
        }
        return results;
    }

    /**
     * 手工选单匹配：结果的剩余基本数量依次分给选中的库存分录，匹配项追加到结果
     *
     * @param selectIds 选中的库存单据主键
     * @param selectEntryIds 选中的库存分录主键
     */
    public void loadMatchBill(MatchResult result, Set<Object> selectIds, Set<Object> selectEntryIds) {
        // An empty or null selection returns before anything is changed, so existing items and
        // differences stay as they were.
        if (selectIds == null || selectIds.isEmpty()) {
            return;
        }
        // Allocation starts from the full base quantity; items already on the result are not
        // subtracted, and new items are appended.
        BigDecimal remain = nz(result.getBaseqty());
        // Entry keys are compared as strings, so selected keys given as numbers or as text match
        // the loaded long ids.
        Set<String> entryIds = new HashSet<>();
        for (Object entryId : selectEntryIds) {
            entryIds.add(String.valueOf(entryId));
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(getBillEntity(), null,
                new QFilter[]{new QFilter("id", "in", selectIds)}, "billno")) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (!entryIds.contains(String.valueOf(entry.getLong("id"))) || remain.signum() == 0) {
                    continue;
                }
                BigDecimal open = entry.getBigDecimal("remainjoinpricebaseqty");
                if (open.signum() == 0 || open.signum() != remain.signum()) {
                    continue;
                }
                BigDecimal baseQty = open.abs().min(remain.abs());
                baseQty = remain.signum() < 0 ? baseQty.negate() : baseQty;
                result.getItems().add(item(result, bill, entry, baseQty));
                remain = remain.subtract(baseQty);
            }
        }
        // Differences sum every item on the result, including earlier ones, while the log message
        // reflects only what this call left unallocated.
        fillDiff(result, remain);
    }

    /**
     * @return 符合方案的已审核库存单据分录（单据、分录），按时间顺序排列
     */
    private List<Object[]> candidates(MatchResult result, MatchSchemeVO scheme) {
        // Only bills with status C are considered; the currency filter is added only when the
        // result has a nonzero currency id.
        QFilter filter = new QFilter("billstatus", "=", "C");
        if (result.getCurrencyId() != null && result.getCurrencyId() != 0L) {
            filter.and(new QFilter("settlecurrency", "=", result.getCurrencyId()));
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(getBillEntity(), null, new QFilter[]{filter}, "billno")) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                if (entry.getBigDecimal("remainjoinpricebaseqty").signum() == 0 || !matches(result, scheme, bill, entry)) {
                    continue;
                }
                // When the result names an order bill number, only entries whose mainbillnumber
                // equals it are kept.
                String orderBillNo = result.getOrderbillno();
                if (orderBillNo != null && !orderBillNo.isEmpty() && !orderBillNo.equals(entry.getString("mainbillnumber"))) {
                    continue;
                }
                rows.add(new Object[]{bill, entry});
            }
        }
        // Bills without a business time sort first in ascending order and last when reversed for
        // B; List.sort is stable, so equal times keep bill-number and row order.
        Comparator<Object[]> byTime = Comparator.comparing(row -> ((DynamicObject) row[0]).getDate("biztime"),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        rows.sort(scheme != null && "B".equals(scheme.getTimeorder()) ? byTime.reversed() : byTime);
        return rows;
    }

    private boolean matches(MatchResult result, MatchSchemeVO scheme, DynamicObject bill, DynamicObject entry) {
        for (MatchSchemeEntryVO schemeEntry : schemeEntries(scheme)) {
            Object value = result.getSchemeMap().get(schemeEntry.getMatchfield());
            String mapping = schemeEntry.getMappingfield();
            // Scheme rows without a mapping field place no condition.
            if (mapping == null || mapping.isEmpty()) {
                continue;
            }
            Object target = mapping.startsWith("billentry.") ? entry.get(mapping.substring("billentry.".length())) : bill.get(mapping);
            // An invoice value counts as empty when it is null, an empty string, or "0", which is
            // how a basedata key of 0 prints.
            boolean empty = value == null || value.toString().isEmpty() || "0".equals(value.toString());
            if (empty) {
                // For an empty invoice value, a forced field requires the target to be null or
                // basedata with id 0; a non-forced empty field is not checked at all.
                if (schemeEntry.isIsforce() && target != null && !(target instanceof DynamicObject && id(target) == 0L)) {
                    return false;
                }
                continue;
            }
            if (!same(value, target)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object value, Object target) {
        // Example: a stored value 1001 matches basedata with primary key 1001, or basedata with
        // another key and masterid 1001.
        if (target instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) target;
            return value.toString().equals(String.valueOf(object.getPkValue()))
                    || object.getLong("masterid") != 0L && value.toString().equals(String.valueOf(object.getLong("masterid")));
        }
        // BigDecimals compare by value, so 1.0 equals 1.00; other types compare by string, and a
        // null target never matches.
        if (target instanceof BigDecimal && value instanceof BigDecimal) {
            return ((BigDecimal) target).compareTo((BigDecimal) value) == 0;
        }
        return target != null && value.toString().equals(target.toString());
    }

    private static List<MatchSchemeEntryVO> schemeEntries(MatchSchemeVO scheme) {
        // Returns a new empty list for a null scheme or null rows, so loops need no checks.
        return scheme == null || scheme.getMatchSchemeEntrys() == null ? new ArrayList<>() : scheme.getMatchSchemeEntrys();
    }

    /**
     * 一条库存分录的匹配项：本次基本数量折算库存单位数量，按库存单价、税率计算金额、税额
     */
    private MatchResultItem item(MatchResult result, DynamicObject bill, DynamicObject entry, BigDecimal baseQty) {
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal entryBaseQty = entry.getBigDecimal("baseqty");
        // The rate is base units per stock unit: qty 10 and baseqty 120 give 12; a zero on either
        // side falls back to 1.
        BigDecimal rate = qty.signum() == 0 || entryBaseQty.signum() == 0 ? BigDecimal.ONE
                : entryBaseQty.divide(qty, 10, RoundingMode.HALF_UP);
        BigDecimal remainBaseQty = entry.getBigDecimal("remainjoinpricebaseqty");
        BigDecimal price = entry.getBigDecimal("price");
        BigDecimal taxRate = entry.getBigDecimal("taxrate");
        // Example: base quantity 30 at rate 12 gives 2.5; at price 8.00 that is 20.00, and with
        // tax rate 13 the tax is 2.60, so the matched amount is 22.60.
        BigDecimal curQty = baseQty.divide(rate, 4, RoundingMode.HALF_UP).stripTrailingZeros();
        BigDecimal curAmt = curQty.multiply(price).setScale(2, RoundingMode.HALF_UP);
        BigDecimal curTax = curAmt.multiply(taxRate).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        MatchResultItem item = new MatchResultItem();
        item.setMatchType("QTY");
        item.setMatchQty(curQty);
        item.setMatchAmt(curAmt.add(curTax));
        item.setBillEntity(getBillEntity());
        item.setBillId(bill.getLong("id"));
        item.setEntryId(entry.getLong("id"));
        item.setInvPk(result.getInvPk());
        item.setInvEntryPk(result.getInvEntryPk());
        // Sequence numbers are one-based positions that count items already on the result.
        item.setSeq(result.getItems().size() + 1);
        item.setBillno(bill.getString("billno"));
        item.setBiztime(bill.getDate("biztime"));
        DynamicObject material = entry.getDynamicObject("material");
        item.setMaterialId(material == null ? null : material.getLong("id"));
        item.setMaterialname(material == null ? null : material.getString("name"));
        item.setUnitId(id(entry.get("unit")));
        item.setQty(qty);
        item.setBaseunitId(id(entry.get("baseunit")));
        item.setBaseqty(entryBaseQty);
        item.setPrice(price);
        // Uninvoiced figures use the stored remainder, not the amount allocated in this call:
        // amountandtax 1356 with baseqty 120 and remainder 30 gives 339.00.
        item.setUninvoicedbaseqty(remainBaseQty);
        item.setUninvoicedqty(remainBaseQty.divide(rate, 4, RoundingMode.HALF_UP).stripTrailingZeros());
        item.setUninvoicedamt(entryBaseQty.signum() == 0 ? BigDecimal.ZERO
                : entry.getBigDecimal("amountandtax").multiply(remainBaseQty).divide(entryBaseQty, 2, RoundingMode.HALF_UP));
        item.setAmount(entry.getBigDecimal("amount"));
        item.setTaxrate(taxRate);
        item.setTaxamount(entry.getBigDecimal("taxamount"));
        item.setAmountandtax(entry.getBigDecimal("amountandtax"));
        item.setCurqty(curQty);
        item.setCurbaseqty(baseQty);
        item.setCuramt(curAmt);
        item.setCurtax(curTax);
        item.setCuramtandtax(curAmt.add(curTax));
        // The price difference is the invoice price minus the inventory unit price, with a missing
        // invoice price taken as zero.
        item.setPricediff(nz(result.getPrice()).subtract(price));
        item.setOrderbillno(entry.getString("mainbillnumber"));
        item.setOrderId(entry.getLong("mainbillid"));
        return item;
    }

    /**
     * 收票明细与匹配项的金额、税额、价税合计差异；没有匹配项或没有匹配完时记日志
     */
    private static void fillDiff(MatchResult result, BigDecimal remain) {
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (MatchResultItem item : result.getItems()) {
            amt = amt.add(item.getCuramt());
            tax = tax.add(item.getCurtax());
        }
        // Example: invoice amount 25.00 and tax 3.25 against one item of 20.00 and 2.60 give
        // differences 5.00, 0.65 and 5.65; the total difference is the sum of the first two, not
        // derived from the invoice's own price-tax total.
        result.setAmountdiff(nz(result.getAmount()).subtract(amt));
        result.setTaxdiff(nz(result.getTax()).subtract(tax));
        result.setPricetaxtotaldiff(result.getAmountdiff().add(result.getTaxdiff()));
        if (result.getItems().isEmpty()) {
            result.setLogmsg(ResManager.loadKDString("没有可匹配的库存单据。", "AbstractInvMatchService_0", "fi-ap-business"));
        } else if (remain.signum() != 0) {
            result.setLogmsg(String.format(ResManager.loadKDString("尚有基本数量%s未匹配。", "AbstractInvMatchService_1",
                    "fi-ap-business"), remain.stripTrailingZeros().toPlainString()));
        } else {
            result.setLogmsg("");
        }
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Basedata gives its primary key; non-numeric keys, null and other values all give 0.
     */
    private static Long id(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
