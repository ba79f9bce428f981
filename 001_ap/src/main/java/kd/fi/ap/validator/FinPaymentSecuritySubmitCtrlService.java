/*
 * Stops a submit of payable bills when any detail row would push the running payable amount or
 * base quantity past the limit of the upstream entry it references. execute reads two control
 * switches and fetches upstream limits through a dispatched service per upstream type. It then
 * sums three sources: the submitted rows, rows that concurrent submissions left in a shared app
 * cache under a distributed lock, and saved bills. Totals are keyed by upstream bill id, entry id,
 * org and supplier, and a row counts only when its currency matches the upstream currency. All
 * breaches are raised together in one KDBizException.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.vo.CoreBillInfo;

import org.apache.commons.lang.StringUtils;

/**
 * 财务应付单提交时，按核心单据控制累计应付金额和基本数量是否超出
 */
public class FinPaymentSecuritySubmitCtrlService {
	private static final Log logger = LogFactory.getLog(FinPaymentSecuritySubmitCtrlService.class);
	/**
	 * Only initValidataType sets these, and it only ever sets them to true, so they keep their
	 * value for the life of the instance.
	 */
	private boolean isValidateQty;
	private boolean isValidateAmt;
	
	/**
	 * 外部入口
	 * @param bills
	 */
	public void execute(DynamicObject[] bills) {
		// The empty check also protects readFormCacheAndWriteCurBillToCache, which reads bills[0]
		// unconditionally.
		if (bills.length == 0) {
			logger.info("bills length is zero");
			return;
		}
		// Must run before the switch test below, since both flags start false.
		initValidataType();
		if (!isValidateQty && !isValidateAmt) {
			logger.info("execcontrol is disable");
			return;
		}
		// Keys here are "coreBillId_coreBillEntryId"; an empty map means no row references a
		// supported upstream entry, so there is nothing to limit.
		Map<String, CoreBillInfo> coreBillInfoMap = loadCoreBillInfos(bills);
		if (coreBillInfoMap.size() == 0) {
			logger.info("coreBillInfoMap size is zero");
			return;
		}
		// Returns only the rows other submissions had cached before this call; this batch's own
		// rows are counted directly from bills later.
		List<CoreBillInfo> cacheData = readFormCacheAndWriteCurBillToCache(bills);
		// 加载需控制的核心单据累计信息
		Map<String, CoreBillInfo> coreBillInfoGroupByOrg = loadNeedCtrlFinBillInfos(bills, coreBillInfoMap, cacheData);
		// 比较存在问题的单据进行保存校验错误
		doValidate(bills, coreBillInfoGroupByOrg);
	}
	
