/*
 * Drives the editing form of a payable invoice bill: it fills defaults for a new bill, keeps line
 * amounts and head totals in step as fields change, and sets which toolbar buttons show for each
 * bill status. A new bill starts in afterCreateNewData, which sets the organization before
 * createNewModel loads that organization's initialization data into the shared init field;
 * currencies, exchange table and dates all come from that data. Field edits arrive in
 * propertyChanged, which routes each key to a helper. Amount edits go through calculateAmt, which
 * recomputes rows with the price calculators and then sums rows into the head with setHeadAmount.
 * Dialogs for buyer, seller, bank account and core bill return through closedCallBack by action
 * id, and confirmations return through confirmCallBack by callback id.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.helper.InvoiceCardHelper;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.errorcode.SystemErrorCode;
import kd.fi.ap.formplugin.formservice.invoice.ApInvoiceBillImportHelper;
import kd.fi.ap.helper.ApHelper;
import kd.fi.ap.helper.OrgHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.piaozone.ShowInvoiceCloudPageUtil;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.DynamicListHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 发票修改
 */
public class InvoiceEdit extends ApBaseEdit {

    private static final Log logger = LogFactory.getLog(InvoiceEdit.class);
    /**
     * Read only by the e_pricetaxtotal branch of propertyChanged to decide whether the row is
     * recomputed after the head total is adjusted; it starts true and no code here sets it false.
     */
    private boolean changed = true;
    /**
     * Decides whether a business type change offers to clear all rows. It becomes false when the
     * form is opened with invoiceType OTHER, and when the user cancels that prompt, so putting the
     * old type back does not prompt again.
     */
    private boolean changeType = true;
    /**
     * Key of the custom show parameter whose value OTHER marks a form opened for an "other"
     * invoice; read by setBaseCurrency and isOtrType.
     */
    private static final String INVOICETYPE = "invoiceType";

    /**
     * Payables initialization data of the bill's organization, set by createNewModel or
     * afterCopyData. getInit returns it when set; while it is null, getInit builds a fresh object
     * on every call.
     */
    private InitHelper init;

    /**
     * Set by beforeDoOperation once a copyentryrow request passes its checks; while it is true,
     * afterAddRow recomputes amounts of rows added to entry.
     */
    private boolean isCopyEntryRow = false;

    //需要清除部分字段的字段
    private static final String[] CLEARED_FIELDS = {"receivablesacct", "asstact", "sellertin", "selleraddr", "sellertel", "sellerbank", "selleracct", "selleracct", "asstactname"};

    /**
     * Entry fields that calculateAmt refreshes on screen. The calculation writes them inside
     * beginInit/endInit, so the view has to be updated for each of them afterwards.
     */
    private static final String[] ENTRY = {"price", "e_amount", "e_amountbase",
            "e_tax", "discountamt", "discountlocalamt", "e_pricetaxtotal", "e_pricetaxtotalbase", "e_relatedamt",
            "e_unrelatedamt", "e_unmatchamt", "e_unmatchqty"};
    /**
     * Head fields refreshed by calculateAmt; these are the seven totals that setHeadAmount writes.
     */
    private static final String[] HEAD = {"pricetaxtotal", "pricetaxtotalbase", "amount", "amountbase", "tax",
            "unrelatedamt", "unmatchamt"};

    /**
     * Asked by propertyChanged whether the current bill status still allows field changes to be
     * handled.
     */
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();
    /**
     * Created on first use by getImportHelper and then shared by the three import hooks.
     */
    private ApInvoiceBillImportHelper importHelper;

