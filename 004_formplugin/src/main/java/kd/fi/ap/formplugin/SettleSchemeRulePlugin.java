/*
 * Runs the dialog that edits one settlement scheme rule and returns the result to the form that
 * opened it. When opened with oper "modify", it fills the header fields from the custom
 * parameters. It also rebuilds the match-field rows from the JSON text in matchfieldinfo. The main
 * and assistant field combos list the filter fields of the two entities that SettleServiceHelper
 * maps the chosen settlement relation to, and they are rebuilt whenever the relation changes. OK
 * checks the input, then packs the header values and rows into a map, with the rows as JSON, and
 * returns it to the parent; Cancel just closes.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ap.mservice.helper.SettleServiceHelper;

public class SettleSchemeRulePlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btncancel", "btnok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParam = this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParam.getCustomParams();
		String oper = (String) customParams.get("oper");
		if ("modify".equals(oper)) {
			IDataModel model = this.getModel();
			model.setValue("description", customParams.get("description"));
			model.setValue("settlerelation", customParams.get("settlerelation"));
			model.setValue("timeorder", customParams.get("timeorder"));
			String matchFieldInfo = (String) customParams.get("matchfieldinfo");
			// A null or blank matchfieldinfo leaves the entry empty. Otherwise each JSON object
			// becomes a new row, and each key is used as a field name on that row. For example,
			// {"mainfield":"a","asstfield":"b"} sets mainfield to "a" and asstfield to "b". This
			// reads back the same keys that returnDataToParentAndClose writes.
			if (matchFieldInfo != null && !"".equals(matchFieldInfo.trim())) {
				List<Map<String, Object>> fieldEntrys = SerializationUtils.fromJsonString(matchFieldInfo, List.class);
				for (Map<String, Object> map : fieldEntrys) {
					int index = model.createNewEntryRow("entryentity");
					for (Map.Entry<String, Object> entry : map.entrySet()) {
						model.setValue(entry.getKey(), entry.getValue(), index);
					}
				}
			}
		}
		// Read after the modify branch so a passed-in relation is used; the helper's list must
		// hold at least two entity names, main first and assistant second.
		String settleRelation = (String) this.getModel().getValue("settlerelation");
		List<String> entitys = SettleServiceHelper.getEntityByRelation(settleRelation);
		this.initFieldColumn(entitys.get(0), "mainfield");
		this.initFieldColumn(entitys.get(1), "asstfield");

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("settlerelation".equals(e.getProperty().getName())) {
			// Existing rows are cleared because their field names belong to the previous
			// relation's entities. If the new value is null the rows are still cleared, but the
			// combos keep their old items.
			this.getModel().deleteEntryData("entryentity");
			ChangeData changeData = e.getChangeSet()[0];
			if (changeData.getNewValue() != null) {
				String settleRelation = (String) changeData.getNewValue();
				List<String> entitys = SettleServiceHelper.getEntityByRelation(settleRelation);
				this.initFieldColumn(entitys.get(0), "mainfield");
				this.initFieldColumn(entitys.get(1), "asstfield");
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			// The dialog stays open when verification fails so the user can correct the input.
			if (this.verify()) {
				this.returnDataToParentAndClose();
			}
		} else if ("btncancel".equals(key)) {
			this.getView().close();
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

	}

	/**
	 * Requires a non-blank settlement relation and both match fields on every row, stopping at the
	 * first bad row with a tip. An empty entry passes.
	 */
	private boolean verify() {
		String settleRelation = (String) this.getModel().getValue("settlerelation");
		if (settleRelation == null || settleRelation.trim().equals("")) {
			this.getView().showTipNotification(ResManager.loadKDString("结算关系不能为空！", "SettleSchemeRulePlugin_0",
					"fi-ap-formplugin", new Object[0]));
			return false;
		} else {
			DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("entryentity");
			for (DynamicObject entry : entryEntitys) {
				Object mainField = entry.get("mainfield");
				Object asstField = entry.get("asstfield");
				if (mainField == null || asstField == null || "".equals(mainField) || "".equals(asstField)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("主方匹配字段和辅方匹配字段不能为空！",
									"SettleSchemeRulePlugin_1", "fi-ap-formplugin", new Object[0]));
					return false;
				}
			}
			return true;
		}
	}

	private void returnDataToParentAndClose() {
		Map<String, Object> data = new HashMap<String, Object>();
		IDataModel model = this.getModel();
		data.put("timeorder", model.getValue("timeorder"));
		data.put("settlerelation", model.getValue("settlerelation"));
		data.put("description", model.getValue("description"));

		DynamicObjectCollection entryEntitys = model.getEntryEntity("entryentity");
		// With no rows, matchfieldinfo is sent as null rather than an empty JSON array. This
		// matches the null-or-blank check in afterCreateNewData, so a later modify opens with an
		// empty entry.
		if (entryEntitys != null && entryEntitys.size() > 0) {
			List<Map<String, Object>> ruleEntryList = new ArrayList<Map<String, Object>>();
			for (DynamicObject entry : entryEntitys) {
				Map<String, Object> entryMap = new HashMap<String, Object>();
				entryMap.put("mainfield", entry.get("mainfield"));
				entryMap.put("asstfield", entry.get("asstfield"));
				entryMap.put("matchrelation", entry.get("matchrelation"));
				entryMap.put("isnullmatch", entry.get("isnullmatch"));
				ruleEntryList.add(entryMap);
			}
			String matchfieldinfo = SerializationUtils.toJsonString(ruleEntryList);
			data.put("matchfieldinfo", matchfieldinfo);
		} else {
			data.put("matchfieldinfo", null);
		}
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

	/**
	 * Replaces the combo's items with one item per filter field of the entity, captioned by the
	 * field caption and valued by its full field name. These are the values that end up in
	 * mainfield and asstfield.
	 */
	private void initFieldColumn(String entityName, String controlName) {
		ComboEdit fields = getControl(controlName);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
		List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
		List<ComboItem> items = new ArrayList<ComboItem>(filterFields.size());
		for (FilterField field : filterFields) {
			LocaleString caption = field.getCaption();
			String fullFieldName = field.getFullFieldName();
			ComboItem item = new ComboItem(caption, fullFieldName);
			items.add(item);
		}
		fields.setComboItems(items);

	}
}
