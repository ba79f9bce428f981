/*
 * Handles shared field logic on a payable bill edit form. On property changes it recalculates the
 * header exchange rate, fills material defaults on detail rows, and fills payee bank data,
 * settlement type and payment currency from the accounting counterparty. Before a field posts
 * back, it rejects an empty currency, rate table or rate date and out-of-range discount rates by
 * cancelling the change and refreshing the control. Clicks on the bank account and core bill
 * number fields open pickers through AsstactHelper and ArApCorebillHelper, and closedCallBack
 * routes what they return by action id.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.helper.ApHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;

@Deprecated
public class FinBillBaseEdit extends AbstractBillPlugIn {
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first changed row of the change set is read.
		String key = e.getProperty().getName();
		// 获取字段变化的信息
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		IDataModel m = this.getModel();

		switch (key) {
			case "currency":
			case "exratetable":
			case "exratedate":
				calculaterate(newValue, oldValue);
				break;
			case "material":
				materialChanged(changeData);
				break;
			case "asstact":
				// Bank and name fields are refreshed first; then a cleared counterparty returns
				// here, leaving settlement type and payment currency as they were.
				asstactChanged(e, newValue);
				String asstactType = (String) m.getValue("asstacttype");
				DynamicObject asstact = (DynamicObject) m.getValue("asstact");
				if (ObjectUtils.isEmpty(asstact))
					return;
				// The counterparty's settlement type is looked up by type and id; 0 means none was
				// found, and then neither the settlement type nor the payment currency is changed.
				long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
				if (asstactSettleTypeId == 0)
					return;
				m.setValue("settlementtype", asstactSettleTypeId);
				setPaymentCurrency();
				break;
			default:
				break;
		}

	}

	// 根据供应商档案初始化收款币别
	private void setPaymentCurrency() {
		DynamicObject asstact = getModel().getDataEntity().getDynamicObject("asstact");
		if (ObjectUtils.isEmpty(asstact))
			return;
		// Only suppliers carry their own payment currency; any other counterparty type, or a
		// supplier whose paymentcurrency is 0, gets the bill currency as payment currency.
		String asstactType = asstact.getDataEntityType().getName();
		if(!("bd_supplier".equals(asstactType))){
			setPaymentCurrencywithCurrency();
			return;
		}
		Object asstactPk = asstact.getPkValue();
		DynamicObject asstactFieldValue = QueryServiceHelper
				.queryOne("bd_supplier", "paymentcurrency", new QFilter[]{new QFilter("id", "=", asstactPk)});
		long paymentCurrencyId = asstactFieldValue.getLong("paymentcurrency");
		if (paymentCurrencyId == 0) {
			setPaymentCurrencywithCurrency();
			return;
		}
		this.getModel().setValue("paymentcurrency", paymentCurrencyId);
	}

	// 收款币别 = 单据币别
	private void setPaymentCurrencywithCurrency() {
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		this.getModel().setValue("paymentcurrency", currency);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Keys are lowercased before matching, so the cases are written in lower case.
		String key = c.getKey().toLowerCase();
		switch (key) {
			case "payeebanknum"://客户账号
				assacctShowF7();
				break;
			case "corebillno":
				showCoreBillF7();
				break;
			default:
				break;
		}
	}

	// 查看核心单据详情
	private void showCoreBillF7() {
		// The core bill type comes from the focused detail row, so the picker matches the row the
		// user is on.
		int currrow = this.getModel().getEntryCurrentRowIndex("detailentry");
		String corebilltype = (String) this.getModel().getValue("corebilltype", currrow);
		ArApCorebillHelper.showCoreBillF7(corebilltype, this.getView(), getPluginName());
	}

	private void assacctShowF7() {
		DynamicObject basedata = (DynamicObject) this.getModel().getValue("asstact");
		AsstactHelper.assacctShowF7(basedata, this.getView(), getPluginName());
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		// 获取标识
		Control source = (Control) e.getSource();
		String key = source.getKey();
		Object value = e.getValue();
		int i = e.getRowIndex();

		switch (key) {
			case "discountrate":// 折扣率
				// Blank input is let through unchecked; any other text is parsed as a decimal and
				// checked for row i.
				if (value != null && !value.toString().trim().isEmpty())
					verifDiscount(new BigDecimal(value.toString().trim()), i, e);
				break;
			case "currency":
			case "exratetable":
			case "exratedate":
				// Clearing any of these three header fields is refused: the postback is cancelled
				// and the control is refreshed from the model's existing value.
				verifHeadNull(value, key, e);
				break;
			default:
				break;
		}
	}

	/**
	 * 表头币别，汇率类型，汇率日期非空校验
	 */
	private void verifHeadNull(Object value, String key, BeforeFieldPostBackEvent e) {
		if (value == null) {
			e.setCancel(true);
			this.getView().updateView(key);
		}
	}

	/**
	 * 折扣率处理
	 */
	private void verifDiscount(BigDecimal value, int i, BeforeFieldPostBackEvent e) {
		//负数不能录入
		if (value.compareTo(BigDecimal.ZERO) < 0) {
			// A negative rate is refused in every discount mode; for example -5 is cancelled and
			// that row's control refreshed.
			this.getView().showMessage(ResManager.loadKDString("录入的数字不能为负数",
					"FinBillBaseEdit_0", "fi-ap-formplugin", new Object[0]));
			e.setCancel(true);
			this.getView().updateView("discountrate", i);
			return;
		}
		//折扣类型为比率的时候，折扣率不能大于100
		if (DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("discountmode"))) {
			// The ceiling applies only in percent mode and excludes 100 itself: 100 passes and
			// 100.5 is cancelled, while 150 in any other mode is accepted.
			if (value.compareTo(new BigDecimal(100)) > 0) {
				this.getView().showMessage(ResManager.loadKDString("录入的数字不能超过100",
						"FinBillBaseEdit_1", "fi-ap-formplugin", new Object[0]));
				e.setCancel(true);
				this.getView().updateView("discountrate", i);
				return;
			}
		}
	}

	/**
	 * 核算对象变化处理 处理核算对象银行账户，收款单位名称
	 */
	private void asstactChanged(PropertyChangedArgs e, Object newValue) {
		// A cleared counterparty empties its name, account and bank. A new one takes account and
		// bank from AsstactHelper's map under the keys account and bebank, plus its own name.
		if (newValue == null) {
			this.getModel().setValue("asstactname", null);
			this.getModel().setValue("payeebanknum", null);
			this.getModel().setValue("bebank", null);
		} else {
			DynamicObject asstact = (DynamicObject) newValue;
			Map<Object, Object> map = AsstactHelper.getaccbebankMap(asstact);
			this.getModel().setValue("payeebanknum", map.get("account"));
			this.getModel().setValue("bebank", map.get("bebank"));
			this.getModel().setValue("asstactname", asstact.get("name"));
		}
	}

	/**
	 * 表头计算汇率
	 */
	private void calculaterate(Object newValue, Object oldValue) {
		// The arguments are not used; the rate is always computed from the current header
		// currency, base currency, rate table and rate date.
		DynamicObject srcCurrency = (DynamicObject) this.getModel().getValue("currency");
		DynamicObject destCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
		DynamicObject exratetable = (DynamicObject) this.getModel().getValue("exratetable");
		Date exrateDate = (Date) this.getModel().getValue("exratedate");

		// Nothing happens while currency, base currency or rate table is empty; the rate date may
		// be null and is passed on as is.
		if (destCurrency == null || srcCurrency == null || exratetable == null)
			return;

		long srcCurrencyId = srcCurrency.getLong("id");
		long destCurrencyId = destCurrency.getLong("id");
		long exratetableId = exratetable.getLong("id");

		// The rate stays editable only for a foreign currency; when both ids are equal the field
		// is locked.
		this.getView().setEnable(srcCurrencyId != destCurrencyId, new String[]{"exchangerate"});

		BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);

		// The looked-up rate is written even when null, which empties the field, and the user is
		// then told the rate is missing.
		this.getModel().setValue("exchangerate", exchangeRate);
		if (exchangeRate == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！",
					"FinBillBaseEdit_2", "fi-ap-formplugin", new Object[0]));
		}
	}

	/**
	 * 物料变化处理，带出计量单位,基本单位,换算率,规格型号,税率等信息
	 */
	private void materialChanged(ChangeData[] data) {
		// All updates go to the row the material changed on.
		int row = data[0].getRowIndex();
		// 新的物料
		Object propValue = data[0].getNewValue();
		if (propValue != null) {
			DynamicObject material = (DynamicObject) propValue;
			this.getModel().setValue("spectype", material.getString("modelnum"), row);
			// 默认计量单位,基本单位,换算率,基本数量
			if (material.getDynamicObject("baseunit") != null) {
				// The measuring unit and base unit both take the material's base unit, so the
				// conversion rate is 1 and the base quantity equals the row quantity; for example
				// 12 units gives 12 base units.
				Object unitID = material.getDynamicObject("baseunit").getPkValue();
				IDataModel model = this.getModel();
				// 计量单位默认基本单位
				model.setValue("measureunit", unitID, row);
				model.setValue("e_baseunit", unitID, row);
				model.setValue("e_unitconvertrate", BigDecimal.ONE, row);
				model.setValue("e_baseunitqty", model.getValue("quantity", row), row);
			}
			// 填充默认税率
			if (material.getDynamicObject("taxrate") != null) {
				Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
				IDataModel model = this.getModel();
				model.setValue("taxrateid", taxrateId, row);
			}
		} else {
			// Clearing the material empties spec, measuring unit and base unit only; tax rate,
			// conversion rate and base quantity keep their values.
			this.getModel().setValue("spectype", null, row);
			this.getModel().setValue("measureunit", null, row);
			this.getModel().setValue("e_baseunit", null, row);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String id = e.getActionId();
		Object returnData = e.getReturnData();
		// assaccount returns are handled by closeassaccountF7; coreBill returns go to
		// ArApCorebillHelper for the detailentry rows; other action ids are ignored.
		switch (id) {
			// 银行账号返回
			case "assaccount":
				closeassaccountF7(returnData);
				break;
			case "coreBill":
				ArApCorebillHelper.closeCoreBillF7(this.getModel(), "detailentry", returnData);
				break;
			default:
				break;
		}
	}

	// 核算对象对应的银行账号返回数据处理
	private void closeassaccountF7(Object returnData) {
		String assacttype = this.getModel().getValue("asstacttype").toString();
		// 回传银行
		ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
		// Only the first selected row is used; an empty selection leaves the fields unchanged.
		if (!ObjectUtils.isEmpty(returnColl)) {
			ListSelectedRow rowInfo = returnColl.get(0);
			// 列表选取的分录ID
			Object entryKey = rowInfo.getEntryPrimaryKeyValue();
			// 选取ID
			Object pk = rowInfo.getPrimaryKeyValue();
			// Customers and suppliers keep accounts in entry_bank rows, so the returned entry id
			// picks the row whose account and bank id are copied. bos_user counterparties are read
			// from er_payeer, and every other type from bd_accountbanks.
			if (assacttype.equals("bd_customer") || assacttype.equals("bd_supplier")) {
				DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk, assacttype,
						"bankaccount,accountname,bank,name,entry_bank");
				DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");
				for (DynamicObject row : bankEntry) {
					if (row.getPkValue().equals(entryKey)) {
						// 银行账号的名称
						String actName = row.getLocaleString("accountname").getLocaleValue();
						// 开户名(银行账号)
						if (!ApHelper.isEmpty(actName)) {
							actName = cutstomer.getLocaleString("name").getLocaleValue();
						}
						this.getModel().setValue("payeebanknum", row.getString("bankaccount"));
						this.getModel().setValue("bebank", row.getLong("bank.id"));
						break;
					}
				}
			} else if (assacttype.equals("bos_user")) {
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
	 * 新增数据处理
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A default settlement type of 0 means none is configured, so the field stays empty.
		long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
		if (settleTypeId == 0)
			return;
		this.getModel().setValue("settlementtype", settleTypeId);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}
}
