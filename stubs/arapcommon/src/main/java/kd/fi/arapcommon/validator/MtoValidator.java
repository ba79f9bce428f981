// Stand-in for the AR/AP module's check of make-to-order rows: a payable row whose material is planned to order carries its tracking number.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class MtoValidator extends AbstractValidator {

    /**
     * Each "detailentry" row whose material is made to order (its "ismto" is on) and that has no
     * "tracknumber" gives one message.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("detailentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                DynamicObject material = row.getDynamicObject("material");
                if (material != null && material.getBoolean("ismto") && row.getString("tracknumber").trim().isEmpty()) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：第%2$s行物料“%3$s”按订单生产，跟踪号不能为空。", "MtoValidator_0", "fi-arapcommon"),
                        dataEntity.getBillNo(), i + 1, material.getString("name")));
                }
            }
        }
    }
}
