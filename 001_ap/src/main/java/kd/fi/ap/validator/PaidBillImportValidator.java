/*
 * Checks imported paid-bill cards, and only bills whose source type is import are examined. Each
 * such bill can collect several messages: for an org that has finished AP initialisation, for a
 * business date that is not before the init start date, and for entry rows that set both material
 * and expense item.
 */
package kd.fi.ap.validator;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;

public class PaidBillImportValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            String billSrctype = bill.getString("billsrctype");
            if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {//卡片导入
                DynamicObject org = bill.getDynamicObject("org");
                Long orgPk = org.getLong("id");
                // The InitHelper is built per bill from the org and ap_init. It supplies both the
                // finish flag and the start date used below.
                InitHelper init = new InitHelper(orgPk, "ap_init");
                if (init.isFinishInit()) {
                    this.addErrorMessage(data, String.format(ResManager.loadKDString("组织【%s】已经结束初始化，不能导入！",
                            "PaidBillImportValidator_0", "fi-ap-opplugin", new Object[]{}),
                            org.getLocaleString("name").getLocaleValue()));
                }
                Date bizDate = bill.getDate("bizdate");
                // Equal dates are rejected too, so an imported bill must be dated strictly before
                // the start date.
                if (DateUtils.compareTo(bizDate, init.getStartDate()) >= 0) {
                    SimpleDateFormat short_date = new SimpleDateFormat("yyyy-MM-dd");
                    String message = String.format(ResManager.loadKDString("业务日期（%1$s）不能大于等于启用日期（%2$s）",
                            "PaidBillImportValidator_1", "fi-ap-opplugin", new Object[]{}), short_date.format(bizDate),
                            short_date.format(init.getStartDate()));
                    this.addErrorMessage(data, message);
                }
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    if (entry.get("e_material") != null && entry.get("e_expenseitem") != null) {
                        // Rows are reported one-based: the third entry (i = 2) is shown as row 3.
                        // Every offending row adds its own message.
                        this.addErrorMessage(data, String.format(ResManager.loadKDString("第%s行分录,物料与费用项目不能同时录入",
                                "PaidBillImportValidator_2", "fi-ap-opplugin", new Object[]{}),(i+1)));
                    }

                }

            }
        }

    }
}
