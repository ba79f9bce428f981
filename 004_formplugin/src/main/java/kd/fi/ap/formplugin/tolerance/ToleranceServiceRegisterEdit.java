/*
 * Edits a service registration. The servicetype combo is filled with the operation business-rule
 * types, and the operationcode combo with the entity operations of the chosen bill type. The
 * display names of both are kept in two static maps, so propertyChanged can copy readable names
 * into servicetypename and operationname. The maps are static, so all instances share them;
 * entries are only added or overwritten, never removed.
 */
package kd.fi.ap.formplugin.tolerance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class ToleranceServiceRegisterEdit extends AbstractBillPlugIn {

	/**
	 * Rule type id mapped to rule name, filled by initOpBizRules each time data is bound.
	 */
	private static Map<String, String> ruleMap = new HashMap<>();
	/**
	 * Operation key mapped to localized name, filled by setOperation only for operations that have
	 * a name.
	 */
	private static Map<String, String> operationMap = new HashMap<>();

	@Override
	public void afterBindData(EventObject e) {
		// The rule combo is rebuilt on every bind. The operation combo needs a bill type, so it is
		// built only when one is set.
		initOpBizRules();
		DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
		if(billtype != null){
			setOperation();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		switch (key){
			case "billtype":
				if (newValue != null){
					setOperation();
				} else {
					// Clearing the bill type clears the operation names but leaves the
					// operationcode value as it is.
					this.getModel().setValue("operationname", null);
				}
				break;
			// This case has no break, so after servicetypename is set, execution continues into
			// the operationcode case.
			case "servicetype":
				if (newValue != null){
					String servicetype = (String) this.getModel().getValue("servicetype");
					this.getModel().setValue("servicetypename", ruleMap.get(servicetype));
				} else {
					this.getModel().setValue("servicetypename", null);
				}
			case "operationcode":
				if (newValue != null) {
					String operationcode = (String) this.getModel().getValue("operationcode");
					StringBuilder builder = new StringBuilder();
					if (operationcode != null) {
						// Strips the first character and everything from the last comma on.
						// Example: ",save,submit," becomes "save,submit", which splits into two
						// codes, and each code's name is followed by three spaces.
						String[] operationcodes = operationcode.substring(1, operationcode.lastIndexOf(',')).split(",");
						for (String code : operationcodes) {
							builder.append(operationMap.get(code)).append("   ");
						}
						this.getModel().setValue("operationname", builder.toString());
					}
				}
				break;
		}
	}

	private void initOpBizRules() {
		List<ComboItem> items = new ArrayList<>(10);
		OpBizRuleTypes opBizRuleTypes = OpBizRuleTypeLoader.load();
		List<OpBizRuleType> rules = opBizRuleTypes.getRuleTypes();
		for (OpBizRuleType rule : rules){
			// The combo shows the rule name and stores the rule id, which is the key used in
			// ruleMap.
			ComboItem item = new ComboItem(rule.getName(),rule.getId());
			items.add(item);
			ruleMap.put(rule.getId(), rule.getName().toString());
		}
		ComboEdit edit = this.getView().getControl("servicetype");
		edit.setComboItems(items);
	}

	private void setOperation(){
		DynamicObject bill = (DynamicObject) this.getModel().getValue("billtype");
		//获取界面当前单据的key
		String entityKey = bill.getString("id");

		// Starts a new list on each call, so the combo holds only the operations of the current
		// bill type.
		List<ComboItem> operationItems = new LinkedList<>();
		//获得实体为entityKey的实体下定义的操作项
		List<Map<String, Object>> entityOperates = EntityMetadataCache.getDataEntityOperate(entityKey);
		for(Map<String, Object> op : entityOperates){
			//获取操作的type
			String opType = (String) op.get("type");
			//判断该操作属不属于 【实体型操作】
			if(OperationTypeCache.isEntityOperation(opType)) {
				//获取操作的key
				String opKey = (String) op.get("key");
				// name is a locale-to-text map. When it is missing, the caption is just the
				// operation key and the key is not added to operationMap.
				Map<String, String> mapLocaleString =(Map) op.get("name");
				String opName = opKey;
				if(mapLocaleString != null){
					operationMap.put(opKey,LocaleString.fromMap(mapLocaleString).toString());
					// Example caption: an operation named Save with key save shows as
					// "Save(save)".
					opName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
				}
				ComboItem comboItem = new ComboItem(new LocaleString(opName),opKey);
				operationItems.add(comboItem);
			}
		}
		ComboEdit  operationName = this.getControl("operationcode");
		// Replaces the combo items that were there before.
		operationName.setComboItems(operationItems);
	}

}
