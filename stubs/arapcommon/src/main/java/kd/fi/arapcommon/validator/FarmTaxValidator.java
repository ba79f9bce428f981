// Stand-in for the AR/AP module's check of farm-product rows of a payable: their deduction rate lies between 0 and 100 percent.
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class FarmTaxValidator extends AbstractValidator {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Each "detailentry" row marked as farm product ("e_farmproducts") needs a material and a
     * deduction rate ("deductiblerate", percent) above 0 and at most 100; each failure gives one
     * message.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection("detailentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (!row.getBoolean("e_farmproducts")) {
                    continue;
                }
                if (row.getDynamicObject("material") == null) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：第%2$s行为农产品，物料不能为空。",
                        "FarmTaxValidator_0", "fi-arapcommon"), dataEntity.getBillNo(), i + 1));
                }
                BigDecimal rate = row.getBigDecimal("deductiblerate");
                if (rate.signum() <= 0 || rate.compareTo(HUNDRED) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "%1$s：第%2$s行农产品扣除率需大于0且不大于100。", "FarmTaxValidator_1", "fi-arapcommon"),
                        dataEntity.getBillNo(), i + 1));
                }
            }
        }
    }
}