    /**
     * Fills a new bill. The organization is set first because createNewModel reads it. If
     * createNewModel throws, save and submit buttons are hidden and a notification is shown
     * instead of failing the form. The steps after the catch still run, so currency, buyer data,
     * dates and tax deduction are filled from whatever the model holds at that point.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultOrg();
        // Buttons are shown here first so that the catch below can hide them again when defaulting
        // fails.
        getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_submit"});
        try {
            createNewModel();
        } catch (Exception err) {

            getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit", "bar_submitandnew"});
            // A business exception carries a message meant for the user and is shown as it is; any
            // other exception is logged and shown wrapped in a generic text.
            if (err instanceof KDBizException) {
                getView().showErrorNotification(err.getMessage());
            } else {
                logger.error("other unknow exception! " + err);
                getView().showErrorNotification(ResManager.loadKDString("其他未知异常！%s", "InvoiceEdit_0",
                        "fi-ap-formplugin", new Object[]{err.getMessage()}));
            }
        }
        OperationStatus status = getView().getFormShowParameter().getStatus();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // 编辑状态根据结算组织带出币别
        if (status.equals(OperationStatus.EDIT) && org != null) {
            // Besides setting both currencies, setBaseCurrency also resets issuedate and may turn
            // off the business type prompt.
            setBaseCurrency(org.getLong("id"));
        }

        if (status.equals(OperationStatus.ADDNEW) && org != null) {
            // Buyer details are filled only when a bos_org record exists with this organization's
            // id and one of the org patterns from OrgHelper.getOrgPattern.
            QFilter[] qFilters = new QFilter[]{new QFilter("orgpattern", "in", OrgHelper.getOrgPattern()),
                    new QFilter("id", "=", org.getPkValue())};
            if (QueryServiceHelper.exists("bos_org", qFilters)) {
                InvoiceCardHelper.fillBuyerInfo(this.getModel(), org);
            }
        }
        // 新增单据第一次将发票日期赋值收票日期
        dateChanged(getModel().getValue("issuedate"));
        // dateChanged raises the minimum and the value of lastpaydate to the issue date;
        // setReceivedate does the same for receivedate.
        setReceivedate(getModel().getValue("issuedate"));

        // Bills that already carry a serial number keep their deduction flag; only bills without
        // one get the default for their invoice type.
        if (EmptyUtils.isEmpty(getModel().getValue("serialno"))) {
            // 抵扣设置默认值
            setTaxDeduction(getModel().getValue("invoicetype"));
        }
    }

    /**
     * Runs the shared pre-operation check unless the page cache flag ignoreCheck is "true".
     * confirmCallBack sets that flag right before it re-invokes an operation the user confirmed,
     * and it is cleared here, so the skip covers that single run only. For copyentryrow it also
     * checks the selection and the discount settings before the copy goes ahead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignoreCheck = getPageCache().get("ignoreCheck");
        if(Objects.equals("true", ignoreCheck)){
            getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }

        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("copyentryrow".equals(key)) {
            EntryGrid grid = this.getControl("entry");
            int length = grid.getSelectRows().length;
            // Copying needs exactly one selected row; with zero or several rows the operation is
            // cancelled after a tip.
            if (length != 1) {
                getView().showTipNotification(ResManager.loadKDString("请选择单行分录复制。", "EntryCopyMsg_0", "fi-ap-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Discount settings are read from the current row of entry.
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entry");
            boolean isPriceTotal = (boolean) getModel().getValue("isincludetax");
            String discountType = (String) getModel().getValue("discountmode", entryCurrentRowIndex);
            BigDecimal discountRate = (BigDecimal) getModel().getValue("discountrate", entryCurrentRowIndex);
            // Cancels when the bill is tax-inclusive, the discount mode is PERCENT and the rate
            // equals 100. Example: isincludetax true, discountmode PERCENT, discountrate 100.00
            // gives compareTo 0, so the copy stops because the tax-inclusive unit price cannot be
            // back-calculated.
            if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0) {
                getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改", "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The flag tells afterAddRow to recompute amounts of the copied row.
            isCopyEntryRow = true;
        }

    }

    /**
     * Keeps an organization that is already set; only an empty org is filled, with the id
     * OrgHelper.getOrgIDApp gives for this form and app.
     */
    private void setDefaultOrg() {
        Object org = getModel().getValue("org");
        if (org == null) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            long orgID = OrgHelper.getOrgIDApp(fsp, fsp.getFormId(), fsp.getAppId());
            getModel().setValue("org", orgID);
        }
    }

    /**
     * Defaults the model of a new bill from the organization set by setDefaultOrg. It throws
     * KDBizException with the organization name when the payables initialization has no start
     * date; afterCreateNewData catches that and hides the save buttons. Otherwise it sets purchase
     * and payment organizations where the organization has those roles, the currencies, the
     * exchange table, a rate of 1, the current user as drawer, and the "other invoice" layout.
     */
    private void createNewModel() {
        IBillModel model = (IBillModel) getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        long orgId = (Long) org.getPkValue();
        // Stored in the field so that getInit reuses this object in setBaseCurrency and
        // billDateCtrl instead of building new ones.
        init = new InitHelper(org.getLong("id"), "ap_init");
        if (ObjectUtils.isEmpty(init.getStartDate())) {
            throw new KDBizException(SystemErrorCode.ORGNAME_NOT_FINISHSET(), org.getLocaleString("name").getLocaleValue());
        }
        model.setValue("org", orgId);
        // The same organization becomes purchase org only when its fispurchase flag is set, and
        // payment org only when fisbankroll is set.
        boolean ispurchase = org.getBoolean("fispurchase");
        if (ispurchase) {
            model.setValue("purorg", orgId);
        }
        boolean isBankOrg = org.getBoolean("fisbankroll");
        if (isBankOrg) {
            model.setValue("payorg", orgId);
        }

        setBaseCurrency(orgId);

        // The exchange rate table comes from the organization's initialization data.
        getModel().setValue("exratetable", init.getExrateTable().getPkValue());
        // 汇率默认为1
        getModel().setValue("exchangerate", 1);
        getModel().setValue("drawer", RequestContext.get().getUserName());
        switchOtherInvoice();

    }

    /**
     * Sets both currency and basecurrency to the organization's standard currency and throws
     * KDBizException with the organization name when none is set up. The issue date becomes the
     * later of today and billDateCtrl's date: if billDateCtrl returns a day after today, that day
     * is used; otherwise today. A form opened with invoiceType OTHER also turns off the business
     * type prompt here.
     */
    private void setBaseCurrency(long orgId) {
        DynamicObject cur = getInit(orgId).getStandardCurrency();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (ObjectUtils.isEmpty(cur)) {
            throw new KDBizException(SystemErrorCode.ORGNAME_NOT_FINISHSET(), org.getLocaleString("name").getLocaleValue());
        }
        getModel().setValue("currency", cur.getPkValue());
        getModel().setValue("basecurrency", cur.getPkValue());
        Date currentDate = billDateCtrl();
        getModel().setValue("issuedate", currentDate.compareTo(new Date()) > 0 ? currentDate : new Date());
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object operate = billShowParameter.getCustomParam(INVOICETYPE);
        if ("OTHER".equals(operate)) {
            changeType = false;
        }
    }

    /**
     * Adjusts controls after data is bound: limits lastpaydate, clears copied source links,
     * recomputes rows of pushed bills, fills buyer and seller labels, locks material on rows
     * linked to a source bill, resets the changed flag of existing bills, and applies the invoice
     * type layout and toolbar for the status. It stops early when no organization is set, after
     * hiding save and submit.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Skips all adjustments when init was loaded but holds no initialization id; when init is
        // null the method goes on.
        if (!ObjectUtils.isEmpty(init) && ObjectUtils.isEmpty(init.getInitId())) {
            return;
        }
        if (getModel().getValue("issuedate") != null) {
            Date issueDate = (Date) getModel().getValue("issuedate");
            DateEdit dateEdit = this.getControl("lastpaydate");
            dateEdit.setMinDate(issueDate);
        }
        clearSrc4Copy();
        // For a bill generated by push, as reported by the base class, every row is recomputed in
        // push mode and then the head totals are summed again from the new row values.
        if (isBotpNew()) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
            for (int i = 0; i < entryEntity.size(); i++) {
                calculatorEntryAmt(getModel(), i, true);
            }
            setHeadAmount();
        }
        InvoiceCardHelper.setBuyerLabel(this);
        InvoiceCardHelper.setSellerLabel(this);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
        for (int i = 0; i < entryEntity.size(); i++) {
            // Rows that carry a source bill id get material disabled, so the material of a
            // generated row cannot be replaced.
            if (StringUtils.isNotEmpty((entryEntity.get(i)).getString("e_sourcebillid"))) {
                getView().setEnable(Boolean.FALSE, i, new String[]{"material"});
            }
        }
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit"});
            getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织！", "InvoiceEdit_2", "fi-ap-formplugin", new Object[0]));
            return;
        }

        String status = ((BillView) e.getSource()).getFormShowParameter().getStatus().name();
        if (!"ADDNEW".equals(status)) {
            // Bills not in ADDNEW status have their changed flag reset here, so the values set
            // during binding up to this point do not count as edits.
            getModel().setDataChanged(false);
        }
        switchOtherInvoice();
        fillToolBarByInvoice();
        fillToolBar();
        setReceivedate(getModel().getValue("issuedate"));
        //隐藏非流程按钮
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), getView());
    }

    /**
     * Prepares a copied bill: marks it changed, reloads init from the copied organization to set
     * basecurrency, and resets the open amounts. Head and row unrelated and unmatched amounts are
     * set back to the price-tax total, and the unmatched quantity to the row quantity. Example: a
     * row with e_pricetaxtotal 113 and quantity 2 gets e_unrelatedamt 113, e_unmatchamt 113 and
     * e_unmatchqty 2. Rows of finentry are deleted, and receive date and tax deduction are set
     * again.
     */
    @Override
    public void afterCopyData(EventObject e) {
        getModel().setDataChanged(true);
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            init = new InitHelper(org.getLong("id"), "ap_init");
            getModel().setValue("basecurrency", init.getStandardCurrency().getPkValue());
        }
        getModel().setValue("unrelatedamt", getModel().getValue("pricetaxtotal"));
        getModel().setValue("unmatchamt", getModel().getValue("pricetaxtotal"));
        int count = getModel().getEntryRowCount("entry");
        for (int i = 0; i < count; i++) {
            getModel().setValue("e_unrelatedamt", getModel().getValue("e_pricetaxtotal", i), i);
            getModel().setValue("e_unmatchamt", getModel().getValue("e_pricetaxtotal", i), i);
            getModel().setValue("e_unmatchqty", getModel().getValue("quantity", i), i);
        }
        getModel().deleteEntryData("finentry");
        // 复制时，收票日期赋值为发票日期
        setReceivedate(getModel().getValue("issuedate"));
        setTaxDeduction(getModel().getValue("invoicetype"));
    }

    /**
     * Only for a form opened with iscopy true: removes the source bill id on the head and the
     * source bill and entry ids on each row, then reapplies the invoice type layout. Row values
     * are written straight on the row objects, not through the model's setValue.
     */
    private void clearSrc4Copy() {
        if (isCopy()) {
            getModel().setValue("sourcebillid", null);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entry");
            for (int i = 0; i < entryEntity.size(); i++) {
                entryEntity.get(i).set("e_sourcebillid", null);
                entryEntity.get(i).set("e_sourcebillentryid", null);
            }
            switchOtherInvoice();
        }
    }

    /**
     * Only a Boolean custom parameter iscopy counts; a missing parameter or a value of any other
     * type gives false.
     */
    private boolean isCopy() {
        boolean isCopy = false;
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object operate = billShowParameter.getCustomParam("iscopy");
        if (operate instanceof Boolean) {
            isCopy = (Boolean) operate;
        }
        return isCopy;
    }

    /**
     * Gives the organization's current payables date from its initialization data, falling back to
     * the start date when there is no current date; without an organization it gives the present
     * time.
     */
    private Date billDateCtrl() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            Date currentDate = getInit(org.getLong("id")).getCurrentDate();
            if (currentDate == null) {
                currentDate = getInit(org.getLong("id")).getStartDate();
            }
            return currentDate;
        } else {
            return new Date();
        }
    }

    /**
     * 切换为其他电子发票,其他费用
     */
    private void switchOtherInvoice() {
        // For a form opened as an "other" invoice, business type becomes FEE, invoice type becomes
        // OTHER, and one entry row is created if none exists; pricetaxtotalChanged and the expense
        // handler write to row 0.
        if (isOtrType()) {
            getModel().setValue("biztype", "FEE");
            getModel().setValue("invoicetype", "OTHER");
            if (getModel().getEntryRowCount("entry") == 0) {
                getModel().createNewEntryRow("entry");
            }

        }
        Object type = getModel().getValue("invoicetype");
        // An OTHER invoice shows its base and amount fieldsets expanded and requires pricetaxtotal
        // and expense.
        if ("OTHER".equals(type)) {
            setCollapsible("fs_baseinfo", false);
            setCollapsible("fs_amountinfo", false);
            FieldEdit ptt = this.getControl("pricetaxtotal");
            ptt.setMustInput(true);
            FieldEdit expense = this.getControl("expense");
            expense.setMustInput(true);
        } else if (!isAllType()) {
            ComboEdit item = this.getControl("invoicetype");
            List<ComboItem> items = new ArrayList<>();
            // 发票类型下拉项，去除其他发票
            InvoiceType[] invoiceTypeArr = InvoiceType.values();
            for (InvoiceType invoiceType : invoiceTypeArr) {
                String invoiceTypeValue = invoiceType.getValue();
                if (!"OTHER".equals(invoiceType.getValue())) {
                    items.add(new ComboItem(new LocaleString(invoiceType.getName()), invoiceTypeValue));
                }
            }
            item.setComboItems(items);
        }
    }

    /**
     * 是否为 其他发票类型的账单
     */
    private boolean isOtrType() {
        // Decided only by the show parameter, not by the bill's invoicetype field; propertyChanged
        // and pricetaxtotalChanged check both.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object operate = billShowParameter.getCustomParam(INVOICETYPE);
        return "OTHER".equals(operate);
    }

    /**
     * True only when the ignoreInvoiceType configuration value is not empty and contains the text
     * "ap". Example: "ar,ap" gives true; "ar" or an empty value gives false.
     */
    private boolean isAllType() {
        String ignore = StdConfig.get("ignoreInvoiceType");
        if (!StringUtils.isNotEmpty(ignore) || !ignore.contains("ap")) {
            return false;
        }
        return true;
    }

    /**
     * Registers clicks for the label and button keys handled in click, then adds the F7 filters
     * for payee account, material version, measure unit and tax rate.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"withtax1", "withtax2", "addbuyer1", "addbuyer2", "addseller1", "addseller2", "changebuyer", "changeseller", "receivablessupp", "receivablesacct", "asstactname"});
        this.addClickListeners(new String[]{"corebillno"});
        initF7();
        // 物料版本过滤
        filterMaterialVersion();
        this.filterMeasureUnit();
        // 税率过滤
        this.taxratefilter();
    }

    // 单位过滤
    private void filterMeasureUnit() {
        // FormServiceHelper adds the unit filter for measureunit based on the row's material in
        // entry.
        BasedataEdit measureUnitEdit = this.getControl("measureunit");
        FormServiceHelper.addMeasureUnitFilter(this.getModel(), "material", "entry", measureUnitEdit);
    }

    private void filterMaterialVersion() {
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        // Narrows material versions to those whose material is the one on the current entry row; a
        // row without material opens the list without this filter.
        materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 获取当前选中行的物料
            int currentRow = getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) getModel().getValue("material", currentRow);
            if (!ObjectUtils.isEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material", "=", materialId);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    /**
     * F7初始化过滤
     */
    private void initF7() {
        // 收款人账号F7
        payeerF7();
    }

    // 税率过滤
    private void taxratefilter() {
        // The issue date is passed to the tax rate filter as read at the time listeners are
        // registered.
        Date issuedate = (Date) this.getModel().getValue("issuedate");
        BasedataEdit taxrateF7 = this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(issuedate, taxrateF7);
    }

    // 收款人账号
    private void payeerF7() {
        final BasedataEdit payeerF7 = this.getControl("payeerf7");
        // 录入供应商，收款人帐号过滤根据录入的供应商过滤，如果没录入供应商根据系统默认的过滤
        payeerF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // When a counterparty is chosen, payee accounts are limited to those whose payer is
            // that counterparty; otherwise the list opens unfiltered here.
            final ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            final DynamicObject supp = (DynamicObject) getModel().getValue("receivablessupp");
            if (supp != null) {
                final QFilter qFilter = new QFilter("payer", "=", supp.getPkValue());
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "asstactname":
                ((BasedataEdit) this.getControl("asstact")).click();
                break;
            case "receivablesacct":
                receivablesAcctF7();
                break;

            case "addseller1":
            case "addseller2":
            case "changeseller":
                changeSellerPage();
                break;

            case "addbuyer1":
            case "addbuyer2":
            case "changebuyer":
                changeBuyerPage();
                break;
            case "withtax1":
                // The two tax labels switch the tax-inclusive flag, which decides in
                // calculatorEntryAmt whether amounts are derived from the price-tax total or from
                // the unit price.
                getModel().setValue("isincludetax", Boolean.TRUE);
                break;
            case "withtax2":
                getModel().setValue("isincludetax", Boolean.FALSE);
                break;
            case "corebillno":
                showCoreBillF7();
                break;
            default:
                break;
        }
    }

    /**
     * 显示核心单据F7
     */
    private void showCoreBillF7() {
        // Opens the core bill picker for the bill type on the current row; closedCallBack writes
        // the picked values back under the coreBill action.
        int currrow = getModel().getEntryCurrentRowIndex("entry");
        String corebilltype = (String) getModel().getValue("corebilltype", currrow);
        ArApCorebillHelper.showCoreBillF7(corebilltype, this.getView(), getPluginName());
    }

    /**
     * Lets the user pick the counterparty's bank account. It needs receivablessupp first. For a
     * bos_user counterparty it opens the payee F7 instead. Otherwise it opens the bank list of a
     * supplier or a customer with the accountbank callback, or shows a tip when the helper returns
     * no bank collection.
     */
    private void receivablesAcctF7() {
        final DynamicObject basedata = (DynamicObject) getModel().getValue("receivablessupp");
        if (basedata != null) {
            final String asstactType = getModel().getValue("asstacttype").toString();
            if ("bos_user".equals(asstactType)) {
                final BasedataEdit erpayeef7 = this.getControl("payeerf7");
                erpayeef7.click();
            } else {
                // Any counterparty type other than bd_supplier is handled with the customer bank
                // list.
                final String entityId = "bd_supplier".equals(asstactType) ? "bd_supplier" : "bd_customer";
                final DynamicObjectCollection coll = DynamicListHelper.getBankCollInfo(basedata.getPkValue(),
                        asstactType);

                if (coll != null) {
                    ListShowParameter lsp = null;
                    if (entityId.equals("bd_supplier")) {
                        lsp = DynamicListHelper.getSupplierBankInfoShowParameter(basedata.getPkValue());
                    } else {
                        lsp = DynamicListHelper.getCustomerBankInfoShowParameter(basedata.getPkValue());
                    }
                    final CloseCallBack closeCallBack = new CloseCallBack(this, "accountbank");
                    lsp.setCloseCallBack(closeCallBack);
                    BizExtendHelper.payeeBankInfoFilter(lsp.getListFilterParameter(), super.getView());
                    this.getView().showForm(lsp);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "InvoiceEdit_5",
                            "fi-ap-formplugin", new Object[0]));
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择往来户！", "InvoiceEdit_6", "fi-ap-formplugin",
                    new Object[0]));
        }
    }

    /**
     * Opens the modal buyer dialog only while the bill is in SAVE status; other statuses ignore
     * the click. The result comes back to closedCallBack under changeBuyer.
     */
    private void changeBuyerPage() {
        if (getModel().getValue("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ap_chagebuyer");
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCloseCallBack(new CloseCallBack(this, "changeBuyer"));
            getView().showForm(parameter);
        }
    }

    /**
     * 更改销售方
     */
    private void changeSellerPage() {
        // Same as the buyer dialog, and also passes the organization id as a string parameter
        // orgId; the result returns under changeSeller. It reads the organization's primary key,
        // so org has to be set.
        if (getModel().getValue("billstatus").equals(BillStatusEnum.SAVE.getValue())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ap_addseller");
            parameter.setStatus(OperationStatus.ADDNEW);
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            parameter.setCustomParam("orgId", String.valueOf(org.getPkValue()));
            parameter.setCloseCallBack(new CloseCallBack(this, "changeSeller"));
            getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            case "changeBuyer":
                Map<String, Object> buyerMap = (Map) e.getReturnData();
                if (buyerMap != null) {
                    InvoiceCardHelper.setBuyerInfo(this, buyerMap);
                }
                break;
            case "changeSeller":
                Map<String, Object> sellerMap = (Map) e.getReturnData();
                if (sellerMap != null) {
                    InvoiceCardHelper.setSellerInfo(this, sellerMap);
                }
                break;
            case "accountbank":
                if (returnData != null) {
                    closedBankInfo(returnData);
                }
                break;
            case "coreBill":
                // 核心单据F7回填
                ArApCorebillHelper.closeCoreBillF7(getModel(), "entry", returnData);
                break;
            default:
                break;
        }
    }

    // 选择银行卡bank
    private void closedBankInfo(Object returnData) {
        // Uses the first selected row only. It loads the counterparty entity named by asstacttype
        // by the row's primary key, looks through its bank entries for the one whose key matches
        // the selected entry key, and writes that entry's bank account number into
        // receivablesacct.
        final ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
        final ListSelectedRow rowInfo = returnColl.get(0);
        final Object entryKey = rowInfo.getEntryPrimaryKeyValue();
        final Object pk = rowInfo.getPrimaryKeyValue();
        final DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk,
                getModel().getValue("asstacttype").toString(), "bankaccount,accountname,bank,name,entry_bank");
        final DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");
        for (final DynamicObject row : bankEntry) {
            if (!row.getPkValue().equals(entryKey)) {
                continue;
            }
            String actName = row.getLocaleString("accountname").getLocaleValue();
            if (ApHelper.isEmpty(actName)) {
                actName = cutstomer.getLocaleString("name").getLocaleValue();
            }
            getModel().setValue("receivablesacct", row.getString("bankaccount"));
            break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (isCopyEntryRow && "entry".equals(e.getEntryProp().getName())) {

            for (RowDataEntity row : e.getRowDataEntities()) {
                calculateAmt(getModel(), row.getRowIndex());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        final ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int rowIndex = changeData[0].getRowIndex();
        String billStatus = (String) getModel().getValue("billstatus");
        if (!billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }
        switch (key) {
            case "asstacttype":
                //切换往来类型，清空往来户
                asstactTypeChanged(newValue);
                break;
            case "asstact":
                asstactChanged(newValue);
                break;
            case "receivablessupp":
                receivablessuppF7Changed(newValue, getModel());
                break;
            case "payeerf7":
                erPayeeF7Changed((DynamicObject) newValue);
                break;
            case "exratedate":
                // 汇率日期不可为空
                if (Objects.isNull(newValue)) {
                    FormServiceHelper.recoverOldValue(this.getView(), "exratedate", oldValue);
                    return;
                }
                break;
            case "exratetable":
                // 汇率表不允许为空
                if (ObjectUtils.isEmpty(newValue)) {
                    FormServiceHelper.recoverOldValue(this.getView(), "exratetable", oldValue);
                }
                break;
            case "currency":
                // 币别不可为空
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
                    return;
                }

                // 初始化时不进行后续操作
                if (ObjectUtils.isEmpty(oldValue)) {
                    return;
                }
                // Precision is compared to avoid rework when both currencies round prices the same
                // way; only a change triggers initPrice on every row.
                int o = ((DynamicObject) oldValue).getInt("priceprecision");
                int n = ((DynamicObject) newValue).getInt("priceprecision");
                if (o != n) {
                    // 含税时改价税合计，不含税时改单价
                    for (int i = 0; i < getModel().getEntryRowCount("entry"); i++) {
                        initPrice(getModel(), o, n, i);
                    }
                }
                break;
            case "invoicetypeview":
                // 同步发票类型
                getModel().setValue("invoicetype", getModel().getValue("invoicetypeview"));
                this.setTaxDeduction(newValue);
                break;
            case "invoicetype":
                this.setTaxDeduction(newValue);
                // 发票类型变化时，同步更新发票类型F7
                String type = (String) newValue;
                String typeNo = InvoiceType.getTypeNo(type);
                if (typeNo == null) {
                    typeNo = type;
                }
                Long invoiceTypePK = InvoiceTypeHelper.getInvoiceTypePK(typeNo);
                getModel().setValue("invoicetypef7", invoiceTypePK);
                // 未找到对应发票类型时清空发票类型F7
                if (invoiceTypePK == 0) {
                    getModel().beginInit();
                    getModel().setValue("invoicetypef7", null);
                    getModel().endInit();
                    this.getView().updateView("invoicetypef7");
                }
                break;
            case "invoicetypef7":
                // 发票类型F7变化时，同步更新其发票类型
                DynamicObject invoicetype = (DynamicObject) newValue;
                if (invoicetype != null) {
                    // The F7 record number maps back to an invoice type code, or is used as it is
                    // when unknown; an empty F7 clears invoicetype.
                    String number = invoicetype.getString("number");
                    String value = InvoiceType.getValue(number);
                    if (value == null) {
                        value = number;
                    }
                    getModel().setValue("invoicetype", value);
                } else {
                    getModel().setValue("invoicetype", null);
                }
                break;
            case "biztype":
                bizTypeChanged(changeData[0]);
                break;
            case "issuedate":
                // A new issue date pushes lastpaydate and receivedate up to it where they are
                // earlier.
                dateChanged(newValue);
                setReceivedate(newValue);
                break;
            case "material":
                // 清空物料版本字段信息
                getModel().setValue("e_materialversion", null);
                materialChanged(changeData[0]);
                break;
            case "measureunit":
                // Rounds the row quantity to the new unit's precision.
                calculateQty(rowIndex);
                break;
            case "quantity":
                    // A zero quantity is rejected and the old value restored. A change away from
                    // zero does not recompute: old 0, new 5 returns here. Any other change
                    // continues into the recompute below.
                    if (BigDecimal.ZERO.compareTo((BigDecimal) newValue) == 0) {
                        FormServiceHelper.recoverOldValue(this.getView(), "quantity", oldValue, rowIndex);
                        return;
                    }
                // 数量由0改为非0时不进行金额重算
                if (oldValue instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)oldValue) == 0) {
                    return;
                }
            case "taxrate":
            case "discountrate":
                calculateAmt(getModel(), rowIndex);
                break;
            case "price":
                boolean isPresent = (boolean) getModel().getValue("ispresent", rowIndex);
                // On a gift row, a price of zero sets discount mode NULL; any other price sets
                // PERCENT with a 100 rate, so the gift carries a full discount before the row is
                // recomputed.
                if (isPresent) {
                    BigDecimal price = (BigDecimal) newValue;
                    if (BigDecimal.ZERO.compareTo(price) == 0) {
                        getModel().setValue("discountmode", "NULL", rowIndex);
                    } else {
                        getModel().setValue("discountmode", "PERCENT", rowIndex);
                        getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
                    }

                }
                calculateAmt(getModel(), rowIndex);
                break;
            case "discountamt":
                // Goes on into the discountmode handling only when discount mode is TOTAL. There
                // newValue is the entered amount, not TOTAL, so the rate is zeroed but the amount
                // just entered is kept.
                if (!"TOTAL".equals(getModel().getValue("discountmode"))) {
                    break;
                }
            case "discountmode":
                // A new discount mode always resets the rate; switching to TOTAL also resets the
                // amount, so no value from the old mode is used in the new calculation.
                getModel().setValue("discountrate", BigDecimal.ZERO, rowIndex);
                if ("TOTAL".equals(newValue)) {
                    getModel().setValue("discountamt", BigDecimal.ZERO, rowIndex);
                }

                calculateAmt(getModel(), rowIndex);
                break;
            // 赠品
            case "ispresent":
                final boolean curIsPresent = (boolean) newValue;
                BigDecimal price = (BigDecimal) (getModel().getValue("price", rowIndex));
                // 赠品且单价不为0时，按100%折扣率处理
                if (curIsPresent && BigDecimal.ZERO.compareTo(price) != 0) {
                    getModel().setValue("discountmode", "PERCENT", rowIndex);
                    getModel().setValue("discountrate", new BigDecimal(100), rowIndex);
                } else {
                    getModel().setValue("discountmode", "NULL", rowIndex);
                }
                break;
            // 单据体改价税合计单据头也要变，单据体税额，不含税金额重算
            case "e_pricetaxtotal":
                Object oldVal = changeData[0].getOldValue();
                BigDecimal newVal = (BigDecimal) newValue;
                BigDecimal val = (BigDecimal) getModel().getValue("pricetaxtotal");
                // When the row had an old value, the head total is adjusted by the difference:
                // head 300, row changed from 100 to 150 gives head 300 - 100 + 150 = 350.
                // calculateAmt then recomputes the row and sums the head again from all rows.
                if (ObjectUtils.isEmpty(oldVal)) {
                    oldVal = new BigDecimal(0);
                } else {
                    getModel().setValue("pricetaxtotal", val.subtract((BigDecimal) oldVal).add(newVal));
                }

                if (changed) {
                    calculateAmt(getModel(), rowIndex);
                }

                break;
            case "pricetaxtotal":
                pricetaxtotalChanged(newValue);
                break;
            case "exchangerate":
                // An empty exchange rate only shows an error. Any other rate recomputes every row,
                // as index -1 means all rows.
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("该结算币别汇率为空！", "InvoiceEdit_8", "fi-ar-formplugin", new Object[0]));
                    return;
                }
                calculateAmt(getModel(), -1);
                break;
            case "expense":
                if (isOtrType() || "OTHER".equals(getModel().getValue("invoicetype"))) {
                    // For other invoices the head expense item is mirrored into the first row's
                    // expenseitem.
                    getModel().setValue("expenseitem", newValue, 0);
                }
                break;
            case "e_tax":
                // A hand-entered row tax reworks the row's amounts from the price-tax total; see
                // changeTax.
                changeTax(newValue, changeData[0].getRowIndex());
                break;
            case "corebilltype" :
                // 清空核心单据编号和分录号
                getModel().setValue("corebillno",null,rowIndex);
                getModel().setValue("corebillentryseq", null,rowIndex);
                break;
            default:
                break;
        }

    }

    /**
     * Deduction defaults on only for invoice types SP, SE and MAELETIC; any other type, including
     * null, turns it off.
     */
    private void setTaxDeduction(Object invoiceType) {
        // 抵扣设置默认值
        if ("SP".equals(invoiceType) || "SE".equals(invoiceType) || "MAELETIC".equals(invoiceType)) {
            // 这些发票类型默认抵扣
            getModel().setValue("istaxdeduction", Boolean.TRUE);
        } else {
            getModel().setValue("istaxdeduction", Boolean.FALSE);
        }
    }

    /**
     * Keeps the row's price-tax total and derives the pre-tax amount as total minus the new tax,
     * then the local amount, then the head totals. Example: total 113 and tax 13 give amount 100;
     * with rate 7 at local precision 2, quotation other than "1" gives 100 × 7 = 700.00, while
     * quotation "1" gives 100 / 7 = 14.29. An empty tax value changes nothing.
     */
    private void changeTax(Object newValue, int rowIndex) {
        if (ObjectUtils.isEmpty(newValue)) {
            return;
        }
        IDataModel m = getModel();
        BigDecimal e_pricetaxtotal = (BigDecimal) m.getValue("e_pricetaxtotal", rowIndex);
        BigDecimal exchangerate = (BigDecimal) m.getValue("exchangerate");
        String quotation = (String) m.getValue("quotation");
        // This is the same zero-rate guard as in calculatorEntryAmt; a cleared rate is left to the
        // empty check below.
        if ("1".equals(quotation) && exchangerate != null && exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        if (ObjectUtils.isEmpty(exchangerate)) {
            this.getView().showMessage(ResManager.loadKDString("该结算币别汇率为空！", "InvoiceEdit_8", "fi-ap-formplugin", new Object[0]));
            return;
        }
        BigDecimal e_amount = e_pricetaxtotal.subtract((BigDecimal) newValue);
        m.setValue("e_amount", e_amount, rowIndex);
        DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
        // Local precision comes from basecurrency, so without it no local amount can be rounded
        // and the method stops after a message; e_amount has already been written.
        if (basecurrency == null) {
            this.getView().showMessage(ResManager.loadKDString("结算币别值不能为空", "InvoiceEdit_9", "fi-ap-formplugin", new Object[0]));
            return;
        }
        int localprecision = basecurrency.getInt("amtprecision");
        BigDecimal amountbase = BigDecimal.ZERO;
        if ("1".equals(quotation)) {
            amountbase = e_amount.divide(exchangerate, localprecision, RoundingMode.HALF_UP);
        } else {
            amountbase = e_amount.multiply(exchangerate).setScale(localprecision, RoundingMode.HALF_UP);
        }
        m.setValue("e_amountbase", amountbase, rowIndex);
        setHeadAmount();

    }

    /**
     * 改币别，改精度处理
     *
     * @param m                  IDataModel
     * @param oldPriceprecision  旧精度
     * @param newPriceprecision  新精度
     * @param currentRow         当前行
     */
    private void initPrice(IDataModel m, int oldPriceprecision, int newPriceprecision,
                           int currentRow) {

        // Cuts the row's leading value to the new precision with RoundingMode.DOWN: the price-tax
        // total when the bill is tax-inclusive, otherwise the unit price. Example: new precision 2
        // turns 12.3456 into 12.34. The write goes back through propertyChanged, which recomputes
        // the row.
        boolean includeTax = (Boolean) m.getValue("isincludetax");
        if (includeTax) {
            BigDecimal oldpricetaxtotal = (BigDecimal) m.getValue("e_pricetaxtotal", currentRow);
            m.setValue("e_pricetaxtotal", oldpricetaxtotal.setScale(newPriceprecision, RoundingMode.DOWN), currentRow);
        } else {
            BigDecimal oldUnitprice = (BigDecimal) m.getValue("price", currentRow);
            m.setValue("price", oldUnitprice.setScale(newPriceprecision, RoundingMode.DOWN),
                    currentRow);
        }

    }

    /**
     * 根据业务规则来计算分录金额，并刷新界面
     *
     * @param m     数据模型
     * @param index 分录行号，-1 表示全部行
     */
    private void calculateAmt(IDataModel m, int index) {
        // Recomputes one row, or every row when index is -1, then sums the head. While the model
        // is between beginInit and endInit the writes do not reach propertyChanged, so for example
        // writing e_pricetaxtotal does not run its head adjustment again. Because of that the
        // listed entry and head fields are refreshed on the view afterwards.
        m.beginInit();
        if (index != -1) {
            calculatorEntryAmt(m, index, false);
        } else {
            for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
                calculatorEntryAmt(m, i, false);
            }
        }
        setHeadAmount();
        m.endInit();
        IFormView v = this.getView();
        if (index != -1) {
            for (String e : ENTRY) {
                v.updateView(e, index);
            }
        } else {
            for (int i = 0; i < m.getEntryRowCount("entry"); i++) {
                for (String e : ENTRY) {
                    v.updateView(e, i);
                }
            }
        }

        for (String h : HEAD) {
            v.updateView(h);
        }
    }

    /**
     * 根据业务规则来计算单行分录金额
     *
     * @param m          数据模型
     * @param index      分录行号
     * @param isbotpPush 是否下推生成
     */
    private void calculatorEntryAmt(IDataModel m, int index, boolean isbotpPush) {
        // Builds the row's calculation from its quantity, tax rate, discount mode, rate, amount
        // and price. Amount precision falls back to 2 when currency or basecurrency is empty.
        boolean includeTax = (Boolean) m.getValue("isincludetax");

        DynamicObject currency = (DynamicObject) m.getValue("currency");
        int precision = ObjectUtils.isEmpty(currency) ? 2 : currency.getInt("amtprecision");

        DynamicObject basecurrency = (DynamicObject) m.getValue("basecurrency");
        int localprecision = ObjectUtils.isEmpty(basecurrency) ? 2 : basecurrency.getInt("amtprecision");

        BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
        String quotation = (String) m.getValue("quotation");
        // Quotation "1" with a zero rate is treated as "0", the same switch changeTax makes before
        // it divides by the rate.
        if ("1".equals(quotation) && rate != null && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        BigDecimal qty = (BigDecimal) m.getValue("quantity", index);
        BigDecimal taxRate = (BigDecimal) m.getValue("taxrate", index);
        String discountMode = (String) m.getValue("discountmode", index);
        BigDecimal discountRate = (BigDecimal) m.getValue("discountrate", index);
        BigDecimal discountAmt = (BigDecimal) m.getValue("discountamt", index);
        BigDecimal unitPrice = (BigDecimal) m.getValue("price", index);
        IPriceCalculate calculator = null;
        // Tax-inclusive rows start from the row's price-tax total with PriceTaxTotalCalculator,
        // which also receives the push flag. Other rows start from the unit price with
        // UnitPriceCalculator. Both are wrapped by PriceLocalCalculator, which gets the rate,
        // local precision and quotation for the local amounts.
        if (includeTax) {
            BigDecimal pricetaxtotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
            calculator = new PriceTaxTotalCalculator(isbotpPush, unitPrice, BigDecimal.ZERO, qty, pricetaxtotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else {
            calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        }
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, rate, localprecision, quotation);
        localCalculator.calculate();
        resetEntryProp(m, localCalculator, index);

    }

    /**
     * 重置分录属性
     */
    private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index) {
        // Writes every result of the calculator back to the row. The row's unrelated and unmatched
        // amounts are set to the new price-tax total and the unmatched quantity to the quantity,
        // so each recompute resets these open values.
        m.setValue("price", localCalculator.getUnitprice(), index);
        m.setValue("actprice", localCalculator.getActunitprice(), index);
        m.setValue("actpricetax", localCalculator.getActtaxunitprice(), index);
        m.setValue("e_tax", localCalculator.getTax(), index);
        m.setValue("discountamt", localCalculator.getDiscountamount(), index);
        m.setValue("discountlocalamt", localCalculator.getDiscountamountlocal(), index);
        m.setValue("e_amount", localCalculator.getAmount(), index);
        m.setValue("e_amountbase", localCalculator.getAmountlocal(), index);
        BigDecimal priceTaxTotal = localCalculator.getPricetaxtotal();
        m.setValue("e_pricetaxtotal", priceTaxTotal, index);
        m.setValue("e_unrelatedamt", priceTaxTotal, index);
        m.setValue("e_unmatchamt", priceTaxTotal, index);
        m.setValue("e_unmatchqty", localCalculator.getQuantity(), index);
        m.setValue("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal(), index);

    }

    /**
     * 手动合计分录业务金额
     */
    private void setHeadAmount() {
        // Sums six row fields into the head. Head unmatchamt gets the same sum as unrelatedamt,
        // taken from e_unrelatedamt rather than e_unmatchamt. Example: rows with e_amount 100 and
        // 200 and e_tax 13 and 26 give amount 300 and tax 39. With no rows every total becomes
        // zero.
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("entry");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountbase = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal unrelatedamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;

        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            amount = amount.add((BigDecimal) model.getValue("e_amount", rowIndex));
            amountbase = amountbase.add((BigDecimal) model.getValue("e_amountbase", rowIndex));
            pricetaxtotal = pricetaxtotal.add((BigDecimal) model.getValue("e_pricetaxtotal", rowIndex));
            pricetaxtotalbase = pricetaxtotalbase.add((BigDecimal) model.getValue("e_pricetaxtotalbase", rowIndex));
            tax = tax.add((BigDecimal) model.getValue("e_tax", rowIndex));
            unrelatedamt = unrelatedamt.add((BigDecimal) model.getValue("e_unrelatedamt", rowIndex));
        }

        model.setValue("amount", amount);
        model.setValue("amountbase", amountbase);
        model.setValue("pricetaxtotal", pricetaxtotal);
        model.setValue("unrelatedamt", unrelatedamt);
        model.setValue("unmatchamt", unrelatedamt);
        model.setValue("pricetaxtotalbase", pricetaxtotalbase);
        model.setValue("tax", tax);
    }

    /**
     * 价税合计发生改变
     */
    private void pricetaxtotalChanged(Object newValue) {
        // Only for other invoices: a head price-tax total is pushed down to row 0. The row becomes
        // tax-inclusive, its amount and price-tax total take the new value, it is recomputed, and
        // the head is summed again, all in init mode. Example: head 500 with one row gives row 0 a
        // total of 500 and head 500 again. The whole view is then refreshed.
        if (isOtrType() || "OTHER".equals(getModel().getValue("invoicetype"))) {
            // 修改成其他发票，也需要同步
            IDataModel m = this.getModel();
            m.beginInit();
            m.setValue("isincludetax", Boolean.TRUE);
            m.setValue("e_amount", newValue, 0);
            m.setValue("e_pricetaxtotal", newValue, 0);
            calculatorEntryAmt(this.getModel(), 0, false);
            setHeadAmount();
            m.endInit();

            this.getView().updateView();
        }
    }

    private void erPayeeF7Changed(DynamicObject erPayee) {
        if (erPayee != null) {
            // With no counterparty yet, a bos_user record with the payee's name is looked up and
            // set as counterparty.
            DynamicObject user = (DynamicObject) getModel().getValue("receivablessupp");
            if (user == null) {
                // 根据收款人名称，查询用户
                final QFilter filter = new QFilter("name", "=", erPayee.getString("name"));
                final Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                        "id, name, number",
                        new QFilter[]{filter});
                if ((userMap != null) && (userMap.size() > 0)) {
                    // When several users share the name, the first value in the returned map's
                    // iteration order is taken.
                    getModel().setValue("receivablessupp", userMap.values().toArray(new DynamicObject[0])[0]);
                }
            }
            // The account comes from payeraccount; clearing the payee clears the account too.
            getModel().setValue("receivablesacct", erPayee.getString("payeraccount"));
        } else {// 处理清空收款人时，同样为收款人账号赋空值
            getModel().setValue("receivablesacct", null);
        }
    }

    private void asstactTypeChanged(Object newValue) {
        // Any new counterparty type swaps the seller details panel for the add-seller panel and
        // empties the fields in CLEARED_FIELDS; clearing the type changes nothing.
        if (newValue != null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_sellerinfo"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flex_addseller"});

            for (String string : CLEARED_FIELDS) {
                this.getModel().setValue(string, null);
            }
        }
    }

    private void asstactChanged(Object newValue) {
        // Fills the counterparty name from the chosen record's localized name; when asstact is
        // cleared, asstactname is set to the value it already has.
        if (newValue == null) {
            getModel().setValue("asstactname", getModel().getValue("asstactname"));
        } else {
            getModel().setValue("asstactname", ((DynamicObject) newValue).getLocaleString("name").getLocaleValue());
        }
    }

    /**
     * 供应商变化时，F7带出来的收款人账号
     *
     * @param newValue 新值
     * @param model    model
     */
    private void receivablessuppF7Changed(Object newValue, IDataModel model) {
        // Fills the payee account from the chosen counterparty. Bills with a serial number are
        // skipped. A bos_user counterparty gets its payee record; other types are reloaded by id
        // and their bank entries are read. One bank entry is taken as it is. With several, the
        // first entry marked default wins, or the first entry when none is marked. Example: three
        // entries with the second as default give the second account. With no bank entries the
        // account is cleared.
        DynamicObject supp = (DynamicObject) newValue;
        if(!ObjectUtils.isEmpty(model.getValue("serialno"))){
            return;
        }
        if (supp != null) {

            if (("bos_user").equals(getModel().getValue("asstacttype"))) {
                final DynamicObject erPayeeInfo = getErPayeeInfo(supp.getLong("id"),
                        supp.getLocaleString("name").getLocaleValue());
                if (erPayeeInfo != null) {
                    getModel().setValue("payeerf7", erPayeeInfo.getPkValue());
                } else {
                    // When a payee is set, clearing it goes through erPayeeF7Changed, which also
                    // clears the account; with no payee the account is cleared directly.
                    if (getModel().getValue("payeerf7") != null) {
                        getModel().setValue("payeerf7", null);
                    } else {
                        getModel().setValue("receivablesacct", null);
                    }

                }
            } else {
                supp = BusinessDataServiceHelper.loadSingleFromCache(supp.getPkValue(),
                        (getModel().getValue("asstacttype")).toString());
                String acctBank = null;
                // 供应商银行信息
                final DynamicObjectCollection bankColls = supp.getDynamicObjectCollection("entry_bank");
                // 有银行信息
                if (bankColls != null && bankColls.size() > 0) {
                    // 只有一个直接取，多个优先取默认的
                    if (bankColls.size() == 1) {
                        final DynamicObject bankInfo = bankColls.get(0);
                        acctBank = bankInfo.getString("bankaccount");
                    } else {
                        for (int i = 0; i < bankColls.size(); i++) {
                            final DynamicObject bankInfo = bankColls.get(i);
                            if (bankInfo.getBoolean("isdefault_bank")) {
                                acctBank = bankInfo.getString("bankaccount");
                                break;
                            } else {
                                // 默认是第一个
                                if (i == 0) {
                                    acctBank = bankInfo.getString("bankaccount");
                                }
                            }
                        }
                    }
                }
                getModel().setValue("receivablesacct", acctBank);
            }
        }

    }

    /**
     * 获取收款人信息
     *
     * @param userId 往来户ID
     * @param name   名称
     * @return 默认收款人，无默认时取第一个
     */
    private DynamicObject getErPayeeInfo(long userId, String name) {
        // Queries er_payeer with the filter built from the name, enable and payer conditions. It
        // returns the first record marked isdefault, or else the first record in the returned
        // map's order, or null when nothing matches.
        DynamicObject defaultAccount = null;
        QFilter uFilter = new QFilter("name", "=", name);
        uFilter = uFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        uFilter.and(new QFilter("payer", "=", userId));
        final QFilter[] qFilters = new QFilter[]{uFilter};
        final String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number,isdefault";
        final Map<Object, DynamicObject> defaultAccountMap = BusinessDataServiceHelper.loadFromCache("er_payeer",
                selectFields, qFilters);
        if ((defaultAccountMap != null) && (defaultAccountMap.size() > 0)) {
            final List<DynamicObject> accountList = new ArrayList<DynamicObject>(defaultAccountMap.values());
            // 默认值为第一个，如果存在默认值，取默认值
            defaultAccount = accountList.get(0);
            for (final DynamicObject account : accountList) {
                if (account.getBoolean("isdefault")) {
                    // 如果存在ISDefault,直接赋值
                    defaultAccount = account;
                    break;
                }
            }
        }
        return defaultAccount;
    }

    /**
     * 发票日期变化时，限制最后付款日期不早于发票日期
     */
    private void dateChanged(Object newValue) {
        // Does nothing for an empty date. Otherwise the issue date becomes the earliest selectable
        // last payment date, and an earlier last payment date is moved up to it; a later one is
        // kept.
        final Date issueDate = (Date) newValue;
        if (issueDate == null) {
            return;
        }
        final DateEdit dateEdit = this.getControl("lastpaydate");
        dateEdit.setMinDate(issueDate);
        final Date lastpayDate = (Date) getModel().getValue("lastpaydate");
        if ((lastpayDate != null) && lastpayDate.before(issueDate)) {
            getModel().setValue("lastpaydate", issueDate);
        }

    }

    /**
     * 收票日期默认值取发票日期
     */
    private void setReceivedate(Object newValue) {
        // Receive date follows the issue date only when it is empty or earlier. Example:
        // receivedate after the issue date stays; receivedate before it becomes the issue date.
        // The issue date also becomes the earliest date the control allows.
        final Date issuedate = (Date) newValue;
        if (issuedate == null) {
            return;
        }
        Date receivedate = (Date) getModel().getValue("receivedate");
        if (EmptyUtils.isEmpty(receivedate) || receivedate.before(issuedate)) {
            getModel().setValue("receivedate", issuedate);
        }
        final DateEdit dateEdit = this.getControl("receivedate");
        dateEdit.setMinDate(issuedate);

    }

    // 数量精度控制
    private void calculateQty(int rowIndex) {
        // Rounds the row quantity to the unit's precision with half-up rounding. Example:
        // precision 2 turns 1.005 into 1.01. The write goes back through propertyChanged's
        // quantity handling; a row without a unit is left alone.
        IDataModel model = this.getModel();
        DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }
        BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);
        if (null != quantity) {
            model.setValue("quantity", quantity.setScale(measureUnit.getInt("precision"),BigDecimal.ROUND_HALF_UP), rowIndex);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        //删除分录重新合计
        setHeadAmount();
    }

    /**
     * 业务类型修改事件
     *
     * @param bizType 变更数据
     */
    private void bizTypeChanged(ChangeData bizType) {
        // A new business type PUR sets the counterparty type to supplier. The old type is kept in
        // the page cache so that confirmCallBack can put it back. The confirm to clear rows
        // appears only while changeType is true, the bill has rows and the form was not opened as
        // an other invoice. A cleared type changes nothing.
        String newValue = bizType.getNewValue() == null ? null : bizType.getNewValue().toString();
        if (newValue != null) {
            // 业务类型是采购
            if ("PUR".equals(newValue)) {
                // 往来户类型默认为供应商
                getModel().setValue("asstacttype", "bd_supplier");
            }
            // 保存原业务类型
            getPageCache().put("bizType", bizType.getOldValue().toString());
            //弹出提示信息
            if (changeType && getModel().getEntryRowCount("entry") != 0 && !isOtrType()) {
                this.getView().showConfirm(
                        ResManager.loadKDString("切换业务类型将删除所有分录，是否继续？", "InvoiceEdit_7", "fi-ap-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("clearEntry"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (("clearEntry").equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getModel().deleteEntryData("entry");
                // The view is refreshed after the delete so the emptied grid is shown before the
                // new row is added.
                this.getView().updateView();
                // 重置分录行
                this.getModel().createNewEntryRow("entry");
                this.getModel().setEntryCurrentRowIndex("entry", 0);
                this.getModel().setValue("pricetaxtotal", BigDecimal.ZERO);
                this.getModel().setValue("amount", BigDecimal.ZERO);
                this.getModel().setValue("tax", BigDecimal.ZERO);
                this.getModel().setValue("unrelatedamt", BigDecimal.ZERO);
                this.getModel().setValue("unmatchamt", BigDecimal.ZERO);
                this.getModel().setValue("pricetaxtotalbase", BigDecimal.ZERO);
                this.getModel().setValue("amountbase", BigDecimal.ZERO);

            } else {
                // The prompt is turned off before the old type is written back, because that write
                // comes back through bizTypeChanged; no code here turns it on again.
                changeType = false;
                getModel().setValue("biztype", getPageCache().get("bizType"));

            }
        }

        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());
        if(Objects.equals(callBackID, "opcheck") && isOK){
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            // Set before invokeOperation, because beforeDoOperation reads and clears this flag
            // during that call.
            getPageCache().put("ignoreCheck", "true");
            this.getView().invokeOperation(operateKey);
            Object billNo = getModel().getValue("billno");
            LogUtil.addOpLog("ap_invoice", billNo, operateKey, "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
        }

    }

    /**
     * 物料字段变化
     *
     * @param changeData 物料字段
     */
    private void materialChanged(ChangeData changeData) {
        // A chosen material fills the row's spec and, when the material has a base unit, the unit;
        // when the bill has no serial number, the material's tax rate also fills taxrateid. A
        // cleared material empties unit and spec.
        int currentIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        final DynamicObject material = (DynamicObject) newValue;
        if (material != null) {
            // 当前物料不为空，将基准单位和型号赋值给单位、规格型号
            getModel().setValue("spectype",
                    material.getLocaleString("modelnum").getLocaleValue(), currentIndex);
            if (material.getDynamicObject("baseunit") != null) {

                getModel().setValue("measureunit",
                        material.getDynamicObject("baseunit").getPkValue(),
                        currentIndex);

            }
            // 无发票流水号时，带出物料上的税率
            String serialNo = getModel().getValue("serialno").toString();
            if (material.getDynamicObject("taxrate") != null && StringUtils.isEmpty(serialNo)) {
                Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                IDataModel model = this.getModel();
                model.setValue("taxrateid", taxrateId, currentIndex);
            }
        } else {
            //物料清空时，单位、规格型号也一并清空
            getModel().setValue("measureunit", "", currentIndex);
            getModel().setValue("spectype", "", currentIndex);
        }
    }

    /**
     * 获取基础初始化数据
     */
    private InitHelper getInit(long orgId) {
        // Reuses the field when set; otherwise a new InitHelper is built for the given
        // organization each call and is not stored.
        if (init != null) {
            return init;
        }
        return new InitHelper(orgId, "ap_init");
    }

    @Override
    public void afterLoadData(EventObject e) {
        // For a loaded bill with an organization, when ap_001 for that organization is 0 and the
        // status is C, the assign and unassign buttons are shown.
        super.afterLoadData(e);

        if (getModel().getValue("org") == null) {
            return;
        }
        //非模式一，并且单据状态为已审核下
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        int para = SystemParameterHelper.getParameterNull(org.getLong("id"), "ap_001");
        String status = (String) getModel().getValue("billstatus");
        if (para == 0 && "C".equals(status)) {
            getView().setVisible(Boolean.TRUE, new String[]{"bar_assign", "bar_antiassign"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only delegates to the base class.
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Refreshes the form state after an operation. A successful audit reapplies the ap_001
        // toolbar rules. Successful status-changing operations remove iscopy and refresh, and
        // save, submit, unsubmit, audit and unaudit reset the buttons for the new status. Viewing
        // the invoice opens the cloud invoice page for each serial number. Non-process buttons are
        // hidden, save and submit refresh, and a special assign result shows its own notice.
        super.afterDoOperation(args);
        String key = args.getOperateKey();

        OperationResult operationResult = args.getOperationResult();
        // 审核成功后操作
        if ("audit".equals(key) && operationResult.isSuccess()) {
            fillToolBarByInvoice();
        }

        //操作成功后刷新
        if (!ObjectUtils.isEmpty(operationResult) && operationResult.isSuccess() && ("audit".equals(key) || "unaudit".equals(key) || "assign".equals(key) || "antiassign".equals(key) || "pushandsave".equals(key))) {
            // Removing iscopy before the refresh keeps clearSrc4Copy from clearing source links
            // again on the refreshed bill.
            getView().getFormShowParameter().getCustomParams().remove("iscopy");
            getView().invokeOperation("refresh");
        }
        switch (key) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                if (operationResult != null && operationResult.isSuccess()) {
                    fillToolBar();
                }
                break;
            case "toviewinvoice":
                String serialno = (String) this.getModel().getValue("serialno");
                // serialno holds serial numbers separated by commas; each one is passed to the
                // viewer with the bill id.
                String[] serialnos = org.apache.commons.lang3.StringUtils.split(serialno, ",");
                ShowInvoiceCloudPageUtil.viewInvoice(this.getView(), this.getModel().getDataEntity().getLong("id"), Arrays.asList(serialnos));
                break;
            default:

                break;
        }
        //隐藏非流程按钮
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), getView());
        if (("submit".equals(key) || "save".equals(key)) && operationResult.isSuccess()) {
            getView().invokeOperation("refresh");
        }
        // An assign whose result message is finbill_update_taxdeduction shows a notice that
        // deduction flags were updated, and the standard result message is suppressed.
        if(operationResult != null && operationResult.isSuccess() && "assign".equals(key) && "finbill_update_taxdeduction".equals(operationResult.getMessage())) {
            getView().showSuccessNotification(ResManager.loadKDString("已根据组织的纳税资质和发票类别更新发票的可抵扣标识，请注意。", "FinApBillEdit_19", "fi-ap-formplugin", new Object[0]));
            operationResult.setShowMessage(false);
        }
    }

    //根据应付参数 ap_001 控制已审核单据的分配及下推按钮
    private void fillToolBarByInvoice() {
        // Reads ap_001 for the bill's organization. On an audited bill, 0 shows assign, unassign
        // and push buttons, and 1 hides the push button; other values or statuses leave the
        // toolbar as it is.
        String billStatus = getModel().getDataEntity().getString("billstatus");
        Long orgPk = getModel().getDataEntity().getLong("org.id");
        int para = SystemParameterHelper.getParameterNull(orgPk, "ap_001");
        if (para == 0 && billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            getView().setVisible(Boolean.TRUE, new String[]{"bar_assign", "bar_antiassign", "bar_pushap"});
        }
        if (para == 1 && billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_pushap"});
        }


    }

    private void fillToolBar() {
        // Sets buttons by status. The push button is hidden first and comes back only for an
        // audited bill where ap_001 is false. Saved bills can be submitted, submitted ones can be
        // unsubmitted or audited, and audited ones can be unaudited; other statuses keep the rest
        // of the toolbar unchanged.
        String billStatus = getModel().getDataEntity().getString("billstatus");
        getView().setVisible(Boolean.FALSE, new String[]{"bar_pushap"});
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            getView().setEnable(Boolean.TRUE, new String[]{"bar_submit"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_audit", "bar_unsubmit"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_submit", "bar_submitandnew"});
        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_submitandnew", "bar_unaudit"});
            getView().setEnable(Boolean.FALSE, new String[]{"bar_submit"});
            getView().setEnable(Boolean.TRUE, new String[]{"bar_audit"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_unsubmit", "bar_audit"});
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_submitandnew"});
            getView().setEnable(Boolean.FALSE, new String[]{"bar_audit"});
            getView().setVisible(Boolean.TRUE, new String[]{"bar_unaudit"});
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            boolean ap001 = SystemParameterHelper.getParameterBoolean((Long) org.getPkValue(), "ap_001");
            getView().setVisible(!ap001, new String[]{"bar_pushap"});
        }


    }

    private ApInvoiceBillImportHelper getImportHelper() {
        // Created once with this view and page cache, so initImportData, beforeImportData and
        // afterImportData all work on the same helper during one import.
        if (importHelper == null) {
            importHelper = new ApInvoiceBillImportHelper(this.getView(), this.getPageCache());
        }
        return importHelper;
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        getImportHelper().initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        getImportHelper().beforeImportData(e);

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        getImportHelper().afterImportData(e);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Checks a typed discount rate before it reaches the model, and only while the row's
        // discount mode is PERCENT. An empty value passes. Above 100 is refused with the row
        // number counted from one: 120 on the first row names row 1. Exactly 100 is refused on
        // tax-inclusive bills, because the unit price cannot be back-calculated. A refused value
        // is cancelled and the cell redrawn.
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int rowIndex = e.getRowIndex();
        // 单位折扣(率) 如果折扣方式为折扣率，折扣率不能大于100%
        switch (key) {
            case "discountrate":
                if (DiscountModeEnum.PERCENT.getValue().equals(getModel().getValue("discountmode"))) {
                    if (value == null || value.toString().trim().isEmpty()) {
                        return;
                    }
                    BigDecimal discountrate = new BigDecimal(value.toString().trim());
                    if (discountrate.compareTo(BigDecimal.valueOf(100)) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("“明细”第%s行“单位折扣(率)”字段录入的数字不能超过100！", "InvoiceEdit_11",
                                "fi-ap-formplugin", new Object[]{rowIndex + 1}));
                        e.setCancel(true);
                        this.getView().updateView("discountrate", rowIndex);
                        return;
                    } else if ((Boolean) getModel().getValue("isincludetax") && discountrate.compareTo(BigDecimal.valueOf(100)) == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改", "InvoiceEdit_15",
                                "fi-ap-formplugin", new Object[]{}));
                        e.setCancel(true);
                        this.getView().updateView("discountrate", rowIndex);
                    }
                }
                break;
            default:
                break;
        }

    }
}
