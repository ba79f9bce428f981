/*
 * Decides whether a payables bill may be opened for adjustment. It loads the ap_finapbill by key;
 * if FinapPremHelper marks it as a retention bill, it returns a failed CheckResult with a message,
 * and otherwise the result as newly constructed.
 */
package kd.fi.ap.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.vo.CheckResult;

public class BillmodifyVerify {
	
	/**
	 * 	跳转调整的时候做质保金单的校验，质保金单不能跳转调整
	 * @param pk 财务应付单主键
	 * @return 校验结果
	 */
	public static CheckResult check( Object pk) {
		CheckResult result = new CheckResult();
		DynamicObject finArBill = BusinessDataServiceHelper.loadSingle(pk, "ap_finapbill");
		if(FinapPremHelper.isFinPrem(finArBill)){
			result.setMessage(ResManager.loadKDString("质保金单据不能调整","BillmodifyVerify_0","fi-ap-common"));
			result.setIspass(false);
			return result;
		}
		return result;
	}

}
