/*
 * Checks the bills under validation against the purchase order, purchase contract or outsourcing
 * purchase order lines that their entry rows point to. It adds a message when the accumulated
 * estimated-payable price-tax total or base quantity for a core line exceeds that line's limit.
 * validate first reads two control switches into the instance flags. queryCoreBill then fetches
 * each referenced core line's limits from the scmc services. getCtrlBillInfo sums the current rows
 * and the saved ap_busbill rows per core line, organization and supplier. doValidate compares each
 * sum with its limit row by row. Adjusting, revaluation and 114-1 business-type bills are skipped
 * at every stage.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.CoreBillInfo;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;

public class BusPaymentSecurityAuditValidator extends AbstractExecControlValidator {

	private static final Log logger = LogFactory.getLog(BusPaymentSecurityAuditValidator.class);
	/**
	 * Only initValidataLevel sets these flags, and it only ever sets them to true. validate must
	 * call it before either flag is read.
	 */
	private boolean isValidataQty;
	private boolean isValidataAmt;

	@Override
	public Set<String> preparePropertys() {
		return new HashSet<>(16);
	}

	@Override
	public void validate() {
		// 1、执行前校验
		initValidataLevel();
		// When both switches are off, no query or service call is made.
		if (!(isValidataQty || isValidataAmt)) {
			logger.info("execcontrol is disable");
			return;
		}
		// 2、读取业务单据信息
		Map<String, CoreBillInfo> coreBillInfoMap = queryCoreBill();
		// 3、根据业务规则处理
		Map<String, CoreBillInfo> coreBillInfoGroupByOrg = getCtrlBillInfo(coreBillInfoMap);
		// 4、校验并处理结果
		doValidate(coreBillInfoGroupByOrg);
	}

	private void doValidate(Map<String, CoreBillInfo> coreBillInfoGroupByOrg) {
		// Empty when no referenced core line passed the currency check or none was returned by the
		// services.
		if (coreBillInfoGroupByOrg.size() == 0) {
			return;
		}
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			String billNo = bill.getString("billno");
			String bizTypeNum = bill.getString("biztype.number");
			// Same exclusion as in queryCoreBill and getCtrlBillInfo, so no key was ever built for
			// these bills.
			if (bill.getBoolean("isadjust") || bill.getBoolean("isrevaluation") || "114-1".equals(bizTypeNum)) {
				continue;
			}
			Long orgId = bill.getLong("org.id");
			Long supplierId = bill.getLong("asstact.id");
			boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("corebillid");
				Long coreBillEntryId = row.getLong("corebillentryid");
				// Rows not linked to a core bill line cannot be controlled.
				if (coreBillId == 0 || coreBillEntryId == 0) {
					continue;
				}
				String coreBillType = row.getString("e_corebilltype");
				// Stays null for any core bill type other than the three named ones.
				String coreBillName = null;
				if ("pm_purorderbill".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("采购订单", "BusPaymentSecurityAuditValidator_0",
							"fi-ap-opplugin", new Object[] {});
				} else if ("conm_purcontract".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("采购合同", "BusPaymentSecurityAuditValidator_1",
							"fi-ap-opplugin", new Object[] {});
				} else if ("sctm_scpo".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("委外采购订单", "BusPaymentSecurityAuditValidator_2",
							"fi-ap-opplugin", new Object[] {});
				}
				// Must match the key built in getCtrlBillInfo. For example, core bill 10, entry
				// 20, org 3 and supplier 7 give "10_20_3_7". Every row sharing that key is checked
				// against the same combined sum, so each such row gets its own message.
				String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
				CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
				if (info == null) {
					continue;
				}
				// 金额控制
				if (isValidataAmt && !info.isAllowOverPay() && info.getCoreBillAmt().compareTo(info.getSumAmt()) < 0) {
					String message = String.format(
							ResManager.loadKDString(
									"单据编号%1$s：物料明细第%2$s行，按%3$s查询的暂估应付单累计应付金额，超过%3$s价税合计，请检查。",
									"BusPaymentSecurityAuditValidator_3", "fi-ap-opplugin", new Object[] {}),
							billNo, row.getInt("seq"), coreBillName);
					addMessage(data, message);
				}
				// 基本数量控制
				if (isValidataQty && !isAmtBase && info.getCoreBaseQtyUp().compareTo(info.getSumBaseQty()) < 0) {
					String message = null;
					// Contract rows get contract-specific wording, and other types put the core
					// bill name into the message.
					if ("conm_purcontract".equals(coreBillType)) {
						message = String.format(ResManager.loadKDString(
								"单据编号%1$s：物料明细第%2$s行，按采购合同查询的暂估应付单累计基本数量，超过采购合同基本数量，请检查。", "BusPaymentSecurityAuditValidator_4",
								"fi-ap-opplugin", new Object[] {}), billNo, row.getInt("seq"));
					} else {
						message = String.format(ResManager.loadKDString(
								"单据编号%1$s：物料明细第%2$s行，按%3$s查询的暂估应付单累计基本数量，超过%3$s收货上限基本数量，请检查。",
								"BusPaymentSecurityAuditValidator_5", "fi-ap-opplugin", new Object[] {}),
								billNo, row.getInt("seq"), coreBillName);
					}
					addMessage(data, message);
				}
			}
		}
	}

	private Map<String, CoreBillInfo> getCtrlBillInfo(Map<String, CoreBillInfo> coreBillInfo) {
		// Keyed by core bill, core entry, organization and supplier ids, so the same core line
		// used under a different org or supplier is summed separately.
		Map<String, CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<String, CoreBillInfo>(16);
		// 如果业务单都不能参与控制，则不用处理
		if (coreBillInfo.size() == 0) {
			return coreBillInfoGroupByOrg;
		}
		Set<Long> coreBillIds = new HashSet<>(16);// 核心单据内码集，用于查询历史暂估单
		// Current bills are skipped when saved bills are merged below. Their rows are already
		// summed from the in-memory entities and must not be counted twice.
		Set<Long> curBillIds = new HashSet<>(16);// 当前操作单据内码集， 避免影响查询
		String operateKey = getOperateKey();
		Set<Long> orgIds = new HashSet<>(16);
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			String bizTypeNum = bill.getString("biztype.number");
			if (bill.getBoolean("isadjust") || bill.getBoolean("isrevaluation") || "114-1".equals(bizTypeNum)) {
				continue;
			}
			curBillIds.add(bill.getLong("id"));
			Long currencyId = bill.getLong("currency.id");
			Long orgId = bill.getLong("org.id");
			orgIds.add(orgId);
			Long supplierId = bill.getLong("asstact.id");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("corebillid");
				Long coreBillEntryId = row.getLong("corebillentryid");
				if (coreBillId == 0 || coreBillEntryId == 0) {
					continue;
				}
				String coreKey = coreBillId + "_" + coreBillEntryId;
				CoreBillInfo info = coreBillInfo.get(coreKey);
				if (info == null) {
					continue;
				}
				Long coreCurrencyId = info.getCurrencyId();
				// Rows whose currency differs from the core bill's settlement currency are left
				// out of the control.
				if (!coreCurrencyId.equals(currencyId)) {
					// 暂时不处理币别不同问题
					continue;
				}
				coreBillIds.add(coreBillId);
				String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
				CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
				if (ctrlInfo == null) {
					ctrlInfo = new CoreBillInfo();
					ctrlInfo.setCoreBillId(coreBillId);
					ctrlInfo.setAllowOverPay(info.isAllowOverPay());
					ctrlInfo.setCurrencyId(coreCurrencyId);
					ctrlInfo.setCoreBillEntryId(coreBillEntryId);
					ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
					ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
					// On delete, the current bill's own amounts start at zero, so only saved bills
					// count toward the sum.
					if ("delete".equals(operateKey)) {
						ctrlInfo.setSumAmt(BigDecimal.ZERO);
						ctrlInfo.setSumBaseQty(BigDecimal.ZERO);
					} else {
						ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
						ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
					}
					coreBillInfoGroupByOrg.put(ctrlCoreKey, ctrlInfo);
				} else {
					// On delete, nothing is added for later rows of the same key.
					if("delete".equals(operateKey)) {
						continue;
					}
					// Several rows pointing at the same core line, whether in one bill or across
					// the batch, accumulate here.
					ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
					ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
				}
			}
		}
		// 2 查询历史暂估应付单，缓存到分组
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter coreBillIdFilter = new QFilter("entry.corebillid", "in", coreBillIds);
		// Saved bills are filtered the same way as current ones: status other than A, not
		// adjusting, not revalued or already revalued, and not business type 114-1.
		QFilter statusFilter = new QFilter("billstatus", "!=", "A");
		QFilter woffFilter = new QFilter("isadjust", "=", Boolean.FALSE);
		QFilter revalFilter = new QFilter("isrevaluation", "=", Boolean.FALSE)
				.and(new QFilter("hadrevaluation", "=", Boolean.FALSE));
		QFilter bizTypeFilter = new QFilter("biztype.number", "!=", "114-1");
		// The selected fields include entry fields, so each saved entry row is read and added
		// separately below.
		DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_busbill",
				"id,org,asstact,currency,biztype.number,"
						+ "entry.corebillid corebillid,entry.corebillentryid corebillentryid,"
						+ "entry.e_corebillentryseq corebillseq,"
						+ "entry.e_baseunitqty baseqty,entry.e_pricetaxtotal amt",
				new QFilter[] { orgFilter, coreBillIdFilter, statusFilter, woffFilter, revalFilter, bizTypeFilter });
		// 3 合并
		for (DynamicObject bill : historyBills) {
			Long billId = bill.getLong("id");
			if (curBillIds.contains(billId)) {
				continue;
			}
			Long orgId = bill.getLong("org");
			Long asstactId = bill.getLong("asstact");
			Long coreBillId = bill.getLong("corebillid");
			Long coreBillEntryId = bill.getLong("corebillentryid");
			// Saved rows count only when they match a key built from the current batch. Rows of
			// the same core bill under other orgs or suppliers are dropped.
			String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + asstactId;
			CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
			if (info == null) {
				continue;
			}
			Long infoCurrencyId = info.getCurrencyId();
			Long historyCurrencyId = bill.getLong("currency");
			// Saved bills in another currency are ignored, matching the rule for current rows.
			if (infoCurrencyId.equals(historyCurrencyId)) {
				info.setSumAmt(info.getSumAmt().add(bill.getBigDecimal("amt")));
				info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
			}
		}
		return coreBillInfoGroupByOrg;
	}

	@SuppressWarnings("unchecked")
	private Map<String, CoreBillInfo> queryCoreBill() {
		Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<Long, Set<Long>>(16);// 采购订单的核心单据信息
		Map<Long, Set<Long>> coreConBillInfo = new HashMap<Long, Set<Long>>(16);// 采购合同的核心单据信息
		Map<Long, Set<Long>> coreOmBillInfo = new HashMap<Long, Set<Long>>(16);// 委外采购订单的核心单据信息
		// 排除调整单、重估单及114-1业务类型的单据，不参与执行前控制
		for (ExtendedDataEntity data : this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			String bizTypeNum = bill.getString("biztype.number");
			boolean isAdjust = bill.getBoolean("isadjust");
			boolean isReval = bill.getBoolean("isrevaluation");
			if (isAdjust || isReval || "114-1".equals(bizTypeNum)) {
				continue;
			}
			for (DynamicObject row : entry) {
				BigDecimal qty = row.getBigDecimal("e_baseunitqty");
				// On delete, rows with a positive base quantity are dropped before their core line
				// is queried. Only rows with zero or negative quantity go on.
				if ("delete".equals(getOperateKey()) && qty.compareTo(BigDecimal.ZERO) > 0) {
					// 删除已参与控制的剔除
					continue;
				}
				Long coreBillId = row.getLong("corebillid");
				Long coreBillEntryId = row.getLong("corebillentryid");
				if (coreBillId == 0 || coreBillEntryId == 0) {
					continue;
				}
				String coreBillType = row.getString("e_corebilltype");
				// Entry ids are grouped per core bill id for each of the three core types. Rows of
				// other types are not queried.
				if ("pm_purorderbill".equals(coreBillType)) {
					Set<Long> coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
					if (coreOrderBillEntryIds == null) {
						coreOrderBillEntryIds = new HashSet<Long>(16);
						coreOrderBillEntryIds.add(coreBillEntryId);
						coreOrderBillInfo.put(coreBillId, coreOrderBillEntryIds);
					} else {
                    	coreOrderBillEntryIds.add(coreBillEntryId);
                    }
				} else if ("conm_purcontract".equals(coreBillType)) {
					Set<Long> coreConBillEntryIds = coreConBillInfo.get(coreBillId);
					if (coreConBillEntryIds == null) {
						coreConBillEntryIds = new HashSet<Long>(16);
						coreConBillEntryIds.add(coreBillEntryId);
						coreConBillInfo.put(coreBillId, coreConBillEntryIds);
					} else {
                    	coreConBillEntryIds.add(coreBillEntryId);
                    }
				} else if ("sctm_scpo".equals(coreBillType)) {
					Set<Long> coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
					if (coreOmBillEntryIds == null) {
						coreOmBillEntryIds = new HashSet<Long>(16);
						coreOmBillEntryIds.add(coreBillEntryId);
						coreOmBillInfo.put(coreBillId, coreOmBillEntryIds);
					} else {
                    	coreOmBillEntryIds.add(coreBillEntryId);
                    }
				}
			}
		}
		// 最终处理结果,以核心单据行为唯一key
		Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<String, CoreBillInfo>(16);
		// 读取采购订单
		if (coreOrderBillInfo.size() > 0) {
			// Each service receives its map of core bill id to entry ids and returns a list of
			// maps, which setCoreBillInfoMap reads.
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount",
					new Object[] { coreOrderBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo);
		}
		// 读取采购合同
		if (coreConBillInfo.size() > 0) {
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"scmc", "conm", "PurConmService", "queryOverPayParamAndAmount", new Object[] { coreConBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo);
		}
		// 委外采购订单
		if (coreOmBillInfo.size() > 0) {
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"scmc", "sctm", "ScPoService", "queryOverPayParamAndAmount", new Object[] { coreOmBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo);
		}
		return coreBillInfoMap;
	}

	/**
	 * 设置核心单据信息数据
	 */
	private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params) {
		for (Map<String, Object> map : params) {
			// Each map is one core bill with header values and an entryinfo list. The over-pay
			// flag, supplier and settlement currency are copied onto every entry's CoreBillInfo.
			boolean isAllowOverPay = (boolean) map.get("isallowoverpay");
			Long id = (Long) map.get("billid");
			Long supplierId = (Long) map.get("supplier");
			Long currencyId = (Long) map.get("settlecurrency");
			List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
			for (Map<String, Object> entry : entrys) {
				CoreBillInfo info = new CoreBillInfo();
				int seq = (int) entry.get("seq");
				Long entryId = (Long) entry.get("entryid");
				info.setCoreBillId(id);
				info.setCoreBillEntryId(entryId);
				info.setAllowOverPay(isAllowOverPay);
				info.setOrgId((Long) entry.get("settleorg"));
				info.setSupplierId(supplierId);
				info.setCurrencyId(currencyId);
				info.setCoreBillEntrySeq(seq);
				info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
				// 收货上限基本单位数量,为空，处理为基本单位数量
				Object baseQty = entry.get("receivebaseqtyup");
				// Example: with receivebaseqtyup absent and baseqty 50, the quantity limit becomes
				// 50.
				if (baseQty == null) {
					baseQty = entry.get("baseqty");
				}
				info.setCoreBaseQtyUp((BigDecimal) baseQty);
				// Keyed by core bill and entry id only, so a later entry with the same pair
				// replaces the earlier one.
				String key = id + "_" + entryId;
				coreBillInfoMap.put(key, info);
			}
		}
	}

	/**
	 * 读取金额、数量执行控制的启用状态
	 */
	private void initValidataLevel() {
		// Reads both controls in one query. A control missing from the result leaves its flag
		// false.
		DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable",
				new QFilter[] { new QFilter("number", "in", new String[] { "SZJK-PRE-0085", "SZJK-PRE-0086"}) });
		for (DynamicObject ctrl : execcontrols) {
			String number = ctrl.getString("number");
			// SZJK-PRE-0085 drives the amount check, and SZJK-PRE-0086 drives the quantity check.
			if ("SZJK-PRE-0085".equals(number)) {
				if (ctrl.getBoolean("enable")) {
					isValidataAmt = true;
				}
			} else if ("SZJK-PRE-0086".equals(number)) {
				if (ctrl.getBoolean("enable")) {
					isValidataQty = true;
				}
			}
		}
	}

}
