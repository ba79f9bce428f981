/*
 * Drives the edit form of a payable bill (ap_finapbill records): it filters F7 pickers, sets
 * defaults for new and copied bills from the organization's initialization data in InitHelper, and
 * recalculates row and header amounts whenever quantity, price, tax, discount, currency or
 * exchange rate changes. Edits arrive in propertyChanged, which routes most amount changes through
 * entryAmount or entryVerAmt to calculateAmt, calculatorEntryAmt and resetEntryProp for the rows
 * and calculatorHeadAmt for the header sums; header writes then fire propertyChanged again to fill
 * local-currency totals. The shared changed flag stops those cascades from re-running the row
 * handlers, and the page cache keys isPeriod and iseditinbulk carry state between lifecycle
 * events. Toolbar visibility follows bill status, the period flag and onlyExit, and the write-off
 * operation is checked against the saved bill and its downstream bills before it runs.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BillTypeEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.formplugin.formservice.EnableHandlerFactory;
import kd.fi.ap.formplugin.formservice.IEnableHandler;
import kd.fi.ap.helper.ApHelper;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.util.DateUtils;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.intertax.InterTaxGTEHelper;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应付核心单据编辑界面插件
 */
@Deprecated
public class ApFinCoreBillEdit extends ApBaseEdit {

	/**
	 * Guard shared by the amount handlers: entryAmount and entryVerAmt clear it while they write
	 * derived fields, so the propertyChanged events raised by those writes skip their own
	 * quantity, price, tax, discount and verify/settle recalculation; premiumamtChanged also
	 * clears it before writing premiumrate.
	 */
	private boolean changed = true;
	/**
	 * Created for the bill's organization with the ap_init key by whichever of afterBindData,
	 * createNewModel or verifyInit runs first, then reused; it supplies the start and current
	 * dates, the init-finished flag, the standard currency and the exchange rate table.
	 */
	private InitHelper init;
	/**
	 * Set when the organization or initialization checks fail; fillToolBar then leaves every
	 * button it manages hidden.
	 */
	private boolean onlyExit = false;

	// 金额计算后需要刷新的表头、分录、计划行字段
	private static final String[] HEAD = { "amount", "tax", "pricetaxtotal", "amountbase", "pricetaxtotalbase",
			"unverifyamount", "unsettleamount", "unsettleamountbase", "premiumamt", "premiumrate" };
	/**
	 * Row fields refreshed by calculateAmt, either for the edited row alone or for every detail
	 * row when the whole bill is recalculated.
	 */
	private static final String[] ENTRY = { "price", "taxrateid", "pricetax", "discountamount", "discountlocalamt",
			"actprice", "actpricetax", "e_tax", "e_amount", "e_amountbase", "e_pricetaxtotal", "e_pricetaxtotalbase",
			"verifyquantity", "unverifyquantity", "verifyamount", "e_unverifyamount", "lockedamt", "unlockamt",
			"settledamt", "settledamtbase", "unsettleamt", "unsettleamtbase" };
	/**
	 * Plan-row fields refreshed for every planentity row at the end of each calculateAmt run.
	 */
	private static final String[] PLANENTITY = { "planpricetax", "planpricetaxloc", "planlockedamt", "unplanlockamt",
			"plansettledamt", "plansettledlocamt", "unplansettleamt", "unplansettlelocamt" };

