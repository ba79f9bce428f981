/*
 * Sets up and maintains an opening payment bill form for an AP organisation. A new bill is filled
 * from the organisation's AP init settings: org, business date capped by the init start date,
 * standard currency, exchange table and default settle type. Entry actual amounts, local amounts
 * and the header actual-pay and local totals are kept in step with the exchange rate and quotation
 * mode. Material and expense-item cells are locked per row, and copy, import, core-bill picking
 * and operation checks are also handled. Shared state ties it together: setup failures set
 * `error`, which mutes later handlers, and `init` is built by whichever handler needs it first.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.util.DateUtils;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * description:期初付款单
 */
public class PaidBillEdit extends ApBaseEdit implements ClickListener {

    /**
     * Set by createNewModel and create4Copy on failed setup, and by afterCreateNewData on a
     * KDBizException. Once true, propertyChanged ignores every change and afterBindData returns
     * before fillToolBar, so the buttons hidden during setup stay hidden.
     */
    private boolean error = false;

    /**
     * Init settings for the current org. Most handlers only create it when it is null, so the
     * first org seen sticks; createNewModel always rebuilds it, and import swaps it from initMap.
     */
    private InitHelper init;
    /**
     * Per-org cache used during import, keyed by org primary key, so bills for the same org reuse
     * one InitHelper instead of building a new one each time.
     */
    private Map<Long, InitHelper> initMap = new HashMap<>();
    /**
     * Set on each import to true unless the import type is "override", and not cleared elsewhere.
     * While true, entries_actAmtChanged only fills empty header totals instead of overwriting
     * them.
     */
    private boolean isImport = false;
    /**
     * Created on first use by getQuotationHelper.
     */
    private QuotationHelper quotationHelper;

