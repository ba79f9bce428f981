// Stand-in for the AR/AP module's base of push services: pushes chosen source rows to a new AR/AP bill, prices its rows and sums its head, with hooks for the target bill's own fields.
package kd.fi.arapcommon.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * The rows are priced on the AR/AP row fields: quantity, price, pricetax, taxrate (percent),
 * discountmode, discountrate, discountamount; a bill with "isincludetax" prices from the price
 * with tax. The results go to e_amount, e_tax, e_pricetaxtotal, e_amountbase, e_taxlocalamt,
 * e_pricetaxtotalbase, actprice, actpricetax and the head's amount, tax, pricetaxtotal,
 * amountbase, taxlocamt, pricetaxtotalbase.
 */
public abstract class AbstractPushBillService {

    /** The entity of the bills made. */
    protected abstract String getTargetEntity();

    /** The name the service is known by. */
    public abstract String getServiceName();

    /** The target bill's entry the pushed rows go to: "detailentry" on payables, "entry" otherwise. */
    protected String getTargetEntryEntity() {
        return "ap_finapbill".equals(getTargetEntity()) ? "detailentry" : "entry";
    }

    /** The target row field with the source bill's id. */
    protected String getTargetSourIdKey() {
        return "e_sourcebillid";
    }

    /**
     * Pushes the requested source rows (rows of sourEntryEntity) of their bills by the rule to one
     * new target bill, in the order asked: each target row takes its request's field values and
     * is priced, the head takes the rows' sums, afterPush adds the target bill's own changes, and
     * the bill is numbered and saved. Returns the saved bills.
     */
    public List<DynamicObject> push(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList,
                                    String ruleId) {
        Set<Long> sourceIds = new LinkedHashSet<>();
        for (AssignBillPushParam param : paramList) {
            sourceIds.add(param.getSourBillId());
        }
        List<DynamicObject> targetBills = BOTPHelper.push(sourEntity, getTargetEntity(), ruleId,
            new ArrayList<>(sourceIds), String.format(ResManager.loadKDString("%s：找不到要下推的源单。",
                "AbstractPushBillService_0", "fi-arapcommon"), getServiceName()));
        String targetEntry = getTargetEntryEntity();
        for (DynamicObject targetBill : targetBills) {
            Map<Long, DynamicObject> pushedRows = new LinkedHashMap<>();
            DynamicObjectCollection sourceRows = targetBill.getDynamicObjectCollection(sourEntryEntity);
            for (DynamicObject row : sourceRows) {
                DynamicObjectCollection lks = row.getDynamicObjectCollection(sourEntryEntity + "_lk");
                if (!lks.isEmpty()) {
                    pushedRows.put(lks.get(0).getLong(sourEntryEntity + "_lk_sid"), row);
                }
            }
            sourceRows.clear();
            DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(targetEntry);
            targetRows.clear();
            for (AssignBillPushParam param : paramList) {
                DynamicObject row = pushedRows.remove(param.getSourEntryId());
                if (row == null) {
                    continue;
                }
                if (!sourEntryEntity.equals(targetEntry)) {
                    DynamicObject lk = row.getDynamicObjectCollection(sourEntryEntity + "_lk").get(0);
                    DynamicObject targetLk = row.getDynamicObjectCollection(targetEntry + "_lk").addNew();
                    targetLk.set(targetEntry + "_lk_sbillid", lk.getLong(sourEntryEntity + "_lk_sbillid"));
                    targetLk.set(targetEntry + "_lk_sid", lk.getLong(sourEntryEntity + "_lk_sid"));
                }
                row.set("seq", targetRows.size() + 1);
                row.set(getTargetSourIdKey(), param.getSourBillId());
                param.getTarFieldValueMap().forEach(row::set);
                targetRows.add(row);
            }
            calculate(targetBill, targetRows, paramList);
        }
        afterPush(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);
        CodeRuleServiceHelper.injectNumbers(getTargetEntity(), targetBills);
        SaveServiceHelper.save(targetBills.toArray(new DynamicObject[0]));
        return targetBills;
    }

