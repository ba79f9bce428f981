/*
 * Edit-form plugin for a payables business bill that keeps rows, head totals and plan rows
 * consistent while the user edits. registerListener attaches lookup filters and a click listener.
 * The create, load, bind and copy hooks each call cacheIsPeriod before anything reads isPeriod,
 * then use verifyInit to fill currency and rate defaults and bound the business date.
 * propertyChanged sends price, quantity, tax and discount edits to calculateAmt, which runs a
 * price calculator per row, writes the row fields back, re-sums the head and refreshes the view.
 * Shared state is the data model plus the page-cache key "isPeriod".
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.util.DateUtils;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.intertax.InterTaxGTEHelper;

/**
 * 采购类单据编辑界面插件
 */
@Deprecated
public class ApBusBillEdit extends ApBaseEdit {
	/**
	 * 需要影响的表头字段
	 */
	private static final String[] HEAD = new String[] { "amount", "tax", "pricetaxtotal", "taxlocamt", "uninvoicedamt",
			"localamt", "pricetaxtotalbase", "uninvoicedlocamt", "invoicedamt","invoicedlocamt" };

	/**
	 * 需要影响的表体字段
	 */
	private static final String[] ENTRY = new String[] { "e_uninvoicedqty","e_invoicedqty", "e_ispresent", "e_unitprice", "taxrateid", "e_taxrate",
			"e_taxunitprice", "e_tax", "e_taxlocalamt", "e_discountamount", "e_discountlocalamt", "e_actunitprice",
			"e_acttaxunitprice", "e_amount", "e_localamt", "e_pricetaxtotal", "e_pricetaxtotalbase", "e_invoicedamt","e_invoicedlocamt",
			"e_uninvoicedamt", "e_uninvoicedlocamt" };

	/**
	 * 需要影响的计划分录字段
	 */
	private static final String[] PLANENTITY = new String[] { "planpricetax", "planpricetaxloc", "p_invoicedamt", "p_invoicedlocamt",
			"p_uninvoicedamt", "p_uninvoicedlocamt" };

