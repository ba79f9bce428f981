// Stand-in for the AR/AP module's check that automatic settlement stays within the bill: what the automatic settle records ("ap_settlerecord", "ar_settlerecord" when isAr; "settletype" auto) settled of a financial bill, as the main bill ("mainsettleamt") or on a row ("entry.settleamt"), sign aside, may not exceed the bill's price-tax total; a bill settled beyond it is reported.
package kd.fi.arapcommon.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbstractDataCheck;
import kd.fi.arapcommon.check.base.DataCheckResult;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;

public abstract class FinArApAutoSettleCheck extends AbstractDataCheck {

    /** Whether the bills are receivable ones, settled in "ar_settlerecord". */
    protected abstract boolean isAr();

    @Override
    public List<String> listSelector() {
        return Arrays.asList("id", "billno", "pricetaxtotal");
    }

    @Override
    public QFilter getExtendQFilter() {
        return getBaseFilter();
    }

    @Override
    public boolean isBatch() {
        return true;
    }

    @Override
    public DataCheckResult dataCheck(DynamicObject bill) {
        return dataCheck(List.of(bill)).get(0);
    }

    @Override
    public List<DataCheckResult> dataCheck(List<DynamicObject> billList) {
        String entity = getEntityName();
        Object[] billIds = billList.stream().map(bill -> bill.getLong("id")).toArray();
        Map<Long, BigDecimal> settled = new HashMap<>(billIds.length);
        for (DynamicObject record : SettleRecordQueryHelper.getSettleRecords(isAr() ? "ar_settlerecord" : "ap_settlerecord",
            null, entity, billIds, new QFilter("settletype", "=", SettleTypeEnum.AUTO.getValue()))) {
            if (entity.equals(record.getString("billentity")) || entity.equals(record.getString("mainbilltype"))) {
                settled.merge(record.getLong("mainbillid"), record.getBigDecimal("mainsettleamt").abs(), BigDecimal::add);
            }
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                if (entity.equals(row.getString("e_billentity"))) {
                    settled.merge(row.getLong("billid"), row.getBigDecimal("settleamt").abs(), BigDecimal::add);
                }
            }
        }
        List<DataCheckResult> results = new ArrayList<>(billList.size());
        for (DynamicObject bill : billList) {
            BigDecimal amount = settled.getOrDefault(bill.getLong("id"), BigDecimal.ZERO);
            BigDecimal total = bill.getBigDecimal("pricetaxtotal").abs();
            results.add(amount.compareTo(total) > 0 ? new DataCheckResult(ResManager.loadKDString(
                "自动结算金额%1$s超过单据金额%2$s。", "FinArApAutoSettleCheck_0", "fi-arapcommon",
                amount.stripTrailingZeros().toPlainString(), total.stripTrailingZeros().toPlainString()))
                : new DataCheckResult());
        }
        return results;
    }
}
