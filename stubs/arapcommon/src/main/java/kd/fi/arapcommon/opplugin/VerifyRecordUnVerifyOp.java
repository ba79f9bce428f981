// Stand-in for the AR/AP module's unverify operation of verify records ("unverify"), a plain stand-in for the unverifying of its verification engine: what a verification took goes back to the bills.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.APVerifyStatusEnum;

/**
 * A verification is the org's records of one "verifyseq"; each record verified its main row
 * ("billtype", "billid", "billentryid") by "verifyqty" and "verifyamount", and each entry row's bill
 * row ("e_billtype", "e_billid", "e_billentryid") by "e_verifyqty" and "e_verifyamount".
 */
public class VerifyRecordUnVerifyOp extends AbstractOperationServicePlugIn {

    /**
     * Gives back what the verifications of the records took, then deletes all their records: a
     * payable's "detailentry" row gets its unverified quantity and amount back ("unverifyquantity",
     * "e_unverifyamount" up, "verifyquantity", "verifyamount" down), its head "unverifyamount" and
     * "verifystatus" follow; a stock bill's "billentry" row its "unverifyqty".
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String entity = getBillEntityType().getName();
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        for (DynamicObject selected : e.getDataEntities()) {
            QFilter[] filters = {new QFilter("org", "=", selected.getLong("org")),
                new QFilter("verifyseq", "=", selected.getInt("verifyseq"))};
            for (DynamicObject record : BusinessDataServiceHelper.load(entity, null, filters)) {
                giveBack(bills, record.getString("billtype"), record.getLong("billid"), record.getLong("billentryid"),
                    record.getBigDecimal("verifyqty"), record.getBigDecimal("verifyamount"));
                for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                    giveBack(bills, row.getString("e_billtype"), row.getLong("e_billid"), row.getLong("e_billentryid"),
                        row.getBigDecimal("e_verifyqty"), row.getBigDecimal("e_verifyamount"));
                }
            }
            DeleteServiceHelper.delete(entity, filters);
        }
        for (DynamicObject bill : bills.values()) {
            if ("ap_finapbill".equals(bill.getDataEntityType().getName())) {
                bill.set("verifystatus", verifyStatus(bill));
            }
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
    }

    private static void giveBack(Map<String, DynamicObject> bills, String entity, long billId, long rowId, BigDecimal qty,
                                 BigDecimal amt) {
        if (entity.isEmpty()) {
            return;
        }
        DynamicObject bill = bills.computeIfAbsent(entity + "#" + billId, key -> BusinessDataServiceHelper.loadSingle(billId, entity));
        if (bill == null) {
            return;
        }
        boolean payable = "ap_finapbill".equals(entity);
        for (DynamicObject row : bill.getDynamicObjectCollection(payable ? "detailentry" : "billentry")) {
            if (row.getLong("id") != rowId) {
                continue;
            }
            if (payable) {
                row.set("unverifyquantity", row.getBigDecimal("unverifyquantity").add(qty));
                row.set("verifyquantity", row.getBigDecimal("verifyquantity").subtract(qty));
                row.set("e_unverifyamount", row.getBigDecimal("e_unverifyamount").add(amt));
                row.set("verifyamount", row.getBigDecimal("verifyamount").subtract(amt));
                bill.set("unverifyamount", bill.getBigDecimal("unverifyamount").add(amt));
            } else {
                row.set("unverifyqty", row.getBigDecimal("unverifyqty").add(qty));
            }
        }
    }

    /** As the verification sets it: "30" when no row has an unverified quantity, "20" when one has a verified one, else "10". */
    private static String verifyStatus(DynamicObject bill) {
        boolean allVerified = true;
        boolean anyVerified = false;
        for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
            allVerified &= row.getBigDecimal("unverifyquantity").signum() == 0;
            anyVerified |= row.getBigDecimal("verifyquantity").signum() != 0;
        }
        return allVerified ? APVerifyStatusEnum.VERIFIED.getValue()
            : anyVerified ? APVerifyStatusEnum.PARTVERIFY.getValue() : APVerifyStatusEnum.UNVERIFY.getValue();
    }
}