	/**
	 * Publishes the batch's controlled rows to the shared "fincache" list so parallel submissions
	 * of the same upstream entries see each other's amounts before either commits. It returns the
	 * list found before this write. Whether the batch is new is decided from bills[0] alone. A new
	 * batch builds and writes rows; a saved batch only reads, because its rows already sit in the
	 * database. The lock key includes the account id, so the cached list is shared within one
	 * account.
	 */
	private List<CoreBillInfo> readFormCacheAndWriteCurBillToCache(DynamicObject[] bills) {
		String cacheKey = "fincache";
		String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";
		List<Long> billIds = new ArrayList<Long>(16);
		List<CoreBillInfo> existsCache = new ArrayList<CoreBillInfo>(16);
		List<CoreBillInfo> currentCacheList = new ArrayList<CoreBillInfo>(16);
		boolean isCurBillInDB = QueryServiceHelper.exists("ap_finapbill", bills[0].getLong("id"));
		if (!isCurBillInDB) {
			for (DynamicObject bill : bills) {
				String bizTypeNum = bill.getString("biztype.number");
				// Premium, transfer-pay and 114-1 bills are outside the control, and each method
				// below applies the same skip.
				if ((bill.getBoolean("ispremium") || bill.getBoolean("istanspay")) || "114-1".equals(bizTypeNum)) {
					continue;
				}
				Long billId = bill.getLong("id");
				Long asstactId = bill.getLong("asstact.id");
				Long orgId = bill.getLong("org.id");
				Long currencyId = bill.getLong("currency.id");
				// The id is recorded before its rows are filtered, so the commit listener removes
				// whatever this bill put in the cache.
				billIds.add(billId);
				DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
				for (DynamicObject row : entry) {
					Long coreBillId = row.getLong("corebillid");
					Long coreBillEntryId = row.getLong("corebillentryid");
					// Rows without both an upstream bill id and entry id have no limit to check.
					if (coreBillId == 0) {
						continue;
					}
					if (coreBillEntryId == 0) {
						continue;
					}
					CoreBillInfo info = new CoreBillInfo();
					info.setBillId(billId);
					info.setSupplierId(asstactId);
					info.setOrgId(orgId);
					info.setCurrencyId(currencyId);
					info.setCoreBillId(coreBillId);
					info.setCoreBillEntryId(coreBillEntryId);
					// In cache entries these two fields carry the row's own amount and quantity,
					// not upstream limits; loadNeedCtrlFinBillInfos adds them to the sums as such.
					info.setCoreBillAmt(row.getBigDecimal("e_pricetaxtotal"));// 明细含税金额
					info.setCoreBaseQtyUp(row.getBigDecimal("e_baseunitqty"));// 明细基本数量
					currentCacheList.add(info);
				}
			}
		}
		IAppCache iAppCache = AppCache.get("paysecurity");
		// The lock spans read, merge and write, so two submissions cannot overwrite each other's
		// additions.
		try (DLock lock = DLock.create(lockKey)) {
			lock.lock();
			try {
				String value = iAppCache.get(cacheKey, String.class);
				if (value != null) {
					existsCache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
					// The batch's rows come first in the written list, followed by the earlier
					// cached rows.
					currentCacheList.addAll(existsCache);
				}
				if (!isCurBillInDB) {
					iAppCache.put(cacheKey, SerializationUtils.toJsonString(currentCacheList));
				}
			} finally {
				lock.unlock();
			}
		}
		// onEnded ignores the rollback flag, so the batch's rows leave the cache after both commit
		// and rollback; for a saved batch billIds is empty and nothing is removed.
		TX.addCommitListener(new CommitListener() {
			@Override
			public void onEnded(boolean rollbacked) {
				removeCache(iAppCache, billIds, cacheKey, lockKey);
			}
		});
		return existsCache;
	}
	
	/**
	 * Takes the same lock as the writer, drops every cached entry whose bill id is in billIds, and
	 * writes the rest back; an absent cache key is left untouched.
	 */
	private void removeCache(IAppCache iAppCache, List<Long> billIds, String cacheKey, String lockKey) {
		try (DLock lock = DLock.create(lockKey)) {
			lock.lock();
			try {
				String value = iAppCache.get(cacheKey, String.class);
				if (value != null) {
					List<CoreBillInfo> cache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
					Iterator<CoreBillInfo> iterator = cache.iterator();
					while (iterator.hasNext()) {
						CoreBillInfo next = iterator.next();
						Long billId = next.getBillId();
						if (billIds.contains(billId)) {
							iterator.remove();
						}
					}
					iAppCache.put(cacheKey, SerializationUtils.toJsonString(cache));
				}
			} finally {
				lock.unlock();
			}
		}
	}
	
