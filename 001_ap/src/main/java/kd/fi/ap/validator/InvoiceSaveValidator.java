/*
 * Blocks saving invoices that the invoice cloud reports as already reimbursed. It runs only when
 * the invoicecloud.invoicecloudxh setting equals "false". It then queries the cloud once for the
 * whole batch by org and serial number, and flags each invoice whose serial number appears in the
 * resulting map.
 */
package kd.fi.ap.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.ErStdConfig;

public class InvoiceSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(InvoiceSaveValidator.class);

    public void validate() {
        // Any value other than the exact string "false", including null, skips the check.
        if (!"false".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"))) {
            return;
        }
        Map<String, InvoiceVO> hasExpenseInvMap = getHasExpenseInvMap();
        // If nothing comes back there is nothing to flag, so the whole batch passes.
        if (ObjectUtils.isEmpty(hasExpenseInvMap)) {
            return;
        }
        logger.info("InvoiceSaveValidator hasExpenseInvMap :" + hasExpenseInvMap.keySet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject invoice = dataEntity.getDataEntity();
            // Invoices are matched by serial number only.
            InvoiceVO hasExpenseInv = hasExpenseInvMap.get(invoice.getString("serialno"));
            if (!ObjectUtils.isEmpty(hasExpenseInv)) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("发票号码%1$s,发票代码%2$s：发票重复报销,请检查!","InvoiceSaveValidator_0", "fi-ap-opplugin"), hasExpenseInv.getInvoiceNo(), hasExpenseInv.getInvoiceCode()));
            }
        }
    }

    private Map<String, InvoiceVO> getHasExpenseInvMap() {
        // All invoices of the batch go into a single cloud query, grouped by org and serial number
        // through InvoiceHelper.
        DynamicObject[] invoices = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        Map<Long, String> orgForSerialMap = InvoiceHelper.getOrgForSerialMap(invoices);
        logger.info("InvoiceSaveValidator validate orgForSerialMap : " + orgForSerialMap);
        List<InvoiceVO> invoiceVOS = CallCloudHelper.queryCloudInvoice(orgForSerialMap);
        if (ObjectUtils.isEmpty(invoiceVOS)) {
            return new HashMap<>(8);
        }
        Map<String, InvoiceVO> hasExpenseInvMap = new HashMap<>(64);
        for (InvoiceVO invoiceVO : invoiceVOS) {
            // Every returned invoice whose expense status is not "1" is put in the map. If serial
            // numbers repeat, the last one wins.
            if (!"1".equals(invoiceVO.getExpenseStatus())) {
                hasExpenseInvMap.put(invoiceVO.getSerialNo(), invoiceVO);
            }
        }
        return hasExpenseInvMap;
    }
}
