// Stand-in for the AR/AP module's premium (retention) push: a payable with a premium amount gets a premium payable made from it, for that amount, and stored.
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Links;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

public class APremiumConvertServiceHelper {

    /** Row amounts that the premium share scales, in the bill currency and in the base currency. */
    private static final List<String> ROW_AMOUNTS = Arrays.asList("e_amount", "e_tax", "e_pricetaxtotal");
    private static final List<String> ROW_LOCAL_AMOUNTS = Arrays.asList("e_amountbase", "e_taxlocalamt", "e_pricetaxtotalbase");

    /**
     * Does nothing for a payable without a "premiumamt", or one that already has a premium payable
     * made from it. Otherwise pushes the payable to a new "ap_finapbill" (BOTPHelper.push) that is
     * the premium bill ("ispremium", no premium amount of its own): its rows and plan rows keep the
     * premium's share of their amounts (premiumamt / pricetaxtotal, rounded to the currencies'
     * "amtprecision", the last row taking what rounding leaves), its head amounts are the sums, its
     * open amounts start from its amounts, and it is numbered by the entity's numbering rule (else
     * the source number with "-P"). The premium bill is stored.
     */
    public static void pushAndSave(DynamicObject bill) {
        BigDecimal premium = bill.getBigDecimal("premiumamt");
        BigDecimal total = bill.getBigDecimal("pricetaxtotal");
        if (premium.signum() == 0 || total.signum() == 0 || hasPremiumBill(bill.getLong("id"))) {
            return;
        }
        DynamicObject premiumBill = BOTPHelper.push("ap_finapbill", "ap_finapbill", "premium",
            Collections.singletonList(bill.getLong("id")), ResManager.loadKDString("财务应付单不存在，不能下推质保金单。",
                "APremiumConvertServiceHelper_0", "fi-arapcommon")).get(0);
        BigDecimal share = premium.divide(total, 10, RoundingMode.HALF_UP);
        int precision = precision(premiumBill.getDynamicObject("currency"));
        int localPrecision = precision(premiumBill.getDynamicObject("basecurrency"));
        DynamicObjectCollection rows = premiumBill.getDynamicObjectCollection("detailentry");
        scale(rows, ROW_AMOUNTS, share, precision, "e_pricetaxtotal", premium);
        scale(rows, ROW_LOCAL_AMOUNTS, share, localPrecision, null, null);
        DynamicObjectCollection plans = premiumBill.getDynamicObjectCollection("planentity");
        scale(plans, Collections.singletonList("planpricetax"), share, precision, "planpricetax", premium);
        scale(plans, Collections.singletonList("planpricetaxloc"), share, localPrecision, null, null);
        premiumBill.set("amount", sum(rows, "e_amount"));
        premiumBill.set("tax", sum(rows, "e_tax"));
        premiumBill.set("pricetaxtotal", sum(rows, "e_pricetaxtotal"));
        premiumBill.set("amountbase", sum(rows, "e_amountbase"));
        premiumBill.set("taxlocamt", sum(rows, "e_taxlocalamt"));
        premiumBill.set("pricetaxtotalbase", sum(rows, "e_pricetaxtotalbase"));
        premiumBill.set("ispremium", Boolean.TRUE);
        premiumBill.set("premiumamt", BigDecimal.ZERO);
        ArApDataRepairHelper.repairFinApBillDatas(new DynamicObject[] {premiumBill});
        String number = ArApHelper.getNumberRule(premiumBill, bill.getString("org.id"));
        premiumBill.set("billno", number == null ? bill.getString("billno") + "-P" : number);
        SaveServiceHelper.save(new DynamicObject[] {premiumBill});
    }

    private static boolean hasPremiumBill(long billId) {
        for (Links.Link link : Links.all()) {
            if ("ap_finapbill".equals(link.sourceEntity) && link.sourceId == billId && "ap_finapbill".equals(link.targetEntity)) {
                DynamicObject target = BusinessDataServiceHelper.loadSingle(link.targetId, "ap_finapbill");
                if (target != null && target.getBoolean("ispremium")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scales the fields of the rows by the share; when lastField is given, the last row's value of
     * it is what the others leave of target.
     */
    private static void scale(DynamicObjectCollection rows, List<String> fields, BigDecimal share, int precision,
                              String lastField, BigDecimal target) {
        BigDecimal given = BigDecimal.ZERO;
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (String field : fields) {
                BigDecimal value = row.getBigDecimal(field).multiply(share).setScale(precision, RoundingMode.HALF_UP);
                if (field.equals(lastField)) {
                    if (i == rows.size() - 1) {
                        value = target.subtract(given);
                    }
                    given = given.add(value);
                }
                row.set(field, value);
            }
        }
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }

    private static int precision(DynamicObject currency) {
        return currency == null || !currency.containsProperty("amtprecision") ? 2 : currency.getInt("amtprecision");
    }
}
