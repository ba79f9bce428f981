/*
 * Validates and completes each payment-bill record before import, working on the inherited data
 * map. It checks the org, payorg and business date, drops billstatus, defaults payment type and
 * biztype, and checks the payee type. It resolves the payee and currency by number or name,
 * settles the exchange rate, and then checks each entry and fills in its derived amounts and the
 * header totals. Every check reports a problem by throwing. The catch turns the message into an
 * import log entry and returns false, which rejects the record.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;

/**
 * 付款单导入插件
 */
@Deprecated
public class PaidBillImport extends ApAbstractImport{
	
	/**
	 * Created lazily with the row's orgId and reused for later rows of the same org, so
	 * the start date always comes from the row's own org.
	 */
	private InitHelper init = null;
	
	/**
	 * Holds the org id that init was built for; it is compared with each record's orgId to decide
	 * whether init must be rebuilt.
	 */
	private Object initOrgId = null;
	

	@SuppressWarnings("unchecked")
	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		super.beforeImportData(data, option, importlogs);
		
		try {
			//检查单据头公共字段
			super.checkOrg();
			//付款组织
			checkNull("payorg", ResManager.loadKDString("付款组织","PaidBillImport_0","fi-ap-formplugin",new Object[0]));
			//单据状态
			data.remove("billstatus");
			
			// A new InitHelper is built only when the org changes, so records for orgs A, A, B
			// create two helpers.
			if(init == null || !Objects.equals(initOrgId, orgId)) {
				init = new InitHelper(orgId, "ap_init");
				initOrgId = orgId;
			}
			//业务日期不能早于初始化日期
			checkDate("bizdate",ResManager.loadKDString("付款日期","PaidBillImport_1","fi-ap-formplugin",new Object[0]), true, null, init.getStartDate(), null);
			//默认付款单类型参数
			checkPaymentType();
			// biztype is always overwritten with "10", whatever the file gave.
			data.put("biztype", "10");
			//收款方类型
			checkEnum("payeetype",ResManager.loadKDString("收款方类型","PaidBillImport_2","fi-ap-formplugin",new Object[0]), false, new String[]{"bd_customer","bd_supplier","bos_user", "bos_org"},"bd_supplier");
			checkPayee();//收款方
			checkF7("currency",ResManager.loadKDString("结算币别","PaidBillImport_3","fi-ap-formplugin",new Object[0]), false, "CNY");
			JSONObject currencyData = (JSONObject)data.get("currency");
			Optional<DynamicObject> currencyOptional = getDynamicObjectByNumberOrName("bd_currency", currencyData, "id,number,name");//根据编码或名称获取数据库信息
			if(!currencyOptional.isPresent()) {
				throw new KDBizException(ResManager.loadKDString("结算币别信息不存在","PaidBillImport_10","fi-ap-formplugin",new Object[0]));
			}
			// Writing the stored number back means a currency given only by name leaves here with
			// its code.
			currencyData.put("number", currencyOptional.get().getString("number"));//更新结算币别编码
			// Must run before the entry loop, because checkEntryActAmount reads exchangerate from
			// data.
			checkExchangeRate(currencyOptional.get().getLong("id"));//检查汇率值
			checkF7("settletype",ResManager.loadKDString("结算方式","PaidBillImport_4","fi-ap-formplugin",new Object[0]), false, null);
			JSONArray entryList = (JSONArray) data.get("entry");
			// Entries are checked in order, and the first failing row rejects the whole record.
			for(int i = 0; i < entryList.size(); i++) {
				JSONObject entry = (JSONObject) entryList.get(i);
				checkEntryActAmount(entry, i);//检查付款金额
				checkEntryEnum("e_corebilltype",ResManager.loadKDString("核心单据类型","PaidBillImport_5","fi-ap-formplugin",new Object[0]),entry, i, false, new String[]{"pm_purorderbill"}, null);//核心单据类型
				//物料与费用项目不能同时录入
				if(entry.get("e_material") != null && entry.get("e_expenseitem") != null) {
					// The message shows the 1-based row number, so index 0 is reported as row 1.
					throw new KDBizException(String.format(ResManager.loadKDString("第%s行分录,物料与费用项目不能同时录入","PaidBillImport_9","fi-ap-formplugin",new Object[0]),(i+1)));
				}
			}
			
		}catch(Exception exc) {
			// Only the exception message reaches the import log.
			importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
			return false;
		}
		
