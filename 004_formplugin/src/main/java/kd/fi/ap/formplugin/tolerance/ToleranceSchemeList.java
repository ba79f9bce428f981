/*
 * Adds toolbar handling to the tolerance scheme list. Three toolbar items each open a modal form:
 * scheme assignment for the selected rows, the assignment query, and service registration.
 */
package kd.fi.ap.formplugin.tolerance;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class ToleranceSchemeList extends AbstractListPlugin {

	@Override
	public void addClickListeners(String... keys) {
		// Ignores the keys passed in and registers item clicks only on the toolbarap toolbar.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if("assignschemes".equals(key)) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			// Assignment needs at least one selected scheme; otherwise a tip is shown and no form
			// opens.
			if(selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的容差方案","ToleranceSchemeList_0", "fi-ap-formplugin", new Object[0]));
				return;
			}
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("ap_scheme_assign");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			// The selected row collection is passed on as the schemeids custom parameter for the
			// assignment form.
			fsp.setCustomParam("schemeids", selectedRows);
			this.getView().showForm(fsp);
		}
		//分配查询
		if ("assign_query".equals(key)){
            FormShowParameter fsp = new FormShowParameter();
            // The query form opens with no parameters; it chooses its own assignment type and tree
            // node.
            fsp.setFormId("ap_scheme_assign_query");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
        //服务预注册
        if ("registerservice".equals(key)){
			FormShowParameter fsp = new FormShowParameter();
			// Opens the operation business-rule settings form as a modal dialog, without
			// parameters.
			fsp.setFormId("bos_opbizruleset");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(fsp);
		}
	}
}
