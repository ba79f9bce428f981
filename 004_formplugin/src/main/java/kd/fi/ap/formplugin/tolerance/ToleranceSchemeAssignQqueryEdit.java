/*
 * Lists the tolerance schemes assigned to a selected node of the assignment tree, and lets the
 * user cancel selected assignments. The tree is rebuilt by the inherited loadTreeData when new
 * data is created and whenever assigntype changes. Clicking a tree node runs loadSchemes, which
 * refills entryentity in two steps: ap_tolerance_assign records are matched by assigntype and the
 * node id, then ap_tolerance_scheme rows are read for their schemepk values. The cancelassign
 * button deletes the assignment records for the first selected node and the selected grid rows,
 * then runs loadSchemes again. Cancelling expects the root node JSON to already be in the page
 * cache under "rootnode".
 */
package kd.fi.ap.formplugin.tolerance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ToleranceSchemeAssignQqueryEdit extends AbstractToleranceSchemeAssign implements TreeNodeClickListener {

	@Override
	public void initialize() {
		// Registers this plugin as the tree's click listener so that treeNodeClick runs when a
		// node is clicked.
		super.initialize();
		TreeView treeView = this.getControl("assigntree");
		treeView.addTreeNodeClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
        // The tree depends on the assigntype value of the new data, so it is loaded only after the
        // data exists.
        this.loadTreeData();
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();// 更新后的值
		Object oldValue = changeData[0].getOldValue();// 更新前的值
		int rowIndex = changeData[0].getRowIndex();// 变更单据体的行索引
		
		// Only assigntype is handled here: a new assignment type needs a different tree, so the
		// tree is rebuilt.
		switch (key) {
			case "assigntype": {
				loadTreeData();
				break;
			}
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		// The node id is used directly as the typepk value when matching assignment records.
		String typepk = (String) evt.getNodeId();
		loadSchemes(typepk);
	}

	public void loadSchemes(String typepk) {
		
		IDataModel model = this.getModel();
		// Clears the grid first, so each call shows only the schemes of the given node and never
		// adds to earlier results.
		model.deleteEntryData("entryentity");
		
		Object assigntype = this.getModel().getValue("assigntype");
		
		QFilter filter_assigntype = new QFilter("assigntype", "=", assigntype);
		QFilter filter_typepk = new QFilter("typepk", "=", typepk);
		QFilter[] filters = {filter_assigntype, filter_typepk};
		
		List<String> assignList = new ArrayList<>(10);
		DynamicObject[] assigns = BusinessDataServiceHelper.load("ap_tolerance_assign", "id,assigntype,typepk,schemepk", filters);
		for(DynamicObject assign : assigns) {
			assignList.add(assign.getString("schemepk"));
		}
		
		
		// Example: two assignment records with schemepk 100 and 200 give one scheme query for ids
		// 100 and 200, which adds two grid rows.
		QFilter[] filtersScheme = {new QFilter("id", "in", assignList)};
		DynamicObjectCollection schemes = QueryServiceHelper.query("ap_tolerance_scheme", "id,name,number,controlpoint,controlmode", filtersScheme);
		for(DynamicObject scheme : schemes) {
			int index = model.createNewEntryRow("entryentity");
			// get(0) to get(4) follow the order of the select string
			// "id,name,number,controlpoint,controlmode", so reordering that string moves values
			// into the wrong columns.
			model.setValue("schemeid", scheme.get(0), index);
			model.setValue("name", scheme.get(1), index);
			model.setValue("number", scheme.get(2), index);
			model.setValue("controlpoint", scheme.get(3), index);
			model.setValue("controlmode", scheme.get(4), index);
		}
		
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button button = (Button) evt.getSource();
		String key = button.getKey();
		
		// Read before the button check because the delete filter needs it.
		Object assigntype = this.getModel().getValue("assigntype");
		
		if("cancelassign".equals(key)) {
			TreeView treeView = this.getView().getControl("assigntree");
			List<String> typepks = treeView.getTreeState().getSelectedNodeId();
			
			// The root node text only names the tree level in the warning below; a missing cache
			// entry would leave root null.
			TreeNode root = SerializationUtils.fromJsonString(this.getView().getPageCache().get("rootnode"), TreeNode.class);
			String rootText = root.getText();
			
			if(typepks.size() == 0) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择要分配的“%s”","ToleranceSchemeAssignQqueryEdit_0", "fi-ap-formplugin", new Object[0]), rootText));
				return;
			}
			
			EntryGrid grid = this.getControl("entryentity");
			int[] rows = grid.getSelectRows();
			if(rows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要取消分配的“容差方案”","ToleranceSchemeAssignQqueryEdit_1", "fi-ap-formplugin", new Object[0]));
				return;
			}
			
			List<String> schemepks = new ArrayList<>(10);
			
			// Grid row indices point into the entry data, and schemeid holds the scheme pk that
			// loadSchemes wrote.
			for(int i : rows) {
				schemepks.add(grid.getEntryData().getDataEntitys()[i].getString("schemeid"));
			}
			
			// Only the first selected tree node is used, even when several are selected.
			QFilter filter_typepk = new QFilter("typepk", "=", typepks.get(0));
			QFilter filter_schemepk = new QFilter("schemepk", "in", schemepks);
			QFilter filter_assigntype = new QFilter("assigntype", "in", assigntype);
			
			QFilter[] qfilters = {filter_typepk.and(filter_schemepk).and(filter_assigntype)};
			int deleteRows = DeleteServiceHelper.delete("ap_tolerance_assign", qfilters);
			
			// The grid is reloaded only when at least one record was deleted; when nothing
			// matched, no message appears and the grid stays as it is.
			if(deleteRows > 0) {
				this.getView().showSuccessNotification(String.format(ResManager.loadKDString("取消分配成功：取消分配条数（%s）","ToleranceSchemeAssignQqueryEdit_2", "fi-ap-formplugin", new Object[0]), deleteRows), 3000);
				loadSchemes(typepks.get(0));
			}
			
		}
		
	}
	

	@Override
	public boolean isMulti() {
		// Returns false to the isMulti hook declared by the superclass; nothing in this class
		// reads it.
		return false;
	}
}
