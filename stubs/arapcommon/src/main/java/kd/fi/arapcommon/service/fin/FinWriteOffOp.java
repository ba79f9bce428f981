// Stand-in for the AR/AP module's write-off operation of financial payables ("writeoff", "bg_writeoff"), the write-back of a saved write-off bill ("save") and its undoing on unaudit.
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.host.Operations;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.writeoff.WriteOffHelper;

/**
 * A plain stand-in: "writeoff" makes each bill's red copy ("iswrittenoff", made from the bill without
 * its invoice rows, its amounts negated, its detail rows linked to the bill's rows) and shows it for
 * saving; "bg_writeoff" saves it audited at once. Once the copy is saved, it is audited (its screen
 * offers no submit or audit), the bill's settlements are released (unsettled), its invoices of normal
 * or empty status are released (the "deleteinventry" operation of each), the bill is "hadwrittenoff"
 * and both have nothing open (unsettled, unlocked) any more; then the bill's audited retention bills
 * are written off the same way.
 */
public class FinWriteOffOp extends AbstractOperationServicePlugIn {

    private static final String[] OPEN_HEAD = {"unsettleamount", "unsettleamountbase"};
    private static final String[] OPEN_DETAIL = {"unsettleamt", "unsettleamtbase", "unlockamt"};
    private static final String[] OPEN_PLAN = {"unplansettleamt", "unplansettlelocamt", "unplanlockamt"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!getOperateKey().endsWith("writeoff")) {
            return;
        }
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject woffBill = redCopy(bill);
            if ("writeoff".equals(getOperateKey())) {
                Operations.show(woffBill);
            } else {
                saveAudited(woffBill);
            }
        }
    }

    private static void saveAudited(DynamicObject woffBill) {
        woffBill.set("billstatus", "C");
        woffBill.set("auditdate", new Date());
        OperationHelper.assertResult(OperationServiceHelper.executeOperate("save", "ap_finapbill",
            new DynamicObject[] {woffBill}, OperateOption.create()));
    }

    /** A saved write-off bill writes the write-off back to the bill it was made from, once. */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if ("unaudit".equals(getOperateKey())) {
            unaudit(e.getDataEntities());
            return;
        }
        if (!"save".equals(getOperateKey())) {
            return;
        }
        for (DynamicObject woffBill : e.getDataEntities()) {
            if (!woffBill.getBoolean("iswrittenoff") || !"ap_finapbill".equals(woffBill.getString("sourcebilltype"))) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(woffBill.get("sourcebillid"), "ap_finapbill");
            if (bill == null || bill.getBoolean("hadwrittenoff")) {
                continue;
            }
            // The bill's settlements are released first: both sides get their settled amounts back.
            DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", "id",
                WriteOffHelper.settleRecordFilter(List.of(bill.getPkValue())));
            if (records.length > 0) {
                OperationHelper.assertResult(OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", records,
                    OperateOption.create()));
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill");
            }
            if (releaseInvoices(bill)) {
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill");
            }
            bill.set("hadwrittenoff", Boolean.TRUE);
            closeOpen(bill);
            closeOpen(woffBill);
            woffBill.set("billstatus", "C");
            woffBill.set("auditdate", new Date());
            SaveServiceHelper.save(new DynamicObject[] {bill, woffBill});
            QFilter premiums = new QFilter("sourcebillid", "=", bill.getPkValue()).and("sourcebilltype", "=", "ap_finapbill")
                .and("ispremium", "=", Boolean.TRUE).and("iswrittenoff", "=", Boolean.FALSE)
                .and("hadwrittenoff", "=", Boolean.FALSE).and("billstatus", "=", "C");
            for (DynamicObject premiumBill : BusinessDataServiceHelper.load("ap_finapbill", "id", new QFilter[] {premiums})) {
                saveAudited(redCopy(premiumBill));
            }
        }
    }

    /**
     * Deletes the bill's invoice rows (but those of source "2") of invoices of normal ("0") or empty
     * status, each invoice by the payable's "deleteinventry", which gives its amounts back.
     */
    private static boolean releaseInvoices(DynamicObject bill) {
        Set<Long> invoiceIds = new HashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("inventry")) {
            if (!"2".equals(row.getString("i_srctype"))) {
                invoiceIds.add(row.getLong("invid"));
            }
        }
        boolean released = false;
        for (DynamicObject invoice : BusinessDataServiceHelper.load("ap_invoice", "id,invoicestatus",
            new QFilter[] {new QFilter("id", "in", invoiceIds)})) {
            String status = invoice.getString("invoicestatus");
            if (status == null || status.isEmpty() || "0".equals(status)) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("invPk", String.valueOf(invoice.getPkValue()));
                OperationHelper.assertResult(OperationServiceHelper.executeOperate("deleteinventry", "ap_finapbill",
                    new Object[] {bill.getPkValue()}, option));
                released = true;
            }
        }
        return released;
    }

    /**
     * An unaudited write-off bill is deleted, and the bill it wrote off is no longer written off: its
     * amounts are open again, less what is still settled or locked.
     */
    private static void unaudit(DynamicObject[] woffBills) {
        for (DynamicObject woffBill : woffBills) {
            if (!woffBill.getBoolean("iswrittenoff") || !"ap_finapbill".equals(woffBill.getString("sourcebilltype"))) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(woffBill.get("sourcebillid"), "ap_finapbill");
            if (bill != null) {
                bill.set("hadwrittenoff", Boolean.FALSE);
                reopen(bill, "pricetaxtotal", "unsettleamount", "settleamount", null, null);
                reopen(bill, "pricetaxtotalbase", "unsettleamountbase", "settleamountbase", null, null);
                for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                    reopen(row, "e_pricetaxtotal", "unsettleamt", "settledamt", "unlockamt", "lockedamt");
                    reopen(row, "e_pricetaxtotalbase", "unsettleamtbase", "settledamtbase", null, null);
                }
                for (DynamicObject row : bill.getDynamicObjectCollection("planentity")) {
                    reopen(row, "planpricetax", "unplansettleamt", "plansettledamt", "unplanlockamt", "planlockedamt");
                    reopen(row, "planpricetaxloc", "unplansettlelocamt", "plansettledlocamt", null, null);
                }
                bill.set("settlestatus", bill.getBigDecimal("settleamount").signum() == 0
                    ? APSettleStatusEnum.UNSETTLE.getValue() : APSettleStatusEnum.PARTSETTLE.getValue());
                SaveServiceHelper.save(new DynamicObject[] {bill});
            }
            DeleteServiceHelper.delete(woffBill.getDataEntityType(), new Object[] {woffBill.getPkValue()});
        }
    }

    /** The open amount is the total less the settled amount; the unlocked one, where named, the total less the locked one. */
    private static void reopen(DynamicObject row, String total, String open, String settled, String unlocked, String locked) {
        row.set(open, row.getBigDecimal(total).subtract(row.getBigDecimal(settled)));
        if (unlocked != null) {
            row.set(unlocked, row.getBigDecimal(total).subtract(row.getBigDecimal(locked)));
        }
    }

    private static DynamicObject redCopy(DynamicObject bill) {
        DynamicObject woffBill = (DynamicObject) new CloneUtils(false, true).clone(bill);
        negate(woffBill);
        woffBill.getDynamicObjectCollection("inventry").clear();
        DynamicObjectCollection rows = woffBill.getDynamicObjectCollection("detailentry");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject source = bill.getDynamicObjectCollection("detailentry").get(i);
            negate(row);
            row.set("e_sourcebillid", bill.getPkValue());
            row.set("e_sourcebillentryid", source.getPkValue());
            DynamicObjectCollection links = row.getDynamicObjectCollection("detailentry_lk");
            links.clear();
            DynamicObject link = links.addNew();
            link.set("detailentry_lk_stableid", "ap_finapbill");
            link.set("detailentry_lk_sbillid", bill.getPkValue());
            link.set("detailentry_lk_sid", source.getPkValue());
        }
        for (DynamicObject row : woffBill.getDynamicObjectCollection("planentity")) {
            negate(row);
        }
        woffBill.set("billstatus", "A");
        woffBill.set("bizdate", new Date());
        woffBill.set("iswrittenoff", Boolean.TRUE);
        woffBill.set("hadwrittenoff", Boolean.FALSE);
        woffBill.set("sourcebilltype", "ap_finapbill");
        woffBill.set("sourcebillid", bill.getPkValue());
        woffBill.set("sourcebillno", bill.getString("billno"));
        String number = ArApHelper.getNumberRule(woffBill, bill.getString("org.id"));
        woffBill.set("billno", number == null ? bill.getString("billno") + "-W" : number);
        return woffBill;
    }

    /** Negates the object's decimals, but not its rates and unit prices (a plan row's "planpricetax" is its amount). */
    private static void negate(DynamicObject object) {
        for (String name : new ArrayList<>(object.valueNames())) {
            Object value = object.get(name);
            if (value instanceof BigDecimal && !name.endsWith("rate") && !name.endsWith("price")
                && (!name.endsWith("pricetax") || name.startsWith("plan"))) {
                object.set(name, ((BigDecimal) value).negate());
            }
        }
    }

    private static void closeOpen(DynamicObject bill) {
        for (String field : OPEN_HEAD) {
            bill.set(field, BigDecimal.ZERO);
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
            for (String field : OPEN_DETAIL) {
                row.set(field, BigDecimal.ZERO);
            }
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("planentity")) {
            for (String field : OPEN_PLAN) {
                row.set(field, BigDecimal.ZERO);
            }
        }
        bill.set("settlestatus", "settled");
    }
}
