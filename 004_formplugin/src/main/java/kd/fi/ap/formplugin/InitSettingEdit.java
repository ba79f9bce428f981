/*
 * Drives the accounts payable initial-settings form for a financial organization. For a new record
 * it preselects an organization, then fills the standard currency and exchange-rate table from
 * that organization's accounting-system base setting. For an edit, or a new record opened with a
 * pk, it loads the ap_init record and shows its values. It also limits two pickers: the
 * organization picker excludes organizations that already have a start date, and the start-period
 * picker shows only non-adjustment periods of the chosen period type. Changing the period type
 * clears the start period. The OK button inserts an exchange-adjustment record and then saves.
 */
package kd.fi.ap.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 财务组织启用参数
 */
public class InitSettingEdit  extends AbstractFormPlugin {
    
    /*
     * 界面初始化赋值。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> custParams = parameter.getCustomParams();
        OperationStatus status = parameter.getStatus();
        Object pk = custParams.get("pk");

        if (OperationStatus.ADDNEW.equals(status) ) {
            //如果是新增，则将当前组织默认填写在【组织】字段上，并触发组织的赋值逻辑
            long orgId = RequestContext.get().getOrgId();
            // The SELECT_ORG_ID custom parameter overrides the login organization; it is parsed
            // from its text, so anything that is not a numeric value throws NumberFormatException.
            Object target = custParams.get("SELECT_ORG_ID");
            if (target != null) {
                orgId = Long.parseLong(target.toString());
            }
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            //组织默认只选启用了会计核算的组织
            if (!ObjectUtils.isEmpty(org) && org.getBoolean("fisaccounting")) {
                this.getModel().setValue("orgs", new Object[] {orgId});
                // Reads the field back from the model so orgsF7Changed receives the row collection
                // it casts, rather than the raw id array passed to setValue.
                orgsF7Changed(this.getModel().getValue("orgs"));
            }
        }

        // In ADDNEW with a pk, the values loaded here overwrite the defaults set above with those
        // of the existing record.
        if( (OperationStatus.ADDNEW.equals(status) && pk != null) || OperationStatus.EDIT.equals(status)){//编辑；
            DynamicObject init = BusinessDataServiceHelper.loadSingle(pk,"ap_init");
            //根据初始化参数记录回显组织
            getModel().setValue("orgs", new Object[] {init.getDynamicObject("org").getPkValue()});
            DynamicObject currency = init.getDynamicObject("standardcurrency");
            // Currency and rate table are copied only when present, but period type and start
            // period are read without a check, so the loaded record is expected to carry both.
            if(!EmptyUtils.isEmpty(currency)){
                getModel().setValue("standardcurrency", currency.getPkValue());
            }
            DynamicObject exratetable = init.getDynamicObject("exratetable");
            if(!EmptyUtils.isEmpty(exratetable)){
                getModel().setValue("exratetable", exratetable.getPkValue());
            }
            getModel().setValue("periodtype", init.getDynamicObject("periodtype").getPkValue());
            getModel().setValue("startperiod", init.getDynamicObject("startperiod").getPkValue());
            getModel().setValue("settlemodel", init.getString("settlemodel"));
        }
    }
    
    /*
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The organization filter is registered only for new records; the start-period filter is
        // registered in every status.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.orgsF7();
        }
        this.startPeriodF7();
    }
    
    /*
     * 组织过滤：在有权限的组织中过滤掉已设置启用日期的组织
     */
    private void orgsF7()
    {
        MulBasedataEdit orgsF7 = this.getControl("orgs");
        if(ObjectUtils.isEmpty(orgsF7)){
            return ;
        }
        orgsF7.addBeforeF7SelectListener(new BeforeF7SelectListener(){

            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt)
            {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                List<Long> permOrgIds = OrgHelper.getAuthorizedBankOrgIds("ap", "ap_init", "47150e89000000ac");
                // Loads only org.id of ap_init rows whose startdate is set, that is, organizations
                // already started.
                DynamicObject[] inits = BusinessDataServiceHelper.load("ap_init", "org.id", new QFilter[] {QFilter.isNotNull("startdate")});
                // 所有已启用组织
                List<Long> orgIds = new ArrayList<>(inits.length);
                for (DynamicObject init : inits) {
                    orgIds.add(init.getLong("org.id"));
                }
                //过滤掉已经启用过的组织
                if(!permOrgIds.isEmpty()) {
                    permOrgIds.removeAll(orgIds);
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", permOrgIds));
                }
            }
            
        });
    }
    
    
    /**
     * 启用期间字段开始，根据业务周期进行过滤
     * 
     */
    private void startPeriodF7()
    {
        BasedataEdit periodF7 = this.getControl("startperiod");
        periodF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            DynamicObject type=(DynamicObject) this.getModel().getValue("periodtype");
            // Adjustment periods are always excluded, and the period-type condition is added only
            // once a type is chosen.
            QFilter qFilter=new QFilter("isadjustperiod","=",Boolean.FALSE);
            if(!EmptyUtils.isEmpty(type)) {
                qFilter=qFilter.and("periodtype","=",type.getPkValue());
            }
            // Turns off organization isolation so periods are listed regardless of the form's
            // organization.
            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }
    
    
    /*
     * 按钮点击事件；
     */
    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        final Control c = (Control)evt.getSource();
        final String key =c.getKey().toLowerCase();
        if ("btnok".equals(key))
        {
            
            FormShowParameter parameter = this.getView().getFormShowParameter();
            //调整汇率
            AdjExchService adjExchService = new AdjExchService("ap");
            // The exchange-adjustment record is inserted from the current model before the save is
            // invoked, and does not depend on the save's outcome.
            adjExchService.insertAdjExchRecord(this.getModel());
            // 自动保存
            if (OperationStatus.ADDNEW.equals(parameter.getStatus()))
            {
                this.getView().invokeOperation("save");
            }
            else
            {
                // For non-new status, the pk custom parameter must exist, because it is converted
                // to text and passed to the save operation as the "pk" variable.
                OperateOption option = OperateOption.create();
                option.setVariableValue("pk", parameter.getCustomParam("pk").toString());
                this.getView().invokeOperation("save", option);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is examined.
        Object newValue = changeData[0].getNewValue();
        
        // Clearing the organizations does nothing here, so the previously derived currency and
        // rate table remain.
        if ("orgs".equals(key) && !ObjectUtils.isEmpty(newValue))
        {//组织；
            orgsF7Changed(newValue);
        }
        
        if("periodtype".equals(key))
        {
            // The start-period filter depends on the period type, so a start period chosen under
            // the old type is cleared.
            getModel().setValue("startperiod",null);
        }
    }
    
    /*
     * 选择【组织】后的赋值逻辑
     */
    private void orgsF7Changed(Object newValue){
        // Only the first selected organization drives the defaults; fbasedataid_id is read from
        // the multi-basedata row to get its id.
        DynamicObject firstOrg = ((DynamicObjectCollection) newValue).get(0);
        
        DynamicObject acctOrgSetting=getAcctOrgSetting(firstOrg.getLong("fbasedataid_id"));
        if(acctOrgSetting!=null)
        {
            this.getModel().setValue("standardcurrency",acctOrgSetting.getLong("basecurrrency"));
            this.getModel().setValue("exratetable",acctOrgSetting.getLong("exratetable"));
        }
        else
        {
            // With no base setting, the currency falls back to the fixed id 1L and the
            // exchange-rate table is left unchanged.
            this.getModel().setValue("standardcurrency",1L);
        }
    }
    
    
    
    /*
     * 查找【默认币别】、【汇率表】
     */
    private DynamicObject getAcctOrgSetting(Long orgId)
    {
        QFilter qFilter = new QFilter("baseacctorg", "=", orgId);
        // queryOne yields a plain row carrying exratetable and basecurrrency, which are read as
        // long ids by the caller.
        return QueryServiceHelper.queryOne("bd_accountingsys_base","exratetable,basecurrrency",new QFilter[] {qFilter});
    }
    
}
