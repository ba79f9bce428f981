// Stand-in for the AR/AP module's check of a settle record's amounts: the main side's settled amount ("mainsettleamt") must equal, sign aside, the sum of the rows' settled amounts ("entry.settleamt"); a record where they differ is reported.
package kd.fi.arapcommon.check;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;

public abstract class ArApSettleRecordDataCheck extends AbstractDataCheck {

    @Override
    public List<String> listSelector() {
        return Arrays.asList("id", "billno", "mainsettleamt", "entry.settleamt");
    }

    /** Every settle record of the orgs and period. */
    @Override
    public QFilter getExtendQFilter() {
        return null;
    }

    @Override
    public boolean isBatch() {
        return false;
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> records) {
        return null;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject record) {
        BigDecimal rows = BigDecimal.ZERO;
        for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
            rows = rows.add(row.getBigDecimal("settleamt"));
        }
        BigDecimal main = record.getBigDecimal("mainsettleamt");
        if (main.abs().compareTo(rows.abs()) != 0) {
            return new DataCheckResult(ResManager.loadKDString("结算记录主方结算金额%1$s不等于辅方结算金额合计%2$s。",
                "ArApSettleRecordDataCheck_0", "fi-arapcommon", main.stripTrailingZeros().toPlainString(),
                rows.stripTrailingZeros().toPlainString()));
        }
        return new DataCheckResult();
    }
}