		return true;
	}
		
	/**
	 * 默认付款单类型参数
	 */
	private void checkPaymentType() {
		JSONObject value = (JSONObject) data.get("paymenttype");
		// A default is added only when the file gave no payment type; if the cached record is not
		// found, paymenttype stays absent.
		if (value == null) {
			DynamicObject paymentType = BusinessDataServiceHelper.loadSingleFromCache(180908615723421696L,
					"cas_paymentbilltype", "number");
			if(paymentType != null) {
				value = new JSONObject();
				value.put("number", paymentType.get("number"));
				data.put("paymenttype", value);
			}
		}
	}
	
	/**
	 * 检查收款方信息
	 */
	private void checkPayee() {
		JSONObject value = (JSONObject) data.get("payee");
		//收款方为空时不处理
		if(value == null) {
			return;
		}	
		
		String payeeType = (String) data.get("payeetype");
		
		// Payee types outside these four are left unresolved and raise no error.
		if(Arrays.asList(new String[]{"bd_customer","bd_supplier","bos_user", "bos_org"}).contains(payeeType)){
			//按编码或名称查找收款方
			Optional<DynamicObject> payeeOptional = getDynamicObjectByNumberOrName(payeeType, value, "id,name,number");
			if(!payeeOptional.isPresent()) {
				throw new KDBizException(ResManager.loadKDString("收款信息不存在！","PaidBillImport_11","fi-ap-formplugin",new Object[0]));
			}
			// payeename is taken from the stored record, and the payee number is rewritten to the
			// stored code.
			data.put("payeename", payeeOptional.get().getString("name"));//将另一标识字段赋值
			value.put("number",payeeOptional.get().getString("number"));
			
		}
	}
	
	private void checkExchangeRate(long currencyId) throws ParseException {
		JSONObject currency = (JSONObject) data.get("currency");
		JSONObject baseCurrency = (JSONObject) data.get("basecurrency");
		// When the currency matches the base currency, the rate is forced to "1" and any rate in
		// the file is ignored.
		if(currency.get("number").equals(baseCurrency.get("number"))){
			data.put("exchangerate", "1");
			return;
		}
		
		BigDecimal value = parseBigDecimal(data.get("exchangerate"));
		
		//如果汇率为空则根据币别、本位币、组织、业务日期查询生效的汇率值
		if(BigDecimal.ZERO.compareTo(value) == 0) {
			String strValue = (String) data.get("bizdate");
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date bizDate = df.parse(strValue);
			
			BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currencyId, baseCurrencyId, orgId, bizDate);
			data.put("exchangerate", exchangeRate);
		}		
	}
	
	/**
	 * 检查付款金额
	 * @param entry
	 * @param seq
	 */
	private void checkEntryActAmount(JSONObject entry, int seq) {
		BigDecimal value = parseBigDecimal(entry.get("e_actamt"));
		if(value == null) {
			throw new KDBizException(ResManager.loadKDString("第“%s”行付款金额不能为空！","PaidBillImport_7","fi-ap-formplugin",new Object[]{(seq+1)}));
		}
		//本位币金额
		BigDecimal exchangeRate = parseBigDecimal(data.get("exchangerate"));
		// Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so 33.33 at rate 0.5 with precision 2
		// becomes 16.67.
		entry.put("e_localamt", value.multiply(exchangeRate).setScale(baseCurrencyPrecision, 4).toPlainString());
		// A new payment is fully open: unsettled and unlocked amounts equal the paid amount, and
		// locked and settled amounts are zero.
		entry.put("e_unsettledamt", entry.get("e_actamt"));
		entry.put("e_lockamt", "0");
		entry.put("e_unlockamt", entry.get("e_actamt"));
		entry.put("e_settledamt", "0");
		
		//最后一行时汇总整单付款金额、本位币金额
		if(seq == ((JSONArray) data.get("entry")).size()-1) {
			BigDecimal sumAmt = BigDecimal.ZERO;
			BigDecimal sumLocalAmt = BigDecimal.ZERO;
			
			JSONArray entryList = (JSONArray) data.get("entry");
			for(int i = 0; i < entryList.size(); i++) {
				JSONObject row = (JSONObject) entryList.get(i);
				BigDecimal actamt = parseBigDecimal(row.get("e_actamt"));
				BigDecimal localamt = parseBigDecimal(row.get("e_localamt"));
				sumAmt = sumAmt.add(actamt);
				sumLocalAmt = sumLocalAmt.add(localamt);
			}
			
			data.put("actpayamt", sumAmt.toPlainString());
			data.put("localamt", sumLocalAmt.toPlainString());
		}
	}
		
}
