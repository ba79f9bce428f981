/*
 * Loads the payables and the payment-side bills named in a SettleParam and settles them through
 * ApPaySettleService as an automatic settlement. The scheme object goes in empty and is read
 * afterwards for the ids of the records created. When the call did not come from the payable's own
 * operation, those records are reloaded, set to status B and saved again.
 */
package kd.fi.ap.mservice.api.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.ApPaySettleService;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.SettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付结算记录服务：财务应付单与付款单自动结算，生成结算记录。
 */
public class ApSettleRecordService {

    private static final Log logger = LogFactory.getLog(ApSettleRecordService.class);

    /**
     * This is the default assistant entity: payment bills go through their own loader, and any
     * other entity goes through the generic loader.
     */
    private static final String PAYBILL = "cas_paybill";

    /**
     * 应付付款结算：主方为财务应付单，辅方为付款单（未指定辅方单据类型时）或付款处理单。
     * Only rows of the same core bill meet when the parameter says so. A settlement started by the
     * payable's own audit (main operation) gives audited records; one started earlier, on submit,
     * gives submitted records (billstatus B), which that audit later audits.
     *
     * @param param 结算参数：主方、辅方单据ID，辅方单据类型，是否只按核心单据结算，是否主方单据操作
     */
    public void apPaySettle(SettleParam param) {
        Set<Long> mainBillIds = param.getMainBillIds();
        Set<Long> asstBillIds = param.getAsstBillIds();
        // When either side has no ids, nothing is loaded or settled.
        if (ObjectUtils.isEmpty(mainBillIds) || ObjectUtils.isEmpty(asstBillIds)) {
            return;
        }
        String asstEntity = ObjectUtils.isEmpty(param.getAsstEntity()) ? PAYBILL : param.getAsstEntity();
        DynamicObject[] mainBills = FinApBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainBillIds)});
        QFilter asstFilter = new QFilter("id", "in", asstBillIds);
        DynamicObject[] asstBills = PAYBILL.equals(asstEntity) ? PayBillHandleHelper.loadPay(new QFilter[]{asstFilter})
                : BusinessDataServiceHelper.load(asstEntity, null, new QFilter[]{asstFilter});
        // Ids that match no stored bill produce empty arrays, and settling stops here as well.
        if (mainBills.length == 0 || asstBills.length == 0) {
            return;
        }
        ApPaySettleService settleService = new ApPaySettleService();
        // This must be set before settle, because the flag is held on this service instance.
        settleService.setOnlyByCoreBill(param.isOnlyByCoreBill());
        // A fresh scheme with no settings; after settle, its recordPks holds the ids of the
        // records that were made.
        SettleSchemeVO scheme = new SettleSchemeVO();
        settleService.settle(mainBills, asstBills, scheme, SettleTypeEnum.AUTO.getValue());
        List<Object> recordPks = scheme.getRecordPks();
        logger.info("ApSettleRecordService.apPaySettle records: " + recordPks);
        // The records were already saved by settle; the status change to B is a second load and
        // save of the same records.
        if (!param.isMainOp() && !recordPks.isEmpty()) {
            DynamicObject[] records = BusinessDataServiceHelper.load("ap_settlerecord", null,
                    new QFilter[]{new QFilter("id", "in", recordPks)});
            for (DynamicObject record : records) {
                record.set("billstatus", "B");
            }
            SaveServiceHelper.save(records);
        }
    }
}