    private void calculate(DynamicObject targetBill, DynamicObjectCollection rows, List<AssignBillPushParam> paramList) {
        BigDecimal[] sums = new BigDecimal[8];
        Arrays.fill(sums, BigDecimal.ZERO);
        for (DynamicObject row : rows) {
            CalculatorParam param = genCalculatorParam(targetBill, row);
            IPriceCalculate calculator;
            if (param.isIncludeTax()) {
                BigDecimal total = param.getPriceTax().multiply(param.getQty());
                if (param.getPriceTax().signum() == 0) {
                    total = row.getBigDecimal("e_pricetaxtotal");
                }
                calculator = new PriceTaxTotalCalculator(param.getQty(), total, param.getTaxRate(),
                    param.getDiscountMode(), param.getDiscountRate(), param.getPrecision(), param.getAdjustAmt(),
                    param.getDiscountAmt());
            } else {
                calculator = new UnitPriceCalculator(param.getQty(), param.getPrice(), param.getTaxRate(),
                    param.getDiscountMode(), param.getDiscountRate(), param.getPrecision(), param.getAdjustAmt(),
                    param.getDiscountAmt());
            }
            PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, param.getExchangeRate(),
                param.getLocalPrecision(), true, param.getQuotation());
            localCalculator.calculate();
            resetEntryAmtField(localCalculator, row, paramList);
            BigDecimal[] values = {localCalculator.getAmount(),
                localCalculator.getPricetaxtotal().subtract(localCalculator.getAmount()), localCalculator.getPricetaxtotal(),
                localCalculator.getAmountlocal(), localCalculator.getTaxlocal(), localCalculator.getPricetaxtotallocal(),
                localCalculator.getAdjustamt(), localCalculator.getAdjustamtlocal()};
            for (int i = 0; i < sums.length; i++) {
                sums[i] = sums[i].add(values[i] == null ? BigDecimal.ZERO : values[i]);
            }
        }
        resetHeadAmtField(targetBill, new BillHeadAmtParam(sums[0], sums[1], sums[2], sums[3], sums[4], sums[5], sums[6],
            sums[7]));
    }

    /** The pricing inputs of a target row, read from the row and its bill. */
    protected CalculatorParam genCalculatorParam(DynamicObject targetBill, DynamicObject targetBillEntry) {
        return new CalculatorParam(targetBill.getBoolean("isincludetax"), targetBillEntry.getBigDecimal("quantity"),
            targetBillEntry.getBigDecimal("price"), targetBillEntry.getBigDecimal("pricetax"),
            targetBillEntry.getBigDecimal("taxrate"), discountMode(targetBillEntry),
            targetBillEntry.getBigDecimal("discountrate"), targetBillEntry.getBigDecimal("discountamount"),
            precision(targetBill.getDynamicObject("currency")), targetBill.getBigDecimal("exchangerate"),
            targetBill.getString("quotation"), precision(targetBill.getDynamicObject("basecurrency")));
    }

    /** Writes the priced amounts to the target row. */
    protected void resetEntryAmtField(PriceLocalCalculator localCalculator, DynamicObject targetBillEntry,
                                      List<AssignBillPushParam> paramList) {
        targetBillEntry.set("e_amount", localCalculator.getAmount());
        targetBillEntry.set("e_tax", localCalculator.getPricetaxtotal().subtract(localCalculator.getAmount()));
        targetBillEntry.set("e_pricetaxtotal", localCalculator.getPricetaxtotal());
        targetBillEntry.set("e_amountbase", localCalculator.getAmountlocal());
        targetBillEntry.set("e_taxlocalamt", localCalculator.getTaxlocal());
        targetBillEntry.set("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal());
        targetBillEntry.set("actprice", localCalculator.getActunitprice());
        targetBillEntry.set("actpricetax", localCalculator.getActtaxunitprice());
    }

    /** Writes the rows' sums to the target bill's head. */
    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        targetBill.set("amount", billHeadAmtParam.getAmount());
        targetBill.set("tax", billHeadAmtParam.getTax());
        targetBill.set("pricetaxtotal", billHeadAmtParam.getPriceTaxTotal());
        targetBill.set("amountbase", billHeadAmtParam.getAmountLocal());
        targetBill.set("taxlocamt", billHeadAmtParam.getTaxLocal());
        targetBill.set("pricetaxtotalbase", billHeadAmtParam.getPriceTaxTotalLocal());
    }

    /** The target bills' own changes once their rows and head are filled, before they are saved. */
    protected void afterPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList,
                             String ruleId, List<DynamicObject> targetBills) {
    }

    private static String discountMode(DynamicObject row) {
        String mode = row.getString("discountmode");
        return mode.isEmpty() ? "NULL" : mode;
    }

    private static int precision(DynamicObject currency) {
        return currency == null || !currency.containsProperty("amtprecision") ? 2 : currency.getInt("amtprecision");
    }
}