	/**
	 * Runs when the form is set up, so every lookup filter and the core bill number click listener
	 * are in place before the user first edits a row.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		filterMaterial();
		filterMaterialVersion();
		filterMeasureUnit();
		// Without this registration, click() would never receive clicks on the core bill number
		// cell.
		addClickListeners("e_corebillno");
	}

	/**
	 * Before the material version lookup opens, it limits the list to versions whose "material"
	 * equals the current entry row's material. On a row with no material, the filter parameter is
	 * left untouched.
	 */
	private void filterMaterialVersion() {
		BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
		materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// 动态获取当前行号
			int currentRow = getModel().getEntryCurrentRowIndex("entry");
			// 取当前行物料
			DynamicObject material = (DynamicObject) getModel().getValue("e_material", currentRow);

			if (!ObjectUtils.isEmpty(material)) {
				long materialId = material.getLong("id");
				// The material id is read from the row that is current when the lookup opens, not
				// from any row tied to a change event.
				QFilter filter = new QFilter("material", "=", materialId);

				// 得到当前客户端传过来的showParam
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// 拿到listfilterparam
				ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
				// 在里面塞过滤器
				listFilterParameter.setFilter(filter);
			}
		});
	}

	/**
	 * Delegates to the shared helper, which ties the unit lookup to each "entry" row's
	 * "e_material" value.
	 */
	private void filterMeasureUnit() {
		BasedataEdit measureUnitEdit = this.getControl("e_measureunit");
		FormServiceHelper.addMeasureUnitFilter(this.getModel(), "e_material", "entry", measureUnitEdit);
	}

	/**
	 * Only the "e_corebillno" cell is handled. It opens the core bill lookup for the current row's
	 * core bill type, and the selection is consumed in closedCallBack under action id "coreBill".
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// The key is lowercased before matching, so the case label must be written in lowercase.
		String key = c.getKey().toLowerCase();
		switch (key) {
		case "e_corebillno":
			final int row = getModel().getEntryCurrentRowIndex("entry");
			String coreBillType = (String) getModel().getValue("e_corebilltype", row);
			// The plugin name is passed with the view, so the returned selection comes back to
			// this plugin's closedCallBack.
			ArApCorebillHelper.showCoreBillF7(coreBillType, getView(), this.getPluginName());
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		// The action id chooses which popup's return data is handled. Ids other than "coreBill"
		// fall through the switch with no effect here.
		String id = e.getActionId();
		Object returnData = e.getReturnData();

		// F7 回调
		switch (id) {
		case "coreBill":
			// The helper writes the returned core bill selection into the "entry" rows.
			ArApCorebillHelper.closeCoreBillF7(getModel(), "entry", returnData);
			break;
		}
	}

	/**
	 * Before the material lookup opens, it adds a material-type filter chosen by the bill type
	 * number: "ap_busbill_stadpur_BT_S" gives type "1", "ap_busbill_feepur_BT_S" gives "7", and
	 * "ap_busbill_serpur_BT_S" gives "9".
	 */
	private void filterMaterial() {
		BasedataEdit materialF7 = this.getControl("e_material");
		materialF7.addBeforeF7SelectListener(
				evt -> {
					DynamicObject billtype = (DynamicObject) getModel().getValue("billtype");
					String number = billtype.getString("number");
					QFilter filter = null;
					if ("ap_busbill_stadpur_BT_S".equals(number)) {
						filter = new QFilter("materialtype", "=", "1");
					} else if ("ap_busbill_feepur_BT_S".equals(number)) {
						filter = new QFilter("materialtype", "=", "7");
					} else if ("ap_busbill_serpur_BT_S".equals(number)) {
						filter = new QFilter("materialtype", "=", "9");
					}

					ListFilterParameter parameter = ((ListShowParameter) evt.getFormShowParameter())
							.getListFilterParameter();
					// add appends to the list's existing filters rather than replacing them,
					// unlike filterMaterialVersion.
					parameter.getQFilters().add(filter);
				});
	}

	/**
	 * A new bill runs verifyInit with updateBizDate true, so the business date can be moved for
	 * period bills. The tracking and voucher buttons are hidden on period bills.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取是否是期初业务单
		cacheIsPeriod();
		// The return value is ignored here. A failed check only shows a notification and hides
		// toolbar buttons.
		this.verifyInit(true, false);
		if (isPeriod()) {
			this.getView().setVisible(Boolean.FALSE, "bar_track", "bar_generatevoucher");
		}

		// 初始化默认结算方式
		long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
		// A default settlement type id of 0 means the helper found none, and the field is left as
		// it is.
		if (settleTypeId != 0L) {
			this.getModel().setValue("settlementtype", settleTypeId);
		}
	}

	/**
	 * On load, only bills still in the SAVE status are checked again. updateBizDate is false, so a
	 * stored business date is never moved.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// 获取是否是期初业务单
		cacheIsPeriod();
		Object billStatus = this.getModel().getValue("billstatus");
		if (!ObjectUtils.isEmpty(billStatus)) {
			if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
				this.verifyInit(false, false);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 获取是否是期初业务单
		cacheIsPeriod();
		// 由其他单据下推生成的也只需要加载币别，汇率等信息
		if (this.isBotpNew() && this.verifyInit(true, true)) {
			IDataModel m = this.getModel();
			this.calculateAmt(m, -1);
		}
	}

	/**
	 * A copied bill starts as fully uninvoiced. Each row's uninvoiced quantity and amounts are
	 * reset to its quantity and price-tax totals, the head is re-summed, and each plan row's
	 * uninvoiced amounts are set to its planned amounts.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// 获取是否是期初业务单
		cacheIsPeriod();
		this.verifyInit(true, false);

		int entryCount = getModel().getEntryRowCount("entry");
		for (int row = 0; row < entryCount; row++) {
			BigDecimal quantity = (BigDecimal)getModel().getValue("e_quantity", row);
			getModel().setValue("e_uninvoicedqty", quantity, row);
			BigDecimal payAmt = (BigDecimal)getModel().getValue("e_pricetaxtotal", row);
			BigDecimal payLocalAmt = (BigDecimal)getModel().getValue("e_pricetaxtotalbase", row);
			getModel().setValue("e_uninvoicedamt", payAmt, row);
			getModel().setValue("e_uninvoicedlocamt", payLocalAmt, row);
		}
		// This must run after the row loop so the head sums use the reset uninvoiced values. With
		// a single plan row it also rewrites that row before the plan loop below.
		calculateHeadAmt();

		int planCount = getModel().getEntryRowCount("planentity");
		for (int row = 0; row < planCount; row++) {
			BigDecimal planpricetax = (BigDecimal)getModel().getValue("planpricetax", row);
			BigDecimal planpricetaxloc = (BigDecimal)getModel().getValue("planpricetaxloc", row);
			getModel().setValue("p_uninvoicedamt", planpricetax, row);
			getModel().setValue("p_uninvoicedlocamt", planpricetaxloc, row);
		}

	}

	/**
	 * 字段改变后触发处理数据的勾稽
	 * 
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Only the first entry of the change set is read. index is that entry's row, which the
		// row-level cases use as the row to recalculate.
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int index = changeData[0].getRowIndex();
		IDataModel m = this.getModel();
		switch (key) {
		// 业务日期变化
		case "bizdate":
			this.bizDateChanged();
			break;
		// 日汇率日期
		case "exratedate":
			// A cleared rate date is replaced with the current date. The early return skips the
			// rate lookup and the GTE hook for this event.
			if (Objects.isNull(newValue)) {
				m.setValue("exratedate", new Date());
				return;
			}
			this.setExchange(newValue, oldValue);
			break;
		// 日汇率表
		case "exratetable":
			// The rate table cannot be cleared: an empty value is replaced by the previous table.
			if (!ObjectUtils.isEmpty(newValue)) {
				this.setExchange(newValue, oldValue);
			} else {
				m.setValue("exratetable", oldValue);
			}
			break;
		// A manual rate change affects local amounts on every row, so all rows are recalculated
		// (index -1).
		case "exchangerate":
			calculateAmt(m, -1);
			break;
		// 币别改变后需要重新设置汇率，重新计算本位币金额，本位币单价|含税单价，价格精度调低后重算价格
		case "currency":
			// A cleared currency is restored. If there was no previous currency, the handler
			// returns without fetching a rate.
			if (newValue == null) {
				m.setValue("currency", oldValue);
				return;
			}
			if (ObjectUtils.isEmpty(oldValue))
				return;
			int o = ((DynamicObject) oldValue).getInt("priceprecision");
			int n = ((DynamicObject) newValue).getInt("priceprecision");
			// Prices are truncated only when the price precision drops. For example, going from 4
			// to 2 turns 12.3456 into 12.34 via RoundingMode.DOWN.
			if (o > n) {
				// 处理精度
				for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
					this.initPrice(m, o, n, i);
				}
			}
			// The rate is fetched again after the prices are adjusted, because the currency pair
			// has changed.
			this.setExchange(newValue, oldValue);
			break;
		// 分录物料改变
		case "e_material":
			// 规格型号、计量单位、税率等物料相关信息重置
			DynamicObject material = (DynamicObject) newValue;
			if (!ObjectUtils.isEmpty(material)) {
				// 获取基本计量单位
				if (material.getDynamicObject("baseunit") != null) {
					getModel().setValue("e_spectype", material.getString("modelnum"), index);
					getModel().setValue("e_measureunit", material.getDynamicObject("baseunit").getPkValue(), index);
					getModel().setValue("e_baseunit", material.getDynamicObject("baseunit").getPkValue(), index);
					getModel().setValue("e_baseunitqty", getModel().getValue("e_quantity", index), index);
					getModel().setValue("e_unitcoefficient", BigDecimal.ONE, index);
				}
                // 设置税率
                if (material.getDynamicObject("taxrate") != null) {
                    Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                    IDataModel model = this.getModel();
                    // Writing "taxrateid" goes through the "taxrateid" case below, which
                    // recalculates the row.
                    model.setValue("taxrateid", taxrateId, index);
                }
			}
			break;

		case "e_measureunit":
			// A unit change recomputes the coefficient and base quantity, but not the amounts.
			calculateBaseQty();
			break;
		// 计价数量影响所有金额计算，单价影响到折扣金额计算
		case "e_quantity":
			// The missing break is deliberate. A quantity change first updates the base quantity,
			// then falls through the price, tax and discount cases into calculateAmt for the row.
			calculateBaseQty();
		case "e_unitprice":
		case "e_taxrate":
		case "e_taxunitprice":
		case "e_discountmode":
			// The discount mode value "NULL" means no discount, so the discount rate is forced to
			// zero before the row is recalculated.
			if ("NULL".equals(m.getValue("e_discountmode", index))) {
				getModel().setValue("e_discountrate", BigDecimal.ZERO, index);
			}
		case "e_discountrate":
		    // 当前是折扣率字段变化，且折扣率大于100则提示
			if("e_discountrate".equals(key)) {
				String discountmode = (String) m.getValue("e_discountmode", index);
				BigDecimal discountrate = (BigDecimal) m.getValue("e_discountrate", index);
				// In percent mode, a rate above 100 (for example 120) shows a message, resets the
				// rate to zero and returns without recalculating.
				if (DiscountModeEnum.PERCENT.getValue().equals(discountmode)&& discountrate.compareTo(new BigDecimal(100))>0) {
					this.getView().showMessage(ResManager.loadKDString("录入的数字不能超过100", "ApBusBillEdit_0", "fi-ap-formplugin", new Object[0]));
					m.setValue("e_discountrate", BigDecimal.ZERO,index);
					return;
				}
			}
			calculateAmt(m, index);
			break;
		// A direct edit of row tax, amount or price-tax total does not recalculate the row. It
		// only re-sums the head totals.
		case "e_tax":
		case "e_amount":
		case "e_pricetaxtotal":
			this.calculateHeadAmt();
			break;
		case "taxrateid":
			this.calculateAmt(m, index);
			break;
		// 往来对象变化影响结算方式变化
		case "asstact":
			String asstactType = (String) m.getValue("asstacttype");
			DynamicObject asstact = (DynamicObject) m.getValue("asstact");
			if (ObjectUtils.isEmpty(asstact))
				return;
			// The settlement type comes from the counterparty's type and id. An empty
			// counterparty, or a lookup result of 0, returns early and leaves the field as it was.
			long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType,
					asstact.getLong("id"));
			if (asstactSettleTypeId == 0L)
				return;
			m.setValue("settlementtype", asstactSettleTypeId);
			break;
		}
		// GTE 字段值变化钩子
		InterTaxGTEHelper interTaxGTEHelper = new InterTaxGTEHelper(this.getView(), e);
		interTaxGTEHelper.propertyChanged_taxentry();
	}

	/**
	 * 根据影响因子刷新金额相关字段
	 * 
	 * @param m
	 * @param index
	 */
	private void calculateAmt(IDataModel m, int index) {
		// Writes between beginInit and endInit are made in the model's initialization mode. For
		// that reason every affected field is refreshed explicitly with updateView afterwards. An
		// index of -1 means all "entry" rows.
		m.beginInit();
		if (index != -1) {
			this.calculatorEntryAmt(m, index);
		} else {
			for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
				this.calculatorEntryAmt(m, i);
			}
		}
		// Head totals are re-summed inside the same init block, after all row values are final.
		this.calculateHeadAmt();
		m.endInit();
		IFormView view = this.getView();
		// 所有受影响的字段需要刷新
		if (index != -1) {
			for (String entryKey : ENTRY) {
				view.updateView(entryKey, index);
			}
		} else {
			for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
				for (String entryKey : ENTRY) {
					view.updateView(entryKey, i);
				}
			}
		}
		for (String headKey : HEAD) {
			view.updateView(headKey);
		}
		// All plan rows are refreshed because calculateHeadAmt may rewrite plan row 0.
		for (int i = 0; i < m.getEntryRowCount("planentity"); i++) {
			for (String planKey : PLANENTITY) {
				view.updateView(planKey, i);
			}
		}
		
	}

	/**
	 * 根据新精度处理价格
	 * 
	 * @param m
	 * @param oldPriceprecision
	 * @param newPriceprecision
	 * @param currentRow
	 */
	private void initPrice(IDataModel m, int oldPriceprecision, int newPriceprecision, int currentRow) {
		// 含税单价
		boolean includeTax = (boolean) m.getValue("isincludetax");
		// Only the price the user enters in the current tax mode is truncated: the tax-inclusive
		// price when "isincludetax" is true, otherwise the net unit price.
		if (includeTax) {
			BigDecimal oldtaxunitprice = (BigDecimal) m.getValue("e_taxunitprice", currentRow);
			// For example, with a new precision of 2, 5.678 becomes 5.67. DOWN truncates toward
			// zero instead of rounding.
			m.setValue("e_taxunitprice",
					oldtaxunitprice.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
		} else {
			// 单价
			BigDecimal oldUnitprice = (BigDecimal) m.getValue("e_unitprice", currentRow);
			m.setValue("e_unitprice",
					oldUnitprice.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
		}
	}

	/**
	 * 计算行金额等
	 * 
	 * @param m
	 *            模型
	 * @param index
	 */
	private void calculatorEntryAmt(IDataModel m, int index) {
		// 价格金额计算器
		PriceLocalCalculator localCalculator = null;
		// 是否含税，币别，精度，汇率，本位币，数量，税率，折扣类型，折扣率/金额
		// 含税，币别，精度
		boolean includeTax = (boolean) m.getValue("isincludetax");
		// Amount precision comes from the bill currency. Local amounts use the base currency's
		// precision, read below.
		DynamicObject currency = (DynamicObject) m.getValue("currency");
		int precision = currency.getInt("amtprecision");
		// 汇率，本位币，本位币精度
		BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
		DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
		int localprecision = basecurrency.getInt("amtprecision");
		// 数量，税率，折扣类型，折扣率/金额
		BigDecimal qty = (BigDecimal) m.getValue("e_quantity", index);
		BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", index);
		String discountMode = (String) m.getValue("e_discountmode", index);
		BigDecimal discountRate = (BigDecimal) m.getValue("e_discountrate", index);

		// The calculator starts from the tax-inclusive unit price when "isincludetax" is true,
		// otherwise from the net unit price. It also takes the row quantity, tax rate, discount
		// mode and rate, and the currency precision.
		IPriceCalculate calculator = null;
		if (includeTax) {
			BigDecimal taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice", index);
			calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
		} else {
			BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", index);
			calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
		}
		// The local calculator wraps the price calculator and adds base-currency values, using the
		// exchange rate and the base currency precision.
		localCalculator = new PriceLocalCalculator(calculator, rate, localprecision);
		// calculate() must run before resetEntryProp reads the results.
		localCalculator.calculate();
		// 重置分录明细字段
		resetEntryProp(m, localCalculator, index);
	}

	/**
	 * 币别或日汇率或日汇率表改变时动态获取汇率
	 * 
	 * @param newValue
	 * @param oldValue
	 */
	private void setExchange(Object newValue, Object oldValue) {

		// Re-selecting the same value does nothing. A null newValue does not return early here.
		if (newValue != null && newValue.equals(oldValue))
			return;

		DynamicObject srcCurrency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject destCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		DynamicObject exratetable = (DynamicObject) this.getModel().getValue("exratetable");
		Date exrateDate = (Date) this.getModel().getValue("exratedate");

		// If the currency, base currency or rate table is missing, no rate is looked up and the
		// current rate stays.
		if (destCurrency == null || srcCurrency == null || exratetable == null) {
			return;
		}
		long srcCurrencyId = srcCurrency.getLong("id");
		long destCurrencyId = destCurrency.getLong("id");
		long exratetableId = exratetable.getLong("id");

		// The rate field is editable only when the bill currency differs from the base currency.
		this.getView().setEnable(srcCurrencyId != destCurrencyId, "exchangerate");
		BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(exratetableId, srcCurrencyId, destCurrencyId,
				exrateDate);
		// The looked-up rate is written even when it is null, and the error notification follows.
		this.getModel().setValue("exchangerate", exchangeRate);
		if (exchangeRate == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！", "ApBusBillEdit_1", "fi-ap-formplugin", new Object[0]));
		}
	}

	/**
	 * <p>
	 * 根据: 物料 计量单位计算 基本计量单位 基本计量单位数量 计量单位换算系数
	 * </p>
	 */
	private void calculateBaseQty() {

		IDataModel model = this.getModel();
		// The row is the entry's current row, not the row from the change event.
		int rowIndex = model.getEntryCurrentRowIndex("entry");

		DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
		if (measureUnit == null) {
			return;
		}
		DynamicObject material = (DynamicObject) model.getValue("e_material", rowIndex);
		if (material == null) {
			return;
		}
		// A blank base unit is filled from the material's base unit. If neither exists, nothing is
		// converted.
		DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
		if (baseUnit == null) {
			baseUnit = material.getDynamicObject("baseunit");
			if (baseUnit != null) {
				model.setValue("e_baseunit", baseUnit.getPkValue(), rowIndex);
			}
		}
		if (baseUnit == null) {
			return;
		}

		long baseUnitID = (long) baseUnit.getPkValue();
		long measureUnitID = (long) measureUnit.getPkValue();
		long materialID = (long) material.getPkValue();

		// The helper gives the factor from the row's unit to the base unit for this material. For
		// example, a factor of 12 with quantity 3 gives a base quantity of 36. A null factor
		// leaves both fields unchanged.
		BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
		// 单据上的计价数量
		BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
		// 更新模型
		if (convertRate != null) {
			model.setValue("e_unitcoefficient", convertRate, rowIndex);
			if (quantity != null) {
				model.setValue("e_baseunitqty", convertRate.multiply(quantity), rowIndex);
			}
		}
	}

	/**
	 * 业务日期改变时到期日自适应
	 */
	private void bizDateChanged() {
		Date bizDate = (Date) this.getModel().getValue("bizdate");
		Date dueDate = (Date) this.getModel().getValue("duedate");
		// Only a due date earlier than the new business date is moved up to it. Later or empty due
		// dates are kept.
		if (dueDate != null && bizDate != null && dueDate.compareTo(bizDate) < 0) {
			this.getModel().setValue("duedate", bizDate);
		}
	}

	/**
	 * 单据头金额计算=Sum（分录）
	 */
	private void calculateHeadAmt() {
		IDataModel m = this.getModel();
		// Each head total is the sum of the matching field over all "entry" rows, starting from
		// zero. With no rows, every head total becomes zero.
		int count = m.getEntryRowCount("entry");
		// 单据头金额
		BigDecimal payAmount = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal taxlocal = BigDecimal.ZERO;
		BigDecimal localamt = BigDecimal.ZERO;
		BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
		BigDecimal uninvoicedlocamt = BigDecimal.ZERO;
		BigDecimal uninvoicedamt = BigDecimal.ZERO;
		for (int i = 0; i < count; i++) {
			payAmount = payAmount.add((BigDecimal) m.getValue("e_pricetaxtotal", i));
			amount = amount.add((BigDecimal) m.getValue("e_amount", i));
			tax = tax.add((BigDecimal) m.getValue("e_tax", i));
			taxlocal = taxlocal.add((BigDecimal) m.getValue("e_taxlocalamt", i));
			uninvoicedamt = uninvoicedamt.add((BigDecimal) m.getValue("e_uninvoicedamt", i));
			localamt = localamt.add((BigDecimal) m.getValue("e_localamt", i));
			pricetaxtotalbase = pricetaxtotalbase.add((BigDecimal) m.getValue("e_pricetaxtotalbase", i));
			uninvoicedlocamt = uninvoicedlocamt.add((BigDecimal) m.getValue("e_uninvoicedlocamt", i));
		}
		m.setValue("pricetaxtotal", payAmount);
		m.setValue("amount", amount);
		m.setValue("tax", tax);
		m.setValue("taxlocamt", taxlocal);
		m.setValue("uninvoicedamt", uninvoicedamt);
		m.setValue("localamt", localamt);
		m.setValue("pricetaxtotalbase", pricetaxtotalbase);
		m.setValue("uninvoicedlocamt", uninvoicedlocamt);
		
		int planentityRowCount = m.getEntryRowCount("planentity");
		// Plan totals follow the head only when there is exactly one plan row. With zero or
		// several plan rows, plan amounts are left for the user to split.
		if(planentityRowCount==1) {
			m.setValue("planpricetax", payAmount,0);
			m.setValue("planpricetaxloc", pricetaxtotalbase,0);
			m.setValue("p_uninvoicedamt", uninvoicedamt,0);
			m.setValue("p_uninvoicedlocamt", uninvoicedlocamt,0);
		}
		
	}

	/**
	 * 1.判断当前要新增的业务单据日期是否小于期初业务单据日期； <br>
	 * 2.判断是期初业务单据还是正常业务单据； <br>
	 * 
	 * @param updateBizDate
	 *            是否更新业务日期 boolean
	 * @param isBotpNew
	 *            是否下推生成
	 * @return 校验是否通过
	 */
	private boolean verifyInit(boolean updateBizDate, boolean isBotpNew) {
		// Without a settlement org, the check fails at once and nothing else is initialized.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (ObjectUtils.isEmpty(org)) {

			this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "ApBusBillEdit_2", "fi-ap-formplugin", new Object[0]));
			return false;
		}
		// The payables init settings are loaded for this org under "ap_init".
		InitHelper init = new InitHelper(org.getLong("id"), "ap_init");

		// An org with no init start date has not been initialized. Save, submit, tracking and
		// voucher are hidden, and the check fails.
		if (ObjectUtils.isEmpty(init.getStartDate())) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "ApBusBillEdit_3", "fi-ap-formplugin", new Object[] { org.getLocaleString("name").getLocaleValue() }));
			this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit",
					"bar_track", "bar_generatevoucher");
			return false;
		}

		Object currency = this.getModel().getValue("currency");
		Object baseCurrency = this.getModel().getValue("basecurrency");
		Object exchangeTable = this.getModel().getValue("exratetable");
		// Empty currency and base currency both default to the init's standard currency, so a new
		// bill starts at the same currency pair. An empty rate table defaults to the init's rate
		// table.
		if (ObjectUtils.isEmpty(currency)) {
			this.getModel().setValue("currency", init.getStandardCurrency());
		}
		if (ObjectUtils.isEmpty(baseCurrency)) {
			this.getModel().setValue("basecurrency", init.getStandardCurrency());
		}
		if (ObjectUtils.isEmpty(exchangeTable)) {
			this.getModel().setValue("exratetable", init.getExrateTable().getPkValue());
		}

		// 未结束初始化 > 判断是否是期初业务单，避免copy操作 true/false/判断
		// 已结束初始化 > false

		boolean isPeriod = this.isPeriod();
		// 有新建期初业务下推的单据会更新
		if (isBotpNew) {
			if (init.isFinishInit()) {
				isPeriod = false;
			} else {

				isPeriod = (boolean) this.getModel().getValue("isperiod");
			}
		}
		this.getModel().setValue("isperiod", isPeriod);

		// 设置日期控制范围
		Date currentDate = init.getCurrentDate();
		// A missing current date falls back to the init start date, which bounds the date picker
		// below.
		if (ObjectUtils.isEmpty(currentDate)) {
			currentDate = init.getStartDate();
		}
		DateEdit bizdate = this.getControl("bizdate");
		// 是否期初业务单
		if (isPeriod) {
			// Period bills cannot be added after init is finished. Save and submit are hidden and
			// the check fails.
			if (init.isFinishInit()) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("组织：%s已经初始化完成，不能新增期初单据！", "ApBusBillEdit_5", "fi-ap-formplugin",
								new Object[] { org.getLocaleString("name").getLocaleValue() }));
				this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit");
				return false;
			}
			// 业务日期设置为启用日期前一日
			Date lastStartDate = DateUtils.getLastDay(init.getStartDate(), 1);
			// 业务日期
			Date bizDate = (Date) this.getModel().getValue("bizdate");
			int diffDays = 0;
			if (!ObjectUtils.isEmpty(bizDate)) {
				// diffDays stays 0 when there is no business date, so an empty date is also
				// replaced when updateBizDate is set.
				diffDays = DateUtils.getDiffDays(lastStartDate, bizDate);
			}
			if (updateBizDate && diffDays >= 0) {
				this.getModel().setValue("bizdate", lastStartDate);
			}
			// 同时将单据日期控制在最大范围内
			bizdate.setMaxDate(lastStartDate);
		} else {
			// 处理当前日期
			if (ObjectUtils.isEmpty(currentDate)) {
				currentDate = init.getStartDate();
			}
			// Regular bills cannot be dated before the init's current date.
			bizdate.setMinDate(currentDate);
		}
		return true;
	}

	/**
	 * 金额字段重置
	 * 
	 * @param m
	 * @param localCalculator
	 * @param index
	 */
	private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index) {
		// Every row price and amount is overwritten from the calculator, including the price the
		// user typed, which is replaced by the calculator's value.
		m.setValue("e_unitprice", localCalculator.getUnitprice(), index);
		m.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);
		m.setValue("e_actunitprice", localCalculator.getActunitprice(), index);
		m.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);
		m.setValue("e_tax", localCalculator.getTax(), index);
		m.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);
		m.setValue("e_discountamount", localCalculator.getDiscountamount(), index);
		m.setValue("e_amount", localCalculator.getAmount(), index);
		m.setValue("e_localamt", localCalculator.getAmountlocal(), index);
		BigDecimal pricetaxtotal = localCalculator.getPricetaxtotal();
		m.setValue("e_pricetaxtotal", pricetaxtotal, index);
		m.setValue("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal(), index);

		// The uninvoiced amounts are reset to the full price-tax totals, so any recalculation
		// treats the row as not invoiced.
		m.setValue("e_uninvoicedamt", pricetaxtotal, index);
		m.setValue("e_uninvoicedlocamt", localCalculator.getPricetaxtotallocal(), index);

	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {

		case "deleteentry":
			// After rows are deleted, the head totals are re-summed from the remaining rows.
			this.calculateHeadAmt();
			break;
		case "audit":
			 DynamicObject org = (DynamicObject)getModel().getValue("org");
			 if (!ObjectUtils.isEmpty(org)) {
				 // After audit, the write-off button is visible only when the org's "ap_004"
				 // parameter is non-zero.
				 int woffStatus = SystemParameterHelper.getParameterInteger((Long)org.getPkValue(), "ap_004");
				 if (woffStatus == 0) {
					 getView().setVisible(false, new String[] {"bar_woff"});
				 } else {
					 getView().setVisible(true, new String[] {"bar_woff"});
				 }
			 }
			break;
		}

		// GTE 钩子
		InterTaxGTEHelper interTaxGTEHelper = new InterTaxGTEHelper(this.getView(),
				afterDoOperationEventArgs.getOperateKey());
		interTaxGTEHelper.afterDoOperation();
	}

	/**
	 * cache是否期初业务单(防止被copy)
	 */
	protected void cacheIsPeriod() {
		// "false" is written first so that a value cached earlier never survives. It is replaced
		// only when the form was opened with an "isPeriod" custom parameter, so a copy opened
		// without it is not a period bill.
		getPageCache().put("isPeriod", "false");
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		if (parameter.getCustomParam("isPeriod") != null) {
			getPageCache().put("isPeriod", Boolean.toString((boolean) parameter.getCustomParam("isPeriod")));
		}
	}

	/**
	 * 从缓存中读取是否是期初业务单
	 * 
	 * @return
	 */
	protected boolean isPeriod() {
		// Any cached value other than the string "true", including a missing key, reads as false.
		return "true".equals(getPageCache().get("isPeriod")) ? true : false;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Lowercasing with Locale.ENGLISH keeps the match independent of the user's locale.
		switch (key.toLowerCase(Locale.ENGLISH)) {
		case "bar_woff":
			// The write-off operation is invoked with the variable "type" set to "edit" in its
			// option.
			OperateOption option = OperateOption.create();
			option.setVariableValue("type", "edit");
			getView().invokeOperation("woff", option);
			break;
		}
	}
}
