// Stand-in for the AR/AP module's check that no compensating transaction of the named businesses is still unfinished for a bill.
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.ECTxBizEnum;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

public class UnFinishECValidator extends AbstractValidator {

    private final List<ECTxBizEnum> ecTxBizs;

    /** The businesses whose compensating transactions must have finished. */
    public UnFinishECValidator(List<ECTxBizEnum> ecTxBizs) {
        this.ecTxBizs = ecTxBizs == null ? new ArrayList<>() : ecTxBizs;
    }

    /**
     * A bill fails when a compensating transaction of one of the businesses, registered through
     * ECServiceHelper for the bill, has not finished (it waits or failed).
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (ecTxBizs.isEmpty() || dataEntities.length == 0) {
            return;
        }
        Set<Long> billIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            billIds.add(dataEntity.getDataEntity().getLong("id"));
        }
        List<String> bizNames = new ArrayList<>(ecTxBizs.size());
        for (ECTxBizEnum biz : ecTxBizs) {
            bizNames.add(biz.getValue());
        }
        Map<Long, String> unfinished = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("arap_ecrecord", "bizname,busentry.busid",
            new QFilter[] {new QFilter("bizname", "in", bizNames),
                new QFilter("status", "!=", ECServiceHelper.FINISHED),
                new QFilter("busentry.busid", "in", billIds)})) {
            unfinished.putIfAbsent(row.getLong("busentry.busid"), row.getString("bizname"));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String bizName = unfinished.get(dataEntity.getDataEntity().getLong("id"));
            if (bizName != null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据%1$s存在未完成的补偿事务（%2$s），请稍后再试。",
                    "UnFinishECValidator_0", "fi-arapcommon", dataEntity.getBillNo(), bizName));
            }
        }
    }
}
