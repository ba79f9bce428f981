/*
 * Validates manual-settlement display configuration bills. The number of settlement list rows may
 * not exceed the extension columns reported by ManualSettleExtColumnHelper. Only when that check
 * passes are filter rows examined, and for cas_paybill and cas_recbill configurations each
 * non-preset filter row needs a match field key.
 */
package kd.fi.ap.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.service.ext.ManualSettleExtColumnHelper;
import kd.fi.arapcommon.util.StringUtils;

public class SettleExtSaveOrSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			String number = bill.getString("number");
			DynamicObjectCollection entrySettleList = bill.getDynamicObjectCollection("entry_settle_list");
			List<String> columns = ManualSettleExtColumnHelper.getAllExtColumns();
			// With 5 extension columns, 6 list rows produce one message naming 5, and the filter
			// rows of that bill are then not checked.
			if(entrySettleList.size() > columns.size()) {
				String message = String.format(ResManager.loadKDString("手工结算列表显示配置分录行数不能超过手工结算列表显示扩展字段的数量 : %s",
						"SettleExtSaveOrSubmitValidator_0", "fi-ap-opplugin", new Object[]{}), columns.size());
				this.addErrorMessage(dataEntity,message);
			} else {
				DynamicObjectCollection settleFilterList = bill.getDynamicObjectCollection("entry_settle_filter");
				for(DynamicObject settleFilter : settleFilterList) {
					// Preset filter rows and configurations for other numbers are never checked
					// for a match key.
					if(!settleFilter.getBoolean("e_sys_preset") && ("cas_paybill".equals(number) || "cas_recbill".equals(number))) {
						String matchFiledKey = settleFilter.getString("e_matchfieldkey");
						if(StringUtils.isEmpty(matchFiledKey)) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("非系统预置的过滤条件配置需要设置匹配属性标识列", 
									"SettleExtSaveOrSubmitValidator_1", "fi-ap-opplugin", new Object[]{}));
						}
					}
				}
			}
		}

	}

}
