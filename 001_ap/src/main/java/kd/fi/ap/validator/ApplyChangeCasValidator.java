/*
 * Blocks a payment-application change when any of its entries traces back to a payment-application
 * entry that already has a locked or paid amount. Entry ids from all bills in the batch are
 * collected first, so the source lookup and the amount query each run once. The resulting source
 * map and the set of flagged application entry ids are then reused while each bill is checked. A
 * bill gets at most one error, however many of its entries hit.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 *付款申请单变更的上游业务功能校验
 */
public class ApplyChangeCasValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		Set<Long> tarEntryIds = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity: dataEntities) {
			DynamicObject applyPayBill = dataEntity.getDataEntity();
			DynamicObjectCollection entryColls = applyPayBill.getDynamicObjectCollection("entry");
			Set<Long> entryIds = entryColls.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
			tarEntryIds.addAll(entryIds);
		}
		//查询变更单明细追溯到的申请单
		Map<Long, Set<Long>> sourceRowIdsMap = BOTPHelper.loadSourceRowIdsMap("ap_payapplychange", "entry", tarEntryIds.toArray(new Long[0]), "ap_payapply");
		Set<Long> applyEntryIds = new HashSet<>(10);
		if (sourceRowIdsMap != null) {
			for (Map.Entry<Long,Set<Long>> entry :sourceRowIdsMap.entrySet()) {
				applyEntryIds.addAll(entry.getValue());
			}
		}
		
		DynamicObjectCollection applyBills= QueryServiceHelper.query("ap_payapply", "entry.id,entry.e_paidamt,entry.lockedamt",new QFilter[] {new QFilter("entry.id", "in", applyEntryIds)});
		Set<Long> applyAmtSet = new HashSet<>(10);
		for (DynamicObject applyBill : applyBills) {
			BigDecimal lockAmt = applyBill.getBigDecimal("entry.lockedamt");
			BigDecimal payAmt = applyBill.getBigDecimal("entry.e_paidamt");
			Long applyEntryId = applyBill.getLong("entry.id");
			// An application entry counts as blocked if either amount is non-zero: lockedamt 0
			// with e_paidamt 50 puts its id in applyAmtSet, while 0 and 0 does not.
			if (lockAmt.compareTo(BigDecimal.ZERO)==0 && payAmt.compareTo(BigDecimal.ZERO)==0) {            //锁定金额、付款金额都为0，可修改
				continue;
			}
			applyAmtSet.add(applyEntryId);
		}
		for (ExtendedDataEntity dataEntity: dataEntities) {
			boolean isAmtWarn = false;
			DynamicObject PayUpdateBill = dataEntity.getDataEntity();
			DynamicObjectCollection entryColls = PayUpdateBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry: entryColls) {
				// The inner break only leaves the source-id loop, so this check stops the scan of
				// the remaining entries once one hit is found.
				if (isAmtWarn) {
					break;
				}
				Long entryId =entry.getLong("id");
				if (sourceRowIdsMap != null && sourceRowIdsMap.size() > 0) {
					Set<Long>  appEntrySet= sourceRowIdsMap.get(entryId);
					// Entries with no traced source row can never set the warning.
					if (appEntrySet == null) {
						continue;
					}
					Iterator<Long> it = appEntrySet.iterator();
					while(it.hasNext()) {
						Long applyEntryId = it.next();
						if (applyAmtSet.contains(applyEntryId)) {
							isAmtWarn = true;                       //存在锁定金额或者付款金额不为0，不可修改
							break;
			             }
					}	
				}
			}
			if (isAmtWarn) {
				this.addErrorMessage(dataEntity,
						String.format(ResManager.loadKDString("即将变更的明细行下游存在在途或已付款的付款单，不允许变更。",
								"PayApplyUpateAuditOp_0",  "fi-ap-opplugin", new Object[0])));
			}
			
		}	
	}

}
