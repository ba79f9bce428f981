/*
 * Reads the match chains from the option pagechaindata. For each page entity that has an invoice,
 * it builds an invoice_match_record with four copied header fields and one match row per result.
 * It then totals the results that belong to each invoice row of the page and takes that quantity
 * and amount off the invoice's unmatched lines. Finally it stores the record and updates the
 * invoice as matched.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.vo.MatchBillChain;

/**
 * @Title: 收票匹配：按匹配页面的匹配结果（resultentry）保存匹配记录，扣减收票单的未匹配数量、金额并标记为已匹配
 */
public class InvoiceMatchOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        MatchBillChain matchBillChain = JSON.parseObject(getOption().getVariableValue("pagechaindata"), MatchBillChain.class);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObject invoiceBill = dataEntity.getDynamicObject("invoicebill");
            // An entity without an invoice is skipped and writes no record.
            if (invoiceBill == null) {
                continue;
            }
            // The full invoice is loaded because its lines and unmatchamt change below.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceBill.getPkValue(), "ap_invoice");
            DynamicObject matchRecord = BusinessDataServiceHelper.newDynamicObject("invoice_match_record");
            matchRecord.set("invoicebill", invoice.getPkValue());
            for (String key : new String[] {"invmatch", "chooserule", "matchtype", "matchrec"}) {
                matchRecord.set(key, dataEntity.get(key));
            }
            DynamicObjectCollection resultEntrys = dataEntity.getDynamicObjectCollection("resultentry");
            for (DynamicObject result : resultEntrys) {
                DynamicObject matchEntry = matchRecord.getDynamicObjectCollection("matchentry").addNew();
                matchEntry.set("bill_type", result.getString("rs_entity"));
                matchEntry.set("invpk", result.getLong("rs_invpk"));
                matchEntry.set("matchtype", result.getString("rs_type"));
                matchEntry.set("matchqty", result.getBigDecimal("rs_qty"));
                matchEntry.set("matchamt", result.getBigDecimal("rs_amt"));
                matchEntry.set("billid", result.getLong("rs_billid"));
                matchEntry.set("billentryid", result.getLong("rs_entryid"));
            }
            // Each invoice row is matched by the bills of its rule's link (e.g. IN: the inbound
            // bills); the invoice's rows (one row in entry mode, all rows in whole-bill mode) give
            // up that much of their unmatched quantity and amount, in row order.
            for (DynamicObject invEntry : dataEntity.getDynamicObjectCollection("entry")) {
                // The row's rule is lowercased to find its chain; with no chain the totals stay
                // zero and the lines lose nothing.
                MatchBillChain.MatchChain chain = matchBillChain.getChainMap().get(invEntry.getString("invmatchrule").toLowerCase());
                long invPk = invEntry.getLong("invpk");
                BigDecimal qty = BigDecimal.ZERO;
                BigDecimal amt = BigDecimal.ZERO;
                for (DynamicObject result : resultEntrys) {
                    // A result counts only for this invpk and the chain's bill entity; e.g. two
                    // inbound results of 3 and 2 units give qty 5.
                    if (chain != null && invPk == result.getLong("rs_invpk") && chain.getBillEntity().equals(result.getString("rs_entity"))) {
                        qty = qty.add(result.getBigDecimal("rs_qty"));
                        amt = amt.add(result.getBigDecimal("rs_amt"));
                    }
                }
                for (DynamicObject invRow : invoice.getDynamicObjectCollection("entry")) {
                    if (invPk != invoice.getLong("id") && invPk != invRow.getLong("id")) {
                        continue;
                    }
                    // Each line gives at most its unmatched value and passes the rest on: amt 150
                    // over lines with 100 and 80 unmatched leaves them at 0 and 30.
                    BigDecimal rowQty = qty.min(invRow.getBigDecimal("e_unmatchqty"));
                    BigDecimal rowAmt = amt.min(invRow.getBigDecimal("e_unmatchamt"));
                    invRow.set("e_unmatchqty", invRow.getBigDecimal("e_unmatchqty").subtract(rowQty));
                    invRow.set("e_unmatchamt", invRow.getBigDecimal("e_unmatchamt").subtract(rowAmt));
                    // The header falls by exactly what the lines gave up.
                    invoice.set("unmatchamt", invoice.getBigDecimal("unmatchamt").subtract(rowAmt));
                    qty = qty.subtract(rowQty);
                    amt = amt.subtract(rowAmt);
                }
            }
            // The invoice is flagged matched even when no line gave anything.
            invoice.set("ismatched", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[] {matchRecord});
            SaveServiceHelper.update(new DynamicObject[] {invoice});
        }
    }
}
