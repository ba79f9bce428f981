// Stand-in for the AR/AP module's adjustment operation of financial payables ("billmodify"): a new adjustment payable made from the bill, shown for editing.
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.Operations;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A plain stand-in: the adjustment payable (bill type "ApFin_borr_BT_S", the option's
 * "adjusttype") takes the bill's counterparty and currency, one row per bill row linked to it and
 * one plan row. A total adjustment gives the amount "adjusttotalamt" and the tax
 * "adjusttotaltaxamt", shared out over the rows by their amounts with tax (the last row takes the
 * rest), open, unverified and uninvoiced as a whole, in local currency at the bill's exchange rate; a
 * row adjustment gives none, the user enters them.
 */
public class FinBillModifyOp extends AbstractOperationServicePlugIn {

    private static final String[] HEAD_FIELDS = {"org", "asstacttype", "asstact", "currency", "basecurrency", "exchangerate",
        "quotation", "exratetable", "payproperty", "purorg", "purchaser", "purdept", "settlementtype", "paycond",
        "isincludetax", "ispricetotal"};
    private static final String[] DETAIL_FIELDS = {"material", "materialname", "measureunit", "expenseitem", "taxrate",
        "taxrateid", "e_baseunit", "e_unitconvertrate", "corebilltype", "corebillno", "corebillentryseq"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String adjustType = getOption().getVariableValue("adjusttype", "");
        BigDecimal amount = new BigDecimal(getOption().getVariableValue("adjusttotalamt", "0"));
        BigDecimal tax = new BigDecimal(getOption().getVariableValue("adjusttotaltaxamt", "0"));
        DynamicObject[] billTypes = BusinessDataServiceHelper.load("bos_billtype", "id",
            new QFilter[] {new QFilter("number", "=", "ApFin_borr_BT_S")});
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject adjustBill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
            for (String field : HEAD_FIELDS) {
                adjustBill.set(field, bill.get(field));
            }
            if (billTypes.length > 0) {
                adjustBill.set("billtypeid", billTypes[0]);
            }
            adjustBill.set("adjusttype", adjustType);
            adjustBill.set("billstatus", "A");
            adjustBill.set("bizdate", new Date());
            adjustBill.set("duedate", bill.getDate("duedate"));
            adjustBill.set("sourcebilltype", "ap_finapbill");
            adjustBill.set("sourcebillid", bill.getPkValue());
            adjustBill.set("sourcebillno", bill.getString("billno"));
            DynamicObject currency = bill.getDynamicObject("currency");
            int precision = currency == null ? 2 : currency.getInt("amtprecision");
            DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
            int localPrecision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            DynamicObjectCollection srcRows = bill.getDynamicObjectCollection("detailentry");
            BigDecimal whole = bill.getBigDecimal("pricetaxtotal");
            BigDecimal restAmount = amount;
            BigDecimal restTax = tax;
            for (int i = 0; i < srcRows.size(); i++) {
                DynamicObject srcRow = srcRows.get(i);
                DynamicObject row = adjustBill.getDynamicObjectCollection("detailentry").addNew();
                for (String field : DETAIL_FIELDS) {
                    row.set(field, srcRow.get(field));
                }
                BigDecimal rowAmount = restAmount;
                BigDecimal rowTax = restTax;
                if (i < srcRows.size() - 1) {
                    BigDecimal share = whole.signum() == 0 ? BigDecimal.ZERO
                        : srcRow.getBigDecimal("e_pricetaxtotal").divide(whole, 10, RoundingMode.HALF_UP);
                    rowAmount = amount.multiply(share).setScale(precision, RoundingMode.HALF_UP);
                    rowTax = tax.multiply(share).setScale(precision, RoundingMode.HALF_UP);
                }
                restAmount = restAmount.subtract(rowAmount);
                restTax = restTax.subtract(rowTax);
                setAmounts(row, rowAmount, rowTax, "e_amount", "e_tax", "e_pricetaxtotal", "unsettleamt", "unlockamt", "e_uninvoicedamt");
                setAmounts(row, rowAmount.multiply(rate).setScale(localPrecision, RoundingMode.HALF_UP), rowTax.multiply(rate)
                    .setScale(localPrecision, RoundingMode.HALF_UP), "e_amountbase", "e_taxlocalamt", "e_pricetaxtotalbase", "unsettleamtbase");
                row.set("e_unverifyamount", rowAmount);
                row.set("e_sourcebillid", bill.getPkValue());
                row.set("e_sourcebillentryid", srcRow.getPkValue());
                DynamicObject link = row.getDynamicObjectCollection("detailentry_lk").addNew();
                link.set("detailentry_lk_stableid", "ap_finapbill");
                link.set("detailentry_lk_sbillid", bill.getPkValue());
                link.set("detailentry_lk_sid", srcRow.getPkValue());
            }
            setAmounts(adjustBill, amount, tax, "amount", "tax", "pricetaxtotal", "unsettleamount", "uninvoicedamt");
            BigDecimal localAmount = amount.multiply(rate).setScale(localPrecision, RoundingMode.HALF_UP);
            BigDecimal localTax = tax.multiply(rate).setScale(localPrecision, RoundingMode.HALF_UP);
            setAmounts(adjustBill, localAmount, localTax, "amountbase", "taxlocamt", "pricetaxtotalbase", "unsettleamountbase");
            adjustBill.set("unverifyamount", amount);
            DynamicObject plan = adjustBill.getDynamicObjectCollection("planentity").addNew();
            plan.set("planduedate", adjustBill.getDate("duedate"));
            setAmounts(plan, amount, tax, null, null, "planpricetax", "unplansettleamt", "unplanlockamt");
            setAmounts(plan, localAmount, localTax, null, null, "planpricetaxloc", "unplansettlelocamt");
            Operations.show(adjustBill);
        }
    }

    /** Sets the amount and the tax, and the total with tax on each field after them. */
    private static void setAmounts(DynamicObject object, BigDecimal amount, BigDecimal tax, String amountField,
                                   String taxField, String... totalFields) {
        if (amountField != null) {
            object.set(amountField, amount);
            object.set(taxField, tax);
        }
        for (String field : totalFields) {
            object.set(field, amount.add(tax));
        }
    }
}
