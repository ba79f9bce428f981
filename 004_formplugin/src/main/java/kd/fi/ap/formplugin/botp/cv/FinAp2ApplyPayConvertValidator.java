/*
 * Conversion plugin that blocks a push to payment applications when the settlement organisation
 * settles by material row. After conversion it reads each ap_payapply target's source type and
 * settlement organisation and looks up a system parameter for that organisation. On the first bill
 * where the parameter is 1, it throws a business exception, so the remaining bills are not
 * checked.
 */
package kd.fi.ap.formplugin.botp.cv;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 付款申请单根据参数校验结算组织的付款结算方式
 */
@Deprecated
public class FinAp2ApplyPayConvertValidator extends AbstractConvertPlugIn {
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_payapply"); // 获取所有的付款申请单实体
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject applypayBill = entity.getDataEntity();
			String sourceBillType = applypayBill.getString("sourcebilltype");//源单类型
			DynamicObject settleOrg = applypayBill.getDynamicObject("settleorg");//获取结算组织信息
			// Bills without a settlement organisation are not checked.
			if(settleOrg != null){
				checkSettleWay(settleOrg, sourceBillType);
			}
		}
	}
	
	private void checkSettleWay(DynamicObject settleOrg, String sourceBillType) {
		String appId ="";
		String paramKey = "";
		// Source types starting with ap_ read the payable application's ap_003 key; every other
		// source type reads the receivable application's ar_003 key.
		if(sourceBillType.startsWith("ap_")){
			appId = "+HKZHSKFXOX"; //应付
	    	paramKey = "ap_003";//按物料行结算
		} else{
			appId = "/BBRH+122=39";//应收
	    	paramKey = "ar_003";//按物料行结算
		}
    	Object appParameter = SystemParameterHelper.getAppParameter(appId, settleOrg.getLong("id"), paramKey);
    	// The value is compared as text, so a string "1" or a number 1 blocks, while a null value
    	// becomes "null" and passes.
    	if ("1".equals(String.valueOf(appParameter))) {
    		throw new KDBizException(ResManager.loadKDString("按物料行结算不允许下推付款申请单", "FinAp2ApplyPayConvertValidator_0", "fi-ap-formplugin", new Object[0]));
		}
    }

}
