/*
 * Edits the rows of a tolerance scheme. Clicks on e_condition and e_message open modal editors.
 * Each editor is seeded with the field tree of the control-party entity taken from the current
 * row's tolerance strategy. The clicked control key is also the close-callback action id, so
 * closedCallBack can tell which result came back and write it to the model. Nothing opens when the
 * row has no strategy.
 */
package kd.fi.ap.formplugin.tolerance;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.earlywarn.schedule.WSMessageEditPlugin;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.fi.arapcommon.util.EmptyUtils;

public class ToleranceSchemeEdit extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys must be registered here; without this, click never receives them.
        this.addClickListeners("e_condition","e_message");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // The key is passed on as the callback action id, so it must match the cases in
        // closedCallBack.
        switch (key){
            case "e_condition":
                showCondition(key);
                break;
            case "e_message":
                showMessage(key);
                break;
            default:
                break;
        }
    }

    private void showCondition(String key) {
        // The saved condition JSON is read from the current entry row; it is null when the row has
        // not been edited before.
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        String conditionJson = (String) this.getModel().getValue("e_conditiondesc",row);
        //构造数据实体树
        TreeNode billNode = getBillNode(key);
        // getBillNode returns null when the row has no tolerance strategy, and then no editor
        // opens.
        if (billNode == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.setFormId("botp_condition");
        // formula carries the earlier JSON back into the condition editor, treenodes carries the
        // serialized field tree, and entitynumber is the id of the tree's root node.
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("entitynumber", billNode.getId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The key given to CloseCallBack comes back as getActionId in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(showParameter);
    }
    //构造数据实体树
    private TreeNode getBillNode(String key) {
        int row = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The current row should have a tolerance strategy with a control party; without a
        // strategy no tree is built and null is returned.
        DynamicObject toleranceStrategy = (DynamicObject) this.getModel().getValue("e_tolerancestrategy",row);
        if (toleranceStrategy == null) {
            // Returning null here tells both callers to open nothing.
            return null;
        }
        //获取单据对象
        DynamicObject controlparty = (DynamicObject)toleranceStrategy.get("controlparty");
        //获取单据的元数据
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(controlparty.getString("id"));
        //构造数据实体树
        return FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, null);
    }

    /**
     * 显示提示信息公式表达式
     * @param key
     */
    private void showMessage(String key){
        // The current message text is handed to the editor as its starting value.
        String message = (String)this.getModel().getValue("e_message");
        //构造数据实体属性树
        TreeNode billNode = getBillNode(key);
        if (billNode == null) {
            return;
        }
        //设置公式描述对象
        FormShowParameter showParameter = WSMessageEditPlugin.show(message,billNode,new CloseCallBack(this,key));
        // The parameter built by WSMessageEditPlugin.show already carries the close callback with
        // this key.
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A closed editor with an empty actionId or empty return data, such as a cancelled dialog,
        // changes nothing.
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String)closedCallBackEvent.getReturnData();
        if (!EmptyUtils.isEmpty(actionId) && !EmptyUtils.isEmpty(returnData)) {
            switch (actionId) {
                case "e_condition": {
                    // The returned JSON is parsed into a CRCondition. Its translated expression
                    // goes into e_condition, and the raw JSON is kept separately.
                    CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
                    this.getModel().setValue("e_condition",condition.getExprTran());
                    //记录表达式json描述,用来回显条件表达式,避免每次需要转换
                    this.getModel().setValue("e_conditiondesc",returnData);
                    break;
                }
                case "e_message":
                    // The message editor returns plain text, which is stored as it is.
                    this.getModel().setValue("e_message",returnData);
                    break;
                default:
                    break;
            }
        }
    }

}
