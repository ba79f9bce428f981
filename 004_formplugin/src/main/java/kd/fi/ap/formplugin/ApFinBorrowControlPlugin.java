/*
 * Shows or hides the material fields and the expense item field on a bill by bill type and source
 * bill type. setControl4Borrow runs after new data is created and after data is bound, so both new
 * and loaded bills get the same layout. Before billtypeid changes, the hidden fields are made
 * visible again; hiding is only recomputed by the next run of either hook.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.FieldEdit;
import kd.fi.arapcommon.consts.BillTypeConsts;

/**
 * 预付单界面受无关字段影响，设置控制字段显示。
 */
public class ApFinBorrowControlPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setControl4Borrow();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setControl4Borrow();
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String key = e.getProperty().getName();
        // 单据类型改变时恢复相关字段的显示
        if ("billtypeid".equals(key)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"material", "e_materialname", "spectype", "e_assistantattr"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"expenseitem"});
        }
    }

    private void setControl4Borrow() {
        DynamicObject billtype = (DynamicObject) getModel().getValue("billtypeid");
        // The APFIN_BORROW branch and the APFIN_PUR block below are independent checks on the same
        // bill type id.
        if (billtype != null && BillTypeConsts.APFIN_BORROW == billtype.getLong("id")) {// 预付单
            // 存货大类，存货小类，存货名称，规格型号，辅助属性 ，费用项目字段控制
            String srcBillType = (String) getModel().getValue("sourcebilltype");
            OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();// 主动新增和编辑页面需要控制显示

            // A bill with no source type in add or edit status hides the material fields and shows
            // expense item; viewing such a bill matches no branch and changes nothing.
            if (ObjectUtils.isEmpty(srcBillType) && (OperationStatus.ADDNEW.equals(opStatus) || OperationStatus.EDIT.equals(opStatus))) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"material", "e_materialname", "spectype", "e_assistantattr", "e_materialversion"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"expenseitem"});
            } else if ("ar_finarbill".equals(srcBillType)) {
                Object material = getModel().getValue("material");
                getModel().getValue("expenseitem");
                if (material == null) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"material", "e_materialname", "spectype", "e_assistantattr", "e_materialversion"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"expenseitem"});
                }
            } else if ("ap_finapbill".equals(srcBillType)) {
                // 字段是否显示根据单据体分录存货和费用项目的值来决定,如果都没有值，则不显示
                boolean isMaterialNull = true;
                boolean isExpenseItemNull = true;
                // Scans detailentry rows and stops once both a material and an expense item have
                // been seen; e.g. rows (M1, null) and (null, E1) stop at the second row and hide
                // nothing. With zero rows both groups are hidden.
                int entryRowCount = getModel().getEntryRowCount("detailentry");
                for(int i = 0; i < entryRowCount; i++){
                    Object material = getModel().getValue("material", i);
                    Object expenseItem = getModel().getValue("expenseitem", i);
                    if(null != material){
                        isMaterialNull = false;
                    }
                    if(null != expenseItem){
                        isExpenseItemNull = false;
                    }
                    if(!isMaterialNull && !isExpenseItemNull){
                        break;
                    }
                }
                if(isMaterialNull){
                    this.getView().setVisible(Boolean.FALSE, new String[]{"material", "e_materialname", "spectype", "e_assistantattr", "e_materialversion"});
                }
                if(isExpenseItemNull){
                    this.getView().setVisible(Boolean.FALSE, new String[]{"expenseitem"});
                }
            }
        }
        // Purchase type: material fields shown, expense item hidden and no longer mandatory.
        if (billtype != null && BillTypeConsts.APFIN_PUR == billtype.getLong("id")) {// 采购单
            this.getView().setVisible(Boolean.TRUE, new String[]{"material", "e_materialname", "spectype", "e_assistantattr", "e_materialversion"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"expenseitem"});
            FieldEdit expense = (FieldEdit) getControl("expenseitem");
            expense.setMustInput(false);// 不是必录
        }
    }
}
