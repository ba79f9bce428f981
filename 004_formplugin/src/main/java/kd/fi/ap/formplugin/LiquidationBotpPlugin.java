/*
 * After a conversion produces ap_liquidation bills, fills the item and itemtype of each
 * entryentity row from its material or else from its expense item.
 */
package kd.fi.ap.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public class LiquidationBotpPlugin extends AbstractConvertPlugIn {
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		
		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
		// Only target bills of entity ap_liquidation are changed; other entities in the set stay
		// as converted.
		ExtendedDataEntity[] extendedDataEntities = targetExtDataEntitySet.FindByEntityKey("ap_liquidation");
		for (ExtendedDataEntity dataEntity : extendedDataEntities) {
			DynamicObjectCollection entry = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
			for (DynamicObject row : entry) {
				
				// 有物料取物料，否则取费用项目
				DynamicObject material = row.getDynamicObject("material");
				// Material wins when both are set; otherwise the row takes expenseitem, which may
				// itself be null.
				if (material != null) {
					row.set("itemtype", "bd_material");
					row.set("item", material);
				} else {
					row.set("itemtype", "er_expenseitemedit");
					row.set("item", row.getDynamicObject("expenseitem"));
				}
			}
		}
		
	}

}
