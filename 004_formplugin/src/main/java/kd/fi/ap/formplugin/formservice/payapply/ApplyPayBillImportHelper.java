/*
 * Runs the import hooks for payment apply bills. Before each row loads, it drops bill status and
 * source-link fields from the header, drops core-bill and locked-amount fields from each entry,
 * and checks each entry's apply amount against its payable amount. After the row is in the model,
 * it fills empty currency, rate-table and exchange-rate values from the apply organization's init
 * settings. It then converts each entry's apply and approved amounts into settlement-currency
 * amounts and sums the entries into the header. The after-import steps read everything from the
 * model, so they rely on the imported values already being set there.
 */
package kd.fi.ap.formplugin.formservice.payapply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.util.EmptyUtils;

public class ApplyPayBillImportHelper extends AbstractBillImport {
	
	private QuotationHelper quotationHelper;
	
	/**
	 * This model-only constructor leaves the view unset.
	 */
	public ApplyPayBillImportHelper(IDataModel model,IPageCache pageCache){
		this.model = model;
		this.pageCache = pageCache;
	}
	
	public ApplyPayBillImportHelper(IFormView view,IPageCache pageCache){
		this.view = view;
		this.model = view.getModel();
		this.pageCache = pageCache;
	}
	
	/**
	 * Creates the helper on the first call and returns that same instance afterwards.
	 */
	private QuotationHelper getQuotationHelper() {
		if(quotationHelper==null) {
			quotationHelper = new QuotationHelper();
		}
		return quotationHelper;
	}
	
	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
	}
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		
		Map<String, Object> sourceData = e.getSourceData();
		removeNoAssignField(sourceData, new String[] {"billstatus","sourcebilltype","sourcebillid"});
		List<Object> entryList = null;
		// With no entry key, entryList stays null and the per-entry checks are skipped.
		if(sourceData.get("entry")!=null) {
			entryList = (List<Object>) sourceData.get("entry");
		}
		if(entryList!=null) {
			for(int i = 0 ; i < entryList.size(); i++) {
				Map<String,Object> entry = (Map) entryList.get(i);
				removeNoAssignField(entry, new String[] {"e_corebilltype","e_corebillno","e_corebillentryseq","lockedamt"});
				// The loop index starts at zero, so the messages report index+1; for example,
				// index 0 is shown as row 1.
				checkApplyandPayAmt(entry,i);
				
			}
		}
		
		
	}
	
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		// Without an apply organization no init settings can be looked up, so currency defaults
		// and amount calculations are skipped.
		DynamicObject org = (DynamicObject) model.getValue("applyorg");
		if(ObjectUtils.isEmpty(org)) 
			return;
		Long orgPk = (Long) org.getPkValue();
		// InitHelper objects are cached per organization id in the inherited initMap, so later
		// rows for the same organization reuse one instance.
		init = (InitHelper) initMap.get(orgPk);
		if(ObjectUtils.isEmpty(init)) {
			init = new InitHelper(orgPk,"ap_init");
			initMap.put(orgPk, init);
		}
		
		if (ObjectUtils.isEmpty(init)) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("组织: %s没有进行初始化设置，请维护！", "ApplyPayBillImportHelper_0", "fi-ap-formplugin"), org.getString("name")));
		}
		// The order matters: createByInit sets the currencies, quotation and rate;
		// setCalculatorAmt reads them to fill entry settlement amounts; setHeadAmt then sums those
		// entry amounts.
		createByInit(sourceData);
		setCalculatorAmt();
		setHeadAmt();
		
		
	}
	
	
	
	/**
	 * Rows missing either amount are not checked. Otherwise the apply amount must be nonzero, have
	 * the same sign as the pay amount, and not exceed it in magnitude, unless the pay amount is
	 * zero. For example, apply 120 with pay 100 fails; apply -80 with pay -100 passes; apply 50
	 * with pay 0 passes.
	 */
	private void checkApplyandPayAmt(Map entry,int index) {
		BigDecimal applyAmt = getEntryBigDecimal(entry,"e_applyamount");
		BigDecimal payAmt = getEntryBigDecimal(entry,"e_payamount");
		if(applyAmt==null || payAmt==null) {
			return;
		}else {
			if(applyAmt.compareTo(BigDecimal.ZERO)==0) {
				throw new KDBizException(ResManager.loadKDString("分录第%s行：申请金额不允许为0！", "ApplyPayBillImportHelper_1", "fi-ap-formplugin", new Object[] {index+1}));
			}
			// A negative product means the signs differ, while a zero pay amount gives a product
			// of 0 and passes this check.
			if(applyAmt.multiply(payAmt).compareTo(BigDecimal.ZERO) < 0) {
				throw new KDBizException(ResManager.loadKDString("分录第%s行：应付金额、申请金额需方向相同！", "ApplyPayBillImportHelper_2", "fi-ap-formplugin", new Object[] {index+1}));
			}
			if (payAmt.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}else if (applyAmt.abs().compareTo(payAmt.abs()) > 0){
				if (payAmt.compareTo(BigDecimal.ZERO) > 0){
					throw new KDBizException(ResManager.loadKDString("分录第%s行：申请金额应>0且≤应付金额！", "ApplyPayBillImportHelper_3", "fi-ap-formplugin", new Object[] {index+1}));
				} else {
					throw new KDBizException(ResManager.loadKDString("分录第%s行：申请金额应<0且≥应付金额！", "ApplyPayBillImportHelper_4", "fi-ap-formplugin", new Object[] {index+1}));					
				}
			}
		}
		
	}
	
	
	
	private void createByInit(Map data) {
		
		// Only empty values are filled from the organization's standard currency and rate table,
		// so imported values are kept.
		DynamicObject cur = init.getStandardCurrency();
		if(ObjectUtils.isEmpty(model.getValue("paycurrency")))
			model.setValue("paycurrency", cur.getPkValue());
		if(ObjectUtils.isEmpty(model.getValue("settlecurrency")))
			model.setValue("settlecurrency", cur.getPkValue());
		if(ObjectUtils.isEmpty(model.getValue("exratetable")))
			model.setValue("exratetable", init.getExrateTable().getPkValue());
		
		
		DynamicObject payCurrency = (DynamicObject) model.getValue("paycurrency");
		DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
		// When the pay and settlement currencies are equal, no lookup is needed and the rate is
		// fixed at 1 with quotation "0".
		if (!ObjectUtils.isEmpty(payCurrency) && !ObjectUtils.isEmpty(settleCurrency)
				&& payCurrency.getPkValue().equals(settleCurrency.getPkValue())) {
			model.setValue("exchangerate", 1);
			model.setValue("quotation", "0");
		}else {
			// The rate from the source row is passed on so it can override the looked-up rate.
			Object exchangeRate = data.get("exchangerate");
			getExchangeRate(exchangeRate);
		}
	}
	
	/**
	 * Looks up the quote type and rate by table, currency pair and exratedate, mapping quoteType
	 * true to quotation "1". A nonempty source rate then replaces the looked-up rate, but the
	 * looked-up quotation stays. If the lookup returns null and there is no source rate, the model
	 * keeps its existing values.
	 */
	private void getExchangeRate(Object srcExrate) {
		DynamicObject srcCurrency = (DynamicObject) model.getValue("paycurrency");
		DynamicObject destCurrency = (DynamicObject) model.getValue("settlecurrency");
		DynamicObject exrateTable = (DynamicObject) model.getValue("exratetable");
		
		long srcCurrencyId = srcCurrency.getLong("id");
		long destCurrencyId = destCurrency.getLong("id");
		long exrateTableId = exrateTable.getLong("id");
		
		Date exrateDate = (Date)model.getValue("exratedate");
		
		// 获取 报价类型 及 汇率
		Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(
				exrateTableId, srcCurrencyId, destCurrencyId, exrateDate);
		if (exrateMap != null) {
			boolean quoteType = (boolean) exrateMap.get("quoteType");
			String quotation = quoteType?"1":"0";
			model.setValue("quotation", quotation);
			Object  exchangeRate = exrateMap.get("exchangeRate");
			model.setValue("exchangerate", (BigDecimal)exchangeRate);
		}
		if (!EmptyUtils.isEmpty(srcExrate)) {
			model.setValue("exchangerate", srcExrate);
		}
	}
	
	
	/**
	 * Quotation "1" divides by the rate and anything else multiplies, rounding HALF_UP to the
	 * settlement currency's amtprecision. For example, apply 100 at rate 7 with precision 2 gives
	 * 700.00 under quotation "0" and 14.29 under "1".
	 */
	private void setCalculatorAmt() {
		BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
		String quotation = (String) model.getValue("quotation");
		// A zero rate forces the multiply branch, which avoids division by zero; the settlement
		// amounts then come out as zero.
		if(exchangeRate.compareTo(BigDecimal.ZERO)==0) {
			quotation = "0";
		}
		DynamicObject destCurrency = (DynamicObject) model.getValue("settlecurrency");
		
		int localprecision = destCurrency.getInt("amtprecision");
		
		DynamicObjectCollection entry = model.getEntryEntity("entry");
	 	for(int i = 0; i < entry.size(); i++) {
	 		BigDecimal  e_applyAmount = (BigDecimal) model.getValue("e_applyamount",i);
	 		BigDecimal  e_approvedAmt = (BigDecimal) model.getValue("e_approvedamt",i);
	 		// A zero approved amount falls back to the apply amount, both in the model and in the
	 		// local value used for conversion.
	 		if(e_approvedAmt.compareTo(BigDecimal.ZERO)==0) {
		 		e_approvedAmt = e_applyAmount;
		 		model.setValue("e_approvedamt",e_applyAmount,i );
		 	}
	 		BigDecimal localApplyAmount;
	 		BigDecimal LocalApprovedAmt;
		 	if ("1".equals(quotation)) {
		 		localApplyAmount=e_applyAmount.divide(exchangeRate,localprecision,RoundingMode.HALF_UP);
		 		LocalApprovedAmt=e_approvedAmt.divide(exchangeRate,localprecision,RoundingMode.HALF_UP);
			} else {
				localApplyAmount = e_applyAmount.multiply(exchangeRate).setScale(localprecision,
						RoundingMode.HALF_UP);
				LocalApprovedAmt = e_approvedAmt.multiply(exchangeRate).setScale(localprecision,
						RoundingMode.HALF_UP);
			}
		 	model.setValue("e_appseleamount", localApplyAmount,i);
		 	model.setValue("e_approvedseleamt", LocalApprovedAmt,i);
	 	}
	}
	
	/**
	 * Recomputes the four header totals from the entries, overwriting any imported header values.
	 */
	private void setHeadAmt() {
		DynamicObjectCollection entry = model.getEntryEntity("entry");
		BigDecimal applyamount = BigDecimal.ZERO;
		BigDecimal appseleamount = BigDecimal.ZERO;
		BigDecimal approvalamount = BigDecimal.ZERO;
		BigDecimal aprseleamount = BigDecimal.ZERO;
		
	 	for(int i = 0; i < entry.size(); i++) {
	 		applyamount = applyamount.add((BigDecimal) model.getValue("e_applyamount",i));
	 		appseleamount = appseleamount.add((BigDecimal) model.getValue("e_appseleamount",i));
	 		approvalamount = approvalamount.add((BigDecimal) model.getValue("e_approvedamt",i));
	 		aprseleamount = aprseleamount.add((BigDecimal) model.getValue("e_approvedseleamt",i));
	 		Object settlementtype = model.getValue("e_settlementtype",i);
			// Rows from import may have an empty settlement type; such rows get
			// the default.
			if(ObjectUtils.isEmpty(settlementtype) && ((IBillModel)model).isFromImport()) {//来自导入的数据可能是空的
				model.setValue("e_settlementtype", kd.fi.ap.helper.BaseDataHelper.getDefaultSettleType(),i);
			}
	 	}
	 	
	 	model.setValue("applyamount", applyamount);
	 	model.setValue("appseleamount", appseleamount);
	 	model.setValue("approvalamount", approvalamount);
	 	model.setValue("aprseleamount", aprseleamount);
		
	}

}
