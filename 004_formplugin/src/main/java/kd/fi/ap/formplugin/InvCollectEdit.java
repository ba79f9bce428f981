/*
 * Drives a dialog that collects invoices for a settlement organization. The organization is preset
 * from the orgPk parameter, and its picker is limited to authorized organizations. OK checks that
 * the organization is filled, that an ap_invoice code rule exists for it, and that it has an AP
 * start date, then opens an invoice-selection page. When that page closes with data, the no-source
 * collection service turns the data into a result, which is returned to the parent as JSON before
 * the dialog closes.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ap.business.invoice.collect.ICollectInvoiceService;
import kd.fi.ap.errorcode.SystemErrorCode;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.vo.CloudInvoiceResultVO;
import kd.fi.ap.vo.InvoiceCollectParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.JsonUtils;

/**
 * 采集发票功能
 */
public class InvCollectEdit extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(InvCollectEdit.class);
	
	/**
	 * Prefix that closedCallBack matches against the action id of the returning selection page.
	 */
	private static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";    
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
		// The app id is captured once at registration and used each time the picker opens.
		String appId = this.getView().getFormShowParameter().getAppId();
		
		//组织过滤
		BasedataEdit orgF7 = this.getControl("org");
		orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgIds(appId, "ap_invoice", "47156aff000000ac");
            if(!orgIds.isEmpty()) {
            	// The "range" custom parameter carries the permitted organization ids; an empty
            	// list sets nothing.
            	showParameter.setCustomParam("range", orgIds);
            }
        });
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object orgPk = this.getView().getFormShowParameter().getCustomParam("orgPk");
		this.getModel().setValue("org",orgPk);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final Control c = (Control) evt.getSource();
		final String key =c.getKey().toLowerCase();
        if ("btnok".equals(key)){
        	
        	// The cast is safe on null, and org is dereferenced only after the emptiness check
        	// below.
        	DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        	if(EmptyUtils.isEmpty(this.getModel().getValue("org"))){
        		this.getView().showTipNotification(ResManager.loadKDString("请填写“结算组织”", "InvCollectEdit_0", "fi-ap-formplugin"));
        		return;
        	}
        	
        	if(!codeRuleIsExist(org.getString("id"))) {
        		this.getView().showTipNotification(ResManager.loadKDString("请先启用收票单编码规则再进行采集发票！", "InvCollectEdit_6", "fi-ap-formplugin"));
        		return;
        	}

        	long orgPk = org.getLong("id");
            // A missing start date aborts with a KDBizException naming the organization, unlike
            // the earlier checks, which show a tip and return.
            InitHelper init = new InitHelper(orgPk,"ap_init");
            //校验组织是否完成初始化设置
            if(ObjectUtils.isEmpty(init.getStartDate()))
            	throw new KDBizException(SystemErrorCode.ORGNAME_NOT_FINISHSET(), new Object[] {org.getLocaleString("name").getLocaleValue()});
        	
        	InvoiceCollectHelper.showSelectInvoice(this, org);
        }
	}
	
    private boolean codeRuleIsExist(String orgPk) {
        // The code rule is looked up against a freshly created, unfilled ap_invoice object for the
        // given organization.
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
        return CodeRuleServiceHelper.isExist("ap_invoice", inv, orgPk);
    }
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Other action ids are ignored and leave the dialog open.
		if(actionId.startsWith(INVOICE_PAGE_SELECT_INVOICE)) {
			if(!ObjectUtils.isEmpty(returnData)) {
				InvoiceCollectParam collectParam = new InvoiceCollectParam();
				collectParam.setActionId(actionId);
				collectParam.setFormView(this.getView());
				// The returned data is cast to a raw Map, so a different return type would fail
				// here with ClassCastException.
				collectParam.setReturnData((Map) returnData);
				
				//单据无源推单据采集方式
				ICollectInvoiceService collectService = ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.NOSRCCOLLECT.getValue());
				CloudInvoiceResultVO resultVO = collectService.collectInvoice(collectParam);
				logger.info("InvCollectEdit-----close返回的参数是" + resultVO);
				// The result object is serialized to JSON before being handed to the parent view.
				getView().returnDataToParent(JsonUtils.objToJson(resultVO));
			}
			// Closes on any matching callback, including one with empty return data.
			this.getView().close();
		}
	}

}
