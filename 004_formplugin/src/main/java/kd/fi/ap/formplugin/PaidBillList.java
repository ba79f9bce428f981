/*
 * Adds list behaviour for payment bills. The viewsettle button hands the selection to
 * ViewsettleHelper for settlement lookup. Operations pass through an operation check that the user
 * can override once by confirming the "opcheck" box; the page-cache "ignoreCheck" flag carries
 * that override into beforeDoOperation, and the confirmed rerun is logged with the selected bill
 * numbers. When the list is opened with an initOrg custom parameter, that value becomes the
 * default of the org.id common filter.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.log.LogUtil;

/**
 * 付款单列表插件
 */
public class PaidBillList extends ApCoreBillList {
	
    @Override
	public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
    	String key = evt.getItemKey();
    	//查看付款单结算单据
    	if("viewsettle".equals(key)) {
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
        // The flag must be cached before the rerun, so that beforeDoOperation skips the check
        // exactly once.
        getPageCache().put("ignoreCheck", "true");
        getView().invokeOperation(operateKey);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] billNos = selectedRows.stream().map(s -> s.getBillNo()).toArray();
        // The log is keyed by the first selected bill number, or null when nothing is selected,
        // and the message lists all selected numbers as JSON.
        LogUtil.addOpLog("ap_paidbill", billNos.length > 0 ? billNos[0] : null, operateKey, "billnos：" + JSONObject.toJSONString(billNos) + "execute non-standard operations：" + operateKey, true);
        
      } 
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
      super.beforeDoOperation(args);
      String ignoreCheck = getPageCache().get("ignoreCheck");
      if (Objects.equals("true", ignoreCheck)) {
    	// Clearing the flag right away means any later operation is checked again.
    	getPageCache().put("ignoreCheck", null);
      } else {
        ArApOperateCheckHelper.operateCheck(this.getView(),args, "SZJK-PRE-0057");
      } 
    }
    	
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The initOrg parameter comes from whoever opened the list; when it is absent or empty,
		// the filters keep their normal defaults.
		Object initOrg = formShowParameter.getCustomParam("initOrg");
		if(!ObjectUtils.isEmpty(initOrg)) {
			 // 常用过滤列
	        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
	        for (FilterColumn filterColumn : commonFilterColumns) {
	            // 付款组织
	            if (filterColumn.getFieldName().equals("org.id")) {
	            	CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
	            	// The default is set as the parameter's string form, so a numeric org id is
	            	// passed as its decimal text.
	            	commonFilter.setDefaultValue(initOrg.toString());
	                break;
	            }
	        }
		}
        
    }

}
