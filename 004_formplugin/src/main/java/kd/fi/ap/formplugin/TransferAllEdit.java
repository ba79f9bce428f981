/*
 * Runs a transfer form that moves a source payable's amount to a set of target payees: source rows
 * sit in entryentity and target rows in tagentry. New data is filled by a controller, and two
 * picker filters limit the contact and payment-property choices. Value changes cascade from the
 * header contact type to each row, and from a row's contact to its bank, settlement type and
 * payment condition. Edits to the transfer amount and tax are checked against the sign of the
 * source total, and the transferall operation is checked against the source bills' unlocked
 * amounts. The import operation opens a modal form whose returned rows replace every target row,
 * and the bank-account picker result comes back through closedCallBack.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.formplugin.formservice.TransferPayEditController;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class TransferAllEdit extends AbstractBillPlugIn {

    /**
     * Wires up the listeners the other handlers rely on: click() only sees the payee bank number
     * cell because it is registered here, and both picker filters are attached at this point.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("t_payeebanknum");
        filterAsstact();
        filterPayproperty();
    }

    /**
     * Before the contact picker opens, reads the contact type of the first selected tagentry row,
     * so a row must be selected when the picker is triggered.
     */
    private void filterAsstact(){
        ItemClassEdit asstactF7 = this.getControl("t_asstact");
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            EntryGrid tagentry = this.getControl("tagentry");
            int[] selectRows = tagentry.getSelectRows();
            //获取当前行的往来类型
            String asstactType = this.getModel().getValue("t_asstacttype", selectRows[0]).toString();
            //如果是供应商，仅显示业务职能包含2的供应商
            if ("bd_supplier".equals(asstactType)){
                // ilike with %2% matches any bizfunction value that contains the character 2
                // anywhere; other contact types leave the picker's list filter untouched.
                QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    /**
     * Restricts the payment-property picker to properties whose isbasedonamt flag equals that of
     * the source payable's payment property, so a target row cannot mix amount-based and
     * non-amount-based properties.
     */
    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = this.getControl("t_payproperty");
        paypropertyF7.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // With no source rows there is no source bill to compare against, so the picker opens
            // unfiltered.
            if (entryEntity == null || entryEntity.size() < 1){return;}
            //按源单付款属性是否基于金额过滤
            Long srcId = (Long) this.getModel().getValue("id", 0);
            QFilter idFilter = new QFilter("id","=", srcId);
            DynamicObject bill = QueryServiceHelper.queryOne("ap_finapbill", "payproperty.isbasedonamt", idFilter.toArray());
            // If no payable matches that id, the picker also opens unfiltered.
            if (bill == null){ return;}
            ListFilterParameter lfp = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            // Appends to the existing filter list instead of replacing it, so filters already on
            // the picker still apply.
            lfp.getQFilters().add(new QFilter("isbasedonamt","=",bill.getBoolean("payproperty.isbasedonamt")));
        });
    }


    /**
     * Looks the controller up from BeanFactory on each call; the same call that fills a new form
     * is reused in beforeDoOperation to reset the form after a failed amount check.
     */
    protected TransferPayEditController getFormController(){
         return BeanFactory.getBean(TransferPayEditController.class);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getFormController().fillModelBySameKey(this.getModel(),getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change entry is used, so currentIndex is the row of that entry; each
        // branch below writes only to that row or loops over all rows.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int currentIndex = changeData[0].getRowIndex();
        switch (key) {
            // Changing the header contact type makes every row's contact and bank data stale. The
            // first loop clears the contact, bank account and bank in each row, and the second
            // loop copies the new type into each row.
            case "head_asstacttype":
                DynamicObjectCollection tagentry = this.getModel().getEntryEntity("tagentry");
                for (int i = 0; i < tagentry.size(); i++) {
                    this.getModel().setValue("t_asstact", null, i);
                    this.getModel().setValue("t_payeebanknum", null, i);
                    this.getModel().setValue("t_bebank",null,i);
                }
                for (int i = 0; i < tagentry.size(); i++) {
                    this.getModel().setValue("t_asstacttype",newValue, i);
                }
                break;
            // A cleared contact also clears the row's bank account, bank, payment condition and
            // settlement type, so no value from the previous contact is left behind.
            case "t_asstact":
                if (newValue == null){
                    this.getModel().setValue("t_payeebanknum",null,currentIndex);
                    this.getModel().setValue("t_bebank",null,currentIndex);
                    this.getModel().setValue("paycond", null, currentIndex);
                    this.getModel().setValue("settlementtype",null,currentIndex);
                } else {
                    DynamicObject asstact = (DynamicObject) newValue;
                    // AsstactHelper returns a map whose account, bebank and settlementtypeid
                    // entries are copied into the row; a missing key sets that field to null.
                    Map<Object, Object> map = AsstactHelper.getaccbebankMap((DynamicObject) newValue);
                    this.getModel().setValue("t_payeebanknum",map.get("account"),currentIndex);
                    this.getModel().setValue("t_bebank",map.get("bebank"),currentIndex);
                    this.getModel().setValue("settlementtype",map.get("settlementtypeid"),currentIndex);
                    // 供应商付款条件带出
                    DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier", "paycond",
                        new QFilter[] {new QFilter("id", "=", asstact.getPkValue())});
                    if (asstactFieldValue == null) {
                        this.getModel().setValue("paycond", null, currentIndex);
                        return;
                    }
                    // A zero id is treated as "no payment condition" and clears the field.
                    long paycondId = asstactFieldValue.getLong("paycond");
                    if (paycondId == 0) {
                        this.getModel().setValue("paycond", null, currentIndex);
                        return;
                    }
                    // 付款条件可付款且已启用，则带出付款条件。否则，付款条件清空。
                    DynamicObject paycondition = QueryServiceHelper.queryOne("bd_paycondition", "paybill,enable",
                        new QFilter[] {new QFilter("id", "=", paycondId)});
                    if (paycondition == null) {
                        this.getModel().setValue("paycond", null, currentIndex);
                        return;
                    }
                    // The condition is kept only when paybill is true and enable is the string
                    // "1". For example, paybill true with enable "0" clears the field; each early
                    // return just ends the handler.
                    if (!paycondition.getBoolean("paybill") || !StringUtils.equals("1", (String) paycondition.get("enable"))) {
                        this.getModel().setValue("paycond", null, currentIndex);
                        return;
                    }
                    this.getModel().setValue("paycond", paycondId, currentIndex);
                }
                break;
            case "exratetable": // 汇率表/汇率日期不允许清空，清空时恢复原值
            case "exratedate":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                break;
            // An empty exchange rate only raises an error notification; unlike the rate table and
            // rate date, the empty value is not rolled back.
            case "head_exchangerate":
                if (EmptyUtils.isEmpty(newValue)) {
                    getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！","TransferAllEdit_2", "fi-ap-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Vets transfer amount and tax edits before they reach the model, so a value with the wrong
     * sign never triggers propertyChanged.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object newValue = e.getValue();
        int index = e.getRowIndex();
        // A row index of -1 means the field is not in an entry row, so header fields skip the
        // check.
        if (index == -1) {
            return;
        }
        // A cleared amount or tax counts as zero, and zero always passes the sign test below.
        if (newValue == null && Arrays.asList("transamount","transtax").contains(key)) {
            newValue = BigDecimal.ZERO;
        }
        switch (key) {
            // 转付金额/税额不为0时，必须与源单价税合计同正负，否则提示并取消
            case "transamount":
            case "transtax":
                // The sign rule compares against pricetaxtotal at row 0 only. Example: a source
                // total of -100 with an entry of 50 gives signums 1 and -1, so the edit is
                // rejected with the "must be less than 0" message. With a source total of 0, any
                // non-zero entry is rejected with that same message, because signum > 0 is false.
                BigDecimal srcPriceTaxTotal = (BigDecimal) this.getModel().getValue("pricetaxtotal", 0);
                if (ArApHelper.getBigDecimal(newValue).signum() != 0
                    && ArApHelper.getBigDecimal(newValue).signum() != srcPriceTaxTotal.signum()) {
                    this.getView()
                        .showErrorNotification(srcPriceTaxTotal.signum() > 0
                            ? ResManager.loadKDString("转付金额/转付税额必须大于0。","TransferAllEdit_6", "fi-ap-formplugin")
                            : ResManager.loadKDString("转付金额/转付税额必须小于0。","TransferAllEdit_7", "fi-ap-formplugin"));
                    // Cancelling keeps the old model value, and updateView redraws the cell so the
                    // screen shows that value again.
                    e.setCancel(true);
                    this.getView().updateView(key, index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The key is lower-cased before comparison; only the payee bank number cell opens the
     * bank-account picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("t_payeebanknum".equals(key)) {
            this.assacctShowF7();
        }
    }

    /**
     * New target rows inherit the header contact type, so filterAsstact and closeassaccountF7 find
     * a type on the row without the user entering one.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        EntryProp entryProp = e.getEntryProp();
        if ("tagentry".equals(entryProp.getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity row : rowDataEntities) {
                this.getModel().setValue("t_asstacttype", this.getModel().getValue("head_asstacttype"), row.getRowIndex());
            }
        }
    }

    /**
     * For transferall, blocks the operation when the header transfer amount differs from the total
     * unlocked amount of the source payables.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("transferall".equals(key)) {
            //判断转出方的金额合计是否与转出方单据总未锁定金额相等
            DynamicObject transferInfo = this.getModel().getDataEntity();
            BigDecimal fromAmt = transferInfo.getBigDecimal("transferamount");
            DynamicObjectCollection transferFromInfos =this.getModel().getEntryEntity("entryentity");
            // Collects the id of each source row; these ids select the payables whose detail rows
            // are summed below.
            List<Long> transferFromIds = transferFromInfos.stream().map(info -> info.getLong("id")).collect(Collectors.toList());
            DynamicObject[] srcFinBills = BusinessDataServiceHelper.load("ap_finapbill", "id,unlockamt", new QFilter[]{new QFilter("id", "in", transferFromIds)});
            BigDecimal sumUnLockAmt = BigDecimal.ZERO;
            // Sums unlockamt over every detailentry row of every loaded payable. Example: details
            // of 300 and 200 give 500, so a transferamount of 500 passes, while 450 shows the tip,
            // refills the form through the controller and cancels.
            for (DynamicObject srcFinBill : srcFinBills){
                DynamicObjectCollection entrys = srcFinBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entrys){
                    BigDecimal unLockAmt = entry.getBigDecimal("unlockamt");
                    sumUnLockAmt = sumUnLockAmt.add(unLockAmt);
                }
            }
            // compareTo is used instead of equals so that scale does not matter: 500.00 and 500
            // count as equal.
            if (sumUnLockAmt.compareTo(fromAmt) !=0){
                getView().showTipNotification(ResManager.loadKDString("转出方信息.可转付金额与单据未锁定金额汇总不相等，请重新录入。","TransferAllEdit_3","fi-ap-formplugin"));
                getFormController().fillModelBySameKey(this.getModel(), this.getView());
                args.setCancel(true);
            }

            //调用执行控制规则
            Set<Long> transferFromIdSet = transferFromIds.stream().collect(Collectors.toSet());
            // The execution control service is called with the source id set whether or not the
            // amount check cancelled the operation, and its return value is not used here.
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, new Object[] {transferFromIdSet});

        }
    }

    /**
     * Routes the result of a closed child form by its action id; an empty result from either form
     * leaves the model unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String opKey = closedCallBackEvent.getActionId();
        if (EmptyUtils.isEmpty(closedCallBackEvent.getReturnData())) {
            return;
        }
        if("transferall_import".equals(opKey)){
            // Import results arrive as a map whose rowDatas entry holds one map per target row.
            Map<String,Object> returnData = (Map<String,Object>) closedCallBackEvent.getReturnData();
            fillTagEntryByImport(returnData);
        } else if ("assaccount".equals(opKey)) {
            closeassaccountF7(closedCallBackEvent.getReturnData());
        }
    }
    /**
     * After a successful transferall, the success message is shown on the parent view because this
     * view closes right after.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("transferall".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("财务应付单转付成功!","TransferAllEdit_1", "fi-ap-formplugin"));
            this.getView().close();
        }
        // transferall_import opens the modal import form; its callback id matches the branch in
        // closedCallBack that fills the rows.
        if ("transferall_import".equals(e.getOperateKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ap_transferall_import");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //传递付款属性是否基于金额，用于判断是否需要填写金额与税额
            boolean isBaseAmt = this.getModel().getEntryEntity("entryentity").get(0).getBoolean("payproperty.isbasedonamt");
            showParameter.setCustomParam("isBaseAmt",isBaseAmt);
            //传递表头往来单位类型
            showParameter.setCustomParam("asstacttype",getModel().getValue("head_asstacttype"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "transferall_import"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the bank-account picker for the contact on the current tagentry row, passing the
     * contact, the view and this plugin's name to AsstactHelper.
     */
    private void assacctShowF7() {//跨单元-基础资料F7-收款人银行号
        int index = this.getModel().getEntryCurrentRowIndex("tagentry");
        DynamicObject basedata = (DynamicObject)this.getModel().getValue("t_asstact", index);
        AsstactHelper.assacctShowF7(basedata,this.getView(),getPluginName());
    }

    /**
     * Applies the picked bank account to the current tagentry row; only the first selected row of
     * the result is used, and where the account is looked up depends on the contact type.
     */
    private void closeassaccountF7(Object returnData) {//跨单元-基础资料F7-收款人银行号CloseEvent
        String assacttype = this.getModel().getValue("t_asstacttype").toString();
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection)returnData;
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("tagentry");
        if(!ObjectUtils.isEmpty(returnColl)) {
            ListSelectedRow rowInfo = returnColl.get(0);
            Object entryKey = rowInfo.getEntryPrimaryKeyValue();
            Object pk = rowInfo.getPrimaryKeyValue();
            // For customers and suppliers, the picked row is a bank entry of the contact. The
            // entry whose primary key equals the selected entry key supplies the account and bank,
            // and the loop stops at the first match; with no match, nothing is set.
            if(assacttype.equals("bd_customer") || assacttype.equals("bd_supplier")) {
                DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk, assacttype, "bankaccount,accountname,bank,name,entry_bank");
                DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");
                Iterator iterator = bankEntry.iterator();

                while(iterator.hasNext()) {
                    DynamicObject row = (DynamicObject)iterator.next();
                    if(row.getPkValue().equals(entryKey)) {
                        this.getModel().setValue("t_payeebanknum", row.getString("bankaccount"), currentRowIndex);
                        this.getModel().setValue("t_bebank", row.getLong("bank.id"), currentRowIndex);
                        return;
                    }
                }
            }else if(assacttype.equals("bos_user")) {
                // For users, the primary key is treated as an er_payeer id, and the payer account
                // and payer bank fill the row.
                DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, "er_payeer", "id,payerbank,payeraccount");
                if(!ObjectUtils.isEmpty(payeerInfo)) {
                    this.getModel().setValue("t_payeebanknum", payeerInfo.getString("payeraccount"), currentRowIndex);
                    this.getModel().setValue("t_bebank", payeerInfo.getDynamicObject("payerbank").getPkValue(), currentRowIndex);
                }
            }else {
                // Any other contact type is looked up in bd_accountbanks, taking the account
                // number and the bebank of the linked bank.
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountbanks", "id,bankaccountnumber,bank.id,bank.bebank");
                if(!ObjectUtils.isEmpty(account)) {
                    this.getModel().setValue("t_payeebanknum", account.getString("bankaccountnumber"), currentRowIndex);
                    this.getModel().setValue("t_bebank", account.getDynamicObject("bank.bebank").getPkValue(), currentRowIndex);
                }
            }

        }
    }

    /**
     * Replaces every target row with the imported rows; each field is set only when the import
     * supplies a non-empty value.
     */
    private void fillTagEntryByImport(Map<String, Object> returnData) {
        List<Map<String,Object>> importDatas = (List<Map<String,Object>>) returnData.get("rowDatas");
        this.getModel().deleteEntryData("tagentry");
        // Declared outside the row loop, so it accumulates across rows: a purchaser found for an
        // earlier row's purchase organization is also accepted on later rows.
        Map<String, String> operatorInfoMap = new HashMap<>();//采购员编码 -> 采购组编码
        for (Map<String,Object> newRow : importDatas) {
            int rowIndex = this.getModel().createNewEntryRow("tagentry");
            // Making the new row current matters at the end of the loop, where transamount and
            // transtax are read without a row index.
            this.getModel().setEntryCurrentRowIndex("tagentry", rowIndex);
            if (!EmptyUtils.isEmpty(newRow.get("asstactype"))) {
                this.getModel().setItemValueByNumber("t_asstactype", newRow.get("asstactype").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("asstact.number"))) {
                this.getModel().setItemValueByNumber("t_asstact", newRow.get("asstact.number").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("payeebanknum"))) {
                this.getModel().setValue("t_payeebanknum", newRow.get("payeebanknum").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("bebank.number"))) {
                this.getModel().setItemValueByNumber("t_bebank", newRow.get("bebank.number").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("settlementtype.number"))) {
                this.getModel().setItemValueByNumber("settlementtype", newRow.get("settlementtype.number").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("paycond.number"))) {
                this.getModel().setItemValueByNumber("paycond", newRow.get("paycond.number").toString(), rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get("purorg.number"))) {
                this.getModel().setItemValueByNumber("purorg", newRow.get("purorg.number").toString(), rowIndex);
                //------------------------------------------------------------------------------------------------
                //采购组+采购员：按采购组织查出可用的采购组及其采购员
                Map<Object, DynamicObject> operatorGroupMap = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",//采购组
                    "number",
                    new QFilter[]{new QFilter("enable", "=", '1'),
                        new QFilter("operatorgrouptype", "=", "CGZ"),
                        new QFilter("ctrlstrategy", "!=", "7").or(new QFilter("createorg.number", "=", newRow.get("purorg.number").toString()))});
                List<String> groupNos = new ArrayList<>(operatorGroupMap.size());
                for (Map.Entry<Object, DynamicObject> entrySet : operatorGroupMap.entrySet()) {
                    DynamicObject operatorGroup = entrySet.getValue();
                    groupNos.add(operatorGroup.getString("number"));
                }
                // Purchasers are then loaded from those groups, excluding invalid ones, and mapped
                // from operator number to group number.
                QFilter filter = new QFilter("opergrptype", "=", "CGZ");
                filter.and(new QFilter("opergrpnumber", "in", groupNos));
                filter.and(new QFilter("invalid", "=", "0"));
                Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bd_operator",//采购员
                    "operatornumber,opergrpnumber",
                    new QFilter[]{filter});
                for (Map.Entry<Object, DynamicObject> entrySet : operatorMap.entrySet()) {
                    DynamicObject operator = entrySet.getValue();
                    operatorInfoMap.put(operator.getString("operatornumber"), operator.getString("opergrpnumber"));
                }
                // The purchaser is set only when it belongs to one of the collected groups, and
                // its own group becomes the default department. Example: purchaser P1 in group G1
                // with an imported department G2 that is some collected purchaser's group gives
                // G2; a department G3 that is no collected purchaser's group leaves G1.
                if (!EmptyUtils.isEmpty(newRow.get("purchaser.operatornumber"))
                    && operatorInfoMap.containsKey(newRow.get("purchaser.operatornumber").toString())) {
                    this.getModel().setItemValueByNumber("purchaser", newRow.get("purchaser.operatornumber").toString(), rowIndex);
                    this.getModel().setItemValueByNumber("purdept", operatorInfoMap.get(newRow.get("purchaser.operatornumber").toString()), rowIndex);
                    if (!EmptyUtils.isEmpty(newRow.get("purdept.number"))
                        && operatorInfoMap.containsValue(newRow.get("purdept.number").toString())) {
                        this.getModel().setItemValueByNumber("purdept", newRow.get("purdept.number").toString(), rowIndex);
                    }
                }
                //------------------------------------------------------------------------------------------------
            }
            if (!EmptyUtils.isEmpty(newRow.get("payproperty.number"))) {
                this.getModel().setItemValueByNumber("t_payproperty", newRow.get("payproperty.number").toString(), rowIndex);
            }
            // Amount and tax default to zero before any imported value, so the sum below never
            // adds a missing value.
            this.getModel().setValue("transamount", BigDecimal.ZERO, rowIndex);
            if (!EmptyUtils.isEmpty(newRow.get("amount"))) {
                this.getModel().setValue("transamount", newRow.get("amount"), rowIndex);
            }
            this.getModel().setValue("transtax", BigDecimal.ZERO, rowIndex);
            if (!EmptyUtils.isEmpty(newRow.get("tax"))) {
                this.getModel().setValue("transtax", newRow.get("tax"), rowIndex);
            }
            // The row total is transamount plus transtax of the current row. Example: amount 100
            // and tax 13 give 113, and a row with no tax gives 100.
            this.getModel().setValue("transpricetaxtotal", ((BigDecimal)this.getModel().getValue("transamount")).add((BigDecimal)this.getModel().getValue("transtax")), rowIndex);
            if (!EmptyUtils.isEmpty(newRow.get("remark"))) {
                this.getModel().setValue("remark", newRow.get("remark").toString(), rowIndex);
            }

        }
    }

}
