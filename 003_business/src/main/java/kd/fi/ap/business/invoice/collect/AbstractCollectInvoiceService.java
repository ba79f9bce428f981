/*
 * Collects invoices against bills as a fixed sequence of steps. collectInvoice first lists the
 * invoice serial numbers on payable bills that are absent from the invoice ledger. It then lets
 * the subclass build a map from serial number to invoice and calls the before, write-back and
 * after hooks in that order. If write-back or the after hook throws, each invoice that was absent
 * beforehand and now appears in the map is deleted, and the exception is rethrown. On success the
 * map keys are returned as serial numbers to remove from the page. The one-argument overload sets
 * isForm to true, and nothing shown resets it on the instance.
 */
package kd.fi.ap.business.invoice.collect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteAction;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 收票服务
 */
public abstract class AbstractCollectInvoiceService implements ICollectInvoiceService {

    protected static final Log logger = LogFactory.getLog(AbstractCollectInvoiceService.class);

    /**
     * 参数
     */
    protected InvoiceCollectParam collectParam;

    /**
     * 是否单据体 collectInvoiceForForm
     */
    protected boolean isForm = false;

    /**
     * The entities may be null, as the one-argument overload passes. The map built here is the
     * only link between the hooks, the cleanup and the result.
     */
    @Override
    public CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam, DynamicObject[] entities) {
        logger.info("InvoiceCollectService collectInvoice_1 begin ");
        logger.info("InvoiceCollectService collectInvoice isForm : " + isForm);
        // Kept in the field so executeAuditForInvoice can later read the app id from it.
        this.collectParam = collectParam;

        //过滤不在发票台账的发票，这部分发票作为失败数据
        List<String> notInDBSerialNos = getNotInDBSerialNos(entities);

        Map<String, DynamicObject> invoiceMap = analysisInvoiceData(entities);
        logger.info("InvoiceCollectService collectInvoice invoiceMap is : " + invoiceMap.keySet());

        // This call sits outside the try, so if it throws, the created invoices are not deleted.
        beforeCollectInvoice(entities, invoiceMap);
        try {
            writeBackBills(entities,invoiceMap);
            afterCollectInvoice(entities, invoiceMap);
        } catch (Exception ex) {
            processErrorInvoices(notInDBSerialNos,invoiceMap);
            throw ex;
        }
       return processResultVO(entities,invoiceMap);
    }

    @Override
    public CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam) {
        logger.info("InvoiceCollectService collectInvoice_2 begin ");
        // With isForm true and entities null, getNotInDBSerialNos skips its ledger query and
        // returns an empty list, so no cleanup can happen on this path.
        isForm = true;
        return collectInvoice(collectParam, null);
    }

    /**
     * 解析invoice数据
     */
    protected Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities) {
        // The default empty map makes processResultVO report nothing and makes
        // processErrorInvoices return at once, so subclasses override this.
        return new HashMap<>(8);
    }

    /**
     * 收票前子类扩展动作
     */
    protected void beforeCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {

    }

    /**
     * 收票后子类扩展动作
     */
    protected void afterCollectInvoice(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {

    }

    /**
     * 回写单据
     */
    protected void writeBackBills(DynamicObject[] entities,Map<String,DynamicObject> invoiceMap) {

    }

    /**
     * 过滤已经不在发票台账中的发票数据
     */
    private List<String> getNotInDBSerialNos(DynamicObject[] entities) {

        // Starts with the serial numbers of every invoice row on the bills, then drops those the
        // ledger already holds.
        List<String> notInDBSerialNos = new ArrayList<>(32);

        //只有应付单存在删除的可能
        if(!isForm && entities != null && entities.length > 0 && "ap_finapbill".equals(entities[0].getDataEntityType().getName())){
            for(DynamicObject finApBill : entities){
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for(DynamicObject invRow : invEntry){
                    notInDBSerialNos.add(invRow.getString("i_serialno"));
                }
            }

            // Example: the rows carry S1, S2 and S3 and the ledger holds S1 and S3, so the list
            // returned is [S2].
            DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("queyrInvoice","ap_invoice","serialno",
                    new QFilter[] {new QFilter("serialno","in",notInDBSerialNos)},"");

            for(Row invRow : invoiceDataSet){
                // List.remove drops only the first matching element, so a serial number that
                // appears on two rows keeps one copy for each ledger row found.
                notInDBSerialNos.remove(invRow.getString("serialno"));
            }

            return notInDBSerialNos;
        }

        return notInDBSerialNos;
    }


    /**
     * Every serial number in the map is reported as removable, whatever the hooks did.
     */
    protected CloudInvoiceResultVO processResultVO(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        CloudInvoiceResultVO resultVO = new CloudInvoiceResultVO();
        if (!invoiceMap.isEmpty()) {
            //只能根据账簿流水号移除页面数据
            resultVO.getHasRemoveSerialNos().addAll(invoiceMap.keySet());
        }
        return resultVO;
    }

    /**
     * 提交审核应付单关联的发票
     */
    protected void executeAuditForInvoice(Map<Long, String> needAuditInvoiceMap, DynamicObject[] entities) {
        // A null or empty map means there is nothing to submit, so no query runs.
        if (ObjectUtils.isEmpty(needAuditInvoiceMap)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", needAuditInvoiceMap.keySet());
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,billno,billstatus",
                new QFilter[]{filter});
        //如果存在无效的id，则抛出
        String errorMessage = InvoiceHelper.validatorInvoiceExist(needAuditInvoiceMap, invoices.toArray(new DynamicObject[0]));
        // The helper's message is treated as a failure whenever it is non-empty.
        if (!ObjectUtils.isEmpty(errorMessage)) {
            throw new KDBizException(errorMessage);
        }
        //如果不是暂存的，则进行移除
        for (DynamicObject invoice : invoices) {
            // Only status A invoices stay. Others are removed from the caller's map, which is
            // changed in place.
            if (!"A".equals(invoice.getString("billstatus"))) {
                needAuditInvoiceMap.remove(invoice.getLong("id"));
            }
        }
        if (!needAuditInvoiceMap.isEmpty()) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("currbizappid", collectParam.getAppId());
            operateOption.setVariableValue("isreffin", "true");
            operateOption.setVariableValue("WF", "false");
            // Only the first bill's number is passed, so entities must be non-empty whenever
            // invoices remain to be submitted.
            operateOption.setVariableValue("finBillno", entities[0].getString("billno"));
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_invoice",
                    needAuditInvoiceMap.keySet().toArray(new Long[0]), operateOption);
            //判断是否成功
            assertResult(submitResult, entities);
            // Audit runs only after assertResult has let the submit through, and it uses the same
            // ids and options.
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_invoice",
                    needAuditInvoiceMap.keySet().toArray(new Long[0]), operateOption);
            assertResult(auditResult, entities);
        }
    }

    /**
     * 判断结果
     */
    private void assertResult(OperationResult result, DynamicObject[] entities) {
        if (result.isSuccess()) {
            return;
        }
        List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
        if (validateInfos != null && !validateInfos.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo err : validateInfos) {
                // Each error message is prefixed with the number of the first payable bill that
                // has a row whose invid matches the failing key and whose source type is invoice
                // collection or supplier coordination. If no such bill is found, the prefix is
                // empty.
                Long pkValue = (Long) err.getPkValue();
                String billNo = "";
                for (DynamicObject finApBill : entities) {
                    DynamicObjectCollection inventries = finApBill.getDynamicObjectCollection("inventry");
                    List<DynamicObject> errorPks = inventries.stream()
                            .filter(inventry -> inventry.getLong("invid") == pkValue
                                    && (InvoiceSrcTypeEnum.INVOICECOLLECT.getValue().equals(inventry.getString("i_srctype"))
                                    || InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue().equals(inventry.getString("i_srctype"))))
                            .collect(Collectors.toList());
                    if (!errorPks.isEmpty()) {
                        billNo = ResManager.loadKDString("应付单编号%s对应的收票单",
                                "AbstractCollectInvoiceService_0", "fi-ap-business", new Object[]{finApBill.getString("billno")});
                        break;
                    }
                }
                // One line per error, joined into a single message.
                sb.append(billNo).append(err.getMessage()).append('\n');
            }
            ErrorCode errorCode = new ErrorCode("ARAP_OPERATION_RESULT", sb.toString());
            throw new KDBizException(errorCode, new Object[0]);
        }
        // Reached when the result failed but carried no detail entries, so only its summary
        // message is available.
        throw new KDBizException(result.getMessage());
    }

    /**
     * 获取返回报文中的原始流水号
     */
    protected List<String> getOriginalSerialNos(Map<String, String> returnData) {
        // The msg entry holds comma-separated serial numbers. When it is empty, the numbers are
        // rebuilt from the invoiceData entry instead.
        String serialNosStr = returnData.get("msg");
        if (StringUtils.isEmpty(serialNosStr)) {
            StringBuilder buf = new StringBuilder();
            // Serializing and then parsing again turns whatever object is stored in invoiceData
            // into a JSONArray of JSONObjects.
            JSONArray invoiceData = com.alibaba.fastjson.JSON.parseArray(JSON.toJSONString(returnData.get("invoiceData")));
            if (invoiceData != null && invoiceData.size() > 0) {
                for (Object invoiceDatum : invoiceData) {
                    JSONObject invoice = (JSONObject) invoiceDatum;
                    if (invoice != null) {
                        String serialNo = invoice.get("serialNo").toString();
                        buf.append(serialNo);
                        buf.append(',');
                    }
                }
                // The text keeps a trailing comma. split drops trailing empty strings, so "S1,S2,"
                // yields [S1, S2].
                serialNosStr = buf.toString();
            }
        }
        logger.info("AbstractCollectInvoiceService getOriginalSerialNos---返回的发票流水号是" + serialNosStr);

        // Covers a missing msg together with absent or empty invoiceData.
        if (ObjectUtils.isEmpty(serialNosStr)) {
            return new ArrayList<>(2);
        }
        return Arrays.stream(serialNosStr.split(",")).collect(Collectors.toList());
    }

    /**
     * 收票异常时，删除收票前不在发票台账中的发票
     */
    private void processErrorInvoices(List<String> notInDBSerialNos, Map<String, DynamicObject> invoiceMap){
        // Nothing was absent before collection, or nothing was created, so there is nothing to
        // delete.
        if(ObjectUtils.isEmpty(notInDBSerialNos) || ObjectUtils.isEmpty(invoiceMap)){
            return;
        }

        // This configuration flag chooses between the business-service delete and the DeleteAction
        // delete.
        boolean isXH = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));

        for(String notInDBSerialNo : notInDBSerialNos){
            DynamicObject invoice = invoiceMap.get(notInDBSerialNo);
            // A serial number absent from the map means no invoice was created for it, so it is
            // skipped.
            if(invoice == null){
                continue;
            }

            if(isXH){
                Map<String, Object> param = new HashMap<>(2);
                param.put("billId", invoice.getLong("id"));
                param.put("entityId", "ap_invoice");
                logger.info("AbstractCollectInvoiceService processErrorInvoices 删除整单发票云，请求参数：{}", com.alibaba.fastjson.JSON.toJSONString(param));
                JSONObject raw_response = (JSONObject) DispatchServiceHelper.invokeBizService("imc","rim","FpzsService",
                        "delete",new Object[]{param});
                logger.info("AbstractCollectInvoiceService processErrorInvoices response : " + raw_response);
                Map<String, Object> response = JSON.parseObject(raw_response.toJSONString(), Map.class);
                Object errCode = response.get("errcode");
                // Any errcode other than "0000" throws, which stops the deletions of the remaining
                // serial numbers.
                if ("0000".equals(errCode)) {
                    logger.info("AbstractCollectInvoiceService processErrorInvoices delete is success!");
                } else {
                    Object desc = response.get("description");
                    logger.info("AbstractCollectInvoiceService processErrorInvoices delete is error! " + desc + "(" + errCode + ")");
                    throw new KDBizException(String.valueOf(desc));
                }
            }else{
                DeleteAction deleteAction = new DeleteAction(invoice.getDynamicObject("org"), invoice.getLong("id"), invoice.getString("billno"));
                String execute = deleteAction.execute();
                // The action's string result is parsed as an ActionResponse, and a null parse
                // counts as a failure.
                ActionResponse actionResponse=com.alibaba.fastjson.JSON.parseObject(execute,ActionResponse.class);
                if(actionResponse == null || !actionResponse.success()){
                    String tipString =  ResManager.loadKDString("：执行失败", "AbstractInvoiceCloud_0", "fi-ap-common",new Object[0]);
                    // A null response has no description, so the message uses the action's own
                    // desc with the failure suffix appended.
                    tipString = actionResponse == null ? deleteAction.desc().concat(tipString) : actionResponse.getDescription();
                    throw new KDBizException(tipString);
                }
            }
        }
    }

}
