// Stand-in for the AR/AP module's whole-bill transfer of financial bills: each target row of the transfer screen gets a new bill made from the selected bills, sized by their unlocked amounts.
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * The transfer screen's data holds the selected bills as "entryentity" rows (their "id"), the
 * target rows as "tagentry" rows (transpricetaxtotal, transamount, ...), the settlement currency
 * "fincurrency", the base currency "basecurrency", the rate "head_exchangerate" and "quotation".
 * A subclass names the bill and its fields in initParams and fills the new bills in the fill
 * methods; transfer() drives them.
 */
public abstract class TransferAllService {

    /** The transfer screen's data. */
    protected DynamicObject transferInfo;
    /** The entity of the transferred bills and of the new ones. */
    protected String finBillKey;
    /** The conversion rule the new bills are pushed by. */
    protected String ruleId;
    protected String finDetailEntryKey;
    protected String finPlanEntryKey;
    /** The detail field with a row's unlocked amount, which sizes each row's part. */
    protected String finDetailEntryUnLockKey;
    /** The head field with the amount with tax in the base currency. */
    protected String finHeadPriceTaxTotalLocalKey;
    /** The head field with the due date the plan rows take. */
    protected String finHeadDueDate;
    /** The screen's extra fields by where they go: "head", "detailentry", "planentity". */
    protected Map<String, Set<String>> extendFields = new HashMap<>();
    /** Whether the org settles by material row rather than by plan row. */
    protected boolean isMaterialSettle;
    /** Amount precision of the settlement currency. */
    protected int currencyPrecison;
    /** Amount precision of the base currency. */
    protected int localCurrencyPrecison;
    /** The exchange rate to the base currency. */
    protected BigDecimal exchange;

    protected TransferAllService(DynamicObject transferInfo) {
        this.transferInfo = transferInfo;
        this.currencyPrecison = precision(transferInfo.getDynamicObject("fincurrency"));
        this.localCurrencyPrecison = precision(transferInfo.getDynamicObject("basecurrency"));
        this.exchange = transferInfo.getBigDecimal("head_exchangerate");
        initParams();
    }

    /** Names the bill entity, the conversion rule and the fields the transfer works with. */
    protected abstract void initParams();

    /** Fills the head of a new bill for a target row, from its amounts with and without tax. */
    protected abstract void fillHead(DynamicObject transferBill, DynamicObject transferTagInfo, BigDecimal priceTaxTotal,
                                     BigDecimal amount);

    /** Fills a detail row of a new bill from the part of the amounts it takes. */
    protected abstract void fillDetailEntry(DynamicObject detailEntry, BigDecimal detailEntryPriceTaxTotal,
                                            BigDecimal detailEntryAmount);

    /** Fills a plan row of a new bill with the part of its amounts one selected bill gives. */
    protected abstract void fillPlanEntry(DynamicObject transferBill, DynamicObject planEntry,
                                          BigDecimal transferBillPriceTaxTotal, BigDecimal transferBillPriceTaxTotalLocal,
                                          Date dueDate);

    /** Last changes to the new bills before they are saved. */
    protected abstract void postProcessTransferBill(List<Long> transferFromIds, List<DynamicObject> transferBills);

    /** Writes the transfer back to the selected bills, after the new bills are saved. */
    protected abstract void disposeSrcBills(List<Long> transferFromIds, List<DynamicObject> transferBills);

