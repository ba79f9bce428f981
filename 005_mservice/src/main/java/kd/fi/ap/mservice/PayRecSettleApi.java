/*
 * Settles refund-case payable bills against one receivable bill from a JSON request, then
 * self-settles the payable bills. Only the first parsed parameter is used. Inside one transaction
 * the partial-payment bills are trimmed to the requested entries and each entry's unsettled amount
 * is set to refund minus settled. The bills are then settled against the receivable bill,
 * reloaded, trimmed and re-amounted, and self-settled. The reload is needed because the first
 * settlement changes settled amounts. Both settlement steps copy a settle date onto related settle
 * records.
 */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.vo.PayInfo;
import kd.fi.ap.vo.PayRecSettleParam;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.Result;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/*
交易退款场景提供的结算api
 */
public class PayRecSettleApi {

    private static final Log logger = LogFactory.getLog(PayRecSettleApi.class);


    /*
    按分录id核销
     */
    public Result settleByEntryId(String paramJson){
        logger.info("PayRecSettleApi.settleByEntryId param:" + paramJson);

        // Parsing and get(0) happen before the try block, so malformed JSON or an empty list
        // throws to the caller instead of returning Result.ex.
        List<PayRecSettleParam> params = JSON.parseArray(paramJson,PayRecSettleParam.class);
        PayRecSettleParam param = params.get(0);

        Long recId = param.getRecId();
        List<PayInfo> payInfos = param.getPayInfos();
        Set<Long> payIds = payInfos.stream().map(PayInfo::getPayId).collect(Collectors.toSet());

        // Every step shares this transaction; any exception marks it for rollback, so earlier
        // saves are undone and Result.ex is returned.
        try (TXHandle tx = TX.required("appaysettle")){
            try {
                //非局部更新，保存报错必须回滚
                // 采购退款金额更新
                QFilter[] payFilter = new QFilter[] {
                        new QFilter("id", "in", payIds),
                        new QFilter("paymenttype.ispartpayment", "=", Boolean.TRUE)
                };
                // Only bills whose payment type is partial-payment are loaded; requested ids that
                // fail this filter simply drop out.
                DynamicObject[] payBills = PayBillHandleHelper.loadPay(payFilter);
                resolvePayBill(payInfos, payBills);
                repairAmt(payInfos, payBills);
                //销售退款金额更新
                resolvePayRecSettle(recId,payBills);

                //采购退款金额再次更新
                payBills = PayBillHandleHelper.loadPay(payFilter);
                resolvePayBill(payInfos, payBills);
                repairAmt(payInfos, payBills);
                //采购自身核销
                resolvePaySelf(payBills);

            }catch (Exception e){
                logger.error(e);
                tx.markRollback();
                return Result.ex(e);
            }
        }
        return Result.success();
    }

