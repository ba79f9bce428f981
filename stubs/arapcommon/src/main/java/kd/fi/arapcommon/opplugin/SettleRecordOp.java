// Stand-in for the AR/AP module's operations on settle records ("unsettle", "updatesettledate"), a plain stand-in for the unsettling of its settlement engine: the amounts a record settled go back to the bills of both sides.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * A record settles its main row ("billentity", "mainbillid", "mainbillentryid") by "mainsettleamt"
 * and each entry row's bill row ("e_billentity", "billid", "billentryid") by "settleamt". A record
 * is in a closed period when settled before the org's current date (its start date before the
 * first close).
 */
public class SettleRecordOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if ("updatesettledate".equals(getOperateKey())) {
            updateSettleDate(e.getDataEntities());
        } else {
            unsettle(e.getDataEntities());
        }
    }

    /**
     * Gives each record's amounts back to its bills' rows (a payable's plan rows, head amounts and
     * settle status follow), then deletes the record; a vouchered record or one in a closed period
     * stays, marked "hadwrittenoff", beside its negative copy ("iswrittenoff") dated today. The
     * new payables of a transfer or retention kept their amounts when settled, so they get nothing
     * back. Records already reversed or reversing are left alone.
     */
    private void unsettle(DynamicObject[] records) {
        Map<String, DynamicObject> bills = new LinkedHashMap<>();
        List<DynamicObject> kept = new ArrayList<>();
        List<Object> deleted = new ArrayList<>();
        for (DynamicObject record : records) {
            if (record.getBoolean("iswrittenoff") || record.getBoolean("hadwrittenoff")) {
                continue;
            }
            giveBack(bills, record.getString("billentity"), record.getLong("mainbillid"), record.getLong("mainbillentryid"),
                record.getBigDecimal("mainsettleamt"));
            String relation = record.getString("settlerelation");
            boolean asstKept = SettleRelationEnum.PAYTRANS.getValue().equals(relation)
                || SettleRelationEnum.PREMSETTLE.getValue().equals(relation);
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                if (!asstKept) {
                    giveBack(bills, row.getString("e_billentity"), row.getLong("billid"), row.getLong("billentryid"),
                        row.getBigDecimal("settleamt"));
                }
            }
            if (record.getBoolean("isvoucher") || isClosed(record)) {
                DynamicObject red = (DynamicObject) new CloneUtils(false, true).clone(record);
                red.set("mainsettleamt", record.getBigDecimal("mainsettleamt").negate());
                for (DynamicObject row : red.getDynamicObjectCollection("entry")) {
                    row.set("settleamt", row.getBigDecimal("settleamt").negate());
                }
                red.set("settledate", new Date());
                red.set("isvoucher", Boolean.FALSE);
                red.set("iswrittenoff", Boolean.TRUE);
                record.set("hadwrittenoff", Boolean.TRUE);
                kept.add(record);
                kept.add(red);
            } else {
                deleted.add(record.getPkValue());
            }
        }
        for (DynamicObject bill : bills.values()) {
            if ("ap_finapbill".equals(bill.getDataEntityType().getName())) {
                BigDecimal unsettle = bill.getBigDecimal("unsettleamount");
                bill.set("settlestatus", unsettle.signum() == 0 ? APSettleStatusEnum.SETTLED.getValue()
                    : bill.getBigDecimal("settleamount").signum() == 0 ? APSettleStatusEnum.UNSETTLE.getValue()
                    : APSettleStatusEnum.PARTSETTLE.getValue());
            }
        }
        SaveServiceHelper.save(bills.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(kept.toArray(new DynamicObject[0]));
        if (!deleted.isEmpty()) {
            DeleteServiceHelper.delete(records[0].getDataEntityType(), deleted.toArray());
        }
    }

    /**
     * The row's open amount goes up and its settled amount down by the amount: a payable's
     * "detailentry" row ("unsettleamt", "settledamt"), its head ("unsettleamount", "settleamount")
     * and its plan rows from the last ("unplansettleamt", "plansettledamt"), with their local amounts; a liquidation's
     * "entryentity" row ("unsettleamt"); another bill's "entry" row ("e_unsettledamt", "e_settledamt").
     * A bill or row no longer stored is passed over.
     */
    private static void giveBack(Map<String, DynamicObject> bills, String entity, long billId, long rowId, BigDecimal amt) {
        if (entity.isEmpty() || amt.signum() == 0) {
            return;
        }
        DynamicObject bill = bills.computeIfAbsent(entity + "#" + billId, key -> BusinessDataServiceHelper.loadSingle(billId, entity));
        if (bill == null) {
            return;
        }
        boolean payable = "ap_finapbill".equals(entity);
        boolean liquidation = "ap_liquidation".equals(entity);
        String unsettleField = payable || liquidation ? "unsettleamt" : "e_unsettledamt";
        String settledField = payable ? "settledamt" : liquidation ? null : "e_settledamt";
        for (DynamicObject row : bill.getDynamicObjectCollection(payable ? "detailentry" : liquidation ? "entryentity" : "entry")) {
            if (row.getLong("id") == rowId) {
                if (payable) {
                    giveBackBase(row, "unsettleamtbase", "settledamtbase", amt, row.getBigDecimal(settledField));
                }
                row.set(unsettleField, row.getBigDecimal(unsettleField).add(amt));
                if (settledField != null) {
                    row.set(settledField, row.getBigDecimal(settledField).subtract(amt));
                }
            }
        }
        if (!payable) {
            return;
        }
        giveBackBase(bill, "unsettleamountbase", "settleamountbase", amt, bill.getBigDecimal("settleamount"));
        bill.set("unsettleamount", bill.getBigDecimal("unsettleamount").add(amt));
        bill.set("settleamount", bill.getBigDecimal("settleamount").subtract(amt));
        BigDecimal rest = amt;
        List<DynamicObject> plans = new ArrayList<>(bill.getDynamicObjectCollection("planentity"));
        for (int i = plans.size() - 1; i >= 0 && rest.signum() != 0; i--) {
            DynamicObject plan = plans.get(i);
            BigDecimal settled = plan.getBigDecimal("plansettledamt");
            if (settled.signum() != rest.signum()) {
                continue;
            }
            BigDecimal back = rest.abs().compareTo(settled.abs()) > 0 ? settled : rest;
            giveBackBase(plan, "unplansettlelocamt", "plansettledlocamt", back, settled);
            plan.set("unplansettleamt", plan.getBigDecimal("unplansettleamt").add(back));
            plan.set("plansettledamt", settled.subtract(back));
            rest = rest.subtract(back);
        }
    }

    /**
     * A payable's local amounts go back with the amount, by the share of the settled local amount
     * it is of the settled amount before (all of it when all goes back): "unsettleamtbase" and
     * "settledamtbase" on the row, "unsettleamountbase" and "settleamountbase" on the head,
     * "unplansettlelocamt" and "plansettledlocamt" on a plan row.
     */
    private static void giveBackBase(DynamicObject row, String unsettleBase, String settledBase, BigDecimal amt, BigDecimal settledBefore) {
        BigDecimal settled = row.getBigDecimal(settledBase);
        if (settledBefore.signum() == 0) {
            return;
        }
        BigDecimal base = amt.compareTo(settledBefore) == 0 ? settled
            : settled.multiply(amt).divide(settledBefore, Math.max(settled.scale(), 2), RoundingMode.HALF_UP);
        row.set(unsettleBase, row.getBigDecimal(unsettleBase).add(base));
        row.set(settledBase, settled.subtract(base));
    }

    /**
     * Sets the option's "newdate" (JSON) as the settle date of the records that are not vouchered
     * and not in a closed period.
     */
    private void updateSettleDate(DynamicObject[] records) {
        Date newDate = SerializationUtils.fromJsonString(getOption().getVariableValue("newdate"), Date.class);
        List<DynamicObject> updated = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            if (!record.getBoolean("isvoucher") && !isClosed(record)) {
                record.set("settledate", newDate);
                updated.add(record);
            }
        }
        SaveServiceHelper.save(updated.toArray(new DynamicObject[0]));
    }

    private static boolean isClosed(DynamicObject record) {
        InitHelper init = new InitHelper(record.getLong("org"), "ap_init");
        Date currentDate = init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
        return DateUtils.getDiffDays(record.getDate("settledate"), currentDate) > 0;
    }
}
