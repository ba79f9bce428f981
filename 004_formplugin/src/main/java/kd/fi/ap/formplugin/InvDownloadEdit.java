/*
 * Drives a dialog that downloads invoices from the invoice cloud for a settlement organization.
 * New data sets the organization from orgPk and a date range from the first of the current month
 * to now. OK validates the mode-specific inputs, the organization, the ap_invoice code rule and
 * the AP start date, then calls downloadInvoice. That method queries either by invoice number,
 * followed by a detail query on the serial number, or by date range and seller tax number. Any
 * invoices found become records through InvoiceCloudHelper; the parent is refreshed and the dialog
 * closed when new ones result. Field changes fill the seller tax number from the supplier and
 * refuse empty dates.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ap.errorcode.SystemErrorCode;
import kd.fi.ap.piaozone.InvoiceCloudHelper;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 发票云下载发票
 */
public class InvDownloadEdit extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
		
		//组织过滤
		OrgEdit orgF7 = this.getControl("org");
		orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Unlike the collect dialog, the app id comes from the picker's show parameter at the
            // moment it opens.
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgIds(showParameter.getAppId(), "ap_invoice", "47156aff000000ac");
            if(!orgIds.isEmpty()) {
            	showParameter.setCustomParam("range", orgIds);
            }
        });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object orgPk = this.getView().getFormShowParameter().getCustomParam("orgPk");
		this.getModel().setValue("org",orgPk);
		this.getModel().setValue("begindate",getMonthFirstDay());
		this.getModel().setValue("enddate",new Date());
	}

	/**
	 * Only the day field is reset, so the time of day is kept: run on the 17th at 10:30, it
	 * returns the 1st of that month at 10:30.
	 */
	public static Date getMonthFirstDay() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.set(Calendar.DAY_OF_MONTH,1);
		calendar.add(Calendar.MONTH, 0);
		return calendar.getTime();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final Control c = (Control) evt.getSource();
		final String key = c.getKey().toLowerCase();
		if ("btnok".equals(key)) {

			//校验结算组织是否完成初始化设置
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// The mode-specific validation runs before the organization checks, so its tips appear
			// first.
			if (btnokValidator()) {
				if(EmptyUtils.isEmpty(this.getModel().getValue("org"))){
					this.getView().showTipNotification(ResManager.loadKDString("请填写“结算组织”", "InvDownloadEdit_0", "fi-ap-formplugin"));
				}else if(!codeRuleIsExist(org.getString("id"))) {
					this.getView().showTipNotification(ResManager.loadKDString("请先启用收票单编码规则再进行下载发票！", "InvDownloadEdit_7", "fi-ap-formplugin"));
				}else {
					long orgPk = org.getLong("id");
					InitHelper init = new InitHelper(orgPk,"ap_init");
					//校验组织是否完成初始化设置
					if (ObjectUtils.isEmpty(init.getStartDate())) {
						// The error-code message is used as a format string with the
						// organization's localized name, and is shown as an error instead of being
						// thrown.
						String msg = String.format(SystemErrorCode.ORGNAME_NOT_FINISHSET().getMessage(), org.getLocaleString("name").getLocaleValue());
						this.getView().showErrorNotification(msg);
						return;
					}
					// Only PZAuthException is caught and shown as a tip; other exceptions from the
					// download propagate.
					try{
						downloadInvoice();
					}catch(PZAuthException e1){
						this.getView().showTipNotification(e1.getMessage());
					}
					
				}
			}
		}
	}
	
	private boolean btnokValidator() {
		boolean flag = true;
		IDataModel m = this.getModel();
		String downloadType = (String) m.getValue("mode");
		// In supplier mode, the seller tax number is required only when a supplier is chosen. In
		// invNo mode, only the invoice number is checked, not the invoice code. Any other mode
		// passes.
		if ("supplier".equals(downloadType)) {
			String salertaxno = (String) m.getValue("salertaxno");
			DynamicObject supplier = (DynamicObject)m.getValue("supplier");
			if(!EmptyUtils.isEmpty(supplier) && EmptyUtils.isEmpty(salertaxno)) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写“销方纳税人识别号”", "InvDownloadEdit_1", "fi-ap-formplugin"));
				flag = false;
			}
		} else if ("invNo".equals(downloadType)) {
			String invoiceno = (String) m.getValue("invoiceno");
			if(EmptyUtils.isEmpty(invoiceno)) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写发票号码", "InvDownloadEdit_4", "fi-ap-formplugin"));
				flag = false;
			}
		}
		return flag;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		switch (key) {
		case "supplier":
			setSalertaxno4Supplier();
			break;
		case "begindate":
		case "enddate":
			// A cleared date is put back to its old value between beginInit and endInit, so the
			// restore does not raise another change event.
			if (newValue == null) {
				this.getModel().beginInit();
				this.getModel().setValue(key, oldValue);
				this.getModel().endInit();
				return;
			}
			break;
		}
	}
	
	private void downloadInvoice() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		InvoiceCloudCfg config = null;
		try{
			// A failure to load the organization's cloud configuration is shown as an error and
			// ends the download.
			config = KingdeeInvoiceCloudConfig.getConfig(org);
		}catch(Exception e1){
			this.getView().showErrorNotification(e1.getMessage());
			return;
		}
		
		String buyerTaxNo = config.getTaxRegnum();
		Map<String,Object> param = new HashMap<>();
		List<InvoiceVO> invoiceVOs = new ArrayList<>();
		param.put("buyerTaxNo", buyerTaxNo);
		// Configured invoice types and statuses override the built-in lists; both are sent only in
		// date-range mode.
		String invoiceTypes = StdConfig.get("invoicecloud.invoiceTypes");
		String mode = (String)this.getModel().getValue("mode");
		if("invNo".equals(mode)) {
			param.put("invoicecode", this.getModel().getValue("invoicecode"));
			param.put("invoiceno", this.getModel().getValue("invoiceno"));
			// The call fills invoiceVOs. If anything is found, the first result's serial number is
			// used for a detail query, whose result replaces the list.
			APIHelper.invDownloadByNo(param, invoiceVOs);

			if(!invoiceVOs.isEmpty()) {
				String serialNo = invoiceVOs.get(0).getSerialNo();
				QueryInvoiceDetailInfo queryInvoiceDetail = buildQueryInvoiceDetail(org, serialNo);
				invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetail);
			}
			
		}else {
			// A single request is built for page 1 with a page size of 50.
			param.put("pageNo", 1);
			param.put("pageSize", 50);
			param.put("startTime", (Date) this.getModel().getValue("begindate"));
			param.put("endTime", (Date) this.getModel().getValue("enddate"));
			param.put("invoiceTypes", invoiceTypes != null ? invoiceTypes : "1,2,3,4,5");
			param.put("salerTaxNo", (String) this.getModel().getValue("salertaxno"));
			String invoiceStatus = StdConfig.get("invoicecloud.invoiceStatus");
			param.put("invoiceStatus", invoiceStatus != null ? invoiceStatus : "0,1,2,3,4");
			APIHelper.invDownload(param, invoiceVOs);
		}
		
		if (!invoiceVOs.isEmpty()) {
			// The helper is built from the organization pk and the chosen biztype, and genInvoice
			// returns the newly generated records.
			InvoiceCloudHelper helper = new InvoiceCloudHelper((Long) org.getPkValue(),(String) this.getModel().getValue("biztype"));
			helper.setAppId(this.getView().getFormShowParameter().getAppId());
			List<DynamicObject> downloadInv = helper.genInvoice(invoiceVOs);
			// An empty result is taken to mean all matching invoices were already downloaded, so
			// the dialog stays open with a tip.
			if (downloadInv.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("您需要的发票数据已经下载!", "InvDownloadEdit_5", "fi-ap-formplugin"));
			} else {
				// 刷新父视图
				this.getView().getParentView().invokeOperation("refresh");
				// 关闭当前窗口
				this.getView().close();
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("没有您需要的发票数据!", "InvDownloadEdit_6", "fi-ap-formplugin"));
		}
	}

	private void setSalertaxno4Supplier() {
		DynamicObject supplier = (DynamicObject) this.getModel().getValue("supplier");
		// Defaults to an empty string, so clearing the supplier also clears the seller tax number.
		String taxNo = "";
		if (!ObjectUtils.isEmpty(supplier)) {
			// Only the two tax fields are loaded from cache, using the supplier's own entity name.
			DynamicObject sup = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), supplier.getDataEntityType().getName(),
					"tx_register_no,societycreditcode");
			taxNo = sup.getString("tx_register_no");
			if (ObjectUtils.isEmpty(taxNo)) {
				//税号为空时取统一信用代码
				taxNo = sup.getString("societycreditcode");
			}
		}
		this.getModel().setValue("salertaxno", taxNo);
	}

	//构建发票明细查询对象
	private QueryInvoiceDetailInfo buildQueryInvoiceDetail(DynamicObject org, String serialNosStr) {
		// The configuration is loaded again by organization id to supply the tax number and firm
		// name for the detail query.
		InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig((Long) org.getLong("id"));
		QueryInvoiceDetailInfo info = new QueryInvoiceDetailInfo();
		info.setTaxNo(config.getTaxRegnum());
		info.setSerialNo(serialNosStr);
		info.setCompanyName(config.getFirmname());
		info.setOrgId(org.getLong("id"));
		info.setBxdKey(null);
		return info;
	}
	
    private boolean codeRuleIsExist(String orgPk) {
        // The code rule is looked up against a freshly created, unfilled ap_invoice object for the
        // given organization.
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("ap_invoice");
        return CodeRuleServiceHelper.isExist("ap_invoice", inv, orgPk);
    }

}
