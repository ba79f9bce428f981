/*
 * Pulls invoice images for AP invoices as a step run through the kdtx execution framework.
 * doExecute reads invoice ids and a financial bill number from the CommonParam, loads those
 * ap_invoice records and passes them to pullImage_Old. That method first sends an expense-status
 * update to the invoice cloud through updateInvCloudBefore. Then, for each invoice that has a
 * serial number and whose org has parameter ap_018 on, it builds a PullImageAction and runs it
 * through callBackInvCloud. Parameter and cloud-config lookups are cached per org for one call,
 * and any failed action raises KDBizException, which ends the run.
 */
package kd.fi.ap.mservice.kdtx.ec;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.IAction;
import kd.fi.arapcommon.business.piaozone.kingdee.action.PullImageAction;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.ErStdConfig;

public class ApInvoicePullImageECService extends BaseECService {

    private static final Log logger = LogFactory.getLog(ApInvoicePullImageECService.class);

    @SuppressWarnings("unchecked")
    @Override
    protected DtxResponse doExecute(Object param, Object extra) throws Exception {
        logger.info("ApInvoicePullImageService doExecute begin ");
        CommonParam ecParam = (CommonParam) param;
        List<Long> invoiceIds = (List<Long>) ecParam.get("invoiceIds");
        String finBillNo = ecParam.getString("finBillNo");
        logger.info("ApInvoicePullImageService doExecute invoiceIds is :" + invoiceIds);

        String selectors = "serialno,invoicecode,invoiceno,org,billno,org,imageno,creator,isreffin";
        // Loads only the selected fields, which include the serialno and org read by the pull
        // loop.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
            selectors, new QFilter[] { new QFilter("id", "in", invoiceIds) });
        logger.info("ApInvoicePullImageService doExecute invoices size is :" + invoices.length);
        pullImage_Old(invoices, finBillNo);
        return null;
    }

    private void pullImage_Old(DynamicObject[] invoices, String finBillNo) {
        // A null or empty array does nothing, and so does an ErStdConfig entry
        // invoicecloud.invoicecloudxh equal to the string "true"; in both cases the cloud status
        // update is skipped too.
        if (ObjectUtils.isEmpty(invoices) || "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"))) {
            return;
        }
        // Runs once for all loaded invoices before any image pull, including invoices without a
        // serial number that the loop below skips.
        this.updateInvCloudBefore(invoices);
        Map<Long, Boolean> ap018Map = new HashMap<>(32);
        Map<Long, InvoiceCloudCfg> invoiceCloudCfgMap = new HashMap<>(32);
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serialno");
            // Invoices without a serial number are never sent for an image pull.
            if (ObjectUtils.isEmpty(serialNo)) {
                continue;
            }

            // 判断是否需要拉取影像
            long orgId = invoice.getLong("org.id");
            // The ap_018 flag is read once per org in this call; for example, ten invoices from
            // two orgs cause two parameter reads.
            boolean isPull = ap018Map.computeIfAbsent(orgId,
                e -> SystemParameterHelper.getAPBooleanParam(orgId, "ap_018")).booleanValue();
            if (isPull) {
                // Cloud config is fetched only for orgs whose flag is on, and at most once per
                // org.
                InvoiceCloudCfg config = invoiceCloudCfgMap.computeIfAbsent(orgId,
                    e -> KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(orgId)));
                PullImageAction pullImage = new PullImageAction(invoice, config, finBillNo);
                // Throws on the first failed action, so later invoices in the array are not
                // processed.
                this.callBackInvCloud(pullImage);
            }
        }
    }
    
    /**
     * 查询发票云数据，更新到云的发票已报销状态
     */
    private void updateInvCloudBefore(DynamicObject[] invoices) {
        // Maps serial number to invoice id; Collectors.toMap throws IllegalStateException if two
        // loaded invoices share a serial number.
        Map<String, Long> serialNoMap = Arrays.stream(invoices).collect(
            Collectors.toMap(inv -> inv.getString("serialno"), inv -> inv.getLong("id")));
        Map<Long, String> orgForSerialMap = InvoiceHelper.getOrgForSerialMap(invoices);
        logger.info("ApInvoicePullImageECService updateInvCloudBefore orgForSerialMap : " + orgForSerialMap);
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        if (!ObjectUtils.isEmpty(invoices)) {
            for (InvoiceVO invoiceVO : invoiceVOS) {
                // A returned cloud invoice keeps its entry only when its expense status is exactly
                // "1"; invoices the cloud query does not return stay in the map.
                if (!"1".equals(invoiceVO.getExpenseStatus())) {
                    serialNoMap.remove(invoiceVO.getSerialNo());
                }
            }
        }
        if (!serialNoMap.isEmpty()) {
            // 更新发票云发票已报销状态
            logger.info("ApInvoicePullImageECService updateInvCloudBefore execute updateInvoiceCloud.");
            // Sends the remaining invoice ids, not serial numbers, in one call; nothing is sent if
            // every entry was dropped.
            CallCloudHelper.updateInvoiceCloud(new ArrayList<Long>(serialNoMap.values()));
        }
    }
    
    /**
     * 执行发票云动作，执行失败时抛出异常
     */
    private void callBackInvCloud(IAction action) {
        // The action replies with a JSON string that is mapped onto ActionResponse; a null result
        // counts as a failure.
        String execute = action.execute();
        ActionResponse actionResponse = JSON.parseObject(execute, ActionResponse.class);
        if (actionResponse == null || !actionResponse.success()) {
            String tipString = ResManager.loadKDString("通知发票拉取影像：执行失败。", "ApInvoicePullImageService_0",
                "fi-ap-mservice", new Object[0]);
            // The localized generic message is used only when there is no response; otherwise the
            // cloud's own description becomes the exception text.
            tipString = (actionResponse == null) ? tipString : actionResponse.getDescription();
            throw new KDBizException(tipString);
        }
    }

}
