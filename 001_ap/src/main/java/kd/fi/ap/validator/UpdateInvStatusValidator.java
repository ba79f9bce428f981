/*
 * Checks each selected invoice before its status is synced. An invoice fails if loading the
 * invoice cloud configuration for its organization throws, or if its invoicestatus field is
 * anything other than "0".
 */
package kd.fi.ap.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

public class UpdateInvStatusValidator extends AbstractValidator {
    public void validate(){
        ExtendedDataEntity[] datas = this.getDataEntities();
        for(ExtendedDataEntity data : datas){
            DynamicObject invData = data.getDataEntity();
            DynamicObject org = invData.getDynamicObject("org");
            Long orgId = org.getLong("id");
            try {
                // Only whether this throws matters, and the returned configuration is discarded. A
                // failure records an error and skips the status check, so each invoice gets at
                // most one message.
                KingdeeInvoiceCloudConfig.getConfig(orgId);
            }catch (Exception e){
                // 未对接金蝶发票云，不允许操作
                String message = String.format(ResManager.loadKDString("组织：%s，未对接发票云，不允许操作！", "UpdateInvStatusValidator_0", "fi-ap-opplugin", new Object[0]), org.getString("name"));
                addErrorMessage(data, message);
                continue;
            }

            String invoiceStatus = invData.getString("invoicestatus");
            // Calling equals on the literal means a null status fails the check instead of
            // throwing.
            if(!"0".equals(invoiceStatus)){
                // 发票状态不是正常，不能更新状态
                String message = String.format(ResManager.loadKDString("发票状态为正常时才可同步状态！", "UpdateInvStatusValidator_2", "fi-ap-opplugin", new Object[0]));
                addErrorMessage(data, message);
            }
        }
    }
}
