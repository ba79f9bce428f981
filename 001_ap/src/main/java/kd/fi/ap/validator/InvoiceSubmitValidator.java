/*
 * Checks invoices before submit and adds an error for each rule broken: a price-tax total of zero,
 * or both the invoice type text field and the invoice type reference field left empty.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;

/**
 * <p>Description: 收票单提交校验器</p>
 */

public class InvoiceSubmitValidator extends AbstractValidator {

    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject invoice = data.getDataEntity();
            // Only an exact zero fails, since compareTo ignores scale; negative totals pass.
            if (invoice.getBigDecimal("pricetaxtotal").compareTo(BigDecimal.ZERO) == 0) {
                addErrorMessage(data, ResManager.loadKDString("整单价税合计不能为空", "InvoiceSubmitValidator_0", "fi-ap-opplugin"));
            }
            DynamicObject invoicetypef7 = invoice.getDynamicObject("invoicetypef7");
            String invoicetype = invoice.getString("invoicetype");
            // Filling either field is enough to pass.
            if (ObjectUtils.isEmpty(invoicetype) && ObjectUtils.isEmpty(invoicetypef7)) {
                // The message text comes from InvoiceTypeHelper.
                addErrorMessage(data, InvoiceTypeHelper.getValidateInfo());
            }
        }
    }
}
