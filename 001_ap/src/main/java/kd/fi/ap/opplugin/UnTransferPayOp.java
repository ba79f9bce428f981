/*
 * Reverses a transfer. A validator rejects bills not flagged istanspay. For each remaining bill
 * the transaction gives its amounts back to the source payables, saves them and deletes the bill.
 * source and unlock are static and also used by LiquidationUnSubmitOp: source loads payables by id
 * into a map the caller owns, and unlock moves an amount from a locked field to an unlock field,
 * either on one named row or across rows in order.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.OperationHelper;

/**
 * 财务应付单--撤销转付（untranspay）：删除转付生成的应付单（istanspay），把其金额还给源单：
 * 明细行按来源行（e_sourcebillid、e_sourcebillentryid）减已锁定金额、加未锁定金额；
 * 付款计划行指明来源计划行（p_sourcebillid、p_sourcebillentryid）时还给该行，否则按源单计划行顺序，
 * 每行最多还其已锁定金额，余额记到最后一行。转付（PayTransfer、PayTransferAll）的反向处理。
 */
public class UnTransferPayOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity data : getDataEntities()) {
                    // Each bill not made by a transfer gets its own message carrying its bill
                    // number.
                    if (!data.getDataEntity().getBoolean("istanspay")) {
                        addErrorMessage(data, String.format(ResManager.loadKDString("%s不是转付生成的应付单，不能撤销转付。",
                            "UnTransferPayOp_0", "fi-ap-opplugin"), data.getDataEntity().getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // The cache and totals are fresh per bill, so each bill's sources are changed and
            // saved before that bill is deleted.
            Map<Long, DynamicObject> sources = new HashMap<>();
            // Totals per source in first-seen order, used for the plan rows only when no plan row
            // names its source row.
            Map<Long, BigDecimal> unlockBySource = new LinkedHashMap<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                DynamicObject source = source(sources, row.getLong("e_sourcebillid"));
                if (source != null) {
                    BigDecimal amount = row.getBigDecimal("e_pricetaxtotal");
                    unlock(source.getDynamicObjectCollection("detailentry"), row.getLong("e_sourcebillentryid"),
                        "lockedamt", "unlockamt", amount);
                    // For example, two detail rows of 60 and 40 from source 5 each go back to
                    // their own source row and leave 100 under id 5.
                    unlockBySource.merge(source.getLong("id"), amount, BigDecimal::add);
                }
            }
            boolean planRowsNamed = false;
            for (DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
                DynamicObject source = source(sources, plan.getLong("p_sourcebillid"));
                // A plan row counts only if it names both a source bill and a source row. A single
                // such row turns off the ordered spread for the whole bill, even for sources none
                // of whose plan rows were named.
                if (source != null && plan.getLong("p_sourcebillentryid") != 0L) {
                    planRowsNamed = true;
                    unlock(source.getDynamicObjectCollection("planentity"), plan.getLong("p_sourcebillentryid"),
                        "planlockedamt", "unplanlockamt", plan.getBigDecimal("planpricetax"));
                }
            }
            if (!planRowsNamed) {
                for (Map.Entry<Long, BigDecimal> unlocked : unlockBySource.entrySet()) {
                    // The lookup always finds the source, because a key enters unlockBySource only
                    // after source has put that id into the map.
                    unlock(sources.get(unlocked.getKey()).getDynamicObjectCollection("planentity"), 0L,
                        "planlockedamt", "unplanlockamt", unlocked.getValue());
                }
            }
            SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
            OperationHelper.assertResult(OperationServiceHelper.executeOperate("delete", "ap_finapbill",
                new Object[] {bill.getPkValue()}, OperateOption.create()));
        }
    }

    static DynamicObject source(Map<Long, DynamicObject> sources, long id) {
        // An id of 0 gives null. Otherwise each payable is loaded once and kept in the caller's
        // map; if loadSingle gives null, computeIfAbsent stores nothing and null is returned.
        return id == 0L ? null : sources.computeIfAbsent(id, k -> BusinessDataServiceHelper.loadSingle(k, "ap_finapbill"));
    }

    /**
     * Gives the amount back on the row with the id when there is one; otherwise row by row in order,
     * each giving back at most what it has locked and the last row any rest.
     */
    static void unlock(DynamicObjectCollection rows, long rowId, String lockedField, String unlockField,
                               BigDecimal amount) {
        BigDecimal rest = amount;
        // The loop stops once the whole amount is placed, so an amount of zero changes no row.
        for (int i = 0; i < rows.size() && rest.signum() != 0; i++) {
            DynamicObject row = rows.get(i);
            // With a row id, only the matching row changes and it takes the whole amount, even
            // beyond what it has locked. If no row matches, nothing changes.
            if (rowId != 0L && row.getLong("id") != rowId) {
                continue;
            }
            BigDecimal take = rest;
            BigDecimal locked = row.getBigDecimal(lockedField);
            // In the ordered spread, each row but the last takes at most its locked amount, and
            // only when that amount has the same sign as what is left. Rows locked at zero or with
            // the other sign are skipped.
            if (rowId == 0L && i < rows.size() - 1) {
                if (locked.signum() != rest.signum()) {
                    continue;
                }
                // Example: giving back 100 over rows locked at 30, 50 and 40, the rows take 30, 50
                // and then the remaining 20. Over rows locked at 30 and 20, the last row takes 70
                // and its locked amount drops to -50.
                take = locked.abs().compareTo(rest.abs()) < 0 ? locked : rest;
            }
            // The amount taken leaves the locked field and is added to the unlock field, so their
            // sum on each row stays the same.
            row.set(lockedField, locked.subtract(take));
            row.set(unlockField, row.getBigDecimal(unlockField).add(take));
            rest = rest.subtract(take);
        }
    }
}
