/*
 * Tolerance scheme assignment form. On creation it fills the entry grid with the schemes whose ids
 * arrive in the schemeids custom parameter and builds the target tree. After binding it selects
 * every row, and a change to assigntype rebuilds the tree. The assign button pairs each checked
 * tree node with each selected scheme and saves an ap_tolerance_assign record for each pair whose
 * assigntype_typepk_schemepk key is not already stored. The query button opens the assignment
 * query form as a modal.
 */
package kd.fi.ap.formplugin.tolerance;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ToleranceSchemeAssignEdit extends AbstractToleranceSchemeAssign {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //默认勾选所有
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        DynamicObject[] datas = grid.getEntryData().getDataEntitys();
        // Indexes 0 to n-1 cover every row, so all schemes start selected.
        int[] rowIndex = new int[datas.length];
        for(int i=0; i< datas.length; i++){
            rowIndex[i] = i;
        }
        grid.selectRows(rowIndex, 0);
    }

    @Override
    public void afterCreateNewData(EventObject e){

        super.afterCreateNewData(e);

        IDataModel model = this.getModel();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Each element is a map whose primaryKeyValue must hold a Long scheme id, because of the
        // cast below.
        List<Map<String, Object>> schemeList = (List<Map<String, Object>> ) customParams.get("schemeids");

        List<Long> schemeids = new ArrayList<>(10);
        for (Map<String, Object> map : schemeList) {
            schemeids.add((Long) map.get("primaryKeyValue"));
        }
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", schemeids) };
        // The schemes are read by position below, so this field order must match the setValue
        // calls: id, number, name, controlpoint, controlmode.
        DynamicObjectCollection schemes = QueryServiceHelper.query("ap_tolerance_scheme", "id,number,name,controlpoint,controlmode", filters);
        for(DynamicObject scheme : schemes) {

            int index = model.createNewEntryRow("entryentity");

            model.setValue("schemeid", scheme.get(0), index);
            model.setValue("number", scheme.get(1), index);
            model.setValue("name", scheme.get(2), index);
            model.setValue("controlpoint", scheme.get(3), index);
            model.setValue("controlmode", scheme.get(4), index);
        }
        // The tree is built after the rows so the form opens with targets for the current
        // assigntype.
        this.loadTreeData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change is read, and the switch reacts only to assigntype.
        ChangeData changeData0 = changeData[0];
        Object newValue = changeData0.getNewValue();
        Object oldValue = changeData0.getOldValue();
        int rowIndex = changeData0.getRowIndex();
        switch(key) {
            case "assigntype":
                this.loadTreeData();
                break;
            default: break;

        }
    }

    /**
     * Multi-selection lets one assign click target several organizations, suppliers or materials.
     */
    public boolean isMulti() {
        return true;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if("assign".equals(key)) {
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            int[] rows = grid.getSelectRows();
            if(rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的“容差方案", "ToleranceSchemeAssignEdit_0", "fi-ap-formplugin", new Object[0]));
                return;
            }
            TreeView treeView = (TreeView)this.getView().getControl("assigntree");
            // The checked ids can include the root node, whose id is the assigntype code.
            List<String> typepks = treeView.getTreeState().getCheckedNodeIds();

            List<String> rootList = new ArrayList<>(10);
            rootList.add("org");
            rootList.add("sup");
            rootList.add("mat");
            // Removing the three root codes leaves only record primary keys, so checking only the
            // root counts as nothing selected.
            typepks.removeAll(rootList);
            TreeNode root = SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootnode"),
                    TreeNode.class);
            // The cached root's text is the localized type label used in the prompt.
            String rootText = root.getText();
            if(typepks.size() == 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择要分配的“%s”", "ToleranceSchemeAssignEdit_1", "fi-ap-formplugin", new Object[0]), rootText));
                return;
            }
            // Existing assignments are loaded once, as keys, before any new records are built.
            List<String> queryAssignSchemes = this.queryAssignSchemes();
            List<String> schemepks = new ArrayList<>(10);
            for (int i : rows) {
                schemepks.add(grid.getEntryData().getDataEntitys()[i].getString("schemeid"));
            }
            String assigntype = this.getModel().getValue("assigntype").toString();
            List<DynamicObject> newObjList = new ArrayList<>(10);
            String keyString = "";
            // For example, 2 checked suppliers and 3 selected schemes give 6 candidate records,
            // minus any whose key already exists.
            for (String typepk : typepks) {
                for (String schemepk : schemepks) {
                    DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("ap_tolerance_assign");
                    newObj.set("assigndate", new Date());
                    newObj.set("assigntype", assigntype);
                    newObj.set("typepk", typepk);
                    newObj.set("schemepk", schemepk);
                    // This key format must match the one built in queryAssignSchemes, or existing
                    // pairs would not be recognized.
                    keyString = assigntype + '_' + typepk + '_' + schemepk;
                    if(queryAssignSchemes.contains(keyString))
                        continue;
                    newObjList.add(newObj);
                }
            }
            Object[] save = SaveServiceHelper.save(newObjList.toArray(new DynamicObject[0]));
            // Success is reported only when the save returns as many results as records submitted;
            // if every pair already existed, the list is empty and the message reports 0.
            if (save.length == newObjList.size()) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("分配成功：为当前“%1$s”个分配类型，共分配“%2$s”个方案", "ToleranceSchemeAssignEdit_2", "fi-ap-formplugin", new Object[0]), typepks.size(), save.length), 5000);
            }
        }

        // This is a separate if rather than an else, but the keys differ, so at most one block
        // runs per click.
        if("assign_query".equals(key)) {
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("ap_scheme_assign_query");
            fsp.getOpenStyle().setShowType(ShowType.Modal);

            this.getView().showForm(fsp);
        }
    }

    /**
     * Loads every assignment record with no filter and turns each into an
     * assigntype_typepk_schemepk string; the list is empty when none exist.
     */
    public List<String> queryAssignSchemes() {
        List<String> assignSchemeList = new ArrayList<>();
        DynamicObject[] assignSchemes = BusinessDataServiceHelper.load("ap_tolerance_assign", "assigntype,typepk,schemepk", null);
        if (assignSchemes != null && assignSchemes.length > 0) {
            for (DynamicObject assignScheme : assignSchemes) {
                StringBuilder keyString = new StringBuilder();  //拼一个可以唯一确定数据的特殊组合
                keyString.append(assignScheme.getString("assigntype")).append('_')
                        .append(assignScheme.getString("typepk")).append('_')
                        .append(assignScheme.getString("schemepk"));
                assignSchemeList.add(keyString.toString());
            }
        }
        return assignSchemeList;
    }
}
