package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
        for (DynamicObject matchBill : e.getDataEntities()) {
            DynamicObject finApBill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
            for (String key : new String[] {"org", "asstacttype", "asstact", "currency"}) {
                finApBill.set(key, matchBill.get(key));
            }
            finApBill.set("billstatus", "A");
            finApBill.set("bizdate", new Date());
            finApBill.set("exchangerate", BigDecimal.ONE);
            DynamicObjectCollection detailEntrys = finApBill.getDynamicObjectCollection("detailentry");
            // invoice id -> the price-tax total matched on its lines
            Map<Long, BigDecimal> usedAmtMap = new HashMap<>(4);
            for (DynamicObject entry : matchBill.getDynamicObjectCollection("entry")) {
                for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentry")) {
                    DynamicObject detail = detailEntrys.addNew();
                    detail.set("material", subEntry.get("s_material"));
                    detail.set("measureunit", subEntry.get("unit"));
                    detail.set("quantity", subEntry.getBigDecimal("curqty"));
                    detail.set("e_baseunitqty", subEntry.getBigDecimal("curbaseqty"));
                    detail.set("price", subEntry.getBigDecimal("s_price"));
                    detail.set("taxrate", subEntry.getBigDecimal("s_taxrate"));
                    detail.set("e_amount", subEntry.getBigDecimal("curamt"));
                    detail.set("e_tax", subEntry.getBigDecimal("curtax"));
                    detail.set("e_pricetaxtotal", subEntry.getBigDecimal("curamtandtax"));
                    detail.set("e_amountbase", subEntry.getBigDecimal("curamt"));
                    detail.set("e_pricetaxtotalbase", subEntry.getBigDecimal("curamtandtax"));
                    detail.set("unsettleamt", subEntry.getBigDecimal("curamtandtax"));
                    detail.set("unlockamt", subEntry.getBigDecimal("curamtandtax"));
                    detail.set("e_unverifyamount", subEntry.getBigDecimal("curamt"));
                    detail.set("e_invoicedamt", subEntry.getBigDecimal("curamtandtax"));
                    detail.set("e_sourcebillid", subEntry.getLong("stockbillid"));
                    detail.set("e_sourcebillentryid", subEntry.getLong("stockentryid"));
                    usedAmtMap.merge(entry.getLong("invoiceid"), subEntry.getBigDecimal("curamtandtax"), BigDecimal::add);
                }
            }
            for (String[] amount : new String[][] {{"amount", "e_amount"}, {"tax", "e_tax"}, {"pricetaxtotal", "e_pricetaxtotal"},
                    {"amountbase", "e_amountbase"}, {"pricetaxtotalbase", "e_pricetaxtotalbase"}, {"unsettleamount", "unsettleamt"},
                    {"unverifyamount", "e_unverifyamount"}}) {
                finApBill.set(amount[0], detailEntrys.stream().map(row -> row.getBigDecimal(amount[1])).reduce(BigDecimal.ZERO, BigDecimal::add));
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                    "billno,serialno,invoiceno,invoicecode,invoicetype,currency,issuedate,amount,tax,pricetaxtotal,asstactname,buyername,"
                        + "istaxdeduction,remark,invoicestatus,unrelatedamt,ismatched,entry.taxrate,entry.e_relatedamt,entry.e_unrelatedamt",
                    new QFilter[] {new QFilter("id", "in", usedAmtMap.keySet())});
            for (DynamicObject invoice : invoices) {
                BigDecimal usedAmt = usedAmtMap.get(invoice.getLong("id"));
                DynamicObject invRow = finApBill.getDynamicObjectCollection("inventry").addNew();
                new FinApCollectInvServiceImpl().buildFinApInvEntry(invRow, invoice);
                invRow.set("invid", invoice.getPkValue());
                invRow.set("i_srctype", InvoiceSrcTypeEnum.INVOICEMATCH.getValue());
                invRow.set("i_billno", invoice.getString("billno"));
                invRow.set("i_usedamt", usedAmt);
                invoice.set("unrelatedamt", invoice.getBigDecimal("unrelatedamt").subtract(usedAmt));
                invoice.set("ismatched", Boolean.TRUE);
                for (DynamicObject entry : matchBill.getDynamicObjectCollection("entry")) {
                    for (DynamicObject invEntry : invoice.getDynamicObjectCollection("entry")) {
                        if (invEntry.getLong("id") == entry.getLong("invoiceentryid")) {
                            BigDecimal lineAmt = entry.getDynamicObjectCollection("subentry").stream()
                                    .map(row -> row.getBigDecimal("curamtandtax")).reduce(BigDecimal.ZERO, BigDecimal::add);
                            invEntry.set("e_relatedamt", invEntry.getBigDecimal("e_relatedamt").add(lineAmt));
                            invEntry.set("e_unrelatedamt", invEntry.getBigDecimal("e_unrelatedamt").subtract(lineAmt));
                        }
                    }
                }
            }
            OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", "ap_finapbill",
                    new DynamicObject[] {finApBill}, OperateOption.create()));
            SaveServiceHelper.update(invoices);
            for (DynamicObject entry : matchBill.getDynamicObjectCollection("entry")) {
                for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentry")) {
                    subEntry.set("apbillid", finApBill.getPkValue());
                }
            }
            matchBill.set("ismatched", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[] {matchBill});
        }
    }
}
