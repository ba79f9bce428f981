/*
 * Blocks submission of payable bills whose lines, summed with earlier and concurrent bills against
 * the same core bill entry, go over that entry's price-tax total or base quantity ceiling. execute
 * runs the steps in a fixed order: read two on/off switches, fetch each referenced core entry's
 * limits from the purchase services, publish this batch's lines to a shared app cache and take the
 * lines other in-flight submissions left there, then add up the sums and check them. Current
 * lines, cached lines and saved ap_busbill rows are each counted once, by bill id, in groups keyed
 * by core bill, core entry, org and supplier. A commit listener removes this batch from the cache
 * when its transaction ends.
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

// 校验原则：
// 1、剔除退补单、汇兑损益单
// 2、剔除业务类型编码为114-1的单据
// 3、剔除币别不一致单据
// 4、按单据价税合计和基本计量数量进行超付校验
// 5、当前提交的单据在事务期间放入缓存，供其他提交的校验累计使用，事务结束后从缓存移除

public class BusPaymentSecuritySubmitCtrlService {
	private static final Log logger = LogFactory.getLog(BusPaymentSecuritySubmitCtrlService.class);
	/**
	 * Quantity check switch. It starts false, and only initValidataLevel sets it, to true.
	 */
	private boolean isValidataQty;
	/**
	 * Amount check switch, set the same way as isValidataQty.
	 */
	private boolean isValidataAmt;

	public void execute(DynamicObject[] bills) {
		if (bills.length == 0) {
			logger.info("bills length is zero");
			return;
		}
		logger.info("bus-order-amtctrl-start");
		logger.info("bills count:" + bills.length);
		// Both switches must be read before anything else. When neither control is enabled, no
		// service call, cache write or query is made.
		initValidataLevel();
		if (!isValidataQty && !isValidataAmt) {
			logger.info("execcontrol is disable");
			return;
		}

		Map<String, CoreBillInfo> coreBillInfoMap = queryCoreBill(bills);
		// The map is empty when no row has a core bill of one of the three handled types, or when
		// the services return no entries; then nothing is cached or checked.
		if (coreBillInfoMap.size() == 0) {
			logger.info("coreBillInfoMap size is zero");
			return;
		}

		// This must run before getCtrlBillInfo. It publishes this batch to the cache and returns
		// only what other submissions had stored before it, so this batch's lines are not counted
		// twice.
		List<CoreBillInfo> cacheData = getBillFromCache(bills);
		Map<String, CoreBillInfo> coreBillInfoGroupByOrg = getCtrlBillInfo(bills, coreBillInfoMap, cacheData);
		doValidate(bills, coreBillInfoGroupByOrg);
	}

	private List<CoreBillInfo> getBillFromCache(DynamicObject[] bills) {
		String cacheKey = "buscache";
		// The cache key is the same for every account, but the lock key carries the account id, so
		// submissions from one account serialise on one lock.
		String lockKey = cacheKey + RequestContext.get().getAccountId() + "_lock";
		List<Long> billIds = new ArrayList<>(16);
		List<CoreBillInfo> existsCache = new ArrayList<>(16);
		IAppCache iAppCache = AppCache.get("paysecurity");
		List<CoreBillInfo> currentCacheList = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			String bizTypeNum = bill.getString("biztype.number");
			// The same exclusion test appears in all four per-bill loops. Keep them identical, or
			// a bill could be cached but not checked, or checked but not cached.
			if (bill.getBoolean("isadjust") || bill.getBoolean("isrevaluation") || "114-1".equals(bizTypeNum)) {
				continue;
			}

			Long billId = bill.getLong("id");
			Long asstactId = bill.getLong("asstact.id");
			Long orgId = bill.getLong("org.id");
			Long currencyId = bill.getLong("currency.id");

			billIds.add(billId);
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("corebillid");
				Long coreBillEntryId = row.getLong("corebillentryid");
				// Rows whose core bill id or core entry id is 0 have no core bill to check
				// against, so they are skipped here and in every other loop.
				if (coreBillId == 0 || coreBillEntryId == 0) {
					continue;
				}

				CoreBillInfo info = new CoreBillInfo();
				info.setBillId(billId);
				info.setCoreBillEntryId(coreBillEntryId);
				info.setSupplierId(asstactId);
				info.setOrgId(orgId);
				info.setCurrencyId(currencyId);
				info.setCoreBillId(coreBillId);
				info.setCoreBillEntrySeq(row.getInt("e_corebillentryseq"));
				// In cached entries the coreBillAmt and coreBaseQtyUp fields hold this line's own
				// amount and quantity, not the core bill limits. getCtrlBillInfo reads them back
				// as amounts to add.
				info.setCoreBillAmt(row.getBigDecimal("e_pricetaxtotal"));
				info.setCoreBaseQtyUp(row.getBigDecimal("e_baseunitqty"));
				currentCacheList.add(info);
			}
		}
		// The lock makes read, merge and write one step across servers. Without it, two
		// submissions could each write back a list that lacks the other's lines.
		try (DLock lock = DLock.create(lockKey);) {
			try {
				lock.lock();
				String value = iAppCache.get(cacheKey, String.class);
				if (value != null) {
					// existsCache now holds only the earlier entries, which is what the method
					// returns. currentCacheList gets them appended so that the write keeps both
					// sets.
					existsCache = SerializationUtils.fromJsonStringToList(value, CoreBillInfo.class);
					currentCacheList.addAll(existsCache);
				}
				iAppCache.put(cacheKey, SerializationUtils.toJsonString(currentCacheList));
			} finally {
				lock.unlock();
			}
		}
		// onEnded ignores the rollback flag, so the entries go on commit and on rollback alike.
		// This includes a rollback caused by the exception thrown from doValidate.
		TX.addCommitListener(new CommitListener() {
			@Override
			public void onEnded(boolean rollbacked) {
				removeCache(iAppCache, billIds, cacheKey, lockKey);
			}
		});
        return existsCache;
	}

	/**
	 * Under the same lock as the write, this re-reads the list and drops every entry whose bill id
	 * belongs to the finished batch. Entries from other batches stay. Nothing is written when the
	 * key is absent.
	 */
	private void removeCache(IAppCache iAppCache, List<Long> billIds, String cacheKey, String lockKey) {
		try (DLock lock = DLock.create(lockKey);) {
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
	 * Lookups use the key format coreBillId_coreBillEntryId_orgId_supplierId built in
	 * getCtrlBillInfo. Rows missing from the map are skipped: their core entry was not returned,
	 * or its currency differs from the bill's.
	 */
	private void doValidate(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfoGroupByOrg) {
		List<String> messages = new ArrayList<>(16);
		for (DynamicObject bill : bills) {
			String billNo = bill.getString("billno");
			String bizTypeNum = bill.getString("biztype.number");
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
				if (coreBillId == 0 || coreBillEntryId == 0) {
					continue;
				}

				String coreBillType = row.getString("e_corebilltype");
				String coreBillName = null;
				if ("pm_purorderbill".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("采购订单",
							"BusPaymentSecuritySubmitCtrlService_0", "fi-ap-opplugin");
				} else if ("conm_purcontract".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("采购合同",
							"BusPaymentSecuritySubmitCtrlService_1", "fi-ap-opplugin");
				} else if ("sctm_scpo".equals(coreBillType)) {
					coreBillName = ResManager.loadKDString("委外采购订单",
							"BusPaymentSecuritySubmitCtrlService_2", "fi-ap-opplugin");
				}

				// The org and supplier come from the payable bill header, not from the core bill,
				// so one core entry can form several groups that are checked apart.
				String key = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;

				CoreBillInfo info = coreBillInfoGroupByOrg.get(key);
				if (info == null) {
					continue;
				}
				if (isValidataAmt) {
					// Allowing overpay on the core bill turns off only the amount check. For
					// example, with a limit of 1000 and group sums of 600 current, 300 cached and
					// 200 saved, 1000 is less than 1100 and a message is added.
					if (!info.isAllowOverPay()
							&& info.getCoreBillAmt().compareTo(info.getSumAmt()) < 0) {
						String msg = String
								.format(ResManager
										.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的暂估应付单累计应付金额，超过%3$s价税合计，请检查。",
												"BusPaymentSecuritySubmitCtrlService_3", "fi-ap-opplugin"),
										billNo, row.getInt("seq"), coreBillName);
						messages.add(msg);
					}
				}
				if (isValidataQty) {
					// When the pay property is based on amount, the quantity check is skipped for
					// the whole bill. The core bill's overpay flag has no effect on this check.
					if (!isAmtBase && info.getCoreBaseQtyUp()
							.compareTo(info.getSumBaseQty()) < 0) {
						String msg;
						// Contract lines get a message without the core bill name placeholder.
						// Their limit may come from the contract's plain base quantity (see
						// setCoreBillInfoMap).
						if ("conm_purcontract".equals(coreBillType)) {
							msg = String.format(ResManager.loadKDString("单据编号%1$s：物料明细第%2$s行，按采购合同查询的暂估应付单累计基本数量，超过采购合同基本数量，请检查。",
									"BusPaymentSecuritySubmitCtrlService_4", "fi-ap-opplugin"), billNo,
									row.getInt("seq"));
						} else {
							msg = String
									.format(ResManager
											.loadKDString("单据编号%1$s：物料明细第%2$s行，按%3$s查询的暂估应付单累计基本数量，超过%3$s收货上限基本数量，请检查。",
													"BusPaymentSecuritySubmitCtrlService_5", "fi-ap-opplugin"),
											billNo, row.getInt("seq"), coreBillName);
						}
                        messages.add(msg);
					}
				}
			}
		}
		// All failing rows of all bills are gathered into one exception, so one over-limit row
		// fails the whole batch.
		if (messages.size() > 0) {
			throw new KDBizException(StringUtils.join(messages, "\n"));
		}
    }

	/**
	 * Adds up the amount and base quantity for each group from three sources, in this order: the
	 * submitted bills, entries cached by other submissions, then saved bills not already counted.
	 * Each group carries the limits and overpay flag of its core entry.
	 */
	private Map<String, CoreBillInfo> getCtrlBillInfo(DynamicObject[] bills, Map<String, CoreBillInfo> coreBillInfo, List<CoreBillInfo> cacheData) {
		Map<String, CoreBillInfo> coreBillInfoGroupByOrg = new HashMap<>(16);

		Set<Long> coreBillIds = new HashSet<>(16);
		Set<Long> cacheBillIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		for (DynamicObject bill : bills) {
			String bizTypeNum = bill.getString("biztype.number");
			if (bill.getBoolean("isadjust") || bill.getBoolean("isrevaluation") || "114-1".equals(bizTypeNum)) {
				continue;
			}

			// Ids of the submitted bills are collected first so that the history query below
			// cannot add their saved versions on top of their current values.
			cacheBillIds.add(bill.getLong("id"));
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

				int coreBillSeq = row.getInt("e_corebillentryseq");
				String coreKey = coreBillId + "_" + coreBillEntryId;
				CoreBillInfo info = coreBillInfo.get(coreKey);
				if (info == null) {
					continue;
				}
				Long coreCurrencyId = info.getCurrencyId();
				// A row whose currency differs from the core bill's settlement currency is left
				// out of every group, and doValidate does not check it.
				if (!coreCurrencyId.equals(currencyId)) {
					continue;
				}
				coreBillIds.add(coreBillId);
				String ctrlCoreKey = coreBillId + "_" + coreBillEntryId + "_" + orgId + "_" + supplierId;
				CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(ctrlCoreKey);
				if (ctrlInfo == null) {
					ctrlInfo = new CoreBillInfo();
					ctrlInfo.setCoreBillId(coreBillId);
					ctrlInfo.setCoreBillEntrySeq(coreBillSeq);
					ctrlInfo.setCoreBillEntryId(coreBillEntryId);
					ctrlInfo.setCoreBillAmt(info.getCoreBillAmt());
					ctrlInfo.setCoreBaseQtyUp(info.getCoreBaseQtyUp());
					ctrlInfo.setAllowOverPay(info.isAllowOverPay());
					ctrlInfo.setCurrencyId(coreCurrencyId);
					ctrlInfo.setSumAmt(row.getBigDecimal("e_pricetaxtotal"));
					ctrlInfo.setSumBaseQty(row.getBigDecimal("e_baseunitqty"));
					coreBillInfoGroupByOrg.put(ctrlCoreKey, ctrlInfo);
					// The first row of a group seeds its sums with that row's own values. Later
					// rows in the same group add to them.
					continue;
				}
				ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(row.getBigDecimal("e_baseunitqty")));
				ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(row.getBigDecimal("e_pricetaxtotal")));
			}
		}
		logger.info(coreBillInfoGroupByOrg.toString());

		// Cached entries only add to groups that already exist from the current bills, and only
		// when the currency matches. Their bill ids are then excluded from the history query too.
		if (cacheData.size() > 0) {
			for (CoreBillInfo cacheInfo : cacheData) {
				String key = cacheInfo.getCoreBillId() + "_" + cacheInfo.getCoreBillEntryId() + "_" + cacheInfo.getOrgId()
						+ "_" + cacheInfo.getSupplierId();
				CoreBillInfo ctrlInfo = coreBillInfoGroupByOrg.get(key);
				if (ctrlInfo == null) {
					continue;
				}
				Long cacheCurrencyId = cacheInfo.getCurrencyId();
				Long ctrlCurrencyId = ctrlInfo.getCurrencyId();
				if (cacheCurrencyId.equals(ctrlCurrencyId)) {
					cacheBillIds.add(cacheInfo.getBillId());
					ctrlInfo.setSumAmt(ctrlInfo.getSumAmt().add(cacheInfo.getCoreBillAmt()));
					ctrlInfo.setSumBaseQty(ctrlInfo.getSumBaseQty().add(cacheInfo.getCoreBaseQtyUp()));
				}
			}
		}

		// The history query is limited to the orgs and core bill ids seen in the current batch. It
		// excludes billstatus A, adjustment bills, revaluation and revalued bills, and business
		// type 114-1.
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter coreBillIdFilter = new QFilter("entry.corebillid", "in", coreBillIds);
		QFilter statusFilter = new QFilter("billstatus", "!=", "A");
		QFilter woffFilter = new QFilter("isadjust", "=", Boolean.FALSE);
		QFilter revalFilter = new QFilter("isrevaluation", "=", Boolean.FALSE).and(new QFilter("hadrevaluation", "=", Boolean.FALSE));
		QFilter bizTypeFilter = new QFilter("biztype.number", "!=", "114-1");

		// The entry fields are aliased, so each result row is one entry line of a saved bill, and
		// a bill with several lines gives several rows.
		DynamicObjectCollection historyBills = QueryServiceHelper.query("ap_busbill",
				"id,org,biztype.number,asstact,currency,entry.corebillid corebillid,"
				+ "entry.e_corebillentryseq corebillseq,entry.e_baseunitqty baseqty,entry.e_pricetaxtotal amt,entry.corebillentryid corebillentryid",
				new QFilter[] { orgFilter, coreBillIdFilter, statusFilter, woffFilter, revalFilter, bizTypeFilter });
		for (DynamicObject bill : historyBills) {
			Long billId = bill.getLong("id");
			// The same bill id can recur across rows, so this test is made per row and skips every
			// line of a bill already counted.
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
	 * Groups core entry ids under their core bill id, in one map per core bill type. Each
	 * non-empty map then goes to its own purchase service, and all results merge into one map
	 * keyed coreBillId_coreBillEntryId. Rows with any other core bill type are ignored.
	 */
	private Map<String, CoreBillInfo> queryCoreBill(DynamicObject[] bills) {
		Map<Long, Set<Long>> coreOrderBillInfo = new HashMap<>(16);
		Map<Long, Set<Long>> coreConBillInfo = new HashMap<>(16);
		Map<Long, Set<Long>> coreOmBillInfo = new HashMap<>(16);

		for (DynamicObject bill : bills) {
			boolean isAdjust = bill.getBoolean("isadjust");
			boolean isReval = bill.getBoolean("isrevaluation");
			String bizTypeNum = bill.getString("biztype.number");
			if (isAdjust || isReval || "114-1".equals(bizTypeNum)) {
				continue;
			}

			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			for (DynamicObject row : entry) {
				Long coreBillId = row.getLong("corebillid");
				Long coreBillEntryId = row.getLong("corebillentryid");
				if (coreBillId == 0 || coreBillEntryId == 0) {
					continue;
				}
				String coreBillType = row.getString("e_corebilltype");
				if ("pm_purorderbill".equals(coreBillType)) {
					Set<Long> coreOrderBillEntryIds = coreOrderBillInfo.get(coreBillId);
					if (coreOrderBillEntryIds == null) {
						coreOrderBillEntryIds = new HashSet<>(16);
						coreOrderBillEntryIds.add(coreBillEntryId);
						coreOrderBillInfo.put(coreBillId, coreOrderBillEntryIds);
						continue;
					}
					coreOrderBillEntryIds.add(coreBillEntryId);
					continue;
				}
				if ("conm_purcontract".equals(coreBillType)) {
					Set<Long> coreConBillEntryIds = coreConBillInfo.get(coreBillId);
					if (coreConBillEntryIds == null) {
						coreConBillEntryIds = new HashSet<>(16);
						coreConBillEntryIds.add(coreBillEntryId);
						coreConBillInfo.put(coreBillId, coreConBillEntryIds);
						continue;
					}
					coreConBillEntryIds.add(coreBillEntryId);
					continue;
				}
				if ("sctm_scpo".equals(coreBillType)) {
					Set<Long> coreOmBillEntryIds = coreOmBillInfo.get(coreBillId);
					if (coreOmBillEntryIds == null) {
						coreOmBillEntryIds = new HashSet<>(16);
						coreOmBillEntryIds.add(coreBillEntryId);
						coreOmBillInfo.put(coreBillId, coreOmBillEntryIds);
						continue;
					}
					coreOmBillEntryIds.add(coreBillEntryId);
				}
			}
		}

		Map<String, CoreBillInfo> coreBillInfoMap = new HashMap<>(16);
		if (coreOrderBillInfo.size() > 0) {
			// The service result is cast unchecked to a list of maps. setCoreBillInfoMap expects
			// the header fields and an entryinfo list in each map.
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper
					.invokeBizService("scmc", "pm", "PurOrderService",
							"queryOverPayParamAndAmount",
							new Object[] { coreOrderBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo);
		}
		if (coreConBillInfo.size() > 0) {
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper
					.invokeBizService("scmc", "conm", "PurConmService",
							"queryOverPayParamAndAmount",
							new Object[] { coreConBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo);
		}
		if (coreOmBillInfo.size() > 0) {
			List<Map<String, Object>> orderInfo = (List<Map<String, Object>>) DispatchServiceHelper
					.invokeBizService("scmc", "sctm", "ScPoService",
							"queryOverPayParamAndAmount",
							new Object[] { coreOmBillInfo });
			setCoreBillInfoMap(coreBillInfoMap, orderInfo);
		}
		return coreBillInfoMap;
	}

	/**
	 * Builds one CoreBillInfo per returned entry. Header values such as the overpay flag, supplier
	 * and settlement currency are copied onto each entry, and a later entry with the same key
	 * replaces an earlier one.
	 */
	@SuppressWarnings("unchecked")
	private void setCoreBillInfoMap(Map<String, CoreBillInfo> coreBillInfoMap, List<Map<String, Object>> params) {
		for (Map<String, Object> map : params) {
			boolean isAllowOverPay = (boolean) map.get("isallowoverpay");
			Long id = (Long) map.get("billid");
			Long supplierId = (Long) map.get("supplier");
			Long currencyId = (Long) map.get("settlecurrency");

			List<Map<String, Object>> entrys = (List<Map<String, Object>>) map.get("entryinfo");
			for (Map<String, Object> entry : entrys) {
				CoreBillInfo info = new CoreBillInfo();
				Long entryId = (Long) entry.get("entryid");
				int seq = (int) entry.get("seq");
				info.setAllowOverPay(isAllowOverPay);
				info.setCoreBillId(id);
				info.setCoreBillEntryId(entryId);
				info.setOrgId((Long) entry.get("settleorg"));
				info.setSupplierId(supplierId);
				info.setCurrencyId(currencyId);
				info.setCoreBillEntrySeq(seq);
				info.setCoreBillAmt((BigDecimal) entry.get("amountandtax"));
				// The receipt ceiling quantity is used when present. Otherwise the plain base
				// quantity is used, as for contracts, which matches the separate contract message
				// in doValidate.
				Object baseQty = entry.get("receivebaseqtyup");
				if (baseQty == null) {
					baseQty = entry.get("baseqty");
				}
				info.setCoreBaseQtyUp((BigDecimal) baseQty);

				String key = id + "_" + entryId;
				coreBillInfoMap.put(key, info);
			}
		}
    }

	/**
	 * Control 0085 turns on the amount check and 0086 turns on the quantity check. A control that
	 * is missing or not enabled leaves its switch unchanged.
	 */
	private void initValidataLevel() {
		DynamicObjectCollection execcontrols = QueryServiceHelper.query("arap_execcontrol", "number,enable",
				new QFilter[] { new QFilter("number", "in", new String[] { "SZJK-PRE-0085", "SZJK-PRE-0086" }) });
		for (DynamicObject ctrl : execcontrols) {
			String number = ctrl.getString("number");
			if ("SZJK-PRE-0085".equals(number)) {
				if (ctrl.getBoolean("enable")) {
					this.isValidataAmt = true;
				}
				continue;
			}
			if ("SZJK-PRE-0086".equals(number)) {
				if (ctrl.getBoolean("enable")) {
					this.isValidataQty = true;
				}
			}
		}
	}
}
