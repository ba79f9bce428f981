/*
 * Writes payable amounts from a payment bill back to its source payable bills. dispose handles
 * saving: when the status is A and the source type is a payable bill, it compares the in-memory
 * entries with the stored ones. It then sends the per-entry difference to directWriteBack.
 * dispose4Delete handles deletion: it confirms through the bill links that a source payable bill
 * exists and reloads the stored payment bill. It then sends each linked entry's full stored
 * payable amount to inverseWriteBack. Both methods consider only entries whose source bill id is
 * non-zero.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.service.writeback.bill.FinApLockWBServiceHelper;

/**
 * 付款单变更或删除时，将应付金额回写到源应付单
 *
 */
@Deprecated
public class FinApBillDisposer {
    /**
     * This entity key is passed to the link lookup as the target bill type when a bill is deleted.
     */
    private static final String ENTITY_PAYBILL = "cas_paybill";

    private static final Log logger = LogFactory.getLog(FinApBillDisposer.class);

    /**
     * 按当前单据与数据库中原单据的应付金额差额回写源应付单
     * @param destInfo 目标单据
     * @param billStatus 单据状态
     */
    public void dispose(DynamicObject destInfo, BillStatus billStatus) throws KDBizException {
        logger.info("FinApBillDisposer.dispose start");
        //单据状态不为A时不处理
        if(!BillStatus.A.equals(billStatus)){
            return;
        }
        //源单类型不是应付单时不处理
        String sourceBillType = destInfo.getString("sourcebilltype");
        if(!"ap_finapbill".equals(sourceBillType)){
            return;
        }

        // Maps entry id to its source bill id and current payable amount. After the merge below,
        // each value holds the amount to write back.
        Map<Long, DisposerInfo> asstEntryMap = new HashMap<>(8);
        Set<Long> sourceIdSet = new HashSet<>(8);
        //当前单据分录的应付金额
        DynamicObjectCollection entries = destInfo.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            long sourBillId = entry.getLong("e_sourcebillid");
            if (sourBillId != 0) {
                BigDecimal disposeAmt = entry.getBigDecimal("e_payableamt");
                asstEntryMap.put(entry.getLong("id"), new DisposerInfo(sourBillId, disposeAmt));
                sourceIdSet.add(sourBillId);
            }
        }
        Map<Long, DisposerInfo> asstEntryMapOfDB = new HashMap<>(8);
        QFilter filter = new QFilter("id", "=", destInfo.getPkValue());
        String selector = "e_sourcebillid,e_payableamt";
        //数据库中保存的原单据
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(destInfo.getDataEntityType().getName(), selector, new QFilter[]{filter});
        // A null result means the bill is not stored yet, so each current entry is written back
        // with its full amount.
        if (bill != null) {
            DynamicObjectCollection entriesOfDB = bill.getDynamicObjectCollection("entry");
            long sourBillId;
            BigDecimal disposeAmtDB;
            for (DynamicObject entry : entriesOfDB) {
                sourBillId = entry.getLong("e_sourcebillid");
                if (sourBillId != 0) {
                    disposeAmtDB = entry.getBigDecimal("e_payableamt");
                    asstEntryMapOfDB.put(entry.getLong("id"), new DisposerInfo(sourBillId, disposeAmtDB));
                    sourceIdSet.add(sourBillId);
                }
            }
        }
        //回写金额=当前金额-原单据金额，原单据中有而当前没有的分录取负数
        for (Map.Entry<Long, DisposerInfo> entrySet : asstEntryMapOfDB.entrySet()) {
            Long entryId = entrySet.getKey();
            DisposerInfo value = entrySet.getValue();
            if (asstEntryMap.get(entryId) != null) {
                DisposerInfo disposerInfo = asstEntryMap.get(entryId);
                disposerInfo.setDisposeAmt(disposerInfo.getDisposeAmt().subtract(value.getDisposeAmt()));
                asstEntryMap.put(entryId, disposerInfo);
            } else {
                value.setDisposeAmt(BigDecimal.ZERO.subtract(value.getDisposeAmt()));
                asstEntryMap.put(entryId, value);
            }
        }

        // Source ids come from both the current and the stored entries. A bill whose source links
        // were all removed therefore still writes back its negative amounts.
        if (sourceIdSet.isEmpty()) {
            return;
        }
        FinApLockWBServiceHelper.directWriteBack(sourceIdSet, asstEntryMap);
        logger.info("FinApBillDisposer.dispose end");
    }

    /**
     * 删除付款单时，反向回写源应付单
     * @param destInfo 目标单据
     */
    public void dispose4Delete(DynamicObject destInfo) throws KDBizException {
        logger.info("FinApBillDisposer.dispose4Delete start");
        //查找付款单关联的源应付单
        Set<Long> source = BOTPHelper.findSouBillIds(ENTITY_PAYBILL, destInfo.getLong("id"), "ap_finapbill");
        //无关联的应付单时不处理
        if (ObjectUtils.isEmpty(source)) {
            return;
        }
        QFilter filter = new QFilter("id", "=", destInfo.getPkValue());
        String selector = "sourcebilltype,e_sourcebillid,e_payableamt";
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(destInfo.getDataEntityType().getName(),
                selector, new QFilter[]{filter});
        //源单类型不是应付单时不处理
        String sourceBillType = payBill.getString("sourcebilltype");
        if(!"ap_finapbill".equals(sourceBillType)){
            return;
        }
        DynamicObjectCollection payEntries = payBill.getDynamicObjectCollection("entry");
        long sourBillId;
        BigDecimal curDisposeAmt;
        Map<Long, DisposerInfo> disposeAmtMap = new HashMap<>(8);
        Set<Long> sourceIdSet = new HashSet<>(8);
        for (DynamicObject entry : payEntries) {
            sourBillId = entry.getLong("e_sourcebillid");
            // Unlike dispose, this uses the stored amounts, not the in-memory ones, and sends each
            // entry's full amount instead of a difference.
            if (sourBillId != 0) {
                curDisposeAmt = entry.getBigDecimal("e_payableamt");
                disposeAmtMap.put(entry.getLong("id"), new DisposerInfo(sourBillId, curDisposeAmt));
                sourceIdSet.add(sourBillId);
            }
        }
        if (sourceIdSet.isEmpty()) {
            return;
        }
        FinApLockWBServiceHelper.inverseWriteBack(sourceIdSet, disposeAmtMap);
        logger.info("FinApBillDisposer.dispose4Delete end");
    }
}