    /**
     * Wires the picker filters before the form is shown, so they apply every time a picker opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        /**
         * 按用户权限组织过滤付款组织
         */
        fillorg();
        //单据体过滤
        filterMaterialVersion();
        // The click on this entry cell is handled in click(), which opens the core bill picker.
        this.addClickListeners("e_corebillno");
    }

    /**
     * 过滤获取物料版本
     */
    private void filterMaterialVersion() {
        // Before the material-version picker opens, it reads the material of the current entry
        // row. When one is chosen, the list is limited to versions whose material id matches; with
        // no material the list is left unfiltered.
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("e_material",currentRow);
            if(!ObjectUtils.isEmpty(material)){
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material","=",materialId);
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                // setFilter replaces whatever filter the list parameter already held.
                listFilterParameter.setFilter(filter);
            }
        });
    }

    /**
     * Limits the org picker to orgs the user is authorised for. The list is recomputed each time
     * the picker opens, using the same app, entity and permission item as createNewModel.
     */
    private void fillorg() {
        OrgEdit orgF7 = this.getControl("org");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter =(ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgIds("ap","ap_paidbill", "47156aff000000ac");
            QFilter qFilter = new QFilter("id", "in", orgIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Only the core bill number cell is handled. It reads the core bill type of the current row
     * and lets the helper open the matching picker; closedCallBack writes results back for the
     * "coreBill" action.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if ("e_corebillno".equals(key)) {
            int row = this.getModel().getEntryCurrentRowIndex("entry");
            String coreBillType = (String) this.getModel().getValue("e_corebilltype", row);
            ArApCorebillHelper.showCoreBillF7(coreBillType, this.getView(), this.getPluginName());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object pk = parameter.getPkId();
        // Only a form with no pk runs new-bill setup. A copy carries the source pk (see isCopy)
        // and is set up in afterCopyData instead.
        if (pk == null) {

            try {
                if (parameter.isInitialized()) {
                    createNewModel();
                }
            } catch (Exception err) {
                // Any exception from setup hides the save and submit buttons. Only a
                // KDBizException also sets error and shows its message; other exceptions leave
                // error false.
                this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "bar_submitandnew");

                if (err instanceof KDBizException) {
                    error = true;
                    this.getView().showErrorNotification(err.getMessage());
                    return;
                }
            }
        }
    }

    /**
     * Order matters: the org is placed in the model first, so InitHelper is built for it. Then the
     * settings are checked (standard currency present, init not finished) before any defaults are
     * written. Each failure shows a message, hides save/submit, sets error and returns, leaving
     * the remaining defaults unset.
     */
    private void createNewModel() {
        long orgId = 0;
        // The first authorised org serves as the fallback default; none at all means the user may
        // not add this bill.
        DynamicObject org = OrgHelper.getAuthorizedBankOrg("ap","ap_paidbill", "47156aff000000ac");
        if (ObjectUtils.isEmpty(org)) {
            this.getView().showErrorNotification(ResManager.loadKDString("您没有新增权限！", "PaidBillEdit_0", "fi-ap-formplugin", new Object[0]));
            error = true;
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "bar_submitandnew");
            return;
        }

        IBillModel model = (IBillModel) this.getModel();
        // Skipped for a copy or during a main-org change. In those cases the org already in the
        // model is kept, and only init is rebuilt from it.
        if (!isCopy() && !"true".equals(model.getContextVariable("isChangingMainOrg"))) {
            //新界面的编辑，初始化新增的过程中带入组织
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if(customParams != null && customParams.get("SELECT_ORG_ID") != null){
                // Parsing through toString accepts both numeric and string parameter values. A
                // non-numeric value throws NumberFormatException, which afterCreateNewData catches
                // without setting error.
                orgId = Long.parseLong(customParams.get("SELECT_ORG_ID").toString());
            }else{
                orgId = org.getLong("id");
            }
            model.setValue("org", orgId);
        } else {
            orgId = ((DynamicObject) model.getValue("org")).getLong("id");
        }
        // init is rebuilt on each setup so it follows the org currently in the model.
        init = new InitHelper(orgId,"ap_init");

        // Re-read from the model, since setValue may have replaced the org, and the error message
        // below needs the current org's name.
        org = (DynamicObject) this.getModel().getValue("org");
        // A missing standard currency is treated as the org having no init settings.
        if (init.getStandardCurrency() == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "PaidBillEdit_5", "fi-ap-formplugin", new Object[]{org.getLocaleString("name").getLocaleValue()}));
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "bar_submitandnew");
            error = true;
            return;
        }
        if (init.isFinishInit()) {
            this.getView().setEnable(Boolean.FALSE, "detailpanel");
            this.getView().showErrorNotification(ResManager.loadKDString("组织已经初始化完成，不能新增期初单据！", "PaidBillEdit_1", "fi-ap-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "bar_submitandnew");
            error = true;
            return;
        }
        // Pay org is defaulted to the same org only when it is still empty and the org has the
        // fisbankroll flag.
        if (EmptyUtils.isEmpty(this.getModel().getValue("payorg")) && org.getBoolean("fisbankroll")) {
            model.setValue("payorg", orgId);
        }

//        最大日期可编辑
        DateEdit bizdate = (DateEdit) this.getControl("bizdate");
        Date startDate = init.getStartDate();
        // The default business date and the picker's maximum come from the same derived date.
        // bizDateChanged separately rejects any date on or after the start date.
        model.setValue("bizdate", DateUtils.getLastDay(startDate, 1));
        bizdate.setMaxDate(DateUtils.getLastDay(startDate, 1));
        model.setValue("exratedate", DateUtils.getLastDay(startDate, 1));
        //设置默认值
        DynamicObject currency = init.getStandardCurrency();

        this.getModel().setValue("exratetable", init.getExrateTable().getPkValue());
        // Currency and base currency both start as the standard currency, so a new bill starts out
        // in local currency.
        model.setValue("currency", currency.getPkValue());
        model.setValue("basecurrency", currency.getPkValue());
        //供应商
        model.setValue("payeetype", "bd_supplier");
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();

        // A result of 0 means no default settle type, and the field is left as it is.
        if (settleTypeId != 0) {
            this.getModel().setValue("settletype",settleTypeId);
        }

        model.setValue("billstatus", BillStatusEnum.SAVE.getValue());
        model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so for multi-row changes only the first
        // row's values and row index are used.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel m = this.getModel();

        // newValue == oldValue compares references, so it catches cases such as both values being
        // null; equal but distinct objects still pass.
        if (newValue == oldValue || error) {
            return;
        }

        switch (key) {
            case "exratedate":
                if (Objects.isNull(newValue)) {
                    // Clearing the rate date resets it to the current date. This setValue fires
                    // propertyChanged again with a non-null value, which then falls through to
                    // break.
                    m.setValue("exratedate", new Date());
                    return;
                }
                break;
            case "exratetable":
                if (ObjectUtils.isEmpty(newValue)) {
                    // An emptied exchange table is put back to its old value.
                    m.setValue("exratetable", oldValue);
                }
                break;
            case "bizdate":
                this.bizDateChanged(e, newValue, oldValue);
                break;
            case "currency":
                if (newValue == null) {
                    m.setValue("currency", oldValue);
                    return;
                }

                // The first time a currency is set there is nothing to rescale.
                if (ObjectUtils.isEmpty(oldValue)) {
                    return;
                }

                int o = ((DynamicObject) oldValue).getInt("priceprecision");
                int n = ((DynamicObject) newValue).getInt("priceprecision");
                // Amounts are truncated only when precision drops, for example from 4 to 2:
                // 12.3456 becomes 12.34. Each setValue on e_actamt fires propertyChanged again,
                // which recomputes the totals.
                if (o > n) {

                    for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                        this.initPrice(this.getModel(), o, n, i);
                    }
                }
                break;
            case "exchangerate":
                if (EmptyUtils.isEmpty(newValue)) {
                    // An empty rate only shows a message, with the text loaded from the
                    // fi-ar-formplugin resources, and the local amounts are not recalculated.
                    this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！", "PaidBillEdit_3", "fi-ar-formplugin", new Object[0]));
                    return;
                }
                this.exchangeRateChanged(e, newValue);
                break;
            case "e_actamt":
                // Any single-row amount edit triggers a recalculation of all rows and both header
                // totals.
                this.entries_actAmtChanged();
                break;
            case "e_material":
                //切换物料，自动清空物料版本
                m.setValue("e_materialversion",null,rowIndex);
                this.setCtrlEnable(newValue, key, rowIndex);
                break;
            case "e_expenseitem":
                //关联物料与费用项目的处理
                this.setCtrlEnable(newValue, key, rowIndex);
                break;
            case "payee":
                String asstactType = (String) m.getValue("payeetype");
                DynamicObject asstact = (DynamicObject) m.getValue("payee");
                if (ObjectUtils.isEmpty(asstact)) {
                    return;
                }
                // The payee's own settle type replaces the current one; a result of 0 keeps the
                // current settle type.
                long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
                if(asstactSettleTypeId == 0){
                    return;
                }
                m.setValue("settletype",asstactSettleTypeId);
                break;
            case "e_corebilltype":
                // A number and sequence picked for the old core bill type are cleared from the
                // row.
                m.setValue("e_corebillno",null,rowIndex);
                m.setValue("e_corebillentryseq",null,rowIndex);
                break;
            default:
                break;
        }

    }

    /**
     * Truncates the row's actual amount to the new precision with RoundingMode.DOWN, so the value
     * never rounds upward.
     */
    private void initPrice(IDataModel m, int oldPriceprecision, int newPriceprecision, int currentRow) {
        BigDecimal oldactamt = (BigDecimal) m.getValue("e_actamt", currentRow);
        m.setValue("e_actamt", oldactamt.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            case "coreBill":
                ArApCorebillHelper.closeCoreBillF7(this.getModel(), "entry", returnData);
                break;
            default:
                break;
        }
    }

    /**
     * A filled value disables the opposite field in the same row, and a null value enables it. For
     * example, setting a material on row 2 locks that row's expense item, and clearing the
     * material unlocks it.
     */
    private void setCtrlEnable(Object value, String fieldName, int rowIndex) {
        //费用项目，物料字段互相关联处理
        boolean enable = false;
        if (value == null) {
            //为空时 有一个控件可修改
            enable = true;
        }

        String ctrlName = "e_material";
        if ("e_material".equals(fieldName)) {
            ctrlName = "e_expenseitem";
        }

        this.getView().setEnable(enable, rowIndex, ctrlName);
    }

    /**
     * init is built here only if no earlier handler created it. A null date is accepted as it is.
     */
    private void bizDateChanged(PropertyChangedArgs e, Object newValue, Object oldValue) {
        long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        if (init == null) {
            init = new InitHelper(orgId, "ap_init");
        }
        Date startDate = init.getStartDate();
        // compareTo <= 0 means the start date is not after the new date. A date equal to or later
        // than the start date is rejected, and the old date is restored.
        if (newValue != null && startDate.compareTo((Date) newValue) <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("付款日期不能大于或等于启用日期！", "PaidBillEdit_2", "fi-ap-formplugin", new Object[0]));
            this.getModel().setValue("bizdate", oldValue);
        }
    }

    private void exchangeRateChanged(PropertyChangedArgs e, Object value) {
        this.calculateLocAmt((BigDecimal) value);
    }

    /**
     * Recomputes each row's local amount from the new rate. Precision is the base currency's
     * amtprecision, or 2 without one. Quotation "1" divides: 100 / 7.1234 gives 14.04. Any other
     * quotation multiplies, then rounds HALF_UP: 100 × 7.1234 gives 712.34.
     */
    private void calculateLocAmt(BigDecimal exchangeRate) {
        DynamicObject basecurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        int precision = 2;
        if (basecurrency != null) {
            precision = basecurrency.getInt("amtprecision");
        }
        BigDecimal localamt = BigDecimal.ZERO;
        int count = this.getModel().getEntryRowCount("entry");
        IDataModel model = this.getModel();

        String quotation = (String)model.getValue("quotation");
        //标价方式为间接标价且汇率为0时，标价方式改为直接标价
        if("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0){
            quotation = "0";
        }

        for (int i = 0; i < count; i++) {
            // Rows with no actual amount keep their local amount and add nothing to the total.
            if (model.getValue("e_actamt", i) != null) {

                //获取实际付款金额
                BigDecimal actamt = (BigDecimal) model.getValue("e_actamt", i);
                BigDecimal e_localamt = BigDecimal.ZERO;

                if("1".equals(quotation)){
                    e_localamt = actamt.divide(exchangeRate, precision, BigDecimal.ROUND_HALF_UP);
                }else{
                    e_localamt = actamt.multiply(exchangeRate);
                    e_localamt = e_localamt.setScale(precision, BigDecimal.ROUND_HALF_UP);
                }

                model.setValue("e_localamt", e_localamt, i);
                localamt = localamt.add(e_localamt);
            }
        }

        BigDecimal actPayAmt = (BigDecimal) this.getModel().getValue("actpayamt");
        // The header local total is written only when actpayamt has a value. actpayamt itself is
        // not recomputed here.
        if (actPayAmt != null) {
            this.getModel().setValue("localamt", localamt);
        }
    }

    /**
     * Sums every row's actual amount into actpayamt and converts each row the same way
     * calculateLocAmt does. It also resets each row's unsettled amount to its actual amount. The
     * header local total is the sum of rounded row amounts: two rows of 0.005 at rate 1 and
     * precision 2 give 0.01 each, for a total of 0.02.
     */
    private void entries_actAmtChanged() {
        int count = this.getModel().getEntryRowCount("entry");
        DynamicObject basecurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        int precision = 2;
        if (basecurrency != null) {
            precision = basecurrency.getInt("amtprecision");
        }
        BigDecimal exchangeRate = (BigDecimal) this.getModel().getValue("exchangerate");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;

        String quotation = (String)this.getModel().getValue("quotation");
        //标价方式为间接标价且汇率为0时，标价方式改为直接标价
        if("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0){
            quotation = "0";
        }

        IDataModel model = this.getModel();
        for (int i = 0; i < count; i++) {
            if (model.getValue("e_actamt", i) != null) {

                //获取实际付款金额
                BigDecimal actamt = (BigDecimal) model.getValue("e_actamt", i);
                sumAmt = sumAmt.add(actamt);
                BigDecimal e_localamt = BigDecimal.ZERO;
                if("1".equals(quotation)){
                    e_localamt = actamt.divide(exchangeRate, precision, BigDecimal.ROUND_HALF_UP);
                }else{
                    e_localamt = actamt.multiply(exchangeRate);
                    e_localamt = e_localamt.setScale(precision, BigDecimal.ROUND_HALF_UP);
                }

                model.setValue("e_localamt", e_localamt, i);
                /**
                 * 分录界面表格区域未结算金额与实付金额一致
                 */
                model.setValue("e_unsettledamt", actamt, i);
                localamt = localamt.add(e_localamt);
            }
        }
        //更新单据头实付金额和本币金额
        if(isImport){
            if(EmptyUtils.isEmpty(model.getValue("actpayamt"))){
                model.setValue("actpayamt",sumAmt);
            }

            if(EmptyUtils.isEmpty(model.getValue("localamt"))){
                model.setValue("localamt",localamt);
            }
        }else {
            model.setValue("actpayamt",sumAmt);
            model.setValue("localamt",localamt);
        }
    }

    /**
     * Button visibility follows bill status. A saved bill shows the edit buttons, a submitted bill
     * hides save, delete, audit and unaudit, and an audited bill hides unsubmit. Other statuses
     * change nothing.
     */
    private void fillToolBar() {
        if (error) {
            return;
        }
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_new", "bar_del");

        } else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_del", "bar_audit", "bar_unaudit");
        } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, "bar_unsubmit");
        }

    }

    /**
     * Runs only for the main entry. It recomputes actpayamt from the remaining rows and then
     * converts that total once. The rows' e_localamt values are not touched, and the two rows of
     * 0.005 from entries_actAmtChanged would give a local total of 0.01 here. With no rows left,
     * both totals become zero.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        super.afterDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if (!"entry".equals(name)) {
            return;
        }
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal exchangerate = (BigDecimal) this.getModel().getValue("exchangerate");
        DynamicObject basecurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        int precision = basecurrency.getInt("amtprecision");
        BigDecimal sumAmt = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {

            DynamicObject r = getModel().getEntryRowEntity("entry", i);
            if (r.get("e_actamt") != null) {

                //获取实际付款金额
                BigDecimal actamt = r.getBigDecimal("e_actamt");
                sumAmt = sumAmt.add(actamt);
            }
        }
        String quotation = (String)this.getModel().getValue("quotation");
        //标价方式为间接标价且汇率为0时，标价方式改为直接标价
        if("1".equals(quotation) && exchangerate.compareTo(BigDecimal.ZERO) == 0){
            quotation = "0";
        }
        getModel().setValue("actpayamt", sumAmt);

        //根据汇率、币别精度，重算本币金额
        BigDecimal localamt;
        if("1".equals(quotation)){
            localamt = sumAmt.divide(exchangerate, precision, BigDecimal.ROUND_HALF_UP);
        }else{
            localamt = sumAmt.multiply(exchangerate).setScale(precision, BigDecimal.ROUND_HALF_UP);
        }
        getModel().setValue("localamt", localamt);
    }

    /**
     * Reapplies the per-row locking of material and expense item from the stored row values of the
     * loaded bill.
     */
    @Override
    public void afterLoadData(EventObject e) {
       //解决物料字段与费用项目字段互相关联的问题
        this.setEntryCellEnable();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.create4Copy();
    }

    /**
     * A copy-new form carries the source bill's pk in its show parameter while its status is
     * ADDNEW and the model's own pk is still 0.
     */
    private boolean isCopy() {
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        //是否复制新增的界面
        Object pk = parameter.getPkId();
        Long curentPk = (Long) this.getModel().getDataEntity().getPkValue();
        return pk != null && parameter.getStatus() == OperationStatus.ADDNEW && curentPk == 0;
    }

    /**
     * Turns copied data into a fresh unsaved bill: saved status, current user and time as creator,
     * and audit fields cleared. Each row's unsettled amount is reset to its actual amount and its
     * settled amount to zero.
     */
    private void create4Copy() {

        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        long orgId = org.getLong("id");
        if (init == null) {
            init = new InitHelper(orgId,"ap_init");
        }
        // Missing settings stop the copy setup. A finished init only flags the problem, and the
        // copied data is still reset below.
        if (!init.isFinishSetting()) {
            //没有设置的
            this.getView().showErrorNotification(ResManager.loadKDString("组织未进行初始化设置，不能新增期初单据！", "PaidBillEdit_4", "fi-ap-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit");
            error = true;
            return;
        }
        if (init.isFinishInit()) {
            this.getView().showErrorNotification(ResManager.loadKDString("组织已经初始化完成，不能新增期初单据！", "PaidBillEdit_1", "fi-ap-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, "bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit");
            error = true;
        }

        DynamicObject cur = init.getStandardCurrency();
        // The base currency is refreshed from the current org's init settings rather than taken
        // from the source bill.
        model.setValue("basecurrency", cur.getPkValue());
        model.setValue("billstatus", BillStatusEnum.SAVE.getValue());
        model.setValue("creator", RequestContext.get().getCurrUserId());
        model.setValue("createtime", new Timestamp(System.currentTimeMillis()));
        model.setValue("auditor", null);
        model.setValue("auditdate", null);
        //表体未结算金额设置为表体实付金额
        int count = model.getEntryRowCount("entry");
        for (int i = 0; i < count; i++) {
            BigDecimal entryTotalPriceTax = (BigDecimal) model.getValue("e_actamt", i);
            model.setValue("e_unsettledamt", entryTotalPriceTax, i);
            model.setValue("e_settledamt", BigDecimal.ZERO, i);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setEntryClumnState();
        if(error){
            return;
        }
        fillToolBar();
        IDataModel model = this.getModel();
        DateEdit bizdate = (DateEdit) this.getControl("bizdate");

        //获取组织实际完成初始化日期
        if (model.getValue("org") == null) {
            return;
        }
        long orgId = (Long) ((DynamicObject) model.getValue("org")).getPkValue();
        if (init == null) {
            init = new InitHelper(orgId, "ap_init");
        }
        // Re-enables the detail panel only while the org's settings are done and its init is not
        // finished. This mirrors createNewModel, which disables the panel for a finished org.
        if (init.isFinishSetting() && !init.isFinishInit()) {
            this.getView().setEnable(Boolean.TRUE, "detailpanel");
        }
        Date startDate = init.getStartDate();
        // Reapplied on every bind, because the date picker's maximum is set on the control and not
        // stored with the bill.
        bizdate.setMaxDate(DateUtils.getLastDay(startDate, 1));

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // One-shot flag set by confirmCallBack. It is cleared on first use, so only the re-invoked
        // operation skips the check and later operations are checked again.
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            this.getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        Object source = args.getSource();
        // Before save, submit or submit-and-new, the payee's current name is copied into
        // payeename. An empty payee leaves payeename unchanged.
        if (source instanceof Save || source instanceof Submit || source instanceof SubmitAndNew) {
            //更新收款人名称
            IBillModel model = (IBillModel)this.getModel();
            DynamicObject payee = (DynamicObject) model.getValue("payee");
            if (payee != null) {
                model.setValue("payeename", payee.get("name"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackID = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the "opcheck" box proceeds. The flag is stored before
        // invokeOperation so that beforeDoOperation sees it for the re-run operation, and the
        // operation key comes from the box's custom value.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        //非标准场景
        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            this.getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            //记录日志
            Object billNo = this.getModel().getValue("billno");
            LogUtil.addOpLog("ap_paidbill", billNo, operateKey, "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {

        super.afterDoOperation(arg);
        //解决物料字段与费用项目字段互相关联的问题
        this.setEntryCellEnable();
    }

    /**
     * Runs setCtrlEnable for both fields on every row, so the later call can undo the earlier one.
     * With only material filled, expense item is locked and material enabled. With both filled,
     * both are locked; with neither, both are enabled.
     */
    private void setEntryCellEnable(){
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);

            this.setCtrlEnable(row.get("e_material"), "e_material", i);
            this.setCtrlEnable(row.get("e_expenseitem"), "e_expenseitem", i);
        }
    }

    /**
     * Only ever locks. A row with only material locks expense item, and a row with only expense
     * item locks material; rows with both or neither are left as they are.
     */
    private void setEntryClumnState(){
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < entrys.size(); i++) {

            DynamicObject entry = entrys.get(i);
            DynamicObject material = entry.getDynamicObject("e_material");
            DynamicObject expenseitem = entry.getDynamicObject("e_expenseitem");
            if (material != null && expenseitem == null) {
                //设置费用项目字段不可编辑
                this.getView().setEnable(Boolean.FALSE, i, "e_expenseitem");
            }else if(material == null && expenseitem != null){
                this.getView().setEnable(Boolean.FALSE, i, "e_material");
            }

        }
    }

    /**
     * Returns null when the field is empty, otherwise the base data's primary key cast to Long.
     */
    private Long getPk(String key){
        DynamicObject basedata =(DynamicObject) this.getModel().getValue(key);
        return basedata == null ? null : (Long) basedata.getPkValue();
    }


    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Requests whose client URL contains "appendentryrows" skip the bill-level defaults.
        String url = RequestContext.get().getClientUrl();
        if(!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")){
            return;
        }

        Map<String, Object> sd = e.getSourceData();
        Object asstacttype = sd.get("payeetype");
        if(asstacttype == null){
            //默认
            sd.put("payeetype","bd_supplier");
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        String url = RequestContext.get().getClientUrl();
        // The same "appendentryrows" skip as beforeImportData.
        if(!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")){
            return;
        }

        IBillModel m = (IBillModel) this.getModel();
        Map<String, Object> opMap = e.getOption();
        String importtype = (String)opMap.get("importtype");
        this.setValue(m, importtype);
    }

    /**
     * Order matters: init for the bill's org is fetched or cached first, then createByInit fills
     * blank currency fields. Only after that can the rate be chosen: 1 with quotation "0" when
     * currency equals base currency, otherwise from QuotationHelper. isImport is set before
     * entries_actAmtChanged so the totals respect values from the file.
     */
    private void setValue(IBillModel m, String importtype){
        Object biztype = m.getValue("biztype");
        if (biztype == null){
            // A missing business type is defaulted to "10".
            m.setValue("biztype","10");
        }
        long orgPk = this.getPk("org");
        init = initMap.get(orgPk);
        if(ObjectUtils.isEmpty(init)){
            init = new InitHelper(orgPk,"ap_init");
            initMap.put(orgPk,init);
        }
        createByInit(m);
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        DynamicObject basecurrency = (DynamicObject)this.getModel().getValue("basecurrency");
        if(currency.getPkValue().equals(basecurrency.getPkValue())){
            this.getModel().setValue("exchangerate", BigDecimal.ONE);
            this.getModel().setValue("quotation","0");
        }else{
            this.getQuotationHelper().getExchangeRate4Import(this.getModel());
        }

        isImport = !"override".equals(importtype);
        //更新实付金额
        this.entries_actAmtChanged();

    }

    /**
     * Creates one helper on first use and returns the same instance afterwards.
     */
    private QuotationHelper getQuotationHelper() {
        if(quotationHelper == null){
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }

    /**
     * Fills currency, exchange rate and exchange table only when they are empty. Base currency is
     * always overwritten with the org's standard currency, and an empty exchange rate is set to 1.
     */
    private void createByInit(IBillModel model) {
        DynamicObject currency = init.getStandardCurrency();
        if(ObjectUtils.isEmpty(model.getValue("currency"))){
            model.setValue("currency", currency.getPkValue());
        }

        model.setValue("basecurrency", currency.getPkValue());
        if(ObjectUtils.isEmpty(model.getValue("exchangerate"))){
            model.setValue("exchangerate", 1);
        }

        if(ObjectUtils.isEmpty(model.getValue("exratetable"))){
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }
    }
}
