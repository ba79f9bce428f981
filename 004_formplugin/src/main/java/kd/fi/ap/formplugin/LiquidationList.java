/*
 * Adds list behaviour for liquidation bills. The looksettle button hands the selection to
 * ViewsettleHelper. Every operation goes through the same operation check as the bill form,
 * skipped once through the page-cache "ignoreCheck" flag after the user confirms the "opcheck"
 * box. The confirmed operation is then rerun and logged against the selected rows.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.log.LogUtil;

public class LiquidationList extends ApCoreBillList {
	
    @Override
	public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
    	String key = evt.getItemKey();
    	//查看结算单据
    	if("looksettle".equals(key)) {
    		ViewsettleHelper.itemClick(evt, this.getModel(), this.getView(), Boolean.TRUE);
    	}
    }
    
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
      super.confirmCallBack(e);
      String callBackID = e.getCallBackId();
      boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
      if (Objects.equals(callBackID, "opcheck") && isOK) {
        String operateKey = e.getCustomVaule();
        // Set before invokeOperation so that beforeDoOperation lets the rerun through without a
        // second check.
        getPageCache().put("ignoreCheck", "true");
        getView().invokeOperation(operateKey);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Bill numbers are read from the list selection at the moment of confirmation.
        Object[] billNos = selectedRows.stream().map(s -> s.getBillNo()).toArray();
        // The first selected bill number is the log's bill key, or null when nothing is selected,
        // and the message carries every selected number as a JSON array.
        LogUtil.addOpLog("ap_liquidation", billNos.length > 0 ? billNos[0] : null, operateKey, "billnos：" + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey, true);
        
      } 
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      String ignoreCheck = getPageCache().get("ignoreCheck");
      if (Objects.equals("true", ignoreCheck)) {
    	// Removing the flag limits the bypass to one operation.
    	getPageCache().put("ignoreCheck", null);
      } else {
        ArApOperateCheckHelper.operateCheck(this.getView(),args, "SZJK-PRE-0057");
      } 
    }
    	

}
