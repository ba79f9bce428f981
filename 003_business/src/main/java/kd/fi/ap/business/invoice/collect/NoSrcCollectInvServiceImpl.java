/*
 * Collects invoices without a source bill, working only in form mode and returning an empty map in
 * operation mode. It imports the invoices from the returned data and evicts the cached
 * cloud-config entry for any tax registration number the import reports. The downloaded invoices
 * are keyed by serial number, and the result's unsaved list is extended with the serial numbers
 * from the returned data.
 */
package kd.fi.ap.business.invoice.collect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.service.log.ServiceInvokeLog;

/**
 * 不关联源单的发票采集服务
 */
public class NoSrcCollectInvServiceImpl extends AbstractCollectInvoiceService {

    @Override
    @ServiceInvokeLog
    public CloudInvoiceResultVO collectInvoice(InvoiceCollectParam collectParam) {
        return super.collectInvoice(collectParam);
    }

    /**
     * 处理重复的发票号码
     */
    @Override
    protected CloudInvoiceResultVO processResultVO(DynamicObject[] entities, Map<String, DynamicObject> invoiceMap) {
        logger.info("NoSrcCollectInvServiceImpl processResultVO begin");
        CloudInvoiceResultVO resultVO = super.processResultVO(entities, invoiceMap);
        // Only form mode has returned data, so only there are its serial numbers appended to the
        // unsaved list.
        if (isForm) {
            List<String> serialNos = getOriginalSerialNos(collectParam.getReturnData());
            resultVO.getUnSaveSerialNos().addAll(serialNos);
        }
        return resultVO;
    }

    /**
     * 解析采集到的发票，按流水号组织
     */
    @Override
    protected Map<String, DynamicObject> analysisInvoiceData(DynamicObject[] entities) {
        // Operation mode collects nothing here, so later steps receive an empty map.
        if (!isForm) {
            return new HashMap<>(8);
        }
        List<DynamicObject> invoices = new ArrayList<>(64);
        String actionId = collectParam.getActionId();
        Map<String, String> returnData = collectParam.getReturnData();
        // The action id is expected to look like "prefix_123", and its second part is parsed as
        // the pk; a missing underscore or a non-numeric part throws.
        String[] actionParts = actionId.split("_");
        Long pk = Long.valueOf(actionParts[1]);
        Map<String, Object> resultMap = InvoiceCollectHelper.importInvoice(collectParam.getFormView(), returnData, pk);
        if (!ObjectUtils.isEmpty(resultMap)) {
            // When the import reports a tax registration number, its cached config entry is
            // removed, so the next read loads it again.
            Object target = resultMap.get("taxRegnum");
            if (target != null) {
                ConfigCache.remove("er_bd_kdinvoicecloudcfg::taxregnum", target.toString());
            }
        }
        // getOrDefault yields an empty list when no "downloadInvs" entry was returned.
        List<DynamicObject> downloadInvs = (List<DynamicObject>) resultMap.getOrDefault("downloadInvs", new ArrayList<>(2));
        invoices.addAll(downloadInvs);
        // toMap throws IllegalStateException if two downloaded invoices share a serial number.
        return invoices.stream().collect(Collectors.toMap(inv -> inv.getString("serialno"), Function.identity()));
    }
}