	/**
	 * Looks up each controlled row's totals by the same four-part key and compares them with the
	 * upstream limits. Messages are collected across all bills and rows before a single throw, so
	 * the user sees every breach at once. For example, a limit of 1000 and a sum of 1000.01 gives
	 * compareTo -1 and a message, while a sum equal to the limit passes.
	 */
	private void doValidate(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfoGroupByOrg) {
		List<String> messages = new ArrayList<String>(16);
		for (DynamicObject bill : bills) {
			String billNo = bill.getString("billno");
			String bizTypeNum = bill.getString("biztype.number");
			if ((bill.getBoolean("ispremium") || bill.getBoolean("istanspay")) || "114-1".equals(bizTypeNum)) {
				continue;
			}
			Long orgId = bill.getLong("org.id");
			Long supplierId = bill.getLong("asstact.id");
			boolean isAmtBase = bill.getBoolean("payproperty.isbasedonamt");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("corebillid");
				Long coreBillEntryId = row.getLong("corebillentryid");
				if (coreBillId == 0) {
					continue;
				}
				if (coreBillEntryId == 0) {
					continue;
				}
				String coreBillType = row.getString("corebilltype");
				String coreBillName = null;
				// Other upstream types leave the name null, but they never get totals, so they
				// exit at the null check below.
				if ("pm_purorderbill".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("采购订单", "FinPaymentSecuritySubmitCtrlService_0", "fi-ap-opplugin");
				} else if ("conm_purcontract".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("采购合同",  "FinPaymentSecuritySubmitCtrlService_1", "fi-ap-opplugin");
				} else if ("sctm_scpo".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("委外采购订单",  "FinPaymentSecuritySubmitCtrlService_2", "fi-ap-opplugin");
				}
				// Must match the key format built in loadNeedCtrlFinBillInfos, or no totals are
				// found and the row goes unchecked.
				String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
				CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
				if (info == null) {
					continue;
				}
				// The amount check is skipped when the upstream bill allows overpayment; the
				// quantity check below still applies.
				if (isValidateAmt && !info.isAllowOverPay()) {// 控制金额，并且不允许超额付款
					if (info.getCoreBillAmt().compareTo(info.getSumAmt()) < 0) {
						// 单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计应付金额，超过%3$s价税合计，请检查。
						String msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计应付金额，超过%3$s价税合计，请检查。",
								"FinPaymentSecuritySubmitCtrlService_3", "fi-ap-opplugin"),
								billNo, row.getInt("seq"), coreBillName);
						messages.add(msg);
					}
				}
				if (isValidateQty) {// 控制数量
					// This continue skips only the quantity check, because the amount check for
					// the row has already run.
					if (isAmtBase) {// 基于金额不控制数量
						continue;
					}
					if (info.getCoreBaseQtyUp().compareTo(info.getSumBaseQty()) < 0) {
						String msg;
						// Purchase-contract rows get a message naming the contract base quantity;
						// the other types name the receipt upper-limit quantity.
						if ("conm_purcontract".equals(coreBillType)) {
							// 单据编号%1$s：物料明细第%2$s行，按采购合同查询的财务应付单累计基本数量，超过采购合同基本数量，请检查。
							msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按采购合同查询的财务应付单累计基本数量，超过采购合同基本数量，请检查。",
									"FinPaymentSecuritySubmitCtrlService_4", "fi-ap-opplugin"),
									billNo, row.getInt("seq"));
						} else {
							// 单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计基本数量，超过%3$s收货上限基本数量，请检查。
							msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的财务应付单累计基本数量，超过%3$s收货上限基本数量，请检查。",
									"FinPaymentSecuritySubmitCtrlService_5", "fi-ap-opplugin"),
									billNo, row.getInt("seq"), coreBillName);
						}
						messages.add(msg);
					}
				}
			}
		}
		if (messages.size() > 0) {
			throw new KDBizException(StringUtils.join(messages, "\n"));
		}
	}
	
	/**
	 * Sums amounts and quantities per upstream entry, org and supplier from three sources, in this
	 * order: the submitted rows, cached rows from other in-flight submissions, and saved bills.
	 * cacheBillIds gathers the ids of the first two sources so that their database rows are not
	 * counted again. Example: the limit is 100, the current row has 30, another submission cached
	 * 40 and saved bills hold 35, so the sum is 105 and doValidate reports it.
	 */
	private Map<String, CoreBillInfo> loadNeedCtrlFinBillInfos(DynamicObject[] bills,
			Map<String, CoreBillInfo> coreBillInfo, List<CoreBillInfo> cacheData) {
		Map<String, CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<String, CoreBillInfo>(16);
		Set<Long> coreBillIds = new HashSet<Long>(16);
		Set<Long> cacheBillIds = new HashSet<Long>(16);
		Set<Long> orgIds = new HashSet<Long>(16);
		for (DynamicObject bill : bills) {
			String bizTypeNum = bill.getString("biztype.number");
			if ((bill.getBoolean("ispremium") || bill.getBoolean("istanspay")) || "114-1".equals(bizTypeNum)) {
				continue;
			}
			cacheBillIds.add(bill.getLong("id"));
			Long currencyId = bill.getLong("currency.id");
			Long orgId = bill.getLong("org.id");
			orgIds.add(orgId);
			Long supplierId = bill.getLong("asstact.id");
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("corebillid");
				Long coreBillEntryId = row.getLong("corebillentryid");
				if (coreBillId == 0) {
					continue;
				}
				if (coreBillEntryId == 0) {
					continue;
				}
				// Same key format as setCoreBillInfoMap builds.
				String coreKey = coreBillId + "_" + coreBillEntryId;
				CoreBillInfo info = coreBillInfo.get(coreKey);
				if (info == null) {
					continue;
				}
				Long coreCurrencyId = info.getCurrencyId();
				// A row in a different currency from the upstream bill is left out of the sums
				// entirely and is never checked.
				if (!coreCurrencyId.equals(currencyId)) {
					continue;
				}
				coreBillIds.add(coreBillId);
				// Org and supplier are part of the key, so each org/supplier pair using one
				// upstream entry is summed and checked on its own.
				String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
				CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
				if (ctrlInfo == null) {
					ctrlInfo = new CoreBillInfo();
					ctrlInfo.setCoreBillId(coreBillId);
					ctrlInfo.setAllowOverPay(info.isAllowOverPay());
					ctrlInfo.setCurrencyId(coreCurrencyId);// 币别
					ctrlInfo.setCoreBillEntryId(coreBillEntryId);// 上游分录内码
					ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());// 上游明细含税总金额
					ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());// 计划基本数量(包含上限比例的基本数量)
					// The first matching row seeds the sums, and later rows of the batch with the
					// same key are added in the else branch.
					ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));// 明细含税金额
					ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));// 明细基本数量
					coreBillInfoGroupByOrg.put(ctrlCoreKey, ctrlInfo);
				} else {
					ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
					ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
				}
			}
		}
		// A cached row counts only when its key already has totals from this batch; rows for
		// unrelated upstream entries are ignored.
		if (cacheData.size() > 0) {
			for (CoreBillInfo cacheInfo : cacheData) {
				String key = cacheInfo.getCoreBillId() + "_" + cacheInfo.getCoreBillEntryId() + "_"
						+ cacheInfo.getOrgId() + "_" + cacheInfo.getSupplierId();
				CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(key);
				if (ctrlInfo == null) {
					continue;
				}
				Long cacheCurrencyId = cacheInfo.getCurrencyId();
				Long ctrlCurrencyId = ctrlInfo.getCurrencyId();
				if (cacheCurrencyId.equals(ctrlCurrencyId)) {
					// If that submission commits before the query below runs, this id keeps its
					// saved rows from being added a second time.
					cacheBillIds.add(cacheInfo.getBillId());
					ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(cacheInfo.getCoreBillAmt()));
					ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(cacheInfo.getCoreBaseQtyUp()));
				}
			}
		}
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		// The filter narrows by upstream bill id only; the entry, org and supplier match is done
		// by the key lookup below.
		QFilter coreBillIdFilter = new QFilter("detailentry.corebillid", "in", coreBillIds);
		// Only bills in status B or C count toward the history.
		QFilter statusFilter = new QFilter("billstatus", "in", new String[] { "B", "C" });
		QFilter premFilter = new QFilter("ispremium", "=", Boolean.FALSE);
		QFilter transFilter = new QFilter("istanspay", "=", Boolean.FALSE);
		QFilter bizTypeFilter = new QFilter("biztype.number", "!=", "114-1");
		// Each result row is one detail entry of a saved bill, with the aliases read below.
		DynamicObjectCollection historyBills = QueryServiceHelper
				.query(
						"ap_finapbill",
						"id,org,asstact,currency,detailentry.corebillid corebillid,detailentry.corebillentryseq corebillseq,detailentry.e_baseunitqty baseqty,detailentry.e_pricetaxtotal amt,detailentry.corebillentryid corebillentryid",
						new QFilter[] { orgFilter, coreBillIdFilter, statusFilter, premFilter, transFilter, bizTypeFilter });
		for (DynamicObject bill : historyBills) {
			Long billId = bill.getLong("id");
			// These bills were already summed from the batch or the cache.
			if (cacheBillIds.contains(billId)) {
				continue;
			}
			Long orgId = bill.getLong("org");
			Long asstactId = bill.getLong("asstact");
			Long corebillId = bill.getLong("corebillid");
			Long coreBillEntryId = bill.getLong("corebillentryid");
			String key = corebillId + "_" + coreBillEntryId + "_" + orgId + "_" + asstactId;
			CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
			if (info == null) {
				continue;
			}
			Long infoCurrencyId = info.getCurrencyId();
			Long historyCurrencyId = bill.getLong("currency");
			if (infoCurrencyId.equals(historyCurrencyId)) {
				info.setSumAmt(info.getSumAmt().add(bill.getBigDecimal("amt")));
				info.setSumBaseQty(info.getSumBaseQty().add(bill.getBigDecimal("baseqty")));
			}
		}
		return coreBillInfoGroupByOrg;
	}
	
	/**
	 * Groups referenced upstream entry ids by upstream bill id, separately for each of the three
	 * supported upstream types. It then calls that type's service once and only when the group is
	 * non-empty. The result is keyed "coreBillId_coreBillEntryId".
	 */
	private Map<String, CoreBillInfo> loadCoreBillInfos(DynamicObject[] bills) {
		Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<Long, Set<Long>>(16);
		Map<Long, Set<Long>> coreConBillInfo = new HashMap<Long, Set<Long>>(16);
		Map<Long, Set<Long>> coreOmBillInfo = new HashMap<Long, Set<Long>>(16);
		for (DynamicObject bill : bills) {
			String bizTypeNum = bill.getString("biztype.number");
			boolean isPremium = bill.getBoolean("ispremium");
			boolean isTanspay = bill.getBoolean("istanspay");
			if (isPremium || isTanspay || "114-1".equals(bizTypeNum)) {
				continue;
			}
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("corebillid");
				Long coreBillEntryId = row.getLong("corebillentryid");
				if (coreBillId == 0) {
					continue;
				}
				if (coreBillEntryId == 0) {
					continue;
				}
				String coreBillType = row.getString("corebilltype");
				// Rows of any other upstream type are not collected, so they are never limited.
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
		Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<String, CoreBillInfo>(16);
		if (coreOrderBillInfo.size() > 0) {
			// The service receives the bill-to-entry-ids map and returns one map per upstream bill
			// that setCoreBillInfoMap unpacks.
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
					"scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount",
					new Object[] { coreOrderBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo);
		}
		if (coreConBillInfo.size() > 0) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper
					.invokeBizService("scmc", "conm", "PurConmService", "queryOverPayParamAndAmount",
							new Object[] { coreConBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo);
		}
		if (coreOmBillInfo.size() > 0) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper
					.invokeBizService("scmc", "sctm", "ScPoService", "queryOverPayParamAndAmount",
							new Object[] { coreOmBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo);
		}
		return coreBillInfoMap;
	}
	
	/**
	 * Turns each returned bill map and its "entryinfo" list into one CoreBillInfo per entry.
	 * Bill-level values are copied onto every entry. A later put with the same key replaces the
	 * earlier one.
	 */
	private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params) {
		for (Map<String, Object> map : params) {
			boolean isAllowOverPay = (boolean) map.get("isallowoverpay");
			Long id = (Long) map.get("billid");
			Long supplierId = (Long) map.get("supplier");
			Long currencyId = (Long) map.get("settlecurrency");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
			for (Map<String, Object> entry : entrys) {
				CoreBillInfo info = new CoreBillInfo();
				Long entryId = (Long) entry.get("entryid");
				info.setCoreBillId(id);
				info.setAllowOverPay(isAllowOverPay);
				// The entry's settlement org is stored here, but the control keys later use the
				// payable bill's own org.
				info.setOrgId((Long) entry.get("settleorg"));
				info.setSupplierId(supplierId);
				info.setCurrencyId(currencyId);// 币别
				info.setCoreBillEntryId(entryId);// 上游分录内码
				info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));// 上游明细含税总金额
				// Uses the receipt upper-limit base quantity when the service supplies it,
				// otherwise the plain base quantity.
				Object baseQty = entry.get("receivebaseqtyup");
				if (baseQty == null) {
					baseQty = entry.get("baseqty");
				}
				info.setCoreBaseQtyUp((BigDecimal) baseQty);// 计划基本数量(包含上限比例的基本数量)
				String key = id + "_" + entryId;
				coreBillInfoMap.put(key, info);
			}
		}
	}
	
	/**
	 * Reads the two control records: an enabled SZJK-PRE-0087 turns on the amount check, and an
	 * enabled SZJK-PRE-0088 turns on the quantity check. A missing or disabled record leaves its
	 * flag as it was.
	 */
	private void initValidataType() {
		DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable",
				new QFilter[] { new QFilter("number", "in", new String[] { "SZJK-PRE-0087", "SZJK-PRE-0088" }) });
		for (DynamicObject ctrl : execcontrols) {
			String number = ctrl.getString("number");
			if ("SZJK-PRE-0087".equals(number)) {
				if (ctrl.getBoolean("enable")) {
					isValidateAmt = true;
				}
			} else if ("SZJK-PRE-0088".equals(number)) {
				if (ctrl.getBoolean("enable")) {
					isValidateQty = true;
				}
			}
		}
	}
	
}
