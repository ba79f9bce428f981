/*
 * Blocks the modify operation on the service registration list when more than one row is selected,
 * by throwing a KDBizException with a localized message.
 */
package kd.fi.ap.formplugin.tolerance;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class ToleranceServiceRegisterList extends AbstractListPlugin {
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Switches on the operation key bound to the item, not on the item key.
		String key = evt.getOperationKey();
		switch (key){
			case "modify":
				int size = this.getSelectedRows().size();
				// Zero or one selected row passes; two or more stop the operation.
				if (size > 1){
					throw new KDBizException(ResManager.loadKDString("请选择单条数据！","ToleranceServiceRegisterList_0", "fi-ap-formplugin", new Object[0]));
				}
				break;
			default:break;
		}
	}
}
