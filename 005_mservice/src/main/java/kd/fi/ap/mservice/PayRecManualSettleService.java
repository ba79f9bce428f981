/*
 * Performs manual settlement of payable-side rows (main rows) against receivable-side rows (assist
 * rows). manualSettle sorts the selected rows by bill type into bill-id sets and one entry-id set
 * per side, loads the bills and can run a self-settlement pass first. It then rewrites each loaded
 * entry's e_unsettledamt to the amounts the user entered, using processMain and processAsst. The
 * adjusted bills go to the PayRecSettleService as settlement VOs. One SettleSchemeVO is shared by
 * the self-settle pass and the final pass, so settleSelfFirst clears its settle-self flag before
 * the final settlement runs.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class PayRecManualSettleService implements IManualSettleService{

	/**
	 * Compared with each row's bill type to pick the id set, and with a loaded bill's entity type
	 * to decide whether entries are filtered by settlement org.
	 */
	protected static final String RECBILL = "cas_recbill";
	protected static final String PAYBILL = "cas_paybill";

	/**
	 * Runs the final cross settlement; the second constructor lets callers supply it instead of a
	 * new instance.
	 */
	private PayRecSettleService service;

	public PayRecManualSettleService() {
		this.service = new PayRecSettleService();
	}

	public PayRecManualSettleService(PayRecSettleService service) {
		this.service = service;
	}

	@Override
	public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam) throws KDBizException {
		// Several rows from the same bill share an id, so each bill id lands once in its set,
		// while every entry id is kept.
		Set<Long> payBillIdSet = new HashSet<>(mainRows.length);
		Set<Long> payEntryIdSet = new HashSet<>(mainRows.length);
		Set<Long> paidBillIdSet = new HashSet<>(mainRows.length);
		//应付应退
		for(DynamicObject mainRow: mainRows) {
			String entityName = mainRow.getString("billtype");
			if (PAYBILL.equals(entityName)) {
				payBillIdSet.add(mainRow.getLong("id"));
				payEntryIdSet.add(mainRow.getLong("entryid"));
			} else {
				paidBillIdSet.add(mainRow.getLong("id"));
				payEntryIdSet.add(mainRow.getLong("entryid"));
			}
		}

		Set<Long> recBillIdSet = new HashSet<>(asstRows.length);
		Set<Long> recEntryIdSet = new HashSet<>(asstRows.length);
		Set<Long> recedBillIdSet = new HashSet<>(asstRows.length);
		//应收应退
		for(DynamicObject asstRow: asstRows) {
			String entityName = asstRow.getString("asst_billtype");
			if (RECBILL.equals(entityName)) {
				recBillIdSet.add(asstRow.getLong("asst_id"));
				recEntryIdSet.add(asstRow.getLong("asst_entryid"));
			} else {
				recedBillIdSet.add(asstRow.getLong("asst_id"));
				recEntryIdSet.add(asstRow.getLong("asst_entryid"));
			}
		}

		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setSettle(true);
		scheme.setManual(true);
		scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
		Date settleDate = manualParam.getSettleDate();
		scheme.setSettleDate(settleDate);

		//组装应收应退有可能为空
		DynamicObject[] recArr = reloadRecArr(recBillIdSet);
		//组装应收应退有可能为空
		DynamicObject[] recedArr = reloadRecedArr(recedBillIdSet);
		//组装应付应退有可能为空
		DynamicObject[] payArr= reloadPayArr(payBillIdSet);
		//组装应付应退有可能为空
		DynamicObject[] paidArr= reloadPaidArr(paidBillIdSet);

		// These merged arrays only feed the self-settlement VOs; they are rebuilt after processing
		// because processMain and processAsst change the bills.
		DynamicObject[] recMergeArr = (DynamicObject[]) ArrayUtils.addAll(recArr, recedArr);
		DynamicObject[] payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);

		List<BillSettleVO> mainListVO = PayBillHandleHelper.getMainListVO(payMergeArr);

		List<BillSettleVO> asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);

		// Single-settle mode runs only self-settlement and returns, so entered amounts are never
		// applied and no cross settlement happens.
		if(manualParam.isSingleSettle()) {
			//仅自身核销
			scheme.setSettleSelf(true);
			settleSelfFirst(mainListVO,asstListVO, scheme);
			return;
		}

		// Total mode forces self-settlement too, except with different-currency settlement. The
		// bills are reloaded afterwards so the amount allocation below starts from
		// post-self-settlement unsettled amounts rather than stale objects.
		if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && !manualParam.isDiffCurrencySettle()) {
			scheme.setSettleSelf(true);
			settleSelfFirst(mainListVO,asstListVO, scheme);
			// 自身核销后重新加载单据
			recArr = reloadRecArr(recBillIdSet);
			recedArr = reloadRecedArr(recedBillIdSet);
			payArr = reloadPayArr(payBillIdSet);
			paidArr = reloadPaidArr(paidBillIdSet);
		}

		// Each array is processed separately against all rows; the bill-id match inside
		// processMain picks only the rows that belong to that array.
		processMain(payArr,mainRows,payEntryIdSet,manualParam);
		processMain(paidArr,mainRows,payEntryIdSet,manualParam);

		processAsst(recArr,asstRows,recEntryIdSet,manualParam);
		processAsst(recedArr,asstRows,recEntryIdSet,manualParam);

		recMergeArr = (DynamicObject[]) ArrayUtils.addAll(recArr, recedArr);
		payMergeArr = (DynamicObject[]) ArrayUtils.addAll(payArr, paidArr);

		mainListVO = PayBillHandleHelper.getMainListVO(payMergeArr);
		asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);

		// Reached only when settle-self is false: either it was never set, or settleSelfFirst
		// reset it.
		service.settleByVO(mainListVO,asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());

	}

	/**
	 * Self-settles each side separately, pairing the lists from getPositiveList and
	 * getNegativeList; a side is skipped unless both of its lists are non-empty. The receivable
	 * side is dispatched to the remote fi/ar recself service instead of a local class.
	 */
	private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
		//应付应退
		List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO);
		List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO);
		if (mainPositiveList.size() > 0 && mainNegativeList.size() > 0){
			PaySelfSettleService apSelfService = new PaySelfSettleService();
			apSelfService.settleByVO(mainPositiveList,mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
		}
		//应收应退
		List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO);
		List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO);
		if (asstPositiveList.size() > 0 && asstNegativeList.size() > 0){
			DispatchServiceHelper.invokeBizService("fi", "ar", "recself", "settleByVO", new Object[]{asstPositiveList,asstNegativeList, scheme, SettleTypeEnum.MANUAL.getValue()});
		}
		// Reset so that the later cross settlement in manualSettle, which reuses this scheme, does
		// not run in self-settle mode.
		scheme.setSettleSelf(false);
	}

	/**
	 * Total mode spends each row's cursettleamt over its bill's entries in order. An entry whose
	 * unsettled amount fits within the remainder keeps it and reduces the remainder; otherwise the
	 * entry gets the remainder and the remainder drops to zero. Example: 150 over entries 100, 80
	 * and 30 leaves 100, then 50, then 0. Otherwise, entries not selected are removed and each
	 * selected entry is capped.
	 */
	protected void processMain(DynamicObject[] mainArr,DynamicObject[] mainRows,Set<Long> mainEntryIdSet, ManualSettleParam param) {
		if(param.isTotal()) {
			//按单汇总核销需要按分录顺序依次核还单据金额
			for(DynamicObject mainRow: mainRows) {
				BigDecimal curSettleAmt = mainRow.getBigDecimal("cursettleamt");
				long id = mainRow.getLong("id");
				for(DynamicObject mainObj: mainArr) {
					if(id == mainObj.getLong("id")) {
						mainObj.set("exchangerate", mainRow.getBigDecimal("exchangerate"));
						DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection("entry");
						for(DynamicObject entry: entrys) {
							BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
							// Entries with a negative unsettled amount are left untouched and
							// consume nothing from the remainder.
							if ( entryUnSettleAmt.compareTo(BigDecimal.ZERO) < 0) {
								continue;
							}
							// Only cas_paybill entries are filtered by org. Entries of another
							// settlement org are zeroed so they take no part in settlement and do
							// not reduce the remainder.
							if(PAYBILL.equals(mainObj.getDataEntityType().getName()) && !param.getOrgPk().equals(entry.get("settleorg.id"))) {
								entry.set("e_unsettledamt", BigDecimal.ZERO);
								continue;
							}
							if(curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0){
								curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
							} else{
								entry.set("e_unsettledamt", curSettleAmt);
								curSettleAmt = BigDecimal.ZERO;
							}
						}
					}
				}
			}
		}else {
			for(DynamicObject mainObj: mainArr) {
				long id = mainObj.getLong("id");
				DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection("entry");
				// Walking backwards lets remove(i) drop an entry without shifting the indexes
				// still to be visited.
				for(int i = entrys.size()-1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");

					if(mainEntryIdSet.contains(entryId)) {
						for(DynamicObject mainRow: mainRows) {
							if(id == mainRow.getLong("id") && entryId == mainRow.getLong("entryid")) {
								mainObj.set("exchangerate", mainRow.getBigDecimal("exchangerate"));
								BigDecimal curSettleAmt = mainRow.getBigDecimal("cursettleamt");
								// The entry keeps the smaller amount by absolute value, with its
								// own sign. Example: unsettled 80 and entered 100 gives 80;
								// entered 50 gives 50.
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								entry.set("e_unsettledamt",curSettleAmt);
							}
						}
					}else {
						entrys.remove(i);
					}
				}
			}
		}

	}

	/**
	 * Mirrors processMain on the receivable side, reading the asst_ row fields and the
	 * e_settleorg.id org field. In total mode it has no skip for negative unsettled entries.
	 */
	private void processAsst(DynamicObject[] recArr, DynamicObject[] rows, Set<Long> entryIdSet, ManualSettleParam param) {
		if(param.isTotal()) {
			for(DynamicObject row: rows) {
				BigDecimal curSettleAmt = row.getBigDecimal("asst_cursettleamt");
				long id = row.getLong("asst_id");
				for(DynamicObject obj: recArr) {
					if(id == obj.getLong("id")) {
						obj.set("exchangerate", row.getBigDecimal("asst_exchangerate"));
						DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
						for(DynamicObject entry: entrys) {
							BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
							if(RECBILL.equals(obj.getDataEntityType().getName()) && !param.getOrgPk().equals(entry.get("e_settleorg.id"))) {
								entry.set("e_unsettledamt", BigDecimal.ZERO);
								continue;
							}
							if(curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0){
								curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
							} else{
								entry.set("e_unsettledamt", curSettleAmt);
								curSettleAmt = BigDecimal.ZERO;
							}
						}
					}
				}
			}
		}else {
			for(DynamicObject obj: recArr) {
				long id = obj.getLong("id");
				DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
				for(int i = entrys.size()-1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");

					if(entryIdSet.contains(entryId)) {
						for(DynamicObject row: rows) {
							if(id == row.getLong("asst_id") && entryId == row.getLong("asst_entryid")) {
								obj.set("exchangerate", row.getBigDecimal("asst_exchangerate"));
								BigDecimal curSettleAmt = row.getBigDecimal("asst_cursettleamt");
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								entry.set("e_unsettledamt",curSettleAmt);
							}
						}
					} else {
						entrys.remove(i);
					}
				}
			}
		}

	}

}
