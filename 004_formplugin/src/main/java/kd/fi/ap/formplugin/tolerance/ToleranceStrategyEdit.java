/*
 * Edits a tolerance strategy and its strategyentry rows. The header controlparty is copied into
 * each row's e_controlparty when rows are added, and when it is first set. Clicking
 * e_controlobject or e_oppositeobject opens the botp_formula editor with the field tree of that
 * row's party entity. closedCallBack writes the result into the current row as a translated
 * expression plus its raw JSON, and the JSON is used to seed the editor the next time it opens.
 */
package kd.fi.ap.formplugin.tolerance;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.fi.arapcommon.util.EmptyUtils;

public class ToleranceStrategyEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys must be registered here; otherwise click never receives them.
        this.addClickListeners("e_controlobject", "e_oppositeobject");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Pass-through override with no added behaviour.
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Pass-through override with no added behaviour.
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Both cells share showFormula, and the key becomes the callback action id that selects
        // which fields get written.
        switch (key){
            case "e_controlobject":
            case "e_oppositeobject":
                showFormula(key);
                break;
            default:
                break;

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        // A cancelled editor returns no data, and then nothing is written.
        if (!EmptyUtils.isEmpty(actionId) && !EmptyUtils.isEmpty(returnData)) {
            // Uses the row that is current when the editor closes; the modal dialog keeps it on
            // the row that was clicked.
            int row = this.getModel().getEntryCurrentRowIndex("strategyentry");
            CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
            switch (actionId) {
                case "e_controlobject":
                    this.getModel().setValue("e_controlobject", condition.getExprTran(), row);
                    // The JSON copy is what showFormula passes back as formula, so the editor can
                    // reopen with the same expression.
                    this.getModel().setValue("e_controlobjectdesc", returnData, row);
                    break;
                case "e_oppositeobject":
                    this.getModel().setValue("e_oppositeobject", condition.getExprTran(), row);
                    this.getModel().setValue("e_oppositeobjectdesc", returnData, row);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Pass-through override with no added behaviour.
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // Only rows of strategyentry get the party. Example: adding two rows sets e_controlparty
        // on both row indices to the header value.
        if ("strategyentry".equals(entryProp.getName())){
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                this.getModel().setValue("e_controlparty", this.getModel().getValue("controlparty"), rowDataEntity.getRowIndex());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();// 更新后的值
        Object oldValue = changeData[0].getOldValue();// 更新前的值
        int rowIndex = changeData[0].getRowIndex();// 变更单据体的行索引
        IDataModel model = this.getModel();
        // The row count is taken before any change, for the loop in the first-set case below.
        int rows = model.getEntryRowCount("strategyentry");
        switch (key) {
            case "controlparty":
                // Replacing an existing party clears every row, because the rows' objects refer to
                // the old entity, and then adds one new row.
                if (oldValue != null){
                    model.deleteEntryData("strategyentry");
                    model.createNewEntryRow("strategyentry");
                } else {
                    // On the first set (no old value), existing rows keep their data and each gets
                    // the new party.
                    for (int i = 0 ;i < rows; i++) {
                        model.setValue("e_controlparty", model.getValue("controlparty"), i);
                    }
                }
                break;
            case "e_oppositeparty":
                // A new opposite party makes the old opposite expression and its JSON meaningless,
                // so both are cleared.
                model.setValue("e_oppositeobject",null);
                model.setValue("e_oppositeobjectdesc",null);
            default:
        }
    }

    private void showFormula(String key) {
        int row = this.getModel().getEntryCurrentRowIndex("strategyentry");
        // The placeholder is replaced in both branches; a null party from either field stops the
        // method below.
        DynamicObject party = new DynamicObject();
        String conditionJson = null;
        if ("e_controlobject".equals(key)) {
            party = (DynamicObject) this.getModel().getValue("e_controlparty", row);
            conditionJson = (String) this.getModel().getValue("e_controlobjectdesc", row);

        } else if ("e_oppositeobject".equals(key)) {
            party = (DynamicObject) this.getModel().getValue("e_oppositeparty", row);
            conditionJson = (String) this.getModel().getValue("e_oppositeobjectdesc", row);
        }
        // A row without a party has no entity to build a field tree from, so nothing opens.
        if (party == null) {
            return;
        }
        //获取单据的元数据
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(party.getString("id"));
        //构造数据实体树
        TreeNode billNode = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, null);
        //设置公式描述对象
        FormShowParameter showParameter = new FormShowParameter();
        // botp_formula receives the earlier JSON as formula (null on a first edit) and the
        // serialized field tree as treenodes.
        showParameter.setFormId("botp_formula");
        showParameter.getCustomParams().put("formula", conditionJson);
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The key passed to CloseCallBack comes back as the action id in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(showParameter);
    }

}