	/**
	 * Filters three pickers before they open and hooks clicks on the payee account, core bill type
	 * and core bill number fields plus the advcontoolbarap toolbar; the bill type filter reads
	 * isPeriod from the page cache when the picker opens, by which time cacheIsPeriod has filled
	 * it.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BillTypeEdit billType = (BillTypeEdit) getControl("billtypeid");
		billType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// Only period bills get this filter, which keeps ApFin_borr_BT_S out of the list;
			// other bills may pick any bill type.
			if (isPeriod()) {
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				// 不能选择借款结算类型
				QFilter qFilter = new QFilter("number", "<>", "ApFin_borr_BT_S");
				showParameter.getListFilterParameter().setFilter(qFilter);
			}
		});
		BasedataEdit materialF7 = (BasedataEdit) this.getControl("material");
		materialF7.addBeforeF7SelectListener(evt -> {
			// 单据类型
			DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtypeid");
			if (ObjectUtils.isEmpty(billtype)) {
				return;
			}
			// The material type filter depends on the bill type number: ApFin_pur_BT_S takes the
			// allowed types from MaterialFilterHelper, ApFin_service_BT_S allows only type "9",
			// and every other bill type allows only type "7".
			QFilter filter;
			// 采购类业务执行物料过滤
			if ("ApFin_pur_BT_S".equals(billtype.getString("number"))) {
				filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
			}
			// 劳务类业务，物料类型为劳务
			else if ("ApFin_service_BT_S".equals(billtype.getString("number"))) {
				filter = new QFilter("materialtype", "=", "9");
			} else {
				filter = new QFilter("materialtype", "=", "7");
			}
			ListFilterParameter parameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			// The filter is appended to the picker's existing QFilters, while the bill type and
			// material version pickers replace the filter through setFilter.
			parameter.getQFilters().add(filter);
		});

		filterMaterialVersion();

		addClickListeners("payeebanknum");// 供应商-往来账户，个人费用付款账户
		addClickListeners("corebilltype");
		addClickListeners("corebillno");
		addItemClickListeners("advcontoolbarap");
	}

	/**
	 * 物料版本界面F7\Combo过滤，同一物料，多个版本号
	 */
	private void filterMaterialVersion() {
		BasedataEdit materialVersionF7 = (BasedataEdit) this.getControl("e_materialversion");
		materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// The material of the detail row that currently has focus decides which versions are
			// offered; with no material on that row the picker opens unfiltered.
			int currentRow = getModel().getEntryCurrentRowIndex("detailentry");
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", currentRow);
			if (ObjectUtils.isEmpty(material))
				return;
			long materialId = material.getLong("id");
			QFilter filter = new QFilter("material", "=", materialId);

			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			listFilterParameter.setFilter(filter);
		});
	}

	/**
	 * The period flag is cached first because createNewModel and its checks read isPeriod; model
	 * defaults are set only when the show parameter reports the form as initialized.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		cacheIsPeriod();
		if (parameter.isInitialized()) {
			createNewModel();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();

		if ("viewsettle".equals(key)) {// 查看结算
			// viewsettle opens the settlement list only when a record exists where this bill is
			// the main bill, or where it appears as an entry bill in a record whose relation is
			// neither PAYTRANS nor PREMSETTLE; otherwise only a tip is shown.
			Object primaryKey = this.getModel().getDataEntity().getPkValue();

			QFilter notApTrans = new QFilter("settlerelation", "<>", SettleRelationEnum.PAYTRANS.getValue());
			notApTrans.and(new QFilter("settlerelation", "<>", SettleRelationEnum.PREMSETTLE.getValue()));

			boolean exists = QueryServiceHelper.exists("ap_settlerecord",
					new QFilter[] { new QFilter("mainbillid", "=", primaryKey)
							.or(new QFilter("entry.billid", "=", primaryKey).and(notApTrans)) });
			if (exists) {
				ListShowParameter parameter = new ListShowParameter();
				parameter.setBillFormId("ap_viewsettle");
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setLookUp(true);
				parameter.setCustomParam("billId", primaryKey);
				parameter.setCustomParam("billEntity", "ap_finapbill");
				this.getView().showForm(parameter);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("暂无结算记录！", "ApFinCoreBillEdit_8", "fi-ap-formplugin", new Object[0]));
			}
		} else if ("viewver".equals(key)) {// 查看核销
			// viewver looks for verification records naming this bill either at head level or in
			// an entry, and passes the bill id and entity to the list as custom parameters.
			Object primaryKey = this.getModel().getDataEntity().getPkValue();
			QFilter filter = new QFilter("billid", "=", primaryKey);
			filter.or(new QFilter("entry.e_billid", "=", primaryKey));
			boolean exists = QueryServiceHelper.exists("ap_verifyrecord", filter.toArray());
			if (exists) {
				ListShowParameter parameter = new ListShowParameter();
				parameter.setBillFormId("ap_verifyrecord");
				parameter.setLookUp(true);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setCustomParam("billId", primaryKey);
				parameter.setCustomParam("entity", "ap_finapbill");
				this.getView().showForm(parameter);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("暂无核销记录！", "ApFinCoreBillEdit_9", "fi-ap-formplugin", new Object[0]));
			}
		}
		// closedCallBack applies results that come back under the editinbulk action id; opening
		// the settings form needs no precondition.
		if ("editsettingsinbulk".equals(key)) {
			EditInBulkService editInBulkService = new EditInBulkService(getView(), getPluginName());
			editInBulkService.showEditSettingsInBulk();

		}
		if ("editinbulk".equals(key)) {
			// Bulk edit is offered only for tax-inclusive bills; the cast unboxes isincludetax, so
			// that field must hold a value.
			boolean includeTax = (Boolean) getModel().getValue("isincludetax");
			if (includeTax) {
				EditInBulkService editInBulkService = new EditInBulkService(getView(), getPluginName());
				editInBulkService.showEditInBulk();
			} else {
				getView().showMessage(ResManager.loadKDString("不含税场景暂不支持，标准产品充分调研后再支持。", "ApFinCoreBillEdit_20",
						"fi-ap-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * A copied bill takes the period flag from the current show parameter, then create4Copy resets
	 * its open amounts; the model is marked changed so the copy counts as unsaved.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		cacheIsPeriod();
		create4Copy();

		getModel().setDataChanged(true);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		cacheIsPeriod();
		// Loaded bills only get the exchange rate field enabled or disabled here; the stored rate
		// and amounts are left as they are.
		DynamicObject srcCurrency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject destCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		if (destCurrency == null || srcCurrency == null)
			return;
		long srcCurrencyId = srcCurrency.getLong("id");
		long destCurrencyId = destCurrency.getLong("id");
		// 本币和结算币种不同，汇率可编辑
		this.getView().setEnable(srcCurrencyId != destCurrencyId, "exchangerate");
	}

	/**
	 * Imported rows arrive without derived unit data, so every row with both a material and a
	 * measure unit gets its base unit, conversion rate and base quantity; rows whose material has
	 * no base unit are skipped. Example: quantity 3 and a rate of 12 give e_baseunitqty 36.
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// 计算基本单位、换算率、基本单位数量
		int entryRowCount = this.getModel().getEntryRowCount("detailentry");
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObject material = (DynamicObject) this.getModel().getValue("material", i);
			DynamicObject measureUnit = (DynamicObject) this.getModel().getValue("measureunit", i);
			if (material == null || measureUnit == null)
				continue;
			DynamicObject baseUnit = material.getDynamicObject("baseunit");
			if (baseUnit != null) {
				this.getModel().setValue("e_baseunit", baseUnit.getPkValue(), i);
				long baseUnitID = (Long) baseUnit.getPkValue();
				long measureUnitID = (Long) measureUnit.getPkValue();
				long materialID = (Long) material.getPkValue();
				BigDecimal quantity = (BigDecimal) this.getModel().getValue("quantity", i);
				// 基本单位和录入单位转换率
				BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
				if (convertRate != null && quantity != null) {
					this.getModel().setValue("e_unitconvertrate", convertRate, i);
					this.getModel().setValue("e_baseunitqty", quantity.multiply(convertRate), i);
				}
				// 不用换算设置1，基本单位数量=数量
				else {
					// When no rate is found or quantity is empty, the rate is written as 1 and the
					// base quantity copies quantity, which may itself be null.
					this.getModel().setValue("e_unitconvertrate", 1, i);
					this.getModel().setValue("e_baseunitqty", quantity, i);
				}
			}
		}
	}

	/**
	 * Keys are lowercased before matching; corebilltype has a click listener too but falls to the
	 * default branch here.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
		switch (key) {
		case "payeebanknum":
			assacctShowF7();
			break;
		case "corebillno":
			showCoreBillF7();
			break;
		default:
			break;
		}
	}

	/**
	 * Return data is routed by action id: assaccount fills the payee bank fields, coreBill hands
	 * the selection to ArApCorebillHelper for the detail entry, and editinbulk merges the
	 * bulk-edited rows.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String id = e.getActionId();
		Object returnData = e.getReturnData();
		switch (id) {
		case "assaccount":
			closeassaccountF7(returnData);
			break;
		case "coreBill":
			ArApCorebillHelper.closeCoreBillF7(this.getModel(), "detailentry", returnData);
			break;
		case "editinbulk":
			Map<String, Object> returnMap = (Map<String, Object>) returnData;
			// A null or empty map means the bulk edit form closed without results, so nothing is
			// merged.
			if (ObjectUtils.isEmpty(returnMap)) {
				return;
			}
			DynamicObjectCollection returnEntrys = (DynamicObjectCollection) returnMap.get("entrys");
			Map<String, List<Integer>> srcEntryRowMap = (Map<String, List<Integer>>) returnMap.get("srcEntryRowMap");
			EditInBulkService editInBulkService = new EditInBulkService(getView(), getPluginName());
			editInBulkService.returnFillParent(returnEntrys, srcEntryRowMap);

			// 计算金额
			calculateAmt(this.getModel(), -1);

			// 单据表头：最后一行分录金额计算
			DynamicObject basecurrency = (DynamicObject) this.getModel().getValue("basecurrency");
			// calculateAmt has already rewritten every row; calculateLastRow runs afterwards with
			// the exchange rate and the base currency's amount precision, and the header totals
			// are summed only after it so they include its changes.
			int localprecision = basecurrency.getInt("amtprecision");
			BigDecimal rate = (BigDecimal) getModel().getValue("exchangerate");
			editInBulkService.calculateLastRow(returnEntrys, srcEntryRowMap, rate, localprecision);
			// 计算表头金额
			calculatorHeadAmt();

			// Marks the page so afterBindData skips its full recalculation, which would otherwise
			// overwrite the merged amounts.
			this.getPageCache().put("iseditinbulk", "true");
			this.getView().updateView();
			break;
		default:
			break;
		}
	}

	/**
	 * writeoff is cancelled when verifyAccess rejects it, and billmodify is cancelled for bills
	 * FinapPremHelper reports as premium bills; every other operation passes through unchanged.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		if (Objects.equals("writeoff", key)) {// 冲销
			verifyAccess(args);
		} else if (Objects.equals("billmodify", key)
				&& FinapPremHelper.isFinPrem(this.getModel().getDataEntity())) {
			this.getView().showTipNotification(
					ResManager.loadKDString("质保金单据不能调整", "ApFinCoreBillEdit_11", "fi-ap-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}

	private void closeassaccountF7(Object returnData) {
		// Only the first selected row is used. Customer and supplier accounts are looked up among
		// the partner's bank entries by the selected entry key, users take their payee card from
		// er_payeer, and any other type reads bd_accountbanks; each branch writes payeebanknum and
		// bebank.
		String assacttype = this.getModel().getValue("asstacttype").toString();
		ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
		if (!ObjectUtils.isEmpty(returnColl)) {
			ListSelectedRow rowInfo = returnColl.get(0);
			Object entryKey = rowInfo.getEntryPrimaryKeyValue();
			Object pk = rowInfo.getPrimaryKeyValue();

			if (assacttype.equals("bd_customer") || assacttype.equals("bd_supplier")) {
				DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk, assacttype,
						"bankaccount,accountname,bank,name,entry_bank");
				DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");
				for (DynamicObject row : bankEntry) {
					// The entry key identifies which bank row of the partner was picked; the loop
					// returns at the first match and writes nothing when none matches.
					if (row.getPkValue().equals(entryKey)) {
						String actName = row.getLocaleString("accountname").getLocaleValue();
						if (!ApHelper.isEmpty(actName)) {
							actName = cutstomer.getLocaleString("name").getLocaleValue();
						}
						this.getModel().setValue("payeebanknum", row.getString("bankaccount"));
						this.getModel().setValue("bebank", row.getLong("bank.id"));
						return;
					}
				}
			} else if (assacttype.equals("bos_user")) {

				// 个人费用取个人单据绑卡，个人单据绑卡可能没有总行（但是报销段会必填）
				DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingle(pk, "er_payeer",
						"id,payerbank,payeraccount");
				if (!ObjectUtils.isEmpty(payeerInfo)) {
					this.getModel().setValue("payeebanknum", payeerInfo.getString("payeraccount"));
					this.getModel().setValue("bebank", payeerInfo.getLong("payerbank"));
				}

			} else {
				DynamicObject account = BusinessDataServiceHelper.loadSingle(pk, "bd_accountbanks",
						"id,bankaccountnumber,bank.id,bank.bebank");
				if (!ObjectUtils.isEmpty(account)) {
					this.getModel().setValue("payeebanknum", account.getString("bankaccountnumber"));
					this.getModel().setValue("bebank", account.getDynamicObject("bank.bebank").getPkValue());
				}
			}
		}
	}

	/**
	 * 供应商F7和个人费用F7单独处理，否则可以在F7中切换
	 */
	private void assacctShowF7() {
		// Passes the header asstact value to AsstactHelper together with the view and plugin name.
		DynamicObject basedata = (DynamicObject) this.getModel().getValue("asstact");
		AsstactHelper.assacctShowF7(basedata, getView(), getPluginName());
	}

	/**
	 * 单据类型决定展现哪些业务单据，且只有基础资料表
	 */
	private void showCoreBillF7() {
		// The core bill type of the focused detail row decides which bill list ArApCorebillHelper
		// opens.
		int currrow = this.getModel().getEntryCurrentRowIndex("detailentry");
		String corebilltype = (String) this.getModel().getValue("corebilltype", currrow);
		ArApCorebillHelper.showCoreBillF7(corebilltype, getView(), getPluginName());
	}

	/**
	 * Only the first entry of the change set is handled, so batch changes use its row index and
	 * values. Cases that return early also skip the InterTaxGTEHelper call at the end.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int index = changeData[0].getRowIndex();
		IDataModel m = this.getModel();
		switch (key) {
		case "org":
			orgF7Changed(newValue);
			break;
		case "currency":
			// Currency cannot be cleared: a null is replaced by the old value, and with no old
			// value nothing else is done.
			if (newValue == null) {
				m.setValue("currency", oldValue);
				return;
			}
			if (ObjectUtils.isEmpty(oldValue)) {
				return;
			}
			// Prices are cut to the new price precision only when it is lower, on every detail
			// row; for example precision 4 to 2 turns 12.3456 into 12.34 by RoundingMode.DOWN.
			int o = ((DynamicObject) oldValue).getInt("priceprecision");
			int n = ((DynamicObject) newValue).getInt("priceprecision");

			if (o > n) {
				for (int i = 0; i < this.getModel().getEntryRowCount("detailentry"); i++) {
					initPrice(this.getModel(), o, n, i);
				}
			}
			controlAmtFieldVisibility();
			setExchange(newValue, oldValue);
			break;
		case "exratedate":
			// A cleared rate date is replaced with the current time, and the handler returns
			// before fetching a rate.
			if (Objects.isNull(newValue)) {
				m.setValue("exratedate", new Date());
				return;
			}
			setExchange(newValue, oldValue);
			break;
		case "exratetable":
			// An emptied rate table is restored to the old value; a real change fetches the rate
			// again.
			if (!ObjectUtils.isEmpty(newValue)) {
				setExchange(newValue, oldValue);
			} else
				m.setValue("exratetable", oldValue);
			break;
		case "exchangerate":
			// A new rate recalculates every row and the header, because every local amount depends
			// on it.
			calculateAmt(m, -1);
			break;
		case "quantity":// 数量
			// Quantity, price, tax rate, discount rate, discount mode and tax-inclusive price all
			// recalculate the changed row through entryAmount, but only while changed is true, so
			// writes made during that calculation do not start another one.
			if (changed) {
				entryAmount(e, newValue, oldValue, index);
				calculateBaseQty();
			}
			// Whatever the guard state, the row's unverified quantity is reset to the full
			// quantity and the verified quantity is derived from the two.
			int i = changeData[0].getRowIndex();
			this.getModel().setValue("unverifyquantity", this.getModel().getValue("quantity", i), i);
			this.getModel().setValue("verifyquantity",
					((BigDecimal) this.getModel().getValue("quantity", i))
							.subtract((BigDecimal) this.getModel().getValue("unverifyquantity", i)),
					i);
			break;
		case "price":// 单价
			if (changed) {
				entryAmount(e, newValue, oldValue, index);
			}
			break;
		case "bizdate": // 业务日期
			bizDateChanged(e, newValue, oldValue);
			break;
		case "taxrate":// 税率
			if (changed) {
				entryAmount(e, newValue, oldValue, index);
			}
			break;

		case "discountrate": // 折扣率
			if (changed) {
				entryAmount(e, newValue, oldValue, index);
			}
			break;
		case "discountmode":
			if (changed) {
				entryAmount(e, newValue, oldValue, index);
			}
			break;
		// The local discount is the discount amount times the exchange rate, or times 1 when the
		// rate is empty.
		case "discountamount":
			// 折扣金额改变
			setEntryLocalAmt(index, newValue, "discountlocalamt");
			break;
		// Marking a row as a gift zeros its price and switches editability on the focused row
		// through entryAmountToZero.
		case "ispresent":
			// 是否赠品
			entryAmountToZero(index);
			break;
		case "asstact":// 核算维度F7字段变动时，同步字段核算维度名称-asstactname
			// 核算维度为个人费用/供应商时，付款号和付款账户银行同步
			asstactChanged(e, newValue);
			// 核算维度的结算方式带出结算类型
			String asstactType = (String) m.getValue("asstacttype");
			DynamicObject asstact = (DynamicObject) m.getValue("asstact");
			if (ObjectUtils.isEmpty(asstact))
				return;
			// After the payee fields are filled, the counterparty's own settlement type overwrites
			// the header settlementtype when the helper returns a non-zero id; that write then
			// runs the settlementtype case for the plan rows.
			long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
			if (asstactSettleTypeId == 0)
				return;
			m.setValue("settlementtype", asstactSettleTypeId);
			break;
		case "settlementtype":

			// 表头结算方式同步到计划行
			DynamicObject headSettleType = (DynamicObject) m.getValue("settlementtype");
			// Every plan row takes the header settlement type; an emptied header value leaves the
			// plan rows as they are.
			if (ObjectUtils.isEmpty(headSettleType))
				return;
			int planCount = m.getEntryRowCount("planentity");
			for (int j = 0; j < planCount; j++) {
				m.setValue("plansettletype", headSettleType.getLong("id"), j);
			}
			break;
		case "billstatus":
			fillToolBar();
			break;
		case "material": // 物料字段变更时
			materialChanged(changeData);
			break;
		case "measureunit": // 计量单位
			// 计算基本单位数量
			calculateBaseQty();
			break;
		case "verifyamount": // 已核销金额变动，同步未核销金额
			if (changed) {
				entryVerAmt(index, newValue, "e_unverifyamount");
			}
			break;
		case "e_unverifyamount": // 未核销金额变动，同步已核销金额
			if (changed) {
				entryVerAmt(index, newValue, "verifyamount");
			}
			break;
		case "unsettleamt": // 未结算金额变动，同步已结算金额、未锁定金额、未结算本币
			// Settled amount becomes row total minus unsettled amount, so a total of 1000 with 400
			// unsettled gives 600 settled; the unlocked amount copies the unsettled amount and its
			// local value is recomputed.
			if (changed) {
				entryVerAmt(index, newValue, "settledamt");
			}
			setLockamt(index, newValue, "unlockamt");
			setEntryLocalAmt(index, newValue, "unsettleamtbase");
			break;
		case "settledamt":
			// The reverse direction: unsettled becomes total minus settled, and the locked amount
			// and local settled amount follow the new settled value.
			if (changed) {
				entryVerAmt(index, newValue, "unsettleamt");
			}
			// 同步已锁定金额
			setLockamt(index, newValue, "lockedamt");
			// 同步已结算本币
			setEntryLocalAmt(index, newValue, "settledamtbase");
			break;
		case "e_pricetaxtotal": // 同步价税合计本币、未结算金额
			// 同步价税合计本币
			setEntryLocalAmt(index, newValue, "e_pricetaxtotalbase");
			// Writing unsettleamt runs its own case, which updates the settled, unlocked and local
			// unsettled amounts before the header is summed again.
			BigDecimal pricetaxtotal = (BigDecimal) newValue;
			// 同步未结算金额
			this.getModel().setValue("unsettleamt", pricetaxtotal, index);
			calculatorHeadAmt();
			break;

		case "e_amount": // 金额：同步更新金额本币、未核销金额
			setEntryLocalAmt(index, newValue, "e_amountbase");
			// Uses the changed row index, so the unverified amount of the row that changed is
			// updated.
			this.getModel().setValue("e_unverifyamount", newValue, index);
			calculatorHeadAmt();
			break;
		case "pricetaxtotal": // 表头价税合计
			// Header totals written by calculatorHeadAmt arrive here and get their local values as
			// amount times the exchange rate, or times 1 when the rate is empty.
			setHeadLocalAmt("pricetaxtotalbase", (BigDecimal) newValue);
			break;
		case "unsettleamount":
			setHeadLocalAmt("unsettleamountbase", (BigDecimal) newValue);
			break;
		case "amount":
			setHeadLocalAmt("amountbase", (BigDecimal) newValue);
			break;
		case "isincludetax": // 是否含税
			// isincludetax only switches which of price and pricetax can be edited; no amount is
			// recalculated here.
			changeIsIncludeTax((Boolean) newValue);
			break;
		case "pricetax": // 含税单价
			if (changed) {
				entryAmount(e, newValue, oldValue, index);
			}
			break;
		case "e_tax": // 税额
			// An edited tax recalculates the row through calculateAmt, so the calculator's tax
			// replaces the typed value unless isfx is set, in which case only the header is summed
			// again.
			calculateAmt(m, index);
			break;
		case "isfx":
			// 是否外币变化时，赠品行的金额字段不可编辑
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("detailentry");
			// Gift rows keep amount, tax and total locked whenever isfx changes, whatever its new
			// value.
			for (int j = 0; j < entrys.size(); j++) {
				if (entrys.get(j).getBoolean("ispresent")) {
					this.getView().setEnable(Boolean.FALSE, j,
							new String[] { "e_amount", "e_tax", "e_pricetaxtotal" });
				}
			}
			break;
		case "premiumamt":
			// Premium amount and premium rate convert into each other through premiumamtChanged
			// and premiumRateChanged, which use the changed flag to avoid converting back.
			premiumamtChanged(newValue);
			break;
		case "premiumrate":
			premiumRateChanged(newValue);
			break;
		default:
			break;
		}

		// InterCompanyTax
		InterTaxGTEHelper interTaxGTEHelper = new InterTaxGTEHelper(getView(), e);
		// Intercompany tax rows are handled for every property change that reaches this point.
		interTaxGTEHelper.propertyChanged_taxentry();
	}

	/**
	 * Recomputes the premium rate from the current premium amount when the header total changes:
	 * rate = premium × (100 ÷ total), with the quotient kept to 10 places. Example: premium 50 and
	 * total 1000 give 0.1 × 50 = 5, written as the string "5.00" by the #.00 format. A zero total
	 * sets both premium amount and rate to zero.
	 */
	private void premheadAmountChanged(BigDecimal newValue) {
		if (newValue.compareTo(BigDecimal.ZERO) != 0) {
			DecimalFormat df = new DecimalFormat("#.00");
			BigDecimal premiumAmt = (BigDecimal) this.getModel().getValue("premiumamt");
			BigDecimal premiumRate = premiumAmt
					.multiply(new BigDecimal(100).divide(newValue, 10, RoundingMode.HALF_UP));
			this.getModel().setValue("premiumrate", df.format(premiumRate));
		} else {
			this.getModel().setValue("premiumamt", BigDecimal.ZERO);
			this.getModel().setValue("premiumrate", BigDecimal.ZERO);
		}

	}

	/**
	 * 计算各字段金额
	 * 
	 * @param m
	 * @param index 行单据序号，-1计算所有行
	 */
	private void calculateAmt(IDataModel m, int index) {
		// Writes between beginInit and endInit do not raise change events, so the row writes run
		// without triggering other handlers; calculatorHeadAmt runs after endInit, so its header
		// writes do raise events and fill the local header totals.
		m.beginInit();
		// 计算本行
		if (index != -1) {
			// A single-row recalculation is skipped when isfx is set, while the all-rows branch
			// ignores isfx; the header is summed again in both cases.
			if (!(boolean) getModel().getValue("isfx"))
				calculatorEntryAmt(m, index);
		} else {// 计算所有行
			for (int i = 0; i < m.getEntryRowCount("detailentry"); i++) {
				calculatorEntryAmt(m, i);
			}
		}

		m.endInit();
		calculatorHeadAmt();
		// 更新视图
		IFormView v = this.getView();
		// The refreshed fields are the ENTRY fields of the changed row or of every row, every HEAD
		// field, and the PLANENTITY fields of every plan row.
		if (index != -1) {
			for (String e : ENTRY) {
				v.updateView(e, index);
			}
		} else {
			for (int i = 0; i < m.getEntryRowCount("detailentry"); i++) {
				for (String e : ENTRY) {
					v.updateView(e, i);
				}
			}
		}
		for (String h : HEAD) {
			v.updateView(h);
		}
		for (int i = 0; i < m.getEntryRowCount("planentity"); i++)
			for (String p : PLANENTITY)
				v.updateView(p, i);
	}

	/**
	 * 单价精度处理
	 * 
	 * @param m
	 * @param oldPriceprecision
	 * @param newPriceprecision
	 * @param currentRow
	 */
	private void initPrice(IDataModel m, int oldPriceprecision, int newPriceprecision, int currentRow) {
		// Only the price the user types is truncated: pricetax on tax-inclusive bills, price
		// otherwise. The write runs the matching propertyChanged case, which recalculates the row
		// while changed is true.
		boolean includeTax = (Boolean) m.getValue("isincludetax");
		if (includeTax) {
			BigDecimal oldtaxunitprice = (BigDecimal) m.getValue("pricetax", currentRow);
			m.setValue("pricetax", oldtaxunitprice.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
		} else {
			BigDecimal oldUnitprice = (BigDecimal) m.getValue("price", currentRow);
			m.setValue("price", oldUnitprice.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
		}
	}

	/**
	 * With changed true, converts a new premium amount into a percentage of the header total,
	 * clears changed so the premiumrate write does not convert back, and formats the rate with
	 * #.00; a zero total leaves the rate as read from the model. Every detail row then gets
	 * e_premiumrate set to that rate multiplied by 100, so a rate of 5 gives 500.
	 */
	private void premiumamtChanged(Object newValue) {
		BigDecimal premiumRate = (BigDecimal) this.getModel().getValue("premiumrate");
		if (newValue == null) {
			premiumRate = BigDecimal.ZERO;
		} else {
			if (changed) {
				changed = false;
				BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("pricetaxtotal");
				if (totalAmt.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal premiumAmt = (BigDecimal) newValue;
					DecimalFormat df = new DecimalFormat("#.00");
					premiumRate = premiumAmt.multiply(new BigDecimal(100).divide(totalAmt, 10, RoundingMode.HALF_UP));
					this.getModel().setValue("premiumrate", df.format(premiumRate));
				}
			}
			int detailEntryCount = this.getModel().getEntryRowCount("detailentry");
			for (int j = 0; j < detailEntryCount; j++) {
				this.getModel().setValue("e_premiumrate", premiumRate.multiply(new BigDecimal(100)), j);
			}
		}
	}

	/**
	 * Reverse direction: premium amount = total × rate ÷ 100, so a total of 1000 at rate 5 gives
	 * 50. Dividing by 100 always terminates, so BigDecimal.divide without a scale cannot throw
	 * here. A cleared rate sets the amount to 0, and nothing is computed while changed is false,
	 * which keeps premiumamtChanged's own rate write from converting back.
	 */
	private void premiumRateChanged(Object newValue) {
		if (newValue == null) {
			this.getModel().setValue("premiumamt", 0);
		} else if (changed) {// 比例变更反算质保金额
			Object totalAmt = this.getModel().getValue("pricetaxtotal");
			if (totalAmt != null) {
				BigDecimal priceTaxTotal = (BigDecimal) totalAmt;
				BigDecimal premiumRate = (BigDecimal) newValue;
				getModel().setValue("premiumamt", priceTaxTotal.multiply(premiumRate.divide(new BigDecimal(100))));
			}
		}
	}

	/**
	 * Looks up the rate for the bill currency, base currency, rate table and rate date through
	 * BaseDataHelper and writes it to exchangerate, whose case then recalculates every row. It
	 * returns early when the triggering value is unchanged or when the currency, base currency or
	 * rate table is empty. The rate field is enabled only when the two currencies differ, and a
	 * null rate is still written before the error is shown.
	 */
	private void setExchange(Object newValue, Object oldValue) {
		if (newValue != null && newValue.equals(oldValue)) {
			return;
		}
		DynamicObject srcCurrency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject destCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		DynamicObject exratetable = (DynamicObject) this.getModel().getValue("exratetable");
		Date exrateDate = (Date) getModel().getValue("exratedate");

		if (destCurrency == null || srcCurrency == null || exratetable == null)
			return;
		long srcCurrencyId = srcCurrency.getLong("id");
		long destCurrencyId = destCurrency.getLong("id");
		long exratetableId = exratetable.getLong("id");
		// 本币和结算币种不同，汇率可编辑
		this.getView().setEnable(srcCurrencyId != destCurrencyId, "exchangerate");
        BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(exratetableId, srcCurrencyId, destCurrencyId,
                exrateDate);
		getModel().setValue("exchangerate", exchangeRate);
		if (null == exchangeRate) {
			this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！",
					"ApFinCoreBillEdit_0", "fi-ap-formplugin", new Object[0]));
		}
	}

	/**
	 * 控制本位币字段是否可见
	 */
	private void controlAmtFieldVisibility() {
		// isCurrencyDifferent returns true, so this shows every field in defineLocalAmtFields;
		// afterBindData calls it after setLocalAmt, so for the fields both touch, this result is
		// the one that stays.
		boolean currencyDifferent = isCurrencyDifferent();
		this.getView().setVisible(currencyDifferent, defineLocalAmtFields().toArray(new String[0]));
	}

	/**
	 * 单据主币币别和本位币是否不一致
	 * 
	 * @return
	 */
	private boolean isCurrencyDifferent() {
		return true;
	}

	/**
	 * 定义本位币字段
	 * 
	 * @return
	 */
	private List<String> defineLocalAmtFields() {
		// Lists the local-currency fields of the header, the detail rows and the plan rows, as a
		// new list on each call.
		List<String> localAmtFields = new ArrayList<>();
		localAmtFields.add("pricetaxtotalbase");
		localAmtFields.add("amountbase");
		localAmtFields.add("unsettleamountbase");
		localAmtFields.add("e_amountbase");
		localAmtFields.add("e_pricetaxtotalbase");
		localAmtFields.add("settledamtbase");
		localAmtFields.add("unsettleamtbase");
		localAmtFields.add("planpricetaxloc");
		localAmtFields.add("plansettledlocamt");
		localAmtFields.add("unplansettlelocamt");
		localAmtFields.add("discountlocalamt");

		return localAmtFields;
	}

	/**
	 * 计算基本单位数量=数量*转换率
	 */
	private void calculateBaseQty() {

		IDataModel model = this.getModel();
		// Works on the focused detail row, not on the row in the change event. A missing
		// e_baseunit is filled from the material's base unit before the rate lookup; with no
		// measure unit, material or base unit it stops. When UnitConvertHelper returns no rate
		// nothing is written, so the earlier rate and base quantity stay.
		int rowIndex = model.getEntryCurrentRowIndex("detailentry");
		DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit", rowIndex);
		if (measureUnit == null) {
			return;
		}
		DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
		if (material == null) {
			return;
		}
		// 基本单位
		DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
		if (baseUnit == null) {
			baseUnit = material.getDynamicObject("baseunit");
			if (baseUnit != null)
				model.setValue("e_baseunit", baseUnit.getPkValue(), rowIndex);
		}
		if (baseUnit == null) {
			return;
		}
		long baseUnitID = (Long) baseUnit.getPkValue();
		long measureUnitID = (Long) measureUnit.getPkValue();
		long materialID = (Long) material.getPkValue();

		BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
		BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);
		if (convertRate != null) {
			// 单位换算率
			model.setValue("e_unitconvertrate", convertRate, rowIndex);
			// 基本单位数量=数量*转化率
			if (quantity != null) {
				// Example: a rate of 12 and quantity 3 give e_baseunitqty 36.
				model.setValue("e_baseunitqty", convertRate.multiply(quantity), rowIndex);
			}
		}

	}

	/**
	 * Runs once data is bound, for new, copied and loaded bills alike; with no organization on the
	 * bill it does nothing more.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (ObjectUtils.isEmpty(org)) {
			return;
		}
		// The helper is built once per form and then reused for later binds.
		if (init == null) {
			init = new InitHelper(org.getLong("id"), "ap_init");
		}
		boolean isBotpNew = this.isBotpNew();

		boolean isPeriod = isPeriod();

		// 录单还是外部
		String sourceBillType = this.getModel().getDataEntity().getString("sourcebilltype");
		// For bills created by pushing down from another bill, the period flag is forced to false
		// once initialization is finished, otherwise the model's isperiod is kept; the init checks
		// then run again with that flag.
		if (isBotpNew) {
			if (init.isFinishInit()) {
				isPeriod = false;
			} else {
				isPeriod = (Boolean) this.getModel().getValue("isperiod");
			}
			this.getModel().setValue("isperiod", isPeriod);
			verifyInit(isPeriod);

			// 源单为应付单时不重算金额
			if (!"ap_finapbill".equals(sourceBillType)) {
				// 批量编辑已填充金额时不重算
				String iseditinbulk = this.getPageCache().get("iseditinbulk");
				// The full recalculation is skipped when the source is another ap_finapbill, whose
				// amounts are kept, and after a bulk edit, whose merged amounts closedCallBack
				// already calculated.
				if (!"true".equals(iseditinbulk)) {
					IDataModel m = this.getModel();
					calculateAmt(m, -1);
				}
			}
		}
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		// Outside ADDNEW status the period flag is cached again and bizdate limits come from init:
		// period bills may not go past the date DateUtils.getLastDay derives from the start date,
		// while other bills may not precede the current date, or the start date when none is set.
		if (parameter.getStatus() != OperationStatus.ADDNEW) {
			cacheIsPeriod();
			// 根据当前状态的值来显示对应菜单
			fillToolBar();
			// 业务日期范围控制
			DateEdit bizdate = (DateEdit) getControl("bizdate");
			if ((Boolean) model.getValue("isperiod")) {
				Date startDate = init.getStartDate();
				bizdate.setMaxDate(DateUtils.getLastDay(startDate, 1));
			} else {
				Date currentDate = init.getCurrentDate();
				if (ObjectUtils.isEmpty(currentDate)) {
					currentDate = init.getStartDate();
				}
				bizdate.setMinDate(currentDate);
			}
			// 根据是否含税控制单价、含税单价可编辑
			changeIsIncludeTax((Boolean) this.getModel().getValue("isincludetax"));
			// Editability of the focused row follows its ispresent flag.
			this.setEntryEnable(!this.checkIsPresent());
		}
		// Local-currency fields are shown only when the two currencies differ;
		// controlAmtFieldVisibility later in this method may change that for the fields it lists.
		this.setLocalAmt();

		// 控制按钮置灰
		if ("ap_invoice".equals(sourceBillType)) {
			// Bills sourced from ap_invoice keep their rows: adding, deleting and moving entries
			// is disabled.
			IFormView view = this.getView();
			// 单据＞［新增分录］按钮
			view.setEnable(false, "newentry");
			// 单据＞［删除分录］按钮
			view.setEnable(false, "deleteentry");
			// 单据＞［上移分录］按钮
			view.setEnable(false, "moveentryup");
			// 单据＞［下移分录］按钮
			view.setEnable(false, "moveentrydown");
		}

		// Runs before writeOff, so writeOff's hiding of edit buttons overrides the status-based
		// toolbar for write-off bills.
		fillToolBar();
		// 非期初单据：冲销处理及字段锁定
		if (!isPeriod()) {
			writeOff(false);
			// Field locking is delegated to a handler chosen by source bill type, for non-period
			// bills only.
			IEnableHandler handler = EnableHandlerFactory.getHandler(sourceBillType, getView());
			handler.execute();
		}
		// 表头核算维度用于多态组件展示
		DynamicObject asstact = (DynamicObject) this.getModel().getValue("asstact");
		if (asstact != null) {
			// The counterparty's name is copied into asstactname for display; a cleared
			// counterparty leaves the name as it was.
			this.getModel().setValue("asstactname", asstact.getLocaleString("name"));
		}

		controlAmtFieldVisibility();

		// The premium due date may not precede the business date; the limit is set only when
		// bizdate has a value.
		Date billDate = (Date) this.getModel().getValue("bizdate");
		if (billDate != null) {
			DateEdit date_ = (DateEdit) getControl("premduedate");
			date_.setMinDate(billDate);
		}
		// Expense item becomes mandatory for bills of type BillTypeConsts.APFIN_OTR unless they
		// come from cas_recbill.
		if(isOtherPay()&&!"cas_recbill".equals(sourceBillType)) {
			BasedataEdit expenseItemEdit = (BasedataEdit) this.getControl("expenseitem");
			expenseItemEdit.setMustInput(true);
		}

	}
	/**
	 * True only when the bill type's id equals BillTypeConsts.APFIN_OTR; with no bill type it
	 * returns false.
	 */
	private boolean isOtherPay() {
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtypeid");
		if (billType == null) {
			return false;
		}
		return BillTypeConsts.APFIN_OTR.longValue() == (billType.getLong("id"));
	}


	/**
	 * The toolbar is rebuilt after submit, unsubmit, save, unaudit and audit, whether or not the
	 * operation succeeded.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("submit".equals(key) || "unsubmit".equals(key) || "save".equals(key) || "unaudit".equals(key)
				|| "audit".equals(key)) {
			// 根据当前状态的值来显示对应菜单
			fillToolBar();
		}
		if (Objects.equals(key, "save")) {
			// Saving a write-off bill applies the write-off button rules with isAfterOp true, so
			// bizdate and duedate are not reset, then refreshes this form, clears the dirty flag,
			// refreshes the parent view and calls sendFormAction for it.
			boolean isWrittenOff = (Boolean) this.getModel().getValue("iswrittenoff");
			if (isWrittenOff) {
				writeOff(true);
				this.getView().invokeOperation("refresh");
				this.getModel().setDataChanged(false);
				IFormView parentView = this.getView().getParentView();
				parentView.invokeOperation("refresh");
				this.getView().sendFormAction(this.getView().getParentView());
			}
		}
		// 转付款弹框
		if ("transpay".equals(key) && args.getOperationResult().isSuccess()) {
			// After a successful transpay, the ids of the bills that succeeded are passed to the
			// transferpaybill form, opened as a modal.
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("transferpaybill");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCustomParam("pkIds", args.getOperationResult().getSuccessPkIds());
			this.getView().showForm(fsp);
		}
		// Unaudit always reloads the bill so the form shows the stored state.
		if ("unaudit".equals(key)) {
			this.getView().invokeOperation("refresh");
		}
		// InterCompanyTax
		InterTaxGTEHelper interTaxGTEHelper = new InterTaxGTEHelper(getView(), key);
		interTaxGTEHelper.afterDoOperation();
	}

	/**
	 * Keeps at least one detail row: deleting the last row creates an empty one and skips the
	 * header sum; otherwise header totals are summed again over the remaining rows.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {

		int count = getModel().getEntryRowCount("detailentry");
		if (count < 1) {
			// 至少保留一行分录
			getModel().createNewEntryRow("detailentry");
			return;
		}
		// 计算表头
		calculatorHeadAmt();
	}

	/**
	 * 初始化新建模型分录
	 */
	private void createNewModel() {
		// Stops with an error and onlyExit set when there is no organization or when the
		// organization has no initialization start date, leaving the model without currency or
		// settlement defaults.
		IBillModel model = (IBillModel) this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		if (ObjectUtils.isEmpty(org)) {
			this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "ApFinCoreBillEdit_3",
					"fi-ap-formplugin", new Object[0]));
			onlyExit = true;
			return;
		}
		long orgId = (Long) org.getPkValue();
		if (init == null) {
			init = new InitHelper(orgId, "ap_init");
		}
		if (ObjectUtils.isEmpty(init.getStartDate())) {
			String msg = ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "ApFinCoreBillEdit_1",
					"fi-ap-formplugin",
					new Object[] {
							org.getLocaleString("name").getLocaleValue() });
			this.getView().showErrorNotification(msg);
			onlyExit = true;
			return;
		}
		boolean flag = true;
		boolean isPeriod = isPeriod();
		boolean isFinishInit = init.isFinishInit();
		// The period and non-period checks set the bizdate limits and defaults; a failed check
		// leaves onlyExit true, so fillToolBar hides the toolbar.
		if (isPeriod) {
			this.getModel().setValue("isperiod", true);
			flag = verify4Period(org, isFinishInit);
		} else {
			flag = verify4NoPeriod(org, isFinishInit);
		}
		onlyExit = !flag;
		if (flag) {
			// The organization fills payorg and purorg only when its fisbankroll or fispurchase
			// flag is set.
			if (org.getBoolean("fisbankroll")) {
				model.setValue("payorg", (Long) orgId);
			}
			if (org.getBoolean("fispurchase")) {
				model.setValue("purorg", (Long) orgId);

			}
			// New bills start in the standard currency on both sides, so the rate is fixed at 1
			// and the rate field stays locked until a currency change enables it.
			DynamicObject cur = init.getStandardCurrency();
			this.getModel().setValue("currency", cur.getPkValue());
			this.getModel().setValue("basecurrency", cur.getPkValue());
			this.getModel().setValue("exchangerate", 1);
			this.getView().setEnable(false, "exchangerate");
			this.getModel().setValue("exratetable", init.getExrateTable().getPkValue());
			// 设置默认结算方式
			long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
			// Plan row 0 gets the default settlement type as well; a result of 0 means none and
			// leaves both fields empty.
			if (settleTypeId != 0) {
				this.getModel().setValue("settlementtype", settleTypeId);
				this.getModel().setValue("plansettletype", settleTypeId, 0);
			}

			changeIsIncludeTax((boolean) this.getModel().getValue("isincludetax"));

			fillToolBar();
		}

	}

	/**
	 * Shared by copy, organization change and pushed-down bills: checks the organization like
	 * createNewModel but without the start-date check, runs verify4Period when isPeriod is true
	 * (marking the bill as period) or verify4NoPeriod otherwise, and stores the outcome in
	 * onlyExit. It returns false only for an empty organization or when verify4Period rejects an
	 * organization whose initialization is finished, since verify4NoPeriod always returns true.
	 */
	protected boolean verifyInit(boolean isPeriod) {
		boolean flag = true;
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (ObjectUtils.isEmpty(org)) {
			this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "ApFinCoreBillEdit_3",
					"fi-ap-formplugin", new Object[0]));
			flag = false;
		} else {

			long orgId = (Long) org.getPkValue();
			if (init == null) {
				init = new InitHelper(orgId, "ap_init");
			}

			boolean isFinishInit = init.isFinishInit();
			if (isPeriod) {
				this.getModel().setValue("isperiod", true);
				flag = verify4Period(org, isFinishInit);
			} else {
				flag = verify4NoPeriod(org, isFinishInit);
			}
		}
		onlyExit = !flag;
		return flag;
	}


	/**
	 * 复制单据的初始化
	 */
	private void create4Copy() {
		// Once the init checks pass, a copied bill's open amounts are reset to full: header
		// unsettled equals the price-tax total, local unsettled is that total times the rate, and
		// unverified equals the amount, while each row's unverified quantity and its unlocked,
		// unsettled and unverified amounts are reset likewise. Example: a row total of 1000 at
		// rate 7 gives unsettleamtbase 7000, with no rounding applied.
		IBillModel model = (IBillModel) this.getModel();
		if (verifyInit(isPeriod())) {

			DynamicObject currency = (DynamicObject) model.getValue("currency");
			DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
			if (null != currency && null != baseCurrency)
				this.getView().setEnable(currency.getLong("id") != baseCurrency.getLong("id"), "exchangerate");
			BigDecimal headTotalPriceTax = (BigDecimal) model.getValue("pricetaxtotal");
			BigDecimal headTotalPrice = (BigDecimal) model.getValue("amount");
			BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
			model.setValue("unsettleamount", headTotalPriceTax);
			// 表头未结算本币、未核销金额
			model.setValue("unsettleamountbase", (headTotalPriceTax.multiply(exchangerate)));
			model.setValue("unverifyamount", headTotalPrice);
			// 分录未锁定、未结算、未核销
			int count = model.getEntryRowCount("detailentry");
			for (int i = 0; i < count; i++) {
				BigDecimal entryTotalPriceTax = (BigDecimal) model.getValue("e_pricetaxtotal", i);
				BigDecimal entryamount = (BigDecimal) model.getValue("e_amount", i);
				BigDecimal quantity = (BigDecimal) model.getValue("quantity", i);
				model.setValue("unverifyquantity", quantity, i);
				model.setValue("unlockamt", entryTotalPriceTax, i);
				model.setValue("unlockamt", entryTotalPriceTax, i);
				model.setValue("unsettleamt", entryTotalPriceTax, i);
				// 本位币
				model.setValue("unsettleamtbase", (entryTotalPriceTax.multiply(exchangerate)), i);

				model.setValue("e_unverifyamount", entryamount, i);
			}
			fillToolBar();
		}
	}

	/**
	 * 根据是否含税控制单价、含税单价是否可编辑
	 * 
	 * @param enable 含税true，不含税false
	 */
	private void changeIsIncludeTax(boolean enable) {
		// Applies to every detail row: tax-inclusive bills edit pricetax and lock price, other
		// bills the reverse.
		int i = this.getModel().getEntryRowCount("detailentry");
		for (int r = 0; r < i; r++) {
			this.getView().setEnable(!enable, r, "price");
			this.getView().setEnable(enable, r, "pricetax");
		}
	}

	/**
	 * 组织变动触发
	 * 
	 * @param newValue
	 */
	private void orgF7Changed(Object newValue) {
		// The new value is not used; verifyInit reads the organization from the model and reuses
		// init if it already exists.
		verifyInit(isPeriod());
	}

	/**
	 * 本位币金额是否可见
	 */
	private void setLocalAmt() {
		// Local-currency fields are visible only when the bill currency differs from the base
		// currency; with either currency empty, visibility is left unchanged.
		DynamicObject srcCurrency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject destCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		if (destCurrency == null || srcCurrency == null)
			return;
		this.getView().setVisible(srcCurrency.getLong("id") != destCurrency.getLong("id"), "amountbase",
				"pricetaxtotalbase", "unsettleamountbase", "discountlocalamt", "e_amountbase", "e_pricetaxtotalbase",
				"unsettleamtbase", "settledamtbase", "planpricetaxloc", "unplansettlelocamt", "plansettledlocamt");
	}

	/**
	 * 设置表头本位币字段
	 * 
	 * @param headField 字段标识
	 * @param newValue  主币数据
	 */
	private void setHeadLocalAmt(String headField, BigDecimal newValue) {
		// Example: rate 7 and an amount of 100 set the local field to 700; the product is not
		// rounded here.
		BigDecimal rate = getExRate();
		this.getModel().setValue(headField, rate.multiply(newValue));
	}

	/**
	 * 获取汇率，为空时取1
	 * 
	 * @return
	 */
	private BigDecimal getExRate() {
		BigDecimal rate = (BigDecimal) this.getModel().getValue("exchangerate");
		if (rate == null) {
			rate = BigDecimal.ONE;
		}
		return rate;
	}

	/**
	 * 根据值联动分录/单据某(几)个金额合计字段
	 * 
	 * @param e
	 * @param newValue
	 * @param oldValue
	 * @param i
	 */
	private void entryAmount(PropertyChangedArgs e, Object newValue, Object oldValue, int i) {
		IDataModel m = this.getModel();
		// Clears the reentrancy flag so the property changes raised by calculateAmt below skip
		// their own entryAmount/entryVerAmt handling; it is set back to true once this edit has
		// been handled.
		changed = false;
		// 校验折扣率
		if (e.getProperty().getName().equals("discountrate") || e.getProperty().getName().equals("discountmode")) {

			// Discount checks run only for discountrate or discountmode edits. A negative rate
			// restores the old value and a rate above 100 in PERCENT mode resets it to zero, and
			// both stop without recalculating; NULL mode forces the rate to zero and then
			// recalculates. These writes happen while changed is false, so they start no second
			// recalculation.
			BigDecimal discountrate = (BigDecimal) m.getValue("discountrate", i);
			if (discountrate.compareTo(BigDecimal.ZERO) < 0) {
				getView().showMessage(
						ResManager.loadKDString("录入的数字不能为负数", "ApFinCoreBillEdit_4", "fi-ap-formplugin", new Object[0]));
				m.setValue("discountrate", oldValue, i);
				changed = true;
				return;
			} else if (DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("discountmode"))
					&& discountrate.compareTo(new BigDecimal(100)) > 0) {
				getView().showMessage(
						ResManager.loadKDString("录入的数字不能超过100", "ApFinCoreBillEdit_5", "fi-ap-formplugin", new Object[0]));
				m.setValue("discountrate", BigDecimal.ZERO, i);
				changed = true;
				return;

			} else if (DiscountModeEnum.NULL.getValue().equals(this.getModel().getValue("discountmode"))) {
				m.setValue("discountrate", BigDecimal.ZERO, i);
			}
		}
		calculateAmt(m, i);
		changed = true;
	}

	/**
	 * 判断当前行是否为赠品
	 *
	 * @return
	 */
	private boolean checkIsPresent() {
		// Reads the focused row, not a row the caller names; the cast needs ispresent to hold a
		// value.
		int i = this.getModel().getEntryCurrentRowIndex("detailentry");
		return (boolean) this.getModel().getValue("ispresent", i);
	}

	/**
	 * 计算分录行的含本币的含税金额，税额和无税金额
	 */
	private void calculatorEntryAmt(IDataModel m, int index) {
		// Tax-inclusive bills calculate from pricetax with TaxUnitPriceCalculator, others from
		// price with UnitPriceCalculator, both using quantity, tax rate, discount mode and rate at
		// the bill currency's amount precision; PriceLocalCalculator then converts with the
		// exchange rate at the base currency's precision. An empty bill currency shows a message
		// and leaves the row untouched.
		PriceLocalCalculator localCalculator = null;
		boolean includeTax = (Boolean) m.getValue("isincludetax");
		DynamicObject currency = (DynamicObject) m.getValue("currency");
		if (currency == null) {
			getView().showMessage(
					ResManager.loadKDString("结算币别值不能为空", "ApFinCoreBillEdit_12", "fi-ap-formplugin", new Object[0]));
			return;
		}
		// 主币精度
		int precision = currency.getInt("amtprecision");
		DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
		// 本币精度
		int localprecision = basecurrency.getInt("amtprecision");
		BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
		BigDecimal qty = (BigDecimal) m.getValue("quantity", index);
		BigDecimal taxRate = (BigDecimal) m.getValue("taxrate", index);
		String discountMode = (String) m.getValue("discountmode", index);
		BigDecimal discountRate = (BigDecimal) m.getValue("discountrate", index);
		IPriceCalculate calculator = null;
		if (includeTax) {
			BigDecimal taxUnitPrice = (BigDecimal) m.getValue("pricetax", index);
			calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision);
		} else {
			BigDecimal unitPrice = (BigDecimal) m.getValue("price", index);
			calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision);
		}
		localCalculator = new PriceLocalCalculator(calculator, rate, localprecision);
		// 主币、本币计算
		localCalculator.calculate();
		// 设定数值
		resetEntryProp(m, localCalculator, index);
	}

	/**
	 * 分录字段赋值
	 * 
	 * @param m
	 * @param localCalculator
	 */
	private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index) {
		// Writes every calculator result to the row and resets the open amounts to full:
		// unverified amount to the net amount, unlocked and unsettled amounts to the price-tax
		// total, and local unsettled to the local total. Inside calculateAmt's init block these
		// writes raise no change events.
		m.setValue("pricetax", localCalculator.getTaxunitprice(), index);
		m.setValue("actprice", localCalculator.getActunitprice(), index);
		m.setValue("actpricetax", localCalculator.getActtaxunitprice(), index);
		BigDecimal amount = localCalculator.getAmount();
		m.setValue("e_amount", amount, index);
		m.setValue("e_amountbase", localCalculator.getAmountlocal(), index);
		m.setValue("e_tax", localCalculator.getTax(), index);
		m.setValue("discountamount", localCalculator.getDiscountamount(), index);
		BigDecimal recamount = localCalculator.getPricetaxtotal();

		m.setValue("e_pricetaxtotal", recamount, index);
		BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
		m.setValue("e_pricetaxtotalbase", reclocalamt, index);
		m.setValue("e_unverifyamount", amount, index);
		m.setValue("unlockamt", recamount, index);
		m.setValue("unsettleamt", recamount, index);
		m.setValue("unsettleamtbase", reclocalamt, index);
		// 计算折扣本币金额
		m.setValue("discountlocalamt", localCalculator.getDiscountamountlocal(), index);
		// 计算本行的单价
		m.setValue("price", localCalculator.getUnitprice(), index);
	}

	/**
	 * 计算单据的金额合计字段，无税金额，未核销金额，未结算金额，本位币几个合计字段等
	 */
	protected void calculatorHeadAmt() {
		// 取行的未核销金额和未结算金额
		int count = this.getModel().getEntryRowCount("detailentry");
		// Sums eight row columns into the matching header fields; rows with e_amount 100 and 200,
		// for example, give amount 300. The header writes run the pricetaxtotal, amount and
		// unsettleamount cases, which fill local values. With no rows every sum is zero, which
		// also sets the premium fields to zero.
		BigDecimal sumunveramt = BigDecimal.ZERO;
		BigDecimal sumunsettleamt = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal taxAmount = BigDecimal.ZERO;
		BigDecimal pricetaxtotal = BigDecimal.ZERO;
		BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
		BigDecimal unsettleamtbase = BigDecimal.ZERO;
		BigDecimal amountbase = BigDecimal.ZERO;
		for (int i = 0; i < count; i++) {
			sumunveramt = sumunveramt.add((BigDecimal) this.getModel().getValue("e_unverifyamount", i));
			sumunsettleamt = sumunsettleamt.add((BigDecimal) this.getModel().getValue("unsettleamt", i));
			amount = amount.add((BigDecimal) this.getModel().getValue("e_amount", i));
			taxAmount = taxAmount.add((BigDecimal) this.getModel().getValue("e_tax", i));
			pricetaxtotal = pricetaxtotal.add((BigDecimal) this.getModel().getValue("e_pricetaxtotal", i));
			pricetaxtotalbase = pricetaxtotalbase.add((BigDecimal) this.getModel().getValue("e_pricetaxtotalbase", i));
			unsettleamtbase = unsettleamtbase.add((BigDecimal) this.getModel().getValue("unsettleamtbase", i));
			amountbase = amountbase.add((BigDecimal) this.getModel().getValue("e_amountbase", i));
		}

		// 设置表头未核销金额和未结算金额
		this.getModel().setValue("unverifyamount", sumunveramt);
		this.getModel().setValue("unsettleamount", sumunsettleamt);
		this.getModel().setValue("amount", amount);
		this.getModel().setValue("tax", taxAmount);
		this.getModel().setValue("pricetaxtotal", pricetaxtotal);
		this.getModel().setValue("pricetaxtotalbase", pricetaxtotalbase);
		this.getModel().setValue("unsettleamountbase", unsettleamtbase);
		this.getModel().setValue("amountbase", amountbase);
		// 设置附加质保金对应金额
		premheadAmountChanged(pricetaxtotal);

	}

	/**
	 * 业务日期字段变更
	 * 
	 * @param e
	 * @param newValue
	 * @param oldValue
	 */
	private void bizDateChanged(PropertyChangedArgs e, Object newValue, Object oldValue) {

	}

	/**
	 * 根据主币字段设置本币字段
	 * 
	 * @param index
	 * @param newValue
	 * @param entrykey
	 */
	private void setEntryLocalAmt(int index, Object newValue, String entrykey) {
		// Example: an amount of 400 at rate 7 gives a local value of 2800; an empty rate counts as
		// 1.
		BigDecimal rate = getExRate();
		this.getModel().setValue(entrykey, rate.multiply((BigDecimal) newValue), index);
	}

	/**
	 * 勾选赠品后，单价置0，相关金额字段不可编辑
	 * 
	 * @param row
	 */
	private void entryAmountToZero(int row) {
		// Editability follows the focused row's ispresent, while the price reset goes to the
		// changed row; the zero price runs the price case, which recalculates that row while
		// changed is true.
		IDataModel m = this.getModel();
		this.setEntryEnable(!checkIsPresent());
		m.setValue("price", (Object) BigDecimal.ZERO, row);

	}

	/**
	 * 核算维度变动
	 * 
	 * @param e
	 * @param newValue
	 */
	private void asstactChanged(PropertyChangedArgs e, Object newValue) {
		// A cleared counterparty clears its name and both payee account fields; otherwise
		// AsstactHelper's map supplies the account and bebank, and the name is copied from the
		// counterparty.
		if (newValue == null) {
			// 设置核算维度名称
			this.getModel().setValue("asstactname", (Object) null);
			// 清空付款账号

			this.getModel().setValue("payeebanknum", (Object) null);
			// 设置付款账户
			this.getModel().setValue("bebank", (Object) null);
		} else {
			DynamicObject asstact = (DynamicObject) newValue;
			Map<Object, Object> map = AsstactHelper.getaccbebankMap(asstact);
			// 设置付款账号
			this.getModel().setValue("payeebanknum", map.get("account"));
			// 设置付款账户
			this.getModel().setValue("bebank", map.get("bebank"));
			// 设置核算维度名称
			this.getModel().setValue("asstactname", asstact.get("name"));
		}
	}

	/**
	 * 根据单据状态填充按钮的可见及可编辑属性。
	 */
	private void fillToolBar() {
		// 先隐藏全部按钮
		this.getView().setVisible(false, "bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew",
				"bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher");
		// Every managed button is hidden first, so each call rebuilds visibility from the current
		// state; onlyExit stops after the hide. Saved bills show save, submit and delete;
		// submitted bills show submit and unsubmit, plus audit for non-period bills; audited bills
		// show voucher generation and, for non-period bills, unaudit. bar_track appears only on
		// non-period bills.
		if (onlyExit) {
			return;
		}

		if (!this.isPeriod()) {
			this.getView().setVisible(true, "bar_track");
		}
		String billStatus = this.getModel().getDataEntity().getString("billstatus");

		if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
			this.getView().setVisible(true, "bar_save", "bar_submit", "bar_del");
		} else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
			if (!(boolean) this.getModel().getValue("isperiod")) {
				this.getView().setVisible(true, "bar_submit", "bar_unsubmit", "bar_audit");
			} else {
				this.getView().setVisible(true, "bar_submit", "bar_unsubmit");
			}

		} else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
			this.getView().setVisible(true, "bar_generatevoucher");
			if (!(boolean) this.getModel().getValue("isperiod")) {
				this.getView().setEnable(true, "bar_unaudit");
				this.getView().setVisible(true, "bar_unaudit");
			}
		}
	}

	/**
	 * 物料变更后默认规格属性，基本单位带出不为空
	 * 
	 * @param data
	 */
	private void materialChanged(ChangeData[] data) {
		// 物料变化，单位也变
		int row = data[0].getRowIndex();
		// A new material sets the spec type from modelnum, makes its base unit both the measure
		// unit and the base unit with rate 1 so the base quantity equals quantity, and takes the
		// tax rate from the material; a cleared material clears the spec type and both units but
		// keeps the tax rate and quantities.
		Object propValue = data[0].getNewValue();
		if (propValue != null) {
			DynamicObject material = (DynamicObject) propValue;
			this.getModel().setValue("spectype", material.getString("modelnum"), row);
			// 基本单位
			if (material.getDynamicObject("baseunit") != null) {
				Object unitID = material.getDynamicObject("baseunit").getPkValue();
				IDataModel model = this.getModel();
				model.setValue("measureunit", unitID, row);
				model.setValue("e_baseunit", unitID, row);
				model.setValue("e_unitconvertrate", BigDecimal.ONE, row);
				model.setValue("e_baseunitqty", model.getValue("quantity", row), row);
			}
			// 税率:根据物料带出
			if (material.getDynamicObject("taxrate") != null) {
				Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
				IDataModel model = this.getModel();
				model.setValue("taxrateid", taxrateId, row);
			}
		} else {
			this.getModel().setValue("spectype", null, row);
			this.getModel().setValue("measureunit", null, row);
			this.getModel().setValue("e_baseunit", null, row);
		}

	}

	/**
	 * 核销金额变动
	 * 
	 * @param index    核销金额行数
	 * @param newValue 核销金额新值
	 * @param KEY      需要被更新的字段标识
	 */
	private void entryVerAmt(int index, Object newValue, String KEY) {
		// 被联动的字段不再进行变动事件处理
		this.changed = false;
		// The paired field is derived from the row's price-tax total: a total of 1000 with 300
		// verified gives 700 unverified. changed is cleared during the write so the paired field's
		// own case does not derive the original value back, and the header totals are summed
		// again.
		BigDecimal amt = (BigDecimal) this.getModel().getValue("e_pricetaxtotal", index);
		this.getModel().setValue(KEY, amt.subtract((BigDecimal) newValue), index);
		calculatorHeadAmt();
		this.changed = true;
	}

	/**
	 * 锁定金额变动
	 * 
	 * @param index
	 * @param newValue
	 * @param entrykey
	 */
	private void setLockamt(int index, Object newValue, String entrykey) {
		// Copies the value unchanged into the given lock field of the same row.
		this.getModel().setValue(entrykey, newValue, index);
	}

	/**
	 * 根据有赠品这个字段控制分录某些特定字段是否可编辑
	 */
	private void setEntryEnable(boolean enable) {
		// Applies to the focused detail row only; price, tax, discount, verification, lock and
		// settlement fields all share the one flag.
		int i = this.getModel().getEntryCurrentRowIndex("detailentry");
		this.getView().setEnable(enable, i, "price");
		this.getView().setEnable(enable, i, "e_pricetaxtotal");
		this.getView().setEnable(enable, i, "e_tax");
		this.getView().setEnable(enable, i, "actpricetax");
		this.getView().setEnable(enable, i, "e_noninvamount");
		this.getView().setEnable(enable, i, "discountrate");
		this.getView().setEnable(enable, i, "taxrate");
		this.getView().setEnable(enable, i, "pricetax");
		this.getView().setEnable(enable, i, "verifyamount");
		this.getView().setEnable(enable, i, "discountamount");
		this.getView().setEnable(enable, i, "verifyamount");
		this.getView().setEnable(enable, i, "e_unverifyamount");
		this.getView().setEnable(enable, i, "lockedamt");
		this.getView().setEnable(enable, i, "unlockamt");
		this.getView().setEnable(enable, i, "settledamt");
		this.getView().setEnable(enable, i, "unsettleamt");
	}

	/**
	 * 期初单据校验：组织已完成初始化时不能新增期初单据，否则按期初日期设置业务日期
	 * 
	 * @param org
	 * @param isFinishInit
	 * @return
	 */
	protected boolean verify4Period(DynamicObject org, boolean isFinishInit) {
		// Returns false with an error and every managed button hidden once the organization's
		// initialization is finished, because period bills can only be entered before that.
		boolean flag = true;
		if (isFinishInit) {
			// 提示已经初始化完成
			String msg = ResManager.loadKDString("组织：%s已经初始化完成，不能新增期初单据！", "ApFinCoreBillEdit_6",
					"fi-ap-formplugin", new Object[] {
							org.getLocaleString("name").getLocaleValue() });
			this.getView().showErrorNotification(msg);
			// 不显示保存、提交；
			hideAllButton();
			return false;
		}
		// The business date is capped at and defaulted to the date DateUtils.getLastDay derives
		// from the start date; the due date takes it only when empty.
		Date startDate = init.getStartDate();
		Date lastDay = DateUtils.getLastDay(startDate, 1);
		DateEdit bizdate = (DateEdit) this.getControl("bizdate");
		bizdate.setMaxDate(lastDay);
		this.getModel().setValue("bizdate", lastDay);

		if (EmptyUtils.isEmpty(this.getModel().getValue("duedate"))) {
			this.getModel().setValue("duedate", lastDay);
		}

		getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_submitandnew");
		return flag;
	}

	/**
	 * 非期初单据：按当前期间设置业务日期范围及默认值
	 * 
	 * @param org
	 * @param isFinishInit
	 * @return
	 */
	protected boolean verify4NoPeriod(DynamicObject org, boolean isFinishInit) {
		boolean flag = true;

		// Always returns true. The earliest business date is the current period date, or the start
		// date when none is set; bizdate becomes now when now is later than that date and that
		// date otherwise, and duedate takes the same value only when empty.
		Date currentDate = init.getCurrentDate();
		// 单据日期最小值为当前期初初始日期
		if (ObjectUtils.isEmpty(currentDate)) {
			currentDate = init.getStartDate();
		}
		DateEdit bizdate = (DateEdit) this.getControl("bizdate");
		// 业务日期不能早于当前期间
		bizdate.setMinDate(currentDate);
		// 业务日期默认为当前时间
		if (new Date().after(currentDate)) {
			this.getModel().setValue("bizdate", new Date());

			if (EmptyUtils.isEmpty(this.getModel().getValue("duedate"))) {
				this.getModel().setValue("duedate", new Date());
			}
		} else {
			this.getModel().setValue("bizdate", currentDate);

			if (EmptyUtils.isEmpty(this.getModel().getValue("duedate"))) {
				this.getModel().setValue("duedate", currentDate);
			}
		}
		getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit");
		return flag;
	}

	/**
	 * 冲销单据或已被冲销单据的按钮控制。 暂存的冲销单显示“保存”按钮
	 */
	private void writeOff(boolean isAfterOp) {
		// Does nothing unless the bill is a write-off bill or has already been written off.
		boolean isWriteOff = (Boolean) this.getModel().getValue("iswrittenoff");
		boolean hadWrittenOff = (Boolean) this.getModel().getValue("hadwrittenoff");

		if (!isWriteOff && !hadWrittenOff) {
			return;
		}
		IFormView view = this.getView();
		// 暂存单的主键为零

		long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
		// An unsaved bill shows the write-off save button and, when not called after an operation,
		// gets the current time as bizdate and as duedate if empty, written inside init so no
		// change handlers run.
		if (pkValue == 0) {
			view.setVisible(Boolean.TRUE, "bar_save4writeoff");
			if (!isAfterOp) {
				IDataModel model = this.getModel();
				// 初始化期间赋值，不触发值改变事件
				model.beginInit();
				model.setValue("bizdate", new Date());

				if (EmptyUtils.isEmpty(this.getModel().getValue("duedate"))) {
					model.setValue("duedate", new Date());
				}
				model.endInit();
			}

		} else {
			// 保存或者提交后，切换保存按钮
			view.setVisible(Boolean.FALSE, "bar_save4writeoff");
		}

		// Saved and unsaved write-off bills alike lose the edit, delete, submit and audit buttons
		// and keep close.
		view.setVisible(Boolean.FALSE, "bar_modify", "bar_del", "bar_del1", "bar_save", "bar_submit", "bar_unaudit",
				"bar_audit", "bar_unsubmit", "bar_more");
		view.setVisible(Boolean.TRUE, "bar_close");
		// 行删除按钮无法控制，增加enable方法
		view.setEnable(false, "newentry", "deleteentry", "moveentryup", "moveentrydown", "advconbaritemap",
				"advconbaritemap1", "moveentryup1", "moveentrydown1");
	}

	/**
	 * 隐藏所有按钮
	 */
	protected void hideAllButton() {
		// Hides the same buttons as fillToolBar except bar_track and bar_generatevoucher.
		getView().setVisible(Boolean.FALSE, "bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew",
				"bar_del",
				"bar_print", "bar_audit", "bar_unaudit");
	}

	/**
	 * Sets the isPeriod key to "false" first, then copies the isPeriod custom parameter when
	 * present, so a stale value never survives; the parameter must be a Boolean. The lifecycle
	 * handlers call it before anything reads isPeriod.
	 */
	protected void cacheIsPeriod() {
		getPageCache().put("isPeriod", "false");
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		if (parameter.getCustomParam("isPeriod") != null) {
			getPageCache().put("isPeriod", Boolean.toString((boolean) parameter.getCustomParam("isPeriod")));
		}

	}

	/**
	 * Reads only the page cache, so it returns false until cacheIsPeriod has stored "true".
	 */
	protected boolean isPeriod() {
		return "true".equals(getPageCache().get("isPeriod"));
	}

	private void verifyAccess(BeforeDoOperationEventArgs args) {
		// Reloads the saved bill from the database rather than using the form model, so the checks
		// see stored state.
		DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(),
				"ap_finapbill");
		if (FinapPremHelper.isFinPrem(finApBill)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("质保金单据不能冲销", "ApFinCoreBillEdit_13", "fi-ap-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		String verifyStatus;
		// Write-off goes ahead only when verifystatus equals "10"; any other status cancels with a
		// message to reverse verification first. Within that state it cancels for a bill that is
		// itself a write-off, for any row whose locked and settled amounts differ, for a bill
		// pushed to ap_liquidation, for any pushed ap_finapbill with istanspay set, and for
		// derived premium bills with such unequal rows.
		if ((verifyStatus = finApBill.getString("verifystatus")) != null && Objects.equals(verifyStatus, "10")) {
			if (finApBill.getBoolean("iswrittenoff")) {
				this.getView().showTipNotification(ResManager.loadKDString("冲销单据不允许再次冲销！", "ApFinCoreBillEdit_15",
						"fi-ap-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			DynamicObjectCollection entries = finApBill
					.getDynamicObjectCollection("detailentry");
			for (DynamicObject entry : entries) {
				BigDecimal lockedAmt = entry.getBigDecimal("lockedamt");
				BigDecimal settledAmt = entry.getBigDecimal("settledamt");
				// Example: locked 500 and settled 300 leave 200 in transit downstream, which
				// blocks the write-off; a null on either side skips the row.
				if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
					this.getView().showTipNotification(ResManager.loadKDString("下游单据处于在途状态，不允许冲销！",
							"ApFinCoreBillEdit_16", "fi-ap-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			// 查询单据下推关系，判断是否已进行清理
			Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills("ap_finapbill",
					Long.valueOf(finApBill.getLong("id")));
			Set<String> keySet = targetBills.keySet();
			// Liquidation is checked first; when present, the transfer check on pushed payable
			// bills is not reached.
			if (keySet.contains("ap_liquidation")) {
				this.getView().showTipNotification(ResManager.loadKDString("单据已进行过清理，不允许冲销！", "ApFinCoreBillEdit_17",
						"fi-ap-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			} else if (keySet.contains("ap_finapbill")) {
				// 查询单据下推的应付单据是否已转付
				HashSet<Long> apBillSet = targetBills.get("ap_finapbill");
				Iterator<Long> iterator = apBillSet.iterator();
				// Every pushed payable bill is checked for transfer to payment.
				while (iterator.hasNext()) {
					DynamicObject tarBill = BusinessDataServiceHelper.loadSingle(iterator.next(), "ap_finapbill",
							"istanspay");
					if (tarBill.getBoolean("istanspay")) {
						this.getView().showTipNotification(ResManager.loadKDString("单据已进行过转付，不允许冲销！",
								"ApFinCoreBillEdit_18", "fi-ap-formplugin", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			}
			List<DynamicObject> finprems = FinapPremHelper.gettargetFinPrem(finApBill);
			if (finprems != null && finprems.size() > 0) {
				// 查询质保金单据下游单据是否处于在途状态
				for (DynamicObject finprem : finprems) {
					DynamicObjectCollection prmentries = finprem
							.getDynamicObjectCollection("detailentry");
					for (DynamicObject entry : prmentries) {
						BigDecimal lockedAmt = entry.getBigDecimal("lockedamt");
						BigDecimal settledAmt = entry.getBigDecimal("settledamt");
						if (lockedAmt != null && settledAmt != null && lockedAmt.compareTo(settledAmt) != 0) {
							this.getView().showTipNotification(ResManager.loadKDString("下游质保金单据存在下游单据处于在途状态，不允许冲销！",
									"ApFinCoreBillEdit_19", "fi-ap-formplugin", new Object[0]));
							args.setCancel(true);
							return;
						}
					}
				}
			}
			return;
		}
		this.getView().showTipNotification(ResManager.loadKDString("冲销失败，请反核销后重试！", "ApFinCoreBillEdit_14",
				"fi-ap-formplugin", new Object[0]));
		args.setCancel(true);
	}
}
