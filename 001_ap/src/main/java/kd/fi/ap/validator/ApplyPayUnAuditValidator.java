/*
 * Stops un-auditing of ap_payapply bills that already have downstream bills, except bills of the
 * three exempted target types. It first collects the ids of all entities. It then asks BOTPHelper
 * once for each bill's downstream bills, grouped by target type. Finally it flags each bill whose
 * target map is still non-empty after the exempt types are removed.
 */
package kd.fi.ap.validator;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.BOTPHelper;

public class ApplyPayUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 收集单据ID
		ExtendedDataEntity[] datas = getDataEntities();
		// Ids are gathered first so the downstream lookup runs once for the whole batch rather
		// than once per bill.
		Long[] billIds = new Long[datas.length];
		for (int i = 0; i < datas.length; i++) {
			ExtendedDataEntity data = datas[i];
			DynamicObject finApBill = data.getDataEntity();
			Long billId = finApBill.getLong("id");
			billIds[i] = billId;
		}
		if (billIds.length > 0) {
			// 如果已经推了下游单据则不允许反审核（采购付款申请、付款单、付款申请变更单除外）
			Map<Long, Map<String, Set<Long>>> dirtTargetBillMap = BOTPHelper.findDirtTargetBillMap("ap_payapply", billIds);
			for (ExtendedDataEntity data : datas) {
				DynamicObject finApBill = data.getDataEntity();
				Long billId = finApBill.getLong("id");
				// A bill missing from the result has no downstream bills and passes. Removing the
				// exempt keys changes the returned map in place.
				Map<String, Set<Long>> targetBills = dirtTargetBillMap.get(billId);
				if (targetBills != null) {
					targetBills.remove("pur_payapply");
					targetBills.remove("cas_paybill");
					targetBills.remove("ap_payapplychange");
					if (!targetBills.isEmpty()) {
						addErrorMessage(data, ResManager.loadKDString("已生成下游单据，不能进行反审核操作！", "ApplyPayUnAuditValidator_0",
								"fi-ap-opplugin", new Object[] {}));
					}
				}
			}
		}

	}

}
