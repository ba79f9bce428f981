// Stand-in for the AR/AP module's data repair of bills before they go on: open amounts of rows nothing has used yet, totals of payment applications, and counterparty fields of invoices.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApDataRepairHelper {

    /**
     * Puts right the open amounts of payables ("ap_finapbill") from their amounts. A detail row
     * that nothing settled or locked ("settledamt", "lockedamt") gets "unsettleamt" and "unlockamt"
     * from "e_pricetaxtotal" and "unsettleamtbase" from "e_pricetaxtotalbase"; one that nothing
     * verified ("verifyamount", "verifyquantity"), on bills that are no transfer ("istanspay"), gets
     * "e_unverifyamount" from "e_amount" and "unverifyquantity" from "quantity"; every row's
     * "e_uninvoicedamt" is its "e_pricetaxtotal" less its "e_invoicedamt". A plan row nothing
     * settled or locked ("plansettledamt", "planlockedamt") gets "unplansettleamt" and
     * "unplanlockamt" from "planpricetax" and "unplansettlelocamt" from "planpricetaxloc". The
     * head's "unsettleamount", "unsettleamountbase", "unverifyamount" and "uninvoicedamt" are then
     * the sums of its rows.
     */
    public static void repairFinApBillDatas(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            boolean transfer = bill.getBoolean("istanspay");
            BigDecimal unsettle = BigDecimal.ZERO;
            BigDecimal unsettleBase = BigDecimal.ZERO;
            BigDecimal unverify = BigDecimal.ZERO;
            BigDecimal uninvoiced = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                if (unused(row, "settledamt", "lockedamt")) {
                    row.set("unsettleamt", row.getBigDecimal("e_pricetaxtotal"));
                    row.set("unlockamt", row.getBigDecimal("e_pricetaxtotal"));
                    row.set("unsettleamtbase", row.getBigDecimal("e_pricetaxtotalbase"));
                }
                if (!transfer && unused(row, "verifyamount", "verifyquantity")) {
                    row.set("e_unverifyamount", row.getBigDecimal("e_amount"));
                    row.set("unverifyquantity", row.getBigDecimal("quantity"));
                }
                row.set("e_uninvoicedamt", row.getBigDecimal("e_pricetaxtotal").subtract(row.getBigDecimal("e_invoicedamt")));
                unsettle = unsettle.add(row.getBigDecimal("unsettleamt"));
                unsettleBase = unsettleBase.add(row.getBigDecimal("unsettleamtbase"));
                unverify = unverify.add(row.getBigDecimal("e_unverifyamount"));
                uninvoiced = uninvoiced.add(row.getBigDecimal("e_uninvoicedamt"));
            }
            for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
                if (unused(plan, "plansettledamt", "planlockedamt")) {
                    plan.set("unplansettleamt", plan.getBigDecimal("planpricetax"));
                    plan.set("unplanlockamt", plan.getBigDecimal("planpricetax"));
                    plan.set("unplansettlelocamt", plan.getBigDecimal("planpricetaxloc"));
                }
            }
            bill.set("unsettleamount", unsettle);
            bill.set("unsettleamountbase", unsettleBase);
            bill.set("unverifyamount", unverify);
            bill.set("uninvoicedamt", uninvoiced);
        }
    }

    /**
     * Puts right the amounts of payment applications ("ap_payapply"): an "entry" row without an
     * approved amount is approved for what it applies for ("e_approvedamt" from "e_applyamount",
     * "e_approvedseleamt" from "e_appseleamount"), and the head's "applyamount", "appseleamount",
     * "approvalamount" and "aprseleamount" are the sums of the rows.
     */
    public static void repairPayApplyDatas(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            BigDecimal apply = BigDecimal.ZERO;
            BigDecimal applySettle = BigDecimal.ZERO;
            BigDecimal approved = BigDecimal.ZERO;
            BigDecimal approvedSettle = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (row.getBigDecimal("e_approvedamt").signum() == 0) {
                    row.set("e_approvedamt", row.getBigDecimal("e_applyamount"));
                    row.set("e_approvedseleamt", row.getBigDecimal("e_appseleamount"));
                }
                apply = apply.add(row.getBigDecimal("e_applyamount"));
                applySettle = applySettle.add(row.getBigDecimal("e_appseleamount"));
                approved = approved.add(row.getBigDecimal("e_approvedamt"));
                approvedSettle = approvedSettle.add(row.getBigDecimal("e_approvedseleamt"));
            }
            bill.set("applyamount", apply);
            bill.set("appseleamount", applySettle);
            bill.set("approvalamount", approved);
            bill.set("aprseleamount", approvedSettle);
        }
    }

    /**
     * Puts right the counterparty fields of payable invoices ("ap_invoice"): an empty
     * "asstactname" takes the name of the counterparty ("asstact"), and a supplier counterparty
     * ("asstacttype" "bd_supplier") is the receiving supplier ("receivablessupp") when none is set.
     */
    public static void repairApInvoiceDatas(DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            DynamicObject asstact = invoice.getDynamicObject("asstact");
            if (asstact == null) {
                continue;
            }
            if (invoice.getString("asstactname").trim().isEmpty()) {
                invoice.set("asstactname", asstact.getString("name"));
            }
            if ("bd_supplier".equals(invoice.getString("asstacttype")) && invoice.getDynamicObject("receivablessupp") == null) {
                invoice.set("receivablessupp", asstact);
            }
        }
    }

    private static boolean unused(DynamicObject row, String... usedFields) {
        for (String field : usedFields) {
            if (row.getBigDecimal(field).signum() != 0) {
                return false;
            }
        }
        return true;
    }
}
