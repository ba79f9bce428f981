/*
 * Checks bills being imported. Every bill gets a blank settlement type filled from the enabled
 * default, or an error if it names a disabled type. Bills whose source type is import then get row
 * checks on measurement unit, configured code and business-type material flags, followed by a date
 * check against the org's payables initialization. Disabled settlement types and the default are
 * loaded once before the loop. Usable units per material and InitHelper objects per org are kept
 * in maps that last across the whole batch. Date rules live in dataCheck, which turns its first
 * failure into one error message.
 */
package kd.fi.ap.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 
 * 业务单据导入校验器
 */
public class ApBusBillImportValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity datas[] = this.dataEntities;
		Map<Long, InitHelper> initMap = new HashMap<Long, InitHelper>();
		Map<Long, Set<Long>> measureUnitIds = new HashMap<>();// 计量单位
		// Only disabled settlement types are loaded, so if a bill's settlement type id is in this
		// map, that type is disabled.
		QFilter filter = new QFilter("enable", "=", false);
		Map<Object, DynamicObject> settlementTypeMap = BusinessDataServiceHelper.loadFromCache("bd_settlementtype",
				"id,number,enable", filter.toArray());
		// One lookup shared by all bills: the type that is marked default and is also enabled;
		// when there is none, blank bills are set to null.
		DynamicObject defaultSettlement = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id",
				new QFilter[] { new QFilter("isdefault", "=", true), new QFilter("enable", "=", true) });
		for (ExtendedDataEntity data : datas) {
			DynamicObject bill = data.getDataEntity();
			long orgPk = (Long) (bill.getDynamicObject("org").getPkValue());
			String billSrctype = bill.getString("billsrctype");
			DynamicObject bizType = bill.getDynamicObject("biztype");
			if (ObjectUtils.isEmpty(bill.getDynamicObject("settlementtype"))) {
				if (ObjectUtils.isEmpty(defaultSettlement)) {
					bill.set("settlementtype", null);
				} else {
					bill.set("settlementtype", defaultSettlement);
				}
			} else {
				DynamicObject settlementType = bill.getDynamicObject("settlementtype");
				Long id = settlementType.getLong("id");
				if (settlementTypeMap.containsKey(id)) {
					this.addMessage(data,
							String.format(
									ResManager.loadKDString("单据结算方式状态为禁用,请检查！", "ApBusBillImportValidator_10",
											"fi-ap-opplugin", new Object[0])));
				}
			}
			// The settlement handling above applies to every bill; the row checks and the date
			// check below run only for bills whose source type equals the import value.
			if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
				DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
				// Passes the batch-wide map keyed by material id; the loop below reads each row's
				// usable unit ids from it, and the map is shared by later bills.
				FormServiceHelper.checkMeasureUnitRange(entries, "e_material", measureUnitIds);
				for (int i = 0; i < entries.size(); i++) {
					DynamicObject row = entries.get(i);
					DynamicObject material = row.getDynamicObject("e_material");
					DynamicObject measureUnit = row.getDynamicObject("e_measureunit");
					// Rows missing either a material or a unit skip the unit check; messages use i
					// + 1, so the first row is reported as row 1.
					if (material != null && measureUnit != null) {
						Long materialId = material.getLong("id");
						Set<Long> usableUnitIds = measureUnitIds.get(materialId);
						if (!usableUnitIds.contains(measureUnit.getLong("id"))) {
							this.addMessage(data, String.format(
									ResManager.loadKDString("第%s行分录，计价单位不在物料可用的计量单位范围内。",
											"ApBusBillImportValidator_4", "fi-ap-opplugin", new Object[0]),
									i + 1));
						}
					}
					if (material != null) {// 配置码逻辑
						String configproperty = material.getString("configproperties");// 物料配置属性
						DynamicObject configuredcode = row.getDynamicObject("configuredcode");
						// For config property "2" a configured code is required, and its material
						// number must equal the row material's number. For any other value, a
						// supplied code is cleared from the row without a message.
						if ("2".equals(configproperty)) {// 该配置属性下配置号必填且须与物料一致
							if (EmptyUtils.isNotEmpty(configuredcode)) {
								if (!material.getString("number").equals(configuredcode.getString("material.number"))) {
									this.addMessage(data, String.format(ResManager.loadKDString("【明细】第%s行,引入的【配置号】与物料不匹配。",
											"ApBusBillImportValidator_6", "fi-ap-oppplugin", new Object[0]), i + 1));
								}
							} else {
								this.addMessage(data, String.format(ResManager.loadKDString("【明细】第%s行【配置号】不能为空。",
										"ApBusBillImportValidator_7", "fi-ap-oppplugin", new Object[0]), i + 1));
							}
						} else {
							if (EmptyUtils.isNotEmpty(configuredcode)) {
								row.set("configuredcode", null);
							}
						}
						// Both business-type rules compare the type's number string, so a bill
						// without a business type skips them; one type number matches at most one
						// of the two pairs.
						if (EmptyUtils.isNotEmpty(bizType)) {// 业务类型和物料逻辑校验
							if ("604".equals(bizType.getString("number"))
									|| "6041".equals(bizType.getString("number"))) {
								if (material.getBoolean("enableproduct") == false) {// 物料未勾选可生产
									this.addMessage(data, String.format(
											ResManager.loadKDString(
													"第%s行分录，业务类型为工序委外或工序委外退货时，引入的物料必须为【可生产】物料。",
													"ApBusBillImportValidator_8", "fi-ap-opplugin", new Object[0]),
											i + 1));
								}
							}
							if ("115".equals(bizType.getString("number"))
									|| "1151".equals(bizType.getString("number"))) {
								if (material.getBoolean("enableoutsource") == false) {// 物料未勾选委外
									this.addMessage(data, String.format(
											ResManager.loadKDString(
													"第%s行分录，业务类型为委外采购或委外采购退货时，引入的物料必须为【可委外】物料。",
													"ApBusBillImportValidator_9", "fi-ap-opplugin", new Object[0]),
											i + 1));
								}
							}
						}
					}
				}
				// Only helpers with a non-empty init id are cached per org; when an org has none,
				// a new helper is built for each such bill and still passed to dataCheck.
				InitHelper init = null;
				if (!initMap.containsKey(orgPk)) {
					init = new InitHelper(orgPk, "ap_init");
					if (!ObjectUtils.isEmpty(init.getInitId())) {
						initMap.put(orgPk, init);
					}
				} else {
					init = initMap.get(orgPk);
				}
				String message = this.dataCheck(bill, init);
				if (!StringUtils.isEmpty(message)) {
					this.addErrorMessage(data, message);
				}
			}
		}
	}

	/**
	 * Returns null when the bill passes, otherwise the text of the first rule that failed; opening
	 * bills (isperiod) and regular bills follow separate date rules.
	 */
	private String dataCheck(DynamicObject bill, InitHelper init) {
		String message = null;
		try {
			Date bizDate = bill.getDate("bizdate");
			if (bill.getBoolean("isperiod")) {// 期初
				if (init.isFinishInit()) {// 已结束初始化不允许导入期初单据
					throw new KDBizException(ResManager.loadKDString("已结束初始化不允许导入期初单据。",
							"ApBusBillImportValidator_1", "fi-ap-opplugin", new Object[0]));
				}
				// Because the test is >= 0, an opening bill dated on the start date itself also
				// fails; it must fall strictly before that date.
				if (DateUtils.compareTo(bizDate, init.getStartDate()) >= 0) {
					throw new KDBizException(
							ResManager.loadKDString("业务日期不能大于等于启用日期(%s)！", "ApBusBillImportValidator_2",
									"fi-ap-opplugin", new Object[] { (init.getStartDate()) }));
				}
			} else {// 平时数据
				// Falls back to the start date when no current date is set; a regular bill dated
				// on that date passes, because only a negative compare fails.
				Date currentDate = init.getCurrentDate();
				if (ObjectUtils.isEmpty(currentDate)) {
					currentDate = init.getStartDate();
				}
				if (DateUtils.compareTo(bizDate, currentDate) < 0) {
					throw new KDBizException(ResManager.loadKDString("业务日期不能小于当前日期(%s)！",
							"ApBusBillImportValidator_3", "fi-ap-opplugin", new Object[] { (currentDate) }));
				}
			}
		} catch (KDBizException e) {
			message = e.getMessage();
		}
		return message;
	}
}
