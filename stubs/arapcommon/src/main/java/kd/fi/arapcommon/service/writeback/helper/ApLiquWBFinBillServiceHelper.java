// Stand-in for the AR/AP module's write-back of a liquidation: its rows lock their amounts on the source financial payables they liquidate.
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ApLiquWBFinBillServiceHelper {

    /**
     * Each "entryentity" row of the liquidations locks its "unsettleamt" on its source detail row
     * (sourcebillid, sourceentryid): "lockedamt" up and "unlockamt" down; the source payable's plan
     * rows lock the same amount row by row in order ("planlockedamt", "unplanlockamt"). A row whose
     * source row is gone, or whose amount is more than the source row has unlocked, is refused. The
     * source payables are saved.
     */
    public static void directWriteBack(DynamicObject[] liquidations) {
        Set<Long> sourceIds = new HashSet<>();
        for (DynamicObject liquidation : liquidations) {
            for (DynamicObject row : liquidation.getDynamicObjectCollection("entryentity")) {
                sourceIds.add(row.getLong("sourcebillid"));
            }
        }
        if (sourceIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> sources = new LinkedHashMap<>();
        for (DynamicObject source : BusinessDataServiceHelper.load("ap_finapbill", null,
            new QFilter[] {new QFilter("id", "in", sourceIds)})) {
            sources.put(source.getLong("id"), source);
        }
        for (DynamicObject liquidation : liquidations) {
            for (DynamicObject row : liquidation.getDynamicObjectCollection("entryentity")) {
                BigDecimal amount = row.getBigDecimal("unsettleamt");
                if (amount.signum() == 0) {
                    continue;
                }
                DynamicObject source = sources.get(row.getLong("sourcebillid"));
                DynamicObject sourceRow = null;
                if (source != null) {
                    for (DynamicObject detail : source.getDynamicObjectCollection("detailentry")) {
                        if (detail.getLong("id") == row.getLong("sourceentryid")) {
                            sourceRow = detail;
                        }
                    }
                }
                if (sourceRow == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("清算单%1$s第%2$s行的源单%3$s不存在或已删除。",
                        "ApLiquWBFinBillServiceHelper_0", "fi-arapcommon"), liquidation.getString("billno"),
                        row.getInt("seq"), row.getString("sourcebillno")));
                }
                BigDecimal unlocked = sourceRow.getBigDecimal("unlockamt");
                if (unlocked.signum() != amount.signum() || unlocked.abs().compareTo(amount.abs()) < 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("清算单%1$s第%2$s行的金额超过了源单%3$s的未锁定金额。",
                        "ApLiquWBFinBillServiceHelper_1", "fi-arapcommon"), liquidation.getString("billno"),
                        row.getInt("seq"), source.getString("billno")));
                }
                sourceRow.set("unlockamt", unlocked.subtract(amount));
                sourceRow.set("lockedamt", sourceRow.getBigDecimal("lockedamt").add(amount));
                BigDecimal rest = amount;
                for (DynamicObject plan : source.getDynamicObjectCollection("planentity")) {
                    if (rest.signum() == 0) {
                        break;
                    }
                    BigDecimal room = plan.getBigDecimal("unplanlockamt");
                    if (room.signum() == 0 || room.signum() != rest.signum()) {
                        continue;
                    }
                    BigDecimal take = room.abs().compareTo(rest.abs()) < 0 ? room : rest;
                    plan.set("unplanlockamt", room.subtract(take));
                    plan.set("planlockedamt", plan.getBigDecimal("planlockedamt").add(take));
                    rest = rest.subtract(take);
                }
            }
        }
        SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
    }
}
