// Stand-in for the AR/AP module's check that payment applications do not apply for more than their source payables still have open.
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayApplyExcessValidator extends AbstractValidator {

    /**
     * An application row made from a payable row names it in its first "entry_lk" row
     * (entry_lk_sbillid, entry_lk_sid; a detail row of the "ap_finapbill", or one of its plan rows).
     * The approved amounts ("e_approvedamt") of all rows of the bills checked that draw on one
     * payable row may not be larger than what that row has unlocked ("unlockamt", of a plan row
     * "unplanlockamt") plus what the rows themselves already locked there ("lockedamt"). Each bill
     * with a row that draws on a payable row it exceeds gets one message per such row; rows of a
     * payable that no longer exists are left to other checks.
     */
    @Override
    public void validate() {
        Map<String, BigDecimal> approved = new LinkedHashMap<>();
        Map<String, BigDecimal> ownLocked = new HashMap<>();
        Map<String, List<ExtendedDataEntity>> drawers = new HashMap<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject row : dataEntity.getDataEntity().getDynamicObjectCollection("entry")) {
                if (row.getDynamicObjectCollection("entry_lk").isEmpty()) {
                    continue;
                }
                DynamicObject link = row.getDynamicObjectCollection("entry_lk").get(0);
                long sourceId = link.getLong("entry_lk_sbillid");
                long sourceRowId = link.getLong("entry_lk_sid");
                if (sourceId == 0L || sourceRowId == 0L) {
                    continue;
                }
                String key = sourceId + "#" + sourceRowId;
                approved.merge(key, row.getBigDecimal("e_approvedamt"), BigDecimal::add);
                ownLocked.merge(key, row.getBigDecimal("lockedamt"), BigDecimal::add);
                List<ExtendedDataEntity> bills = drawers.computeIfAbsent(key, k -> new ArrayList<>());
                if (!bills.contains(dataEntity)) {
                    bills.add(dataEntity);
                }
            }
        }
        Map<Long, DynamicObject> sources = new HashMap<>();
        for (Map.Entry<String, BigDecimal> entry : approved.entrySet()) {
            String[] key = entry.getKey().split("#");
            DynamicObject source = sources.computeIfAbsent(Long.valueOf(key[0]),
                id -> BusinessDataServiceHelper.loadSingle(id, "ap_finapbill"));
            if (source == null) {
                continue;
            }
            BigDecimal room = unlocked(source, Long.parseLong(key[1]));
            if (room == null) {
                continue;
            }
            room = room.add(ownLocked.get(entry.getKey()));
            if (entry.getValue().abs().compareTo(room.abs()) > 0) {
                for (ExtendedDataEntity dataEntity : drawers.get(entry.getKey())) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：核准金额合计%2$s超过了源单%3$s可申请的金额%4$s。", "PayApplyExcessValidator_0", "fi-arapcommon"),
                        dataEntity.getBillNo(), entry.getValue().toPlainString(), source.getString("billno"),
                        room.toPlainString()));
                }
            }
        }
    }

    /** The unlocked amount of the payable's detail or plan row with the id; null when it has none. */
    private static BigDecimal unlocked(DynamicObject source, long rowId) {
        for (DynamicObject row : source.getDynamicObjectCollection("detailentry")) {
            if (row.getLong("id") == rowId) {
                return row.getBigDecimal("unlockamt");
            }
        }
        for (DynamicObject row : source.getDynamicObjectCollection("planentity")) {
            if (row.getLong("id") == rowId) {
                return row.getBigDecimal("unplanlockamt");
            }
        }
        return null;
    }
}
