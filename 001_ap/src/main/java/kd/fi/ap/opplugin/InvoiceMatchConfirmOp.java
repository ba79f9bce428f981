/*
 * For each confirmed match record, pushes a payable from the matched purchase-in rows, totals its
 * header and plan from the kept detail rows, and adds one invoice row per matched invoice. The
 * invoices lose the matched amount on the header and on each matched line, and are flagged
 * matched. The payable then passes through the save operation and the invoices are updated. The
 * match record's sub rows get the new payable's id, and the record is saved as matched.
 * pushFinApBill shapes the payable and sum totals one field.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.invoice.collect.FinApCollectInvServiceImpl;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * @Title: 匹配确认：由收票匹配记录生成财务应付单（明细取匹配的库存单据行，收票单作为"发票匹配"的发票行），
 * 收票单计入已关联金额并标记为已匹配，应付单写回匹配行，匹配记录置为已匹配
 */
public class InvoiceMatchConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Each match record gets a payable of its own; pushFinApBill throws with the conversion's
        // message when the push fails.
        for (DynamicObject matchBill : e.getDataEntities()) {
            DynamicObject finApBill = pushFinApBill(matchBill);
            DynamicObjectCollection detailEntrys = finApBill.getDynamicObjectCollection("detailentry");
            // invoice id -> the price-tax total matched on its lines
            Map<Long, BigDecimal> usedAmtMap = new HashMap<>(4);
            for (DynamicObject entry : matchBill.getDynamicObjectCollection("entry")) {
                for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentry")) {
                    // Sub rows of several lines of one invoice add up under that invoice's id;
                    // e.g. lines matching 100 and 50 give the invoice 150.
                    usedAmtMap.merge(entry.getLong("invoiceid"), subEntry.getBigDecimal("curamtandtax"), BigDecimal::add);
                }
            }
            // Each pair names a header field and the detail field summed into it, so the header
            // equals the total over the rows pushFinApBill kept; e.g. rows with e_amount 60 and 40
            // give amount 100.
            for (String[] amount : new String[][] {{"amount", "e_amount"}, {"tax", "e_tax"}, {"pricetaxtotal", "e_pricetaxtotal"},
                    {"amountbase", "e_amountbase"}, {"pricetaxtotalbase", "e_pricetaxtotalbase"}, {"unsettleamount", "unsettleamt"},
                    {"unverifyamount", "e_unverifyamount"}, {"taxlocamt", "e_taxlocalamt"}, {"unsettleamountbase", "unsettleamtbase"}}) {
                finApBill.set(amount[0], detailEntrys.stream().map(row -> row.getBigDecimal(amount[1])).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            // The pushed payable's one plan row pays the matched total.
            DynamicObject planEntry = finApBill.getDynamicObjectCollection("planentity").get(0);
            // Three plan amounts take the payable's price-tax total and two take its base-currency
            // total, so the whole plan is still unlocked and unsettled.
            for (String[] amount : new String[][] {{"planpricetax", "pricetaxtotal"}, {"unplanlockamt", "pricetaxtotal"},
                    {"unplansettleamt", "pricetaxtotal"}, {"planpricetaxloc", "pricetaxtotalbase"}, {"unplansettlelocamt", "pricetaxtotalbase"}}) {
                planEntry.set(amount[0], finApBill.getBigDecimal(amount[1]));
            }
            // Loads only the invoices in the match, with the listed header fields and the line
            // fields taxrate, e_relatedamt and e_unrelatedamt.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                    "billno,serialno,invoiceno,invoicecode,invoicetype,currency,issuedate,amount,tax,pricetaxtotal,asstactname,buyername,"
                        + "istaxdeduction,remark,invoicestatus,unrelatedamt,ismatched,entry.taxrate,entry.e_relatedamt,entry.e_unrelatedamt",
                    new QFilter[] {new QFilter("id", "in", usedAmtMap.keySet())});
            for (DynamicObject invoice : invoices) {
                // Never null, since only the keys of usedAmtMap were loaded.
                BigDecimal usedAmt = usedAmtMap.get(invoice.getLong("id"));
                DynamicObject invRow = finApBill.getDynamicObjectCollection("inventry").addNew();
                new FinApCollectInvServiceImpl().buildFinApInvEntry(invRow, invoice);
                invRow.set("invid", invoice.getPkValue());
                // INVOICEMATCH keeps these rows apart from sources 3 and 4, the only sources the
                // antiassign operations look for.
                invRow.set("i_srctype", InvoiceSrcTypeEnum.INVOICEMATCH.getValue());
                invRow.set("i_billno", invoice.getString("billno"));
                // The row takes the whole matched total as used, not a share capped at what the
                // payable has left as use() applies.
                invRow.set("i_usedamt", usedAmt);
                invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").subtract(usedAmt));
                invoice.set("ismatched", Boolean.TRUE);
                for (DynamicObject entry : matchBill.getDynamicObjectCollection("entry")) {
                    for (DynamicObject invEntry : invoice.getDynamicObjectCollection("entry")) {
                        // Each match line names one invoice line; lines of other invoices find no
                        // id here and change nothing.
                        if (invEntry.getLong("id") == entry.getLong("invoiceentryid")) {
                            // A line moves the total of its own sub rows, e.g. sub rows of 30 and
                            // 20 move 50 from e_unrelatedamt to e_relatedamt, matching the
                            // header's drop in sum.
                            BigDecimal lineAmt = entry.getDynamicObjectCollection("subentry").stream()
                                    .map(row -> row.getBigDecimal("curamtandtax")).reduce(BigDecimal.ZERO, BigDecimal::add);
                            invEntry.set("e_relatedamt", invEntry.getBigDecimal("e_relatedamt").add(lineAmt));
                            invEntry.set("e_unrelatedamt", invEntry.getBigDecimal("e_unrelatedamt").subtract(lineAmt));
                        }
                    }
                }
            }
            // The payable goes through its save operation rather than a direct store, and the
            // result is passed to OperationHelper.assertResult.
            OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", "ap_finapbill",
                    new DynamicObject[] {finApBill}, OperateOption.create()));
            // The invoices are updated after the payable is saved, within the same operation
            // transaction.
            SaveServiceHelper.update(invoices);
            for (DynamicObject entry : matchBill.getDynamicObjectCollection("entry")) {
                for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentry")) {
                    // Each sub row records the payable its stock row went into.
                    subEntry.set("apbillid", finApBill.getPkValue());
                }
            }
            matchBill.set("ismatched", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[] {matchBill});
        }
    }

    /**
     * The payable that the matched stock rows push by the conversion rule from im_purinbill to ap_finapbill: the first
     * stock bill's payable with the pushed rows of all of them, each with the quantities and amounts matched on its stock
     * row (in the base currency at the payable's rate), invoiced by the match.
     */
    private DynamicObject pushFinApBill(DynamicObject matchBill) {
        // subEntrys keeps the sub rows so that each pushed detail row can be traced back to the
        // sub rows of its stock row.
        List<DynamicObject> subEntrys = new ArrayList<>(8);
        List<ListSelectedRow> stockRows = new ArrayList<>(8);
        for (DynamicObject entry : matchBill.getDynamicObjectCollection("entry")) {
            for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentry")) {
                // Each sub row selects its purchase-in bill and entry row as a push source; a
                // stock row matched by several lines is selected once for each of them.
                ListSelectedRow stockRow = new ListSelectedRow(subEntry.getLong("stockbillid"));
                stockRow.setEntryPrimaryKeyValue(subEntry.getLong("stockentryid"));
                stockRows.add(stockRow);
                subEntrys.add(subEntry);
            }
        }
        PushArgs pushArgs = new PushArgs(stockRows);
        pushArgs.setSourceEntityNumber("im_purinbill");
        pushArgs.setTargetEntityNumber("ap_finapbill");
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            throw new KDBizException(pushResult.getMessage());
        }
        // The push may give several payables; all their detail rows are gathered onto the first,
        // and the other payables are not used further.
        List<DynamicObject> pushedBills = new ArrayList<>(pushResult.cachedBills().values());
        List<DynamicObject> pushedRows = pushedBills.stream()
                .flatMap(bill -> bill.getDynamicObjectCollection("detailentry").stream()).collect(Collectors.toList());
        DynamicObject finApBill = pushedBills.get(0);
        // rate turns matched amounts into the base currency, e.g. 100 at rate 7 gives 700.
        BigDecimal rate = finApBill.getBigDecimal("exchangerate");
        DynamicObjectCollection detailEntrys = finApBill.getDynamicObjectCollection("detailentry");
        // Clearing first lets the loop refill the rows in push order with matched amounts only.
        detailEntrys.clear();
        for (DynamicObject detail : pushedRows) {
            // A stock row matched on several invoice lines takes all they matched; a row the match left out goes.
            List<DynamicObject> matchedRows = subEntrys.stream()
                    .filter(subEntry -> subEntry.getLong("stockentryid") == detail.getLong("e_sourcebillentryid"))
                    .collect(Collectors.toList());
            if (matchedRows.isEmpty()) {
                continue;
            }
            // Sub rows with curamt 40 and 60 on one stock row give e_amount 100.
            BigDecimal amount = sum(matchedRows, "curamt");
            BigDecimal tax = sum(matchedRows, "curtax");
            BigDecimal priceTaxTotal = sum(matchedRows, "curamtandtax");
            // Kept rows are numbered 1, 2, 3 with no gaps for skipped rows.
            detail.set("seq", detailEntrys.size() + 1);
            detail.set("quantity", sum(matchedRows, "curqty"));
            detail.set("unverifyquantity", sum(matchedRows, "curqty"));
            detail.set("e_baseunitqty", sum(matchedRows, "curbaseqty"));
            detail.set("e_amount", amount);
            detail.set("e_unverifyamount", amount);
            detail.set("e_amountbase", amount.multiply(rate));
            detail.set("e_tax", tax);
            detail.set("e_taxlocalamt", tax.multiply(rate));
            detail.set("e_pricetaxtotal", priceTaxTotal);
            detail.set("unsettleamt", priceTaxTotal);
            detail.set("unlockamt", priceTaxTotal);
            // The whole price-tax total counts as invoiced by this match, so e_uninvoicedamt is
            // zero while the unsettled and unlocked amounts start at the full total.
            detail.set("e_invoicedamt", priceTaxTotal);
            detail.set("e_uninvoicedamt", BigDecimal.ZERO);
            detail.set("e_pricetaxtotalbase", priceTaxTotal.multiply(rate));
            detail.set("unsettleamtbase", priceTaxTotal.multiply(rate));
            detailEntrys.add(detail);
        }
        return finApBill;
    }

    /**
     * Adds the field over the rows starting from zero, so an empty list gives 0.
     */
    private static BigDecimal sum(List<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
