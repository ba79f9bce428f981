// Stand-in for the AR/AP module's check of the prices on a bill's rows: a row with a quantity carries no negative price, the direction goes on the quantity.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BillPriceValidator extends AbstractValidator {

    /**
     * On the rows ("detailentry" of payables, "entry" of other bills) with a non-zero "quantity",
     * a negative "price" or "pricetax" gives one message per row and field.
     */
    @Override
    public void validate() {
        String entryKey = "ap_finapbill".equals(getEntityKey()) || "ar_finarbill".equals(getEntityKey()) ? "detailentry" : "entry";
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection(entryKey);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                if (row.getBigDecimal("quantity").signum() == 0) {
                    continue;
                }
                if (row.getBigDecimal("price").signum() < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：第%2$s行单价不能小于0。",
                        "BillPriceValidator_0", "fi-arapcommon"), dataEntity.getBillNo(), i + 1));
                }
                if (row.getBigDecimal("pricetax").signum() < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：第%2$s行含税单价不能小于0。",
                        "BillPriceValidator_1", "fi-arapcommon"), dataEntity.getBillNo(), i + 1));
                }
            }
        }
    }
}
