/*
 * Adds form behaviour to the liquidation bill. After data is bound, it stops the settlement date
 * from being set before the latest entry source-bill date, and it disables the audit button on
 * audited bills. Before each operation it runs an operation check, unless the page cache holds an
 * "ignoreCheck" flag. That flag is set when the user confirms the "opcheck" message box, and the
 * confirm then reruns the operation and logs it. A change to exchangerate recomputes each entry's
 * local amount and the header total from unsettleamt, in the direction that quotation gives.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;

public class LiquidationEdit extends AbstractBillPlugIn {	
	
	@Override
    public void afterBindData(EventObject e) {
		// "结算日期" 不能早于分录中 "原单日期" 的最大日期
		DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
		if (entrys != null && entrys.size() > 0) {
			Date maxDate = null;
			// Keeps the latest sourcebilldate over all entries, with the first entry seeding
			// maxDate, so for entries dated 3 March and 5 March the minimum becomes 5 March.
			for (DynamicObject entry : entrys) {
				Date billDate = entry.getDate("sourcebilldate");
				if (maxDate == null) {
					maxDate = billDate;
				} else if (maxDate.before(billDate)) {
					maxDate = billDate;
				}
			}
			DateEdit date = this.getControl("liquidationdate");
			// The limit is set only when the entry collection has rows; with no entries the
			// control keeps whatever minimum it had.
			date.setMinDate(maxDate);
		}
		
		//已审核的单据禁用审核按钮
		String billStatus = this.getModel().getDataEntity().getString("billstatus");
		if(BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
			this.getView().setEnable(Boolean.FALSE, new String[]{"bar_audit"});
		}
	}
	
	//用callbackid "opcheck" 区分操作检查的确认框，确认后跳过检查重新执行操作并记录日志
	  @Override
	  public void confirmCallBack(MessageBoxClosedEvent e) {
	    super.confirmCallBack(e);
	    String callBackID = e.getCallBackId();
	    // Only a Yes answer counts as confirmation; any other result leaves the operation
	    // cancelled and nothing logged.
	    boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
	    if (Objects.equals(callBackID, "opcheck") && isOK) {
	      // The message box's custom value is used as the key of the operation to rerun.
	      String operateKey = e.getCustomVaule();
	      // The flag must be in the cache before invokeOperation, so that beforeDoOperation skips
	      // the check for this one rerun.
	      getPageCache().put("ignoreCheck", "true");
	      getView().invokeOperation(operateKey);
	      
	      Object billNo = this.getModel().getValue("billno");
	      // The log entry is written after invokeOperation returns, without looking at whether the
	      // operation succeeded.
	      LogUtil.addOpLog("ap_liquidation", billNo, operateKey, "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
	      
	    } 
	  }
	  
	  @Override
	  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	    super.beforeDoOperation(args);
	    String ignoreCheck = getPageCache().get("ignoreCheck");
	    if (Objects.equals("true", ignoreCheck)) {
	      // Clearing the flag here makes the bypass single-use, so the next operation is checked
	      // again.
	      getPageCache().put("ignoreCheck", null);
	    } else {
	      ArApOperateCheckHelper.operateCheck(this.getView(),args, "SZJK-PRE-0057");
	    } 
	  }
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the change set is read, and it supplies both the new and the
        // old value.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        IDataModel model = getModel();
        switch (key) {
            case "exchangerate":
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！", "liquidationEdit_1", "fi-ar-formplugin",new Object[0]));
                    return;
                }
                //汇率未改变
                if(oldValue == newValue) return;
                
                BigDecimal exchangerate = (BigDecimal) this.getModel().getValue("exchangerate");
                String quotation = (String) this.getModel().getValue("quotation");
                DynamicObject bascur=(DynamicObject) model.getValue("basecurrency");
                // The base currency's amount precision becomes the scale of every entry local
                // amount.
                int baseprecision = bascur.getInt("amtprecision");
                BigDecimal liquidationlocalamt = BigDecimal.ZERO;
                
                int entryRowCount = model.getEntryRowCount("entryentity");
                for (int i = 0; i < entryRowCount; i++) {
                	BigDecimal unsettleamt =  (BigDecimal)model.getValue("unsettleamt", i);
                    BigDecimal e_lqdlocalamt = BigDecimal.ZERO;
                    //换算方向
                    if("1".equals(quotation)) {
                    	e_lqdlocalamt = unsettleamt.divide(exchangerate, baseprecision, RoundingMode.HALF_UP);
                    }else {
                    	e_lqdlocalamt = unsettleamt.multiply(exchangerate).setScale(baseprecision, RoundingMode.HALF_UP);
                    }
                    model.setValue("e_lqdlocalamt", e_lqdlocalamt, i);
                    // The total adds up the already rounded row values, so liquidationlocalamt
                    // always equals the sum of the e_lqdlocalamt rows.
                    liquidationlocalamt = liquidationlocalamt.add(e_lqdlocalamt);
                }
                model.setValue("liquidationlocalamt", liquidationlocalamt);

                break;
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //单据状态不为空时关闭不校验数据变更
        String billStatus = (String) this.getModel().getValue("billstatus");
        // The unsaved-change prompt stays on only while billstatus is null or empty.
        if (billStatus != null && !"".equals(billStatus)) {
            e.setCheckDataChange(false);
        }
    }
    
    @Override
	public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
    	String key = evt.getItemKey();
    	//查看结算单据
    	if("looksettle".equals(key)) {
    		ViewsettleHelper.itemClick(evt, this.getModel(), this.getView(), Boolean.FALSE);
    	}
    }
    
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        //提交成功后自动刷新
        if ("submit".equals(key) && e.getOperationResult().isSuccess()) {
        	// Refresh runs only after a successful submit, so a failed submit leaves the user's
        	// edits on screen.
        	this.getView().invokeOperation("refresh");
        }
    }
	
	
}
