/*
 * Decides how a bill form opens from a list. toShowBill always sets a modal window. For any status
 * other than add-new, it calls isCanModify, which reads the stored enable value of that bill from
 * the given entity. The bill then opens in view status when enable is 1 and in edit status
 * otherwise.
 */
package kd.fi.ap.formplugin.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 列表插件基类：按单据的 enable 状态决定以查看或编辑状态打开单据
 */


public class ApBaseListPlugin extends AbstractListPlugin {
    /**
     * Queries only the enable field of the bill with this id. The result is false only when enable
     * is 1; any other value, such as 0, keeps the default true.
     */
    public boolean isCanModify(Long billId, String entityname) {
        boolean flag = true;
        DynamicObject bill = QueryServiceHelper.queryOne(entityname, "enable", new QFilter[]{new QFilter("id", "=", billId)});
        int enable = bill.getInt("enable");
        if (enable == 1) {
            // enable 为 1 时不可编辑
            flag = false;
        }
        return flag;
    }

    public void toShowBill(BeforeShowBillFormEvent e, String entityname) {
        BillShowParameter billShowParameter = e.getParameter();
        Long billId = (Long) billShowParameter.getPkId();
        OpenStyle style = new OpenStyle();
        // Modal: 模式对话框
        style.setShowType(ShowType.Modal);
        billShowParameter.setOpenStyle(style);
        // Bills being added keep their add-new status and skip the lookup. Only existing bills get
        // their status from the stored enable value.
        if (!OperationStatus.ADDNEW.equals(billShowParameter.getStatus())) {
            boolean isCanModify = isCanModify(billId, entityname);
            if (!isCanModify) {
                billShowParameter.setStatus(OperationStatus.VIEW);
            } else {
                billShowParameter.setStatus(OperationStatus.EDIT);
            }
        }
    }
}
