/*
 * Validates adjustment payable bills, acting only on bills whose type number is ApFin_borr_BT_S
 * and whose iswrittenoff flag is false. For those bills, adjustTypeAmtVal checks the sign of each
 * detail line's tax and amount, and of the header pricetaxtotal, against the adjusttype. When the
 * source bill type is ap_finapbill, the upstream bill is loaded and its payproperty isbasedonamt
 * flag is compared with this bill's. All failures are reported through addErrorMessage on the same
 * data entity.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 调整单校验器
 */
public class FinApAdjustValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject finApBill = data.getDataEntity();
            DynamicObject billtye = finApBill.getDynamicObject("billtypeid");
            Object sourceBillType = finApBill.getString("sourcebilltype");
            String adjustType = finApBill.getString("adjusttype");
            boolean iswrittenoff = finApBill.getBoolean("iswrittenoff");
            //如果不仅仅做核销，才进行调整单分录的金额字段的校验
            if (!iswrittenoff && "ApFin_borr_BT_S".equals(billtye.getString("number"))) {
                // Adds errors without stopping the loop, so the payment-property check below still
                // runs for the same bill and may add its own message.
                adjustTypeAmtVal(data);
            }
            //如果不仅仅做核销，并且调整单关联的上游是应付单的话，则调整单的付款项性值跟上游应付单的付款项保持一致
            if (!iswrittenoff && "ApFin_borr_BT_S".equals(billtye.getString("number")) && "ap_finapbill".equals(sourceBillType)) {
                Object srcId = finApBill.get("sourcebillid");
                // Loads the upstream payable by sourcebillid only to read its payment property.
                DynamicObject srcApBiLL = BusinessDataServiceHelper.loadSingle(srcId, "ap_finapbill");
                DynamicObject srcPayProperty = srcApBiLL.getDynamicObject("payproperty");
                // With no upstream property, the bill is rejected only when it has a property
                // whose isbasedonamt is true; an empty property on this bill passes.
                if(EmptyUtils.isEmpty(srcPayProperty)) {
                    DynamicObject payProperty = finApBill.getDynamicObject("payproperty");
                    if (EmptyUtils.isNotEmpty(payProperty)) {
                        Boolean isBasedonamt = payProperty.getBoolean("isbasedonamt");
                        if(isBasedonamt){
                            addErrorMessage(data, ResManager.loadKDString("上游款项性质为空，调整单款项性质必须是数量基准！", "FinApAdjustValidator_0", "fi-ap-opplugin", new Object[0]));
                            continue;
                        }
                    }
                } else {
                    boolean srcPayPro = srcPayProperty.getBoolean("isbasedonamt");
                    boolean payProperty = finApBill.getBoolean("payproperty.isbasedonamt");
                    // The two flags must match exactly; for example, an upstream true against this
                    // bill's false fails.
                    if(srcPayPro != payProperty){
                        addErrorMessage(data, ResManager.loadKDString("调整单款项性质是否数量基准必须与上游一致！", "FinApAdjustValidator_1", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                }
            }
        }
    }


    /**
     * Adds one error per offending detail line plus at most one for the header, so a single bill
     * can collect several messages; an adjusttype other than buckle, rebate or overdue passes with
     * no checks.
     */
    public void adjustTypeAmtVal(ExtendedDataEntity data) {
        DynamicObject finApBill = data.getDataEntity();
        String adjustType = finApBill.getString("adjusttype");
        BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
        DynamicObjectCollection entryColls = finApBill.getDynamicObjectCollection("detailentry");
        // A null or empty detail collection skips only the line checks; the header check below
        // still runs.
        if (entryColls != null && entryColls.size() > 0) {
            for (int i = 0; i < entryColls.size(); i++) {
                DynamicObject entry = entryColls.get(i);
                BigDecimal e_tax = entry.getBigDecimal("e_tax"); // 税额
                BigDecimal e_amount = entry.getBigDecimal("e_amount"); // 金额
                if ("buckle".equals(adjustType)) {
                    // 扣罚款类型，金额、税额不能为正数
                    if (e_tax.compareTo(BigDecimal.ZERO) > 0 || e_amount.compareTo(BigDecimal.ZERO) > 0) {
                        // The reported row is one-based, so the entry at index 0 appears as row 1.
                        addErrorMessage(data, ResManager.loadKDString("分录行%s，调整类型为扣罚款，金额、税额必须为负数，请修改！", "FinApAdjustValidator_2", "fi-ap-opplugin", new Object[]{i + 1}));
                    }
                } else if ("rebate".equals(adjustType)) {
                    // 返利折扣类型，金额、税额不能为正数
                    if (e_tax.compareTo(BigDecimal.ZERO) > 0 || e_amount.compareTo(BigDecimal.ZERO) > 0) {
                        addErrorMessage(data, ResManager.loadKDString("分录行%s，调整类型为返利折扣，金额、税额必须为负数，请修改！", "FinApAdjustValidator_3", "fi-ap-opplugin", new Object[]{i + 1}));
                    }
                } else if ("overdue".equals(adjustType)) {
                    // 逾期利息类型，金额、税额不能为负数
                    if (e_tax.compareTo(BigDecimal.ZERO) < 0 || e_amount.compareTo(BigDecimal.ZERO) < 0) {
                        addErrorMessage(data, ResManager.loadKDString("分录行%s，调整类型为逾期利息，金额、税额必须为正数，请修改！", "FinApAdjustValidator_4", "fi-ap-opplugin", new Object[]{i + 1}));
                    }
                }
            }

        }

        // 扣罚款类型 表头原币价税合计 金额须为负数、逾期利息，表头金额信息必须为正数，正负相反
        // 表头原币价税合计字段
        if ("buckle".equals(adjustType)) {
            // 扣罚款类型 表头原币价税合计 金额须为<0
            if (priceTaxTotal.compareTo(BigDecimal.ZERO) >= 0) {
                addErrorMessage(data, ResManager.loadKDString("调整类型为扣罚款，应付金额必须为负数，请修改！", "FinApAdjustValidator_5", "fi-ap-opplugin", new Object[]{}));
            }
        } else if ("rebate".equals(adjustType)) {
            // 返利折扣类型 表头原币价税合计 金额须为<0
            if (priceTaxTotal.compareTo(BigDecimal.ZERO) >= 0) {
                addErrorMessage(data, ResManager.loadKDString("调整类型为返利折扣，应付金额必须为负数，请修改！", "FinApAdjustValidator_6", "fi-ap-opplugin", new Object[]{}));
            }
        } else if ("overdue".equals(adjustType)) {
            // 逾期利息类型 表头原币价税合计 金额须为>0
            if (priceTaxTotal.compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(data, ResManager.loadKDString("调整类型为逾期利息，应付金额必须为正数，请修改！", "FinApAdjustValidator_7", "fi-ap-opplugin", new Object[]{}));
            }
        }
    }

}