    /**
     * Makes, numbers and saves one new bill per target row and writes the transfer back, in one
     * transaction; returns the new bills. Each new bill is pushed from the selected bills by the
     * rule; a target row's amounts (transpricetaxtotal, else transamount plus transtax, and
     * transamount) are shared out over the selected bills and their detail rows by their
     * unlocked amounts (the last takes the rest), rows with nothing unlocked are dropped, and
     * each selected bill gives one plan row (p_sourcebillid) due on the head due date.
     */
    public List<DynamicObject> transfer() {
        List<Long> transferFromIds = new ArrayList<>();
        for (DynamicObject row : transferInfo.getDynamicObjectCollection("entryentity")) {
            long id = row.getLong("id");
            if (id != 0L && !transferFromIds.contains(id)) {
                transferFromIds.add(id);
            }
        }
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(finBillKey, null,
            new QFilter[] {new QFilter("id", "in", transferFromIds)});
        Map<Long, DynamicObject> srcRows = new HashMap<>();
        Map<Long, BigDecimal> unlockByBill = new LinkedHashMap<>();
        BigDecimal totalUnlock = BigDecimal.ZERO;
        for (DynamicObject srcBill : srcBills) {
            BigDecimal unlock = BigDecimal.ZERO;
            for (DynamicObject row : srcBill.getDynamicObjectCollection(finDetailEntryKey)) {
                srcRows.put(row.getLong("id"), row);
                unlock = unlock.add(row.getBigDecimal(finDetailEntryUnLockKey));
            }
            unlockByBill.put(srcBill.getLong("id"), unlock);
            totalUnlock = totalUnlock.add(unlock);
        }
        if (totalUnlock.signum() == 0) {
            throw new KDBizException(ResManager.loadKDString("所选单据没有未锁定金额，不能转付。",
                "TransferAllService_0", "fi-arapcommon"));
        }
        List<DynamicObject> transferBills = new ArrayList<>();
        try (TXHandle tx = TX.required("transferall")) {
            try {
                for (DynamicObject tag : transferInfo.getDynamicObjectCollection("tagentry")) {
                    transferBills.add(createBill(tag, transferFromIds, srcRows, unlockByBill, totalUnlock));
                }
                postProcessTransferBill(transferFromIds, transferBills);
                SaveServiceHelper.save(transferBills.toArray(new DynamicObject[0]));
                disposeSrcBills(transferFromIds, transferBills);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return transferBills;
    }

    private DynamicObject createBill(DynamicObject tag, List<Long> transferFromIds, Map<Long, DynamicObject> srcRows,
                                     Map<Long, BigDecimal> unlockByBill, BigDecimal totalUnlock) {
        BigDecimal amount = tag.getBigDecimal("transamount");
        BigDecimal priceTaxTotal = tag.getBigDecimal("transpricetaxtotal");
        if (priceTaxTotal.signum() == 0) {
            priceTaxTotal = amount.add(tag.getBigDecimal("transtax"));
        }
        DynamicObject bill = BOTPHelper.push(finBillKey, finBillKey, ruleId, transferFromIds,
            ResManager.loadKDString("整单转付失败，找不到所选单据。", "TransferAllService_1", "fi-arapcommon")).get(0);
        Map<Long, BigDecimal[]> billParts = share(unlockByBill, priceTaxTotal, amount, totalUnlock);
        Map<Long, List<DynamicObject>> rowsByBill = new LinkedHashMap<>();
        Iterator<DynamicObject> rows = bill.getDynamicObjectCollection(finDetailEntryKey).iterator();
        while (rows.hasNext()) {
            DynamicObject row = rows.next();
            DynamicObject srcRow = srcRows.get(row.getLong("e_sourcebillentryid"));
            if (srcRow == null || srcRow.getBigDecimal(finDetailEntryUnLockKey).signum() == 0) {
                rows.remove();
                continue;
            }
            rowsByBill.computeIfAbsent(row.getLong("e_sourcebillid"), k -> new ArrayList<>()).add(row);
        }
        for (Map.Entry<Long, List<DynamicObject>> entry : rowsByBill.entrySet()) {
            Map<Long, BigDecimal> unlockByRow = new LinkedHashMap<>();
            for (DynamicObject row : entry.getValue()) {
                unlockByRow.put(row.getLong("e_sourcebillentryid"),
                    srcRows.get(row.getLong("e_sourcebillentryid")).getBigDecimal(finDetailEntryUnLockKey));
            }
            BigDecimal[] billPart = billParts.get(entry.getKey());
            Map<Long, BigDecimal[]> rowParts = share(unlockByRow, billPart[0], billPart[1],
                unlockByBill.get(entry.getKey()));
            for (DynamicObject row : entry.getValue()) {
                BigDecimal[] rowPart = rowParts.get(row.getLong("e_sourcebillentryid"));
                fillDetailEntry(row, rowPart[0], rowPart[1]);
            }
        }
        fillHead(bill, tag, priceTaxTotal, amount);
        DynamicObjectCollection plans = bill.getDynamicObjectCollection(finPlanEntryKey);
        plans.clear();
        BigDecimal headLocal = bill.getBigDecimal(finHeadPriceTaxTotalLocalKey);
        BigDecimal restLocal = headLocal;
        List<Long> planBills = new ArrayList<>(rowsByBill.keySet());
        for (int i = 0; i < planBills.size(); i++) {
            BigDecimal partTotal = billParts.get(planBills.get(i))[0];
            BigDecimal partLocal = i == planBills.size() - 1 ? restLocal
                : getLocalAmt(partTotal, exchange, localCurrencyPrecison);
            restLocal = restLocal.subtract(partLocal);
            DynamicObject plan = plans.addNew();
            plan.set("seq", i + 1);
            plan.set("p_sourcebillid", planBills.get(i));
            fillPlanEntry(bill, plan, partTotal, partLocal, bill.getDate(finHeadDueDate));
        }
        if (bill.getString("billno").isEmpty()) {
            String number = ArApHelper.getNumberRule(bill, String.valueOf(bill.getLong("org.id")));
            if (number != null) {
                bill.set("billno", number);
            }
        }
        return bill;
    }

    /**
     * The parts of a total with tax and an amount that each key takes by its weight (the key's
     * unlocked amount of the whole); the last key takes what the others leave.
     */
    private Map<Long, BigDecimal[]> share(Map<Long, BigDecimal> weights, BigDecimal priceTaxTotal, BigDecimal amount,
                                          BigDecimal whole) {
        Map<Long, BigDecimal[]> parts = new LinkedHashMap<>();
        BigDecimal restTotal = priceTaxTotal;
        BigDecimal restAmount = amount;
        int index = 0;
        for (Map.Entry<Long, BigDecimal> weight : weights.entrySet()) {
            index++;
            BigDecimal partTotal = restTotal;
            BigDecimal partAmount = restAmount;
            if (index < weights.size() && whole.signum() != 0) {
                partTotal = priceTaxTotal.multiply(weight.getValue()).divide(whole, currencyPrecison,
                    RoundingMode.HALF_UP);
                partAmount = amount.multiply(weight.getValue()).divide(whole, currencyPrecison, RoundingMode.HALF_UP);
            }
            restTotal = restTotal.subtract(partTotal);
            restAmount = restAmount.subtract(partAmount);
            parts.put(weight.getKey(), new BigDecimal[] {partTotal, partAmount});
        }
        return parts;
    }

    /**
     * The amount in the base currency at the precision: amount x rate, or amount / rate when the
     * screen quotes indirectly ("quotation" 1); zero for a zero rate quoted indirectly.
     */
    protected BigDecimal getLocalAmt(BigDecimal amount, BigDecimal exchangeRate, int precision) {
        BigDecimal rate = exchangeRate == null ? BigDecimal.ZERO : exchangeRate;
        if ("1".equals(transferInfo.getString("quotation"))) {
            return rate.signum() == 0 ? BigDecimal.ZERO.setScale(precision)
                : amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * For each supplier among the counterparties, by id: its "receivingsupplierid", "bizfunction"
     * and, for the rows, "e_invoicesupplierid" and "e_deliversupplierid" (its invoicing and
     * delivering suppliers). Other counterparties are left out.
     */
    protected Map<Long, Map<String, Object>> getAsstactInfo(List<DynamicObject> asstacts) {
        Map<Long, Map<String, Object>> infos = new HashMap<>(asstacts.size());
        List<Long> supplierIds = new ArrayList<>();
        for (DynamicObject asstact : asstacts) {
            if (asstact != null && "bd_supplier".equals(asstact.getDataEntityType().getName())) {
                supplierIds.add(asstact.getLong("id"));
            }
        }
        if (supplierIds.isEmpty()) {
            return infos;
        }
        for (DynamicObject supplier : BusinessDataServiceHelper.load("bd_supplier",
            "receivingsupplierid,bizfunction,invoicesupplierid,deliversupplierid",
            new QFilter[] {new QFilter("id", "in", supplierIds)})) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("receivingsupplierid", supplier.get("receivingsupplierid"));
            info.put("bizfunction", supplier.getString("bizfunction"));
            info.put("e_invoicesupplierid", supplier.get("invoicesupplierid"));
            info.put("e_deliversupplierid", supplier.get("deliversupplierid"));
            infos.put(supplier.getLong("id"), info);
        }
        return infos;
    }

    private static int precision(DynamicObject currency) {
        return currency == null || !currency.containsProperty("amtprecision") ? 2 : currency.getInt("amtprecision");
    }
}
