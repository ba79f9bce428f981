/*
 * Drives a seller-details dialog opened from a parent invoice form. On creation it copies every
 * same-named field from the parent model. It then lets the user pick the seller (asstact), its
 * bank and its account. Choosing asstact fills sellertin, selleraddr, sellertel and bank fields.
 * Typing into asstactname looks up a matching record and sets asstact, which starts that fill. The
 * account list returns through the close callback keyed sellerAcctCallBack, and the confirm button
 * hands the seller fields back to the parent and closes. The orgId custom parameter restricts the
 * seller selector.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.helper.InvoiceCardHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.DynamicListHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 类功能说明： 销售方编辑页面
 */
public class InvoiceSellerEdit extends AbstractBillPlugIn {

    /** 确定按钮 */
    private static final String btnok = "btnok";

    /**
     * 开票单新增时赋值，销售方赋默认值
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Requires a parent view, because the dialog takes its initial values from the opener's
        // model.
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();

        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // Goes over every property of this dialog's entity, so any field whose name the parent
        // also has is copied; fields the parent lacks keep their new-record defaults.
        for (IDataEntityProperty property : properties){
            // 获取字段名称
            String propName = property.getName();

            // 查看源单据是否有该字段
            if(parentModel.getProperty(propName) != null){
                Object propValue = parentModel.getValue(propName);
                // 基础资料按主键赋值
                if(propValue instanceof DynamicObject){
                    // Basedata values are passed as their primary key; e.g. a parent asstact
                    // object with pk 1001 is set here as 1001.
                    model.setValue(propName,((DynamicObject)propValue).getPkValue());
                }else {
                    // Plain values, including null, are copied as they stand.
                    model.setValue(propName,propValue);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the text fields asstactname, sellerbank and selleracct go through click(),
        // which turns them into selector actions.
        this.addClickListeners(btnok,"asstactname","sellerbank","selleracct");

        // 过滤销售方F7
        Long orgId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("orgId"));
        // orgId must be a numeric string custom parameter; Long.parseLong throws
        // NumberFormatException for a non-numeric value before the filter is registered.
        filterAsstact(orgId);
    }


    /**
     * 过滤销售方f7
     */
    private void filterAsstact(Long orgId){

        // The listener is attached once per form, and every later F7 opening of asstact gets the
        // org filter added to that list's own filter parameter.
        BasedataEdit baseDataCtr = (BasedataEdit) this.getControl("asstact");
        baseDataCtr.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 构建过滤参数
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The filter is built at each opening from the list's form id, so it fits whichever
            // basedata type the selector shows, for the captured orgId.
            QFilter baseDataFilter = BaseDataHelper.getBasedataFilter(showParameter.getBillFormId(),orgId);
            // 设置过滤参数
            showParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
        });

    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // Keys are lower-cased before matching, so the case labels must stay lower case; e.g. the
        // key "btnOK" would still match case "btnok".
        String key = c.getKey().toLowerCase();
        BasedataEdit control = null;
        switch (key){
            // 销售方
            case "asstactname":
                // Clicking the seller text field opens the asstact basedata selector by delegating
                // to that control's click.
                control = (BasedataEdit) this.getControl("asstact");
                control.click();
                break;
            // 销售方开户银行
            case "sellerbank":
                // The bank text field does the same for the sellerbankf7 selector, whose change is
                // handled in sellerbankf7Changed.
                control = (BasedataEdit) this.getControl("sellerbankf7");
                control.click();
                break;
            case "selleracct":
                // Account choice depends on the chosen seller's type, so it opens a custom list
                // rather than a plain F7.
                sellerAcctShowF7();
                break;
            case "btnok":
                btnOk();
                break;
            default:
                    break;
        }
    }

    /**
     * 关闭窗口回调监听
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id tells which child window closed; only sellerAcctCallBack is handled, and
        // other ids have no effect here.
        String id = e.getActionId();

        Object returnData = e.getReturnData();

        switch (id){
            case "sellerAcctCallBack":
                sellerAcctCallBack(returnData);
                break;
        }
    }

    /**
     * 收款账号窗口回调
     * @param returnData
     */
    private void sellerAcctCallBack(Object returnData) {
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection)returnData;
        if(!ObjectUtils.isEmpty(returnColl)){
            // Only the first selected row is used.
            ListSelectedRow rowInfo = returnColl.get(0);

            // 获取分录id用于定位银行记录
            Object entryKey = rowInfo.getEntryPrimaryKeyValue();
            // 获取主列信息，往数据库取完整结构
            Object pk = rowInfo.getPrimaryKeyValue();
            // The seller type is read from the current asstact entity name, the same type that
            // decided which list was opened, so pk is read against that type.
            DynamicObject basedata = (DynamicObject)this.getModel().getValue("asstact");
            String asstactType = basedata.getDataEntityType().getName();

            // For customers and suppliers pk is the partner record and entryKey its bank entry
            // row: the partner is loaded with its entry_bank rows, and the row with that entry id
            // supplies the account and bank name.
            if(asstactType.equals("bd_customer") || asstactType.equals("bd_supplier")){
                // 客户供应商银行选择
                DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk,
                        asstactType,
                        "bankaccount,accountname,bank,name,entry_bank");
                DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");
                for(DynamicObject row : bankEntry){
                    // Stops at the first matching row; if none matches, selleracct and sellerbank
                    // are left unchanged.
                    if(row.getPkValue().equals(entryKey)){
                        this.getModel().setValue("selleracct",row.getString("bankaccount"));
                        this.getModel().setValue("sellerbank",row.getString("bank.name"));
                        return;
                    }
                }
            }else if (asstactType.equals("bos_user")){
                //员工选择
                DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingleFromCache(pk,
                        "er_payeer" ,"id,payerbank,payeraccount");
                // For users the selected row is itself an er_payeer record loaded by pk; nothing
                // is written when that load comes back empty.
                if(!ObjectUtils.isEmpty(payeerInfo)){
                    this.getModel().setValue("selleracct",payeerInfo.getString("payeraccount"));
                    this.getModel().setValue("sellerbank",payeerInfo.getString("payerbank.name"));
                }
            }
        }
    }

    /**
     * 收款账号销售F7
     */
    private void sellerAcctShowF7() {
        DynamicObject basedata = (DynamicObject)this.getModel().getValue("asstact");
        // A seller must be chosen first; with asstact empty only a tip is shown and no list opens.
        if(ObjectUtils.isEmpty(basedata)){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9500\u552e\u65b9\uff01",
                    "InvoiceSellerEdit_0", "fi-ap-formplugin"));
            return;
        }
        // The seller's entity type decides which list opens and how sellerAcctCallBack reads its
        // result.
        String asstactType = basedata.getDataEntityType().getName();
        if("bos_user".equals(asstactType)) {
            DynamicObject[] infos = getErPayeeInfo(basedata);
            // A user with no er_payeer record gets a tip instead of an empty list.
            if (infos == null || infos.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u7ef4\u62a4\u5bf9\u5e94\u4eba\u5458\u7684\u94f6\u884c\u4fe1\u606f",
                        "InvoiceSellerEdit_1", "fi-ap-formplugin"));
            } else {
                ListShowParameter lsp = ShowFormHelper.createShowListForm("er_payeer", false, 2);
                ListFilterParameter lfp = new ListFilterParameter();
                // Limits the payee list to records whose payer is this user's pk.
                lfp.setFilter(new QFilter("payer", "=", basedata.getPkValue()));
                lsp.setListFilterParameter(lfp);
                // The callback carries this plugin's name and the action id that closedCallBack
                // switches on; both must match for the result to be written back.
                CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "sellerAcctCallBack");
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            }
        }else if("bd_customer".equals(asstactType)){
            // 获取银行信息
            DynamicObjectCollection coll = DynamicListHelper.getBankCollInfo(basedata.getPkValue(),asstactType);
            // A customer with no bank rows gets a tip instead of an empty list.
            if (coll==null || coll.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u7ef4\u62a4\u5bf9\u5e94\u5ba2\u6237\u7684\u94f6\u884c\u4fe1\u606f",
                        "InvoiceSellerEdit_2", "fi-ap-formplugin"));
            }else {
                // The helper builds the customer bank list for this pk, and the same close
                // callback is attached as for the other types.
                ListShowParameter lsp = DynamicListHelper.getCustomerBankInfoShowParameter(basedata.getPkValue());
                CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "sellerAcctCallBack");
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            }

        }else if ("bd_supplier".equals(asstactType)){
            // 获取银行信息
            DynamicObjectCollection coll = DynamicListHelper.getBankCollInfo(basedata.getPkValue(),asstactType);
            if( coll == null || coll.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u7ef4\u62a4\u5bf9\u5e94\u4f9b\u5e94\u5546\u7684\u94f6\u884c\u4fe1\u606f",
                        "InvoiceSellerEdit_3", "fi-ap-formplugin"));
            }else {
                ListShowParameter lsp = DynamicListHelper.getSupplierBankInfoShowParameter(basedata.getPkValue());
                CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "sellerAcctCallBack");
                lsp.setCloseCallBack(closeCallBack);
                // Only the supplier list gets the extra payee bank filter from BizExtendHelper,
                // applied to its list filter parameter with the current view.
                BizExtendHelper.payeeBankInfoFilter(lsp.getListFilterParameter(),this.getView());
                this.getView().showForm(lsp);
            }
        }
    }

    /**
     * 确定按钮
     */
    private  void btnOk(){
        // Collects the seller fields of this model into a map; returnDataToParent runs before
        // close so the parent receives the data while the dialog is still open.
        Map<String, Object> resultMap = InvoiceCardHelper.initSellerParamMap(this.getModel());
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    /**
     * 监听输入框
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read.
        Object newValue = changeData[0].getNewValue();
        switch (key){
            case "asstactname":
                // The cast assumes asstactname carries a String value.
                sellerChanged((String) newValue);
                break;
            case "asstact":
                sellerF7Changed(newValue);
                break;
            case "sellerbankf7":
                sellerbankf7Changed(newValue);
                break;
                default:
                    break;
        }
    }

    /**
     * 销售方 文本变化
     * @param newValue
     */
    private void sellerChanged(String newValue) {
        IDataModel model = this.getModel();
        if(!EmptyUtils.isEmpty(newValue)) {
            // asstacttype names the entity to search, so the typed text is matched against the
            // name field of the current seller type.
            String asstActType = (String) model.getValue("asstacttype");
            QFilter qFilter = new QFilter("name", "=", newValue);
            // Several records may share the name; they come back as a map keyed by id.
            Map<Object, DynamicObject> collMap = BusinessDataServiceHelper.loadFromCache(asstActType, "id,status,enable", new QFilter[]{qFilter});
            if (!ObjectUtils.isEmpty(collMap)) {
                // 需要过滤停用禁用
                for (Map.Entry<Object, DynamicObject> entrySet : collMap.entrySet()) {
                    DynamicObject dynamicObject = entrySet.getValue();
                    String status = dynamicObject.getString("status");
                    int enable = dynamicObject.getInt("enable");

                    // The first record in the map's iteration order that has enable 1 and audited
                    // status is taken, and the loop stops. Setting asstact raises propertyChanged
                    // again, which fills the other seller fields. If no record qualifies, asstact
                    // keeps its previous value.
                    if (enable == 1 && BillStatusEnum.AUDIT.getValue().equals(status)) {
                        model.setValue("asstact", dynamicObject.getLong("id"));
                        break;
                    }
                }
            } else {
                // No record has that name, so the seller selection is cleared.
                model.setValue("asstact", null);
            }
        }else {
            // Empty text also clears asstact.
            model.setValue("asstact", null);
        }
    }

    /**
     *  销售方 基础资料变化
     * @param newValue
     */
    private void sellerF7Changed(Object newValue) {
        IDataModel model = this.getModel();
        DynamicObject customer = (DynamicObject) newValue;

        // For a non-user seller the full record is reloaded from cache by pk and asstacttype, and
        // tax number, address, phone and bank rows are read from it; asstacttype must be non-null
        // for toString.
        if(customer != null && !"bos_user".equals(model.getValue("asstacttype"))) {
            // 客户，供应商默认取默认银行
            customer = BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(), model.getValue("asstacttype").toString());
            model.setValue("sellertin", customer.getString("tx_register_no"));
            model.setValue("selleraddr", customer.getLocaleString("bizpartner_address").getLocaleValue());
            model.setValue("sellertel", customer.getString("bizpartner_phone"));
            setBankInfo(customer);
            // beginInit and endInit keep this name assignment from raising propertyChanged, which
            // would send the name back through sellerChanged and repeat the lookup. updateView is
            // then needed to show the new value on the page.
            model.beginInit();
            model.setValue("asstactname", customer.getLocaleString("name").getLocaleValue());
            model.endInit();
            this.getView().updateView("asstactname");
        }else {
            // Clearing the seller, or choosing a user, blanks sellertin, selleraddr and sellertel.
            model.setValue("sellertin", null);
            model.setValue("selleraddr", null);
            model.setValue("sellertel", null);
            // A user seller also gets its display name set without change events, and takes its
            // bank data from the user's payee record.
            if(customer != null && "bos_user".equals(model.getValue("asstacttype"))){
                model.beginInit();
                model.setValue("asstactname", customer.getLocaleString("name").getLocaleValue());
                model.endInit();
                this.getView().updateView("asstactname");

                // Looks up the user's payee record by id and display name, preferring one flagged
                // isdefault.
                DynamicObject erPayeeInfo = this.getErPayeeInfo(customer.getLong("id"),customer.getLocaleString("name").getLocaleValue());
                if (erPayeeInfo != null) {
                    model.setValue("selleracct", erPayeeInfo.getString("payeraccount"));
                    // The found record must have payerbank set: its name fills the text field and
                    // its pk the bank selector.
                    model.setValue("sellerbank", erPayeeInfo.getDynamicObject("payerbank").getString("name"));
                    model.setValue("sellerbankf7", erPayeeInfo.getDynamicObject("payerbank").getPkValue());
                } else {
                    // When no payee record is found, all three bank fields are cleared so the
                    // previous seller's data does not remain.
                    model.setValue("selleracct", null);
                    model.setValue("sellerbank", null);
                    model.setValue("sellerbankf7", null);
                }
            }
        }
    }

    /**
     * 设置银行信息
     * @param customer
     */
    private void setBankInfo(DynamicObject customer) {
        String acctBank = null;
        String bank = null;

        // Row choice: a single row is used as it is; with several rows, the first one with
        // isdefault_bank wins, else row 0; with no rows both values stay null and the fields are
        // cleared. E.g. rows [A, B(default), C] give B, and [A, B, C] with no default give A.
        DynamicObjectCollection bankColls = customer.getDynamicObjectCollection("entry_bank");
        if(bankColls != null && bankColls.size() > 0){
            if(bankColls.size() == 1){
                DynamicObject bankInfo = bankColls.get(0);
                acctBank = bankInfo.getString("bankaccount");
                bank = bankInfo.getString("bank.name");
            }else {
                for (int i = 0; i < bankColls.size(); i++) {
                    DynamicObject bankInfo = bankColls.get(i);
                    if(bankInfo.getBoolean("isdefault_bank")){
                        acctBank = bankInfo.getString("bankaccount");
                        bank = bankInfo.getString("bank.name");

                        this.getModel().setValue("selleracct", acctBank);
                        this.getModel().setValue("sellerbank", bank);

                        // Returns as soon as a default row is found, after writing its values
                        // itself, so the assignments at the end are skipped.
                        return;
                    }else if(i == 0){
                        // Row 0 is kept as the fallback while the loop looks further for a default
                        // row.
                        acctBank = bankInfo.getString("bankaccount");
                        bank = bankInfo.getString("bank.name");
                    }

                }
            }
        }

        // Reached with zero or one row, or with several rows and no default.
        this.getModel().setValue("selleracct", acctBank);
        this.getModel().setValue("sellerbank", bank);
    }


    /**
     * 销售方开户银行变化
     * @param newValue
     */
    private void sellerbankf7Changed(Object newValue) {
        DynamicObject bank = (DynamicObject) newValue;
        if(bank != null){
            // Only a non-null bank copies its name into sellerbank; clearing the selector leaves
            // the text as it was.
            this.getModel().setValue("sellerbank", bank.get("name"));
        }
    }


    /**
     * 查询人员收款信息
     * @param userId
     * @param name
     */
    private DynamicObject getErPayeeInfo(long userId, String name) {
        DynamicObject dynamicObject = null;
        QFilter uFilter = new QFilter("name", "=", name);
        uFilter = uFilter.and(new QFilter("enable","=", Boolean.TRUE));
        uFilter.and(new QFilter("payer", "=", userId));
        QFilter[] qFilters = new QFilter[]{uFilter};
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        // Ordering by isdefault descending puts a default payee record first.
        String orderBys = "isdefault desc";

        // Loads at most one er_payeer record, so with that ordering a default record is returned
        // when one exists; null is returned when nothing is found.
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer",selectFields,qFilters,orderBys,1);
        if(defaultAccounts != null && defaultAccounts.length > 0 ){
            dynamicObject = defaultAccounts[0];
        }
        return dynamicObject;
    }


    private DynamicObject[] getErPayeeInfo(DynamicObject basedata){
        // Same query shape as the single-record lookup but keeps every match; sellerAcctShowF7
        // uses it to test whether the user has any payee record.
        QFilter uFilter = new QFilter( "name", "=", basedata.getLocaleString("name").getLocaleValue());
        uFilter = uFilter.and(new QFilter("enable","=", Boolean.TRUE));
        uFilter.and(new QFilter("payer", "=", basedata.getLong("id")));
        QFilter[] qFilters = new QFilter[]{uFilter};
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        String orderBys = "isdefault desc";

        Map<Object,DynamicObject> defaultAccountMap = BusinessDataServiceHelper.loadFromCache(
                "er_payeer",
                selectFields,
                qFilters,
                orderBys);

        // An empty map gives an empty array, which sellerAcctShowF7 treats like null.
        return defaultAccountMap.values().toArray(new DynamicObject[0]);
    }
}