    /*
    按参数中的分录id过滤分录信息，用于多次更新金额、多次核销使用
     */
    private void resolvePayBill(List<PayInfo> payInfos, DynamicObject[] payBills) {
        // Removes, in place, every entry not named in the parameters; a bill with no matching
        // entry stays in the array with an empty entry collection.
        Set<Long> payEntryIds = payInfos.stream().map(PayInfo::getEntryId).collect(Collectors.toSet());
        // 仅保留参数中的分录
        for(int i = payBills.length-1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            Iterator<DynamicObject> iterator = entries.iterator();
            while (iterator.hasNext()){
                DynamicObject entry = iterator.next();
                Long entryId = entry.getLong("id");
                if (!payEntryIds.contains(entryId)){
                    iterator.remove();
                }
            }
        }
    }
    /*
    更新分录待核销金额，避免核销时的金额错误校验
     */
    private void repairAmt(List<PayInfo> payInfos,DynamicObject[] payBills){
        // Maps entry id to refund amount; if an entry id repeats in the parameters, the last
        // refund amount wins.
        Map<Long,BigDecimal> needSettleEntryMap = new HashMap<>(payInfos.size());
        for (PayInfo payInfo : payInfos){
            needSettleEntryMap.put(payInfo.getEntryId(),payInfo.getEntryRefundAmt());
        }
        for(int i = payBills.length-1; i >= 0; i--) {
            DynamicObject payBill = payBills[i];
            DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries){
                Long entryId = entry.getLong("id");
                //退款金额-已结算金额=需核销金额
                entry.set("e_unsettledamt",needSettleEntryMap.get(entryId).subtract(entry.getBigDecimal("e_settledamt")));
            }
        }
    }
    /*
    采购退款与销售退款核销
     */
    private void resolvePayRecSettle(Long recId, DynamicObject[] payBills) {
        QFilter[] recFilter = new QFilter[] {
                new QFilter("id", "=", recId),
                new QFilter("receivingtype.ispartreceivable", "=", Boolean.TRUE)
        };
        // Loads only the requested receivable bill, and only when its receiving type is
        // partial-receivable.
        DynamicObject[] recBills = RecBillHandlerHelper.loadRec(recFilter);

        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setUnSettleByReturn(true);
        // The pay-rec settlement runs with the AUTO settle type even though the scheme is marked
        // manual; afterwards the scheme's record PKs identify the settle records it produced.
        AbstractSettleTemplate service = SettleServiceFactory.getService(SettleRelationEnum.PAYRECSETTLE.getValue());
        service.settle(payBills, recBills, scheme,
                SettleTypeEnum.AUTO.getValue());

        // 如果应付应退有被应付核销，则反写核销日期为应收应退的核销日期(反核销使用)
        List<String> settleRelations = new ArrayList<>(2);
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        QFilter filter = new QFilter("settlerelation", "in", settleRelations);
        List<Long> payBillIds = Arrays.stream(payBills).map(paybill -> paybill.getLong("id"))
                .collect(Collectors.toList());
        filter.and("entry.billid", "in", payBillIds);
        filter.and("iswrittenoff", "=", Boolean.TRUE).and("hadwrittenoff", "=", Boolean.FALSE);
        // Only records that are written off and not yet reversed are selected. If the scheme holds
        // no record PKs, nothing is changed.
        DynamicObject[] apPayRedSettleRecords = SettleRecordQueryHelper.getSettleRecords("ap_settlerecord",
                "id,settledate", "cas_paybill", payBillIds.toArray(), filter);
        if (apPayRedSettleRecords.length > 0) {
            List<Object> settleRecordPks = scheme.getRecordPks();
            if (settleRecordPks == null || settleRecordPks.size() == 0) {
                return;
            }
            DynamicObject[] payRecSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord",
                    "id,settledate", new QFilter[]{ new QFilter("id", "in", settleRecordPks) });
            if (payRecSettleRecords.length > 0) {
                // The date comes from the first loaded new record and is applied to every matched
                // earlier record.
                Date settleDate = payRecSettleRecords[0].getDate("settledate");
                for (DynamicObject apPayRedSettleRecord : apPayRedSettleRecords) {
                    apPayRedSettleRecord.set("settledate", settleDate);
                }
                SaveServiceHelper.save(apPayRedSettleRecords);
            }
        }
    }
    /*
    采购自行核销
     */
    private void resolvePaySelf(DynamicObject[] payBills) {
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        scheme.setUnSettleByReturn(true);
        AbstractSettleTemplate service = SettleServiceFactory.getService(SettleRelationEnum.PAYSELF.getValue());
        // The same bills are passed as both sides, so they settle against each other.
        service.settle(payBills, payBills, scheme,
                SettleTypeEnum.AUTO.getValue());
        List<Object> paySelfSettleRecordPks = scheme.getRecordPks();
        if (paySelfSettleRecordPks != null && paySelfSettleRecordPks.size() > 0) {
            // 如果自身核销有核销记录，则更新核销日期为应收应退的核销日期(反核销使用)
            QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.PAYRECSETTLE.getValue());
            List<Long> payBillIds = Arrays.stream(payBills).map(paybill -> paybill.getLong("id"))
                    .collect(Collectors.toList());
            filter.and("mainbillid", "in", payBillIds);
            filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE);

            DynamicObject[] payRecSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord",
                    "id,settledate", new QFilter[]{ filter });
            if (payRecSettleRecords.length > 0) {
                Date settleDate = payRecSettleRecords[0].getDate("settledate");
                DynamicObject[] paySelfSettleRecords = BusinessDataServiceHelper.load("ap_settlerecord",
                        "id,settledate", new QFilter[]{ new QFilter("id", "in", paySelfSettleRecordPks) });
                for (DynamicObject paySelfSettleRecord : paySelfSettleRecords) {
                    paySelfSettleRecord.set("settledate", settleDate);
                }
                SaveServiceHelper.save(paySelfSettleRecords);
            }
        }
    }
}
