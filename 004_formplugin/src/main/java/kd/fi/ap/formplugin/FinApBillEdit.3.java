package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.formplugin.formservice.fin.FinApBillFormHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @description 应付单编辑插件
 */
public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

	/**
	 * Holds the supplier values fetched on the last counterparty change, when the counterparty
	 * type is a supplier.
	 */
	private Map<String, Object> suppliersMap;
	private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is used; its row index drives every row-level
		// write below.
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int currentIndex = changeData[0].getRowIndex();
		IDataModel m = this.getModel();
		DynamicObjectCollection invEntries = this.getModel().getEntryEntity("inventry");

		String billStatus = (String) this.getModel().getValue("billstatus");
		// While the status forbids changes, this returns before any recalculation and before the
		// split-scheme re-matching at the end of the method.
		if (!billStatusCtrlService.isCanChange(billStatus)){
			return;
		}

		String propertyKey = key;
		int actionCode = -1;
		switch (propertyKey){
			case "payproperty":
				actionCode = 32;
				break;
			case "asstacttype":
				// 往来类型
				actionCode = 39;
				break;
			case "measureunit":
				// 计价单位
				actionCode = 3;
				break;
			case "taxrate":
				// 税率
				actionCode = 11;
				break;
			case "splitscheme":
				// 分摊方案
				actionCode = 0;
				break;
			case "quantity":
				// 数量
				actionCode = 8;
				break;
			case "pricetax":
				// 含税单价
				actionCode = 10;
				break;
			case "invoicebiztype":
				// 发票业务类型
				actionCode = 40;
				break;
			case "pricetaxtotal":
				// 价税合计(原币)
				actionCode = 19;
				break;
			case "e_farmproducts":
				// 是否农产品
				actionCode = 38;
				break;
			case "paycond":
				// 付款条件
				actionCode = 21;
				break;
			case "asstact":
				// 往来户
				actionCode = 28;
				break;
			case "isfxpricetaxtotal":
				// 直接录入价税合计(原币)
				actionCode = 36;
				break;
			case "e_adjustamount":
				// 调整金额
				actionCode = 7;
				break;
			case "settlementtype":
				// 结算类型
				actionCode = 30;
				break;
			case "e_prepaid":
				// 是否预付货款
				actionCode = 41;
				break;
			case "bizdate":
				// 业务日期
				actionCode = 20;
				break;
			case "biztype":
				// 业务类型
				actionCode = 34;
				break;
			case "exratedate":
				// 汇率参照日期
				actionCode = 25;
				break;
			case "org":
				// 业务组织
				actionCode = 1;
				break;
			case "isfx":
				actionCode = 35;
				break;
			case "e_pricetaxtotal":
				// 明细价税合计
				actionCode = 4;
				break;
			case "corebilltype":
				// 源头单据类型
				actionCode = 33;
				break;
			case "e_tax":
				// 明细-税额
				actionCode = 6;
				break;
			case "price":
				// 无税单价
				actionCode = 9;
				break;
			case "discountamount":
				// 折扣额
				actionCode = 13;
				break;
			case "material":
				// 物料
				actionCode = 27;
				break;
			case "taxrateid":
				actionCode = 37;
				break;
			case "discountmode":
				// 折扣类型
				actionCode = 14;
				break;
			case "discountrate":
				// 折扣率%
				actionCode = 12;
				break;
			case "premiumamt":
				// 质保金金额
				actionCode = 17;
				break;
			case "currency":
				// 结算币别
				actionCode = 23;
				break;
			case "premiumrate":
				// 质保金比例
				actionCode = 18;
				break;
			case "receivingsupplierid":
				// 收货供应商
				actionCode = 29;
				break;
			case "planpricetax":
				// 应付金额(原币)
				actionCode = 16;
				break;
			case "billtypeid":
				// 单据类型
				actionCode = 2;
				break;
			case "e_amount":
				// 明细-金额
				actionCode = 5;
				break;
			case "e_contractcost":
				// 是否合同费用
				actionCode = 42;
				break;
			case "exratetable":
				// 汇率表
				actionCode = 24;
				break;
			case "exchangerate":
				// 汇率
				actionCode = 26;
				break;
			case "ispresent":
				// 是否赠品
				actionCode = 15;
				break;
			case "duedate":
				// 首期付款日期
				actionCode = 22;
				break;
			case "termsdate":
				// 首期账期
				actionCode = 31;
				break;
			default:
				break;
		}
		// Each property key first maps to an action code; keys not listed keep -1, so only the
		// split-scheme steps after the dispatch run for them.
		switch (actionCode){
			case 0:
				this.splitPlanEntry();
				break;
			case 1:
				// Organization and bill type cannot be cleared; a null is replaced by the old
				// value.
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), "org", oldValue);
				}
				break;

			case 2:
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), "billtypeid", oldValue);
				}
				break;
			// Base quantity is derived first and quantity second.
			case 3:
				this.calculateBaseQty(currentIndex);
				this.calculateQty(currentIndex);
				break;
			case 4:
			case 5:
				//如果是外币或者直接录入原币价税合计、原币借款企业往来需要重新计算
				String billTypeNo = ((DynamicObject) m.getValue("billtypeid")).getString("number");
				String srcBillType = (String) m.getValue("sourcebilltype");
				// Foreign-currency input, direct entry of the total, or an ApFin_borr_BT_S bill
				// that has a source bill type all use the foreign-currency calculation instead of
				// calculateRow.
				if(((boolean) this.getModel().getValue("isfx")) || ((boolean) this.getModel().getValue("isfxpricetaxtotal"))
						|| ("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType))) {
					ifFxCalculate(m, currentIndex, key, (BigDecimal) oldValue,null);
				}else {
					this.calculateRow(m, currentIndex, key, oldValue);
				}
				break;
			case 6:
			case 7:
				this.ifFxCalculate(m, currentIndex, key, (BigDecimal) oldValue,null);
				break;
			case 8:
				this.calculateBaseQty(currentIndex);
				// 默认控制数量和数量一致
				getModel().setValue("unverifyquantity", newValue, currentIndex);
				this.calculateRow(m, currentIndex, key, oldValue);
				break;
			case 9:
			case 10:
				boolean isPresent = (boolean) this.getModel().getValue("ispresent", currentIndex);
				// For a gift row, a zero price clears the discount mode; any other price sets a
				// 100 percent discount.
				if (isPresent) {
					BigDecimal price = (BigDecimal)newValue;
					if (BigDecimal.ZERO.compareTo(price) == 0) {
						m.setValue("discountmode", "NULL", currentIndex);
						this.calculateRow(m, currentIndex, key, oldValue);
						// Leaves the switch so the row is calculated once, not again below.
						break;
					}
					m.setValue("discountmode", "PERCENT", currentIndex);
					m.setValue("discountrate", new BigDecimal(100), currentIndex);
				}
				this.calculateRow(m, currentIndex, key, oldValue);
				break;
			case 11:
			case 12:
				this.calculateRow(m, currentIndex, key, oldValue);
				break;
			// A discount amount edit acts only in TOTAL mode, then falls through to the mode
			// handling. There newValue is the amount, not "TOTAL", so the amount just typed is
			// kept and only the rate is zeroed.
			case 13:
				if (!"TOTAL".equals(m.getValue("discountmode"))) {
					break;
				}
			case 14:
				m.setValue("discountrate", BigDecimal.ZERO, currentIndex);
				// Runs only when the mode itself was switched to TOTAL; any earlier discount
				// amount is then reset to zero.
				if ("TOTAL".equals(newValue)) {
					m.setValue("discountamount", BigDecimal.ZERO, currentIndex);
				}
				this.calculateRow(m, currentIndex, key, oldValue);
				break;
			case 15:
				boolean curIsPresent = (boolean) newValue;
				BigDecimal rice = (BigDecimal) m.getValue("price", currentIndex);
				BigDecimal priceTax = (BigDecimal) m.getValue("pricetax", currentIndex);
				if (((BigDecimal.ZERO.compareTo(rice) == 0) && (BigDecimal.ZERO.compareTo(priceTax) == 0))
						|| !curIsPresent) {
					m.setValue("discountmode", "NULL", currentIndex);
					break;
				}
				m.setValue("discountmode", "PERCENT", currentIndex);
				m.setValue("discountrate", new BigDecimal(100), currentIndex);
				break;
			case 16:
				planpricetaxChanged((BigDecimal) oldValue, (BigDecimal) newValue, currentIndex);
				break;
			case 17:
				premiumAmountChanged(newValue);
				break;
			case 18:
				premiumRateChanged(newValue);
				break;
			case 19:
				// The plan is split before the total change handling runs.
				splitPlanEntry();
				this.priceTaxTotalChanged((BigDecimal) newValue);
				break;
			case 20:
				BookDateHelper.setBookDate(this.getModel(), false);
				this.bizDateChanged();
				break;
			case 21:
				// Clearing the payment condition makes the due date and terms date both default to
				// the business date.
				if (newValue == null) {
					this.getModel().setValue("duedate", this.getModel().getValue("bizdate"));
					this.getModel().setValue("termsdate", this.getModel().getValue("bizdate"));
				} else {
					// The dates are reset and the plan recomputed in init mode, so the three
					// affected views are refreshed explicitly afterwards.
					this.getModel().beginInit();
					this.getModel().setValue("termsdate", null);
					this.getModel().setValue("duedate", null);
					FinApBillFormHelper.calculatePlan(this.getModel());
					this.getModel().endInit();
					this.getView().updateView("termsdate");
					this.getView().updateView("duedate");
					this.getView().updateView("planentity");
				}
				this.splitPlanEntry();
				this.setPlanDuedateRange();
				break;
			case 22:
				this.setPlanDuedateRange();
				if (newValue == null) {
					this.getModel().setValue("duedate", this.getModel().getValue("bizdate"));
				}
				break;
			case 23:
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
					return;
				}
				// On the first fill there is no old currency to compare, so checks and
				// recalculation are skipped.
				if (oldValue == null) {
					return;
				}
				// The settlement currency must match the currency of the first invoice row; on a
				// mismatch the old value is put back.
				if (!invEntries.isEmpty()) {
					if (((DynamicObject) newValue).getLong("id") != ((DynamicObject) invEntries.get(0))
							.getLong("i_currency.id")) {
						this.getView().showTipNotification(ResManager.loadKDString("应付结算币别与发票币别不一致，请修改。",
								"FinApBillEdit_42", "fi-ap-formplugin", new Object[0]));
						FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
						return;
					}
				}
				int oldPrecision = ((DynamicObject) oldValue).getInt("amtprecision");
				int newPrecision = ((DynamicObject) newValue).getInt("amtprecision");
				// Rows are recalculated only when amount precision differs, e.g. moving from a
				// currency with precision 2 to one with 0.
				if (oldPrecision != newPrecision) {
					this.calculateAllRow(m);
				}
				break;
			case 24:
			case 25:
				// Exchange-rate table and reference date cannot be cleared.
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
					return;
				}
				if (oldValue == null) {
					return;
				}
				break;
			case 26:
				// An empty exchange rate shows an error and leaves all rows uncalculated.
				if (EmptyUtils.isEmpty(newValue)){
					this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！", "FinApBillEdit_2", "fi-ar-formplugin", new Object[0]));
					return;
				}
				this.calculateAllRow(m);
				break;
			case 27:
				// Material-dependent fields are cleared before the material change handling runs.
				m.setValue("e_materialversion", null, currentIndex);
				m.setValue("configuredcode", null, currentIndex);
				m.setValue("tracknumber", null, currentIndex);
				materialChanged(changeData);
				break;
			case 28:
				// With any invoice rows present, the counterparty change is always reverted. If
				// every row came from invoice collection, a confirmation offers to clear them,
				// carrying the new id (0 when cleared) to the callback. Otherwise the change is
				// refused.
				if (invEntries.size() > 0) {
					List<DynamicObject> collectRows = invEntries.stream()
							.filter(invEntry -> InvoiceSrcTypeEnum.INVOICECOLLECT.getValue()
									.equals(invEntry.getString("i_srctype")))
							.collect(Collectors.toList());
					if (collectRows.size() == invEntries.size()) {
						this.getView().showConfirm(ResManager.loadKDString(
								"删除、切换往来户会清空发票明细行所有发票信息，是否继续？", "FinApBillEdit_26", "fi-ap-formplugin",
								new Object[0]), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
								new ConfirmCallBackListener("isClearInvEntry"), null,
								String.valueOf(newValue == null ? 0 : ((DynamicObject) newValue).getLong("id")));
						this.getModel().getDataEntity().beginInit();
						this.getModel().setValue("asstact", oldValue);
						this.getModel().getDataEntity().endInit();
						this.getView().updateView("asstact");
						return;
					} else {
						this.getModel().getDataEntity().beginInit();
						this.getModel().setValue("asstact", oldValue);
						this.getModel().getDataEntity().endInit();
						this.getView().updateView("asstact");
						this.getView().showTipNotification(ResManager.loadKDString(
								"存在行来源不全为“发票采集”的发票行，不允许删除、切换往来户。", "FinApBillEdit_21",
								"fi-ap-formplugin", new Object[0]));
						return;
					}
				}
				this.asstactChanged(newValue);
				// 触发结算币别带入
				setPaymentCurrency();
				String asstactType = (String) m.getValue("asstacttype");
				DynamicObject asstact = (DynamicObject) m.getValue("asstact");
				if (ObjectUtils.isEmpty(asstact)) {
					clearAssLinkSupplier();
					return;
				}
				// For a supplier, the invoice business type is taken from the fetched values and
				// every detail row gets the invoice and delivery supplier.
				if ("bd_supplier".equals(asstactType)) {
					suppliersMap = FinApBillHelper.setSuppliersToViewCash(m, getPageCache());
					if (suppliersMap != null && suppliersMap.size() > 0) {
						m.setValue("invoicebiztype", suppliersMap.get("invoicebiztype"));
						// 付款业务类型带入，发票明细带入收发票供应商
						setTaxDeduction(m);
						int count = m.getEntryRowCount("detailentry");
						for (int detailRow = 0; detailRow < count; detailRow++) {
							m.setValue("e_invoicesupplierid", suppliersMap.get("invoiceSupplierId"), detailRow);
							m.setValue("e_deliversupplierid", suppliersMap.get("deliverSupplierId"), detailRow);
						}
					}
				}
				// 取往来户上的结算类型
				long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, (long)asstact.getLong("id"));
				// An id of 0 means the counterparty has no settlement type; returning also skips
				// the split-scheme steps at the end.
				if (asstactSettleTypeId == 0L) {
					return;
				}
				m.setValue("settlementtype", asstactSettleTypeId);
				break;
			case 29:
				this.receSupplierChanged(newValue);
				break;
			case 30:
				DynamicObject headSettleType = (DynamicObject) m.getValue("settlementtype");
				// The header settlement type is copied to every plan row; clearing it leaves the
				// rows as they are.
				if (!ObjectUtils.isEmpty(headSettleType)) {
					int planCount = m.getEntryRowCount("planentity");
					for (int j = 0; j < planCount; j++) {
						m.setValue("plansettletype", headSettleType.getLong("id"), j);
					}
				}
				break;
			case 31:
				this.termsDateChanged();
				break;
			case 32:
				DynamicObject billtye = (DynamicObject) m.getValue("billtypeid");
				Object sourceBillType = m.getValue("sourcebilltype");
				// Payment property changes are ignored for an ApFin_borr_BT_S bill sourced from
				// ap_finapbill.
				if ("ApFin_borr_BT_S".equals(billtye.getString("number")) && "ap_finapbill".equals(sourceBillType)) {
					break;
				}
				FormServiceHelper.paypropertyChanged(m, "detailentry", "quantity");
				break;
			case 33:
				// 源头单据类型
				m.setValue("corebillno", null, currentIndex);
				m.setValue("corebillentryseq", null, currentIndex);
				break;
			case 34:
				// 业务类型
				if (!Objects.equals(newValue, oldValue)) {
					DynamicObject oldBizType = oldValue == null ? null : (DynamicObject) oldValue;
					String type = (String) m.getValue("asstacttype");
					String message = ResManager.loadKDString("业务类型切换，将清除当前单据明细行信息，是否确认切换？",
							"FinApBillEdit_22", "fi-ap-formplugin", new Object[0]);
					if ("bd_supplier".equals(type)) {
						DynamicObject supplier = (DynamicObject) m.getValue("asstact");
						// The longer message, which also clears the counterparty, is used when
						// isVmi is false for the supplier and new business type.
						if (!isVmi((DynamicObject) newValue, supplier)) {
							message = ResManager.loadKDString("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？",
									"FinApBillEdit_24", "fi-ap-formplugin", new Object[0]);
						}
					}
					// The old business type id is kept in the page cache, "0" when there was none,
					// for the confirmation callback to use.
					getPageCache().put("OLDBIZTYPEID", String.valueOf(oldValue == null ? 0 : oldBizType.getPkValue()));
					this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(key, this));
				}
				break;
			case 35:
				// The two direct-entry flags exclude each other; turning one on clears the other.
				if ((boolean) newValue) {
					m.setValue("isfxpricetaxtotal", Boolean.FALSE);
				}
				break;
			case 36:
				if ((boolean) newValue) {
					m.setValue("isfx", Boolean.FALSE);
				}
				break;
			case 37:
				DynamicObject material = (DynamicObject) getModel().getValue("material", currentIndex);
				BigDecimal e_taxrate = (BigDecimal) this.getModel().getValue("taxrate", currentIndex);
				// Clearing the tax rate code sets the row tax rate to 0.
				if (newValue != null) {
					DynamicObject taxRateDy = (DynamicObject) newValue;
					e_taxrate = taxRateDy.getBigDecimal("taxrate");
					this.getModel().setValue("taxrate", e_taxrate, currentIndex);
				} else {
					this.getModel().setValue("taxrate", 0, currentIndex);
				}
				// The deductible rate follows the tax rate unless the row's material is a farm
				// product.
				if (EmptyUtils.isNotEmpty(material)) {
					boolean isFarm = material.getBoolean("farmproducts");
					if (!isFarm) {
						// 不是农产品，抵扣率=税率
						this.getModel().setValue("deductiblerate", e_taxrate, currentIndex);
					}
				} else {
					this.getModel().setValue("deductiblerate", e_taxrate, currentIndex);
				}
				break;
			case 38:
				// 是否农产品切换
				boolean farmProducts = (boolean) this.getModel().getValue("e_farmproducts", currentIndex);
				material = (DynamicObject) getModel().getValue("material", currentIndex);
				// With the flag on, a farm-product material supplies its own deductible rate and
				// any other material uses the row tax rate. With the flag off or no material,
				// nothing changes.
				if (farmProducts) {
					if (EmptyUtils.isNotEmpty(material)) {
						boolean isFarm = material.getBoolean("farmproducts");
						// 是农产品的物料，带入物料上的抵扣率属性；
						if (isFarm) {
							BigDecimal deRate = (BigDecimal) material.getBigDecimal("deductiblerate");
							this.getModel().setValue("deductiblerate", deRate, currentIndex);
						} else {
							// 非农产品物料，抵扣率=税率
							BigDecimal taxrate = (BigDecimal) this.getModel().getValue("taxrate", currentIndex);
							this.getModel().setValue("deductiblerate", taxrate, currentIndex);
						}
					}
				}
				break;
			case 39:
				this.setAsstactCaption();
				this.clearAssLinkSupplier();
				break;
			case 40:
				this.setTaxDeduction(m);
				break;
			case 41:
				// Prepaid and contract cost exclude each other on a row.
				boolean prePaid = (boolean) newValue;
				if (prePaid) {
					this.getModel().setValue("e_contractcost", Boolean.FALSE, currentIndex);
				}
				break;
			case 42:
				boolean contractCost = (boolean) newValue;
				if (contractCost) {
					this.getModel().setValue("e_prepaid", Boolean.FALSE, currentIndex);
				}
				break;
			default:break;
		}
		MainEntityType mainEntityType = m.getDataEntityType();
		IDataEntityProperty property = mainEntityType.findProperty(key);
		// Edits to base-data, text, combo or boolean fields re-match the split scheme only when
		// the status is "A" and the bill is not written off. Changes to the scheme itself and to
		// the bill number are excluded.
		if(mainEntityType.getProperty(key) != null && (property instanceof BasedataProp
				|| property instanceof TextProp || property instanceof ComboProp || property instanceof BooleanProp)) {
			if (!"splitscheme".equals(key)&&!"billno".equals(key)&& "A".equals(this.getModel().getValue("billstatus"))&& !((Boolean) this.getModel().getValue("iswrittenoff"))) {
				this.matchSplitSchemeAndSplitPlan();
			}
		}

		DynamicObject splitScheme = (DynamicObject)m.getValue("splitscheme");
		Map<String,String> dimensions = new HashMap<String, String>();
		if(splitScheme!=null) {
			dimensions = PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(splitScheme.getLong("id"),splitScheme.getDynamicObjectType());
		}
		// The plan is split again when the changed field is a dimension of the current scheme;
		// with no scheme the map is empty and nothing happens.
		if(dimensions.get(key) !=null)
		{
			this.splitPlanEntry();
		}
	}

}
