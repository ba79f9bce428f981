/*
 * Locks bill fields that are brought over from purchase-channel source bills. execute locks header
 * fields first. It then walks the detail entries currently in the model, locking material, expense
 * item, unit and the present flag, and leaves only one price field editable per row.
 */
package kd.fi.ap.formplugin.formservice;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * @class PurInEnableHandler
 * 采购渠道单据带出的字段不可修改
 * 采购类单据字段可编辑状态处理器
 */
public class PurInEnableHandler implements IEnableHandler {
    private IFormView view;
    private IDataModel model;
    public PurInEnableHandler(IFormView view){
        this.view = view;
        this.model = view.getModel();
    }

    @Override
    public void execute() {
        // 设置头字段可编辑状态
        setHeadControlEnable();
        // 设置分录可编辑状态
        setEntryControlEnable();
    }

    private void setHeadControlEnable(){
        view.setEnable(Boolean.FALSE, "billtypeid");
        view.setEnable(Boolean.FALSE,"org","paycond","asstact" ,"asstacttype", "currency");
        view.setEnable(Boolean.FALSE,"purorg","purdept","purchaser");
        view.setEnable(Boolean.FALSE,"pricetaxtotal","tax","amount");
    }

    private void setEntryControlEnable(){
        // With tax included, only pricetax is editable; otherwise only price is. Rows added after
        // execute are not covered by this loop.
        boolean includeTax = (boolean) model.getValue("isincludetax");
        int rowCount = model.getEntryRowCount("detailentry");
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            view.setEnable(Boolean.FALSE, rowIndex, "material","expenseitem", "measureunit", "ispresent");
            view.setEnable(!includeTax, rowIndex, "price");
            view.setEnable(includeTax, rowIndex, "pricetax");
        }
        view.setEnable(Boolean.FALSE, "newentry");
    }

}
