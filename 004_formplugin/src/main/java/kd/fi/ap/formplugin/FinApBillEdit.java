package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BillTypeEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.formplugin.formservice.PremiumEditController;
import kd.fi.ap.formplugin.formservice.fin.FinApBillFormHelper;
import kd.fi.ap.formplugin.formservice.fin.FinApBillImportHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * Edit form plugin of the accounts payable finance bill: F7 filters, click and item
 * listeners, entry row add and delete handling, new-bill and after-bind logic.
 */
public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

    private InitHelper init;
    // 组织未做初始化时置为true
    private boolean onlyExit = false;
    // 是否复制分录行
    private boolean isCopyEntryRow = false;
    // 是否复制单据数据
    private boolean isCopyData = false;
    // 分录计划分配方案缓存
    private Map<String, DynamicObject[]> splitSchemesCache;
    // 新增分录行时默认带出的供应商
    private Map<String, Object> suppliersMap;
    // 单据状态控制服务
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();

    private PremiumEditController premiumEditController;

    // 应付单导入助手
    private FinApBillImportHelper importHelper;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        filterBilltype();
        filterMaterial();
        filterMaterialVersion();
        filterMeasureUnit();
        filterTaxrate();
        filterPayproperty();
        filterConfiguredCode();
        filterAsstact();
        invoiceBizType();
        this.addClickListeners("payeebanknum", "settleinfo_view", "settleinfo_ignore", "sameinfo_view", "sameinfo_ignore", "invasstactinfo_ignore");
        this.addClickListeners("corebilltype");
        this.addClickListeners("corebillno");
        this.addItemClickListeners("advcontoolbarap");
        // The detail grid may be absent from the layout, and then no bind listener is added.
        EntryGrid entryGrid = this.getView().getControl("detailentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    private void invoiceBizType() {
        BasedataEdit biztypeF7 = this.getControl("invoicebiztype");
        biztypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter filter = new QFilter("mulbiz.fbasedataid", "=", "83bfebc8000002ac");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        });

    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> entities = e.getRows();
        // 当应付单金额页签在下时需要控制金额页签列字段启用和禁用
        controlEnableForMTO(entities);
    }

    private void filterAsstact() {
        ItemClassEdit asstactF7 = (ItemClassEdit) this.getControl("asstact");
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String asstactType = getModel().getValue("asstacttype").toString();
            // Only the supplier type narrows the list by bizfunction. Other contact types open
            // unfiltered.
            if("bd_supplier".equals(asstactType)){
                QFilter filter = new QFilter("bizfunction","ilike","%2%");
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });

    }

    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = this.getControl("payproperty");
        paypropertyF7.addBeforeF7SelectListener(evt -> {

            DynamicObjectCollection entryEntity = getModel().getEntryEntity("detailentry");
            // With no detail rows there is no source bill id, so the list opens without this
            // filter.
            if (entryEntity == null || entryEntity.size() < 1) {
                return;
            }

            // 来源单据为暂估应付单、财务应付单、财务应收单时，款项类型按来源单据的款项类型是否基于金额过滤
            String srcType = (String) getModel().getValue("sourcebilltype");
            String billStatus = (String) getModel().getValue("billstatus");
            if ("ap_busbill".equals(srcType) || "ap_finapbill".equals(srcType) || "ar_finarbill".equals(srcType)) {
                // The first detail row's source bill id is used for the whole bill.
                Long srcId = Long.valueOf((String) getModel().getValue("e_sourcebillid", 0));
                QFilter idFilter = new QFilter("id", "=", srcId);
                DynamicObject bill = QueryServiceHelper.queryOne(srcType, "payproperty.isbasedonamt", idFilter.toArray());
                if (bill == null) {
                    return;
                }
                ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                // Only payment properties with the same amount-based flag as the source bill's
                // payment property can be chosen.
                lfp.getQFilters().add(new QFilter("isbasedonamt", "=", Boolean.valueOf(bill.getBoolean("payproperty.isbasedonamt"))));

            } else if (!"A".equals(billStatus)) {
                // 款项类型未基于金额时，只能选择基于数量款项类型的款项类型，反之同理
                DynamicObject payproperty = (DynamicObject) getModel().getValue("payproperty");
                Boolean isbasedonamt = payproperty.getBoolean("isbasedonamt");
                ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                lfp.getQFilters().add(new QFilter("isbasedonamt", "=", isbasedonamt));
            }
        });
    }

    private void filterBilltype() {
        BillTypeEdit billType = this.getControl("billtypeid");
        billType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Bill type ApFin_borr_BT_S is excluded for period bills. setFilter replaces the
            // list's filter rather than adding to it.
            if ((Boolean) this.getModel().getValue("isperiod")) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter = new QFilter("number", "<>", "ApFin_borr_BT_S");
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    private void filterMaterial() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The org is read when listeners are registered. If the line-type parameter is on for that
        // org, no material filter is attached for the life of the form.
        if (!ObjectUtils.isEmpty(org) && LineTypeHelper.getParam(org.getLong("id"), false)) {
            return;
        }
        BasedataEdit materialF7 = this.getControl("material");
        materialF7.addBeforeF7SelectListener(evt -> {
            DynamicObject billtype = (DynamicObject) getModel().getValue("billtypeid");
            if (ObjectUtils.isEmpty(billtype)) {
                return;
            }
            QFilter filter = null;
            // Material type is narrowed by bill type number. Any other bill type opens the
            // material list unfiltered.
            if ("ApFin_pur_BT_S".equals(billtype.getString("number")) || "ApFin_product_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
            } else if ("ApFin_service_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "9");
            } else if ("ApFin_purfee_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "7");
            } else if("ap_finapbill_asset_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "8");
            }
            if (filter != null) {
                ListFilterParameter parameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                parameter.getQFilters().add(filter);
            }
        });
    }

    private void filterMeasureUnit() {
        BasedataEdit measureUnitEdit = this.getControl("measureunit");
        FormServiceHelper.addMeasureUnitFilter(getModel(), "material", "detailentry", measureUnitEdit);
    }

    private void filterTaxrate() {
        // The business date is read once, when the listener is registered, and passed to the
        // tax-rate filter.
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(bizdate, taxrateF7);
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Header totals must be reduced here, before the rows go, because the row values can no
        // longer be read in afterDeleteRow.
        if (e.getEntryProp().getName().equals("detailentry")) {
            int length = e.getRowIndexs().length;
            // One subtraction per selected row, so deleting three rows reduces each header total
            // by the sum of those three rows.
            for (int i = 0; i < length; i ++) {
                deleteDetailentry(e.getRowIndexs()[i]);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (e.getEntryProp().getName().equals("detailentry")) {
            // 删除分录行后，重新拆分计划分配
            splitPlanEntry();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // Copied rows are recalculated with no changed field and a zero value. They do not get the
        // default suppliers below.
        if (isCopyEntryRow && "detailentry".equals(entryProp.getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                calculateRow(this.getModel(), row.getRowIndex(), "", BigDecimal.ZERO);
            }
        }
        if (!isCopyEntryRow && "detailentry".equals(entryProp.getName())) {
            // The supplier defaults are loaded once and then reused for later added rows. An empty
            // map is loaded again on the next add.
            if (suppliersMap == null || suppliersMap.size() == 0) {
                suppliersMap = FinApBillHelper.setSuppliersToViewCash(this.getModel(), this.getPageCache());
            }
            Object invoiceSupplierId = suppliersMap.get("invoiceSupplierId");
            Object deliverSupplierId = suppliersMap.get("deliverSupplierId");
            for (RowDataEntity row : e.getRowDataEntities()) {
                int rowIndex = row.getRowIndex();
                // An empty id or the string "0" leaves the row supplier as it is.
                if (EmptyUtils.isNotEmpty(invoiceSupplierId) && !"0".equals(invoiceSupplierId)) {
                    this.getModel().setValue("e_invoicesupplierid", invoiceSupplierId, rowIndex);
                }
                if (EmptyUtils.isNotEmpty(deliverSupplierId) && !"0".equals(deliverSupplierId)) {
                    this.getModel().setValue("e_deliversupplierid", deliverSupplierId, rowIndex);
                }
            }
        }
    }


    /**
     * 删除分录明细
     *
     * @param rowIndex 分录行号
     */
    private void deleteDetailentry(int rowIndex) {
        // Runs from beforeDeleteRow while the row still exists, so its amounts can be read. Each
        // header total drops by that row's value, e.g. header amount 300 with row e_amount 100
        // gives amount 200, and unverifyamount is set to the same 200.
        IBillModel m = (IBillModel) this.getModel();
        // 删除后，应付单主表金额相应减少相同的金额
        m.setValue("tax", ((BigDecimal) m.getValue("tax")).subtract((BigDecimal) m.getValue("e_tax", rowIndex)));
        m.setValue("taxlocamt", ((BigDecimal) m.getValue("taxlocamt")).subtract((BigDecimal) m.getValue("e_taxlocalamt", rowIndex)));
        BigDecimal amount = ((BigDecimal) m.getValue("amount")).subtract((BigDecimal) m.getValue("e_amount", rowIndex));
        m.setValue("amount", amount);
        m.setValue("unverifyamount", amount);
        m.setValue("amountbase", ((BigDecimal) m.getValue("amountbase")).subtract((BigDecimal) m.getValue("e_amountbase", rowIndex)));
        // 待核销金额、待到票金额同时改变
        BigDecimal priceTaxTotal = ((BigDecimal) m.getValue("pricetaxtotal")).subtract((BigDecimal) m.getValue("e_pricetaxtotal", rowIndex));
        m.setValue("unsettleamount", priceTaxTotal);
        m.setValue("uninvoicedamt", priceTaxTotal);
        // 本位币价税合计、待核销金额同时改变
        BigDecimal priceTaxTotalBase = ((BigDecimal) m.getValue("pricetaxtotalbase")).subtract((BigDecimal) m.getValue("e_pricetaxtotalbase", rowIndex));
        m.setValue("pricetaxtotalbase", priceTaxTotalBase);
        m.setValue("unsettleamountbase", priceTaxTotalBase);

        // pricetaxtotal is written only after its reduced value has also been copied to the two
        // open-amount fields above.
        m.setValue("pricetaxtotal", priceTaxTotal);
        // 调差金额
        m.setValue("adjustamount", ((BigDecimal) m.getValue("adjustamount")).subtract((BigDecimal) m.getValue("e_adjustamount", rowIndex)));
        m.setValue("e_adjustlocalamt", ((BigDecimal) m.getValue("adjustamount")).subtract((BigDecimal) m.getValue("e_adjustlocalamt", rowIndex)));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        BookDateHelper.setBookDate(getModel(), false);
        // isperiod is copied from the caller only when the parameter was passed.
        if (parameter.getCustomParam("isPeriod") != null) {
            this.getModel().setValue("isperiod", parameter.getCustomParam("isPeriod"));
        }
        // 结算方式取默认值
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        // A zero id means no default settlement type. Imported bills keep their own settlement
        // type.
        if (settleTypeId != 0L) {
            IBillModel model = (IBillModel) this.getModel();
            if (!model.isFromImport()) {
                model.setValue("settlementtype", settleTypeId);
                // 单据默认加一行计划分配，结算方式默认为单据的结算方式
                model.setValue("plansettletype", settleTypeId, 0);
            }
        }

        // Web API calls skip the org, init and default setup below.
        if (!"true".equals(this.getPageCache().get("isWebApi"))) {
            // 创建应付单，先创建对象
            createNewModel();
        }
        // 匹配计划分配方案
        DynamicObject finBill = getModel().getDataEntity(true);
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill);
        getModel().setValue("splitscheme", splitScheme);
        splitPlanEntry();
    }

    private void createNewModel() {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // If no org is set, the first authorized org is used when one exists.
        if (ObjectUtils.isEmpty(org)) {
            org = OrgHelper.getAuthorizedBankOrg("ap", "ap_finapbill", "47156aff000000ac");
            if (!ObjectUtils.isEmpty(org)) {
                getModel().setValue("org", org.getLong("id"));
            }
        }
        // 当前用户无结算组织权限，提示并返回
        if (ObjectUtils.isEmpty(org)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。", "ApFinCoreBillEdit_3", "fi-ap-formplugin", new Object[0]));
            return;
        }
        long orgId = (Long) org.getPkValue();
        // Period bills skip the init check and the init-based defaults.
        if (!(Boolean) model.getValue("isperiod")) {
            init = new InitHelper(orgId, "ap_init");
            if (checkInit(org)) {
                FinApBillFormHelper.createByInit(getModel(), getPageCache(), init);
                // 付款组织为空且结算组织为资金组织时，默认为结算组织
                if (EmptyUtils.isEmpty(getModel().getValue("payorg"))) {
                    if (org.getBoolean("fisbankroll")) {
                        getModel().setValue("payorg", orgId);
                    }
                }
                // An empty due date becomes today. The first plan row then copies the bill's due
                // date.
                if (EmptyUtils.isEmpty(getModel().getValue("duedate"))) {
                    getModel().setValue("duedate", new Date());
                }
                // 计划到期日设置成单据的到期日
                getModel().setValue("planduedate", getModel().getValue("duedate"), 0);
                // 单据来源标识手工新增
                model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
            } else {
                // 如果初始化没做，屏蔽所有按钮，让单据只能一个查看状态
                this.getView().setVisible(Boolean.FALSE, "bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_print", "bar_audit", "bar_unaudit", "bar_track", "bar_generatevoucher", "bar_draw", "calculatetaxcbtn");
            }
        }
    }

    private boolean checkInit(DynamicObject org) {
        // An empty init id counts as not initialized. This sets onlyExit and shows an error naming
        // the org.
        if (ObjectUtils.isEmpty((Object) init.getInitId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "FinApBillEdit_0", "fi-ap-formplugin", new Object[]{org.getLocaleString("name").getLocaleValue()}));
            onlyExit = true;
            return false;
        }
        return true;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setPlanDuedateRange();
        // Period bills only fill the toolbar and skip all later checks and warnings.
        if ((Boolean) this.getModel().getValue("isperiod")) {
            this.fillToolBar();
            return;
        }
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            this.fillToolBar();
            return;
        }
        long orgId = (Long) org.getPkValue();
        // Loaded bills never ran createNewModel, so init is created here on first bind.
        if (init == null) {
            init = new InitHelper(orgId, "ap_init");
        }

        binddata();
        this.fillToolBar();

        paySettleWarn();

        // 有来源单据的借款类应付单不允许复制
        String sourceBillType = (String) getModel().getValue("sourcebilltype");
        DynamicObject billtype = (DynamicObject) getModel().getValue("billtypeid");
        // The copy button is hidden only for ApFin_borr_BT_S bills that have a source bill type.
        if (EmptyUtils.isNotEmpty(sourceBillType) && EmptyUtils.isNotEmpty(billtype) && "ApFin_borr_BT_S".equals(billtype.getString("number"))) {
            getView().setVisible(Boolean.FALSE, "bar_copy");
        }

        // 当应付单金额页签在下时需要控制金额页签列字段显示和隐藏
        controlVisibleForMTO();
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), getView());
        setAsstactCaption();
        // This panel is hidden on every bind, before the tax deduction warning runs.
        getView().setVisible(Boolean.FALSE, "taxdeductionflex");
        // 税额抵扣提醒
        this.taxDeductionWarn();
        // 发票开票公司与往来户是否一致
        this.invAsstactWarn();

    }

    private void invAsstactWarn() {
        DynamicObject asstact = (DynamicObject)this.getModel().getValue("asstact");
        if(asstact==null){
            return;
        }
        String asstName = asstact.getString("name");
        DynamicObjectCollection invEntrys = this.getModel().getEntryEntity("inventry");
        for (DynamicObject entry : invEntrys) {
            String invAsstName = entry.getString("i_asstactname");
            // The first invoice row whose company name differs from the contact's name shows the
            // warning and ends the loop. A missing invoice name counts as different.
            if(!asstName.equals(invAsstName)){
                String msg = String.format(ResManager.loadKDString("应付单往来户与发票开票公司不一致。", "FinApBillEdit_47", "fi-ap-formplugin", new Object[0]));
                Label label = this.getView().getControl("invasstactinfo_labelap");
                label.setText(msg);
                getView().setVisible(Boolean.TRUE, "invasstactinfoflex");
                break;
            }
        }
    }

    private void setAsstactCaption() {
        String asstactType = (String)this.getModel().getValue("asstacttype");
        String customerCaption = ResManager.loadKDString("结算供应商","FinApBillEdit_36","fi-ap-formplugin", new Object[0]);
        String asstactCaption = ResManager.loadKDString("往来户","FinApBillEdit_37","fi-ap-formplugin", new Object[0]);
        ItemClassEdit asstact = (ItemClassEdit)this.getControl("asstact");
        // The caption is replaced only while the zh_CN display name is still "往来户", so any other
        // configured caption is kept.
        String asstName = (String)asstact.getProperty().getDisplayName().get("zh_CN");
        if(!"往来户".equals(asstName)){
            return;
        }
        if ("bd_supplier".equals(asstactType)) {
            asstact.setCaption(new LocaleString(customerCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }
    }

    public void afterLoadData(EventObject e) {
        // 初始设置不可见
        this.getView().setVisible(Boolean.FALSE, "sameinfoflex");
        Object billStatus = getModel().getValue("billstatus");
        // The duplicate-bill check runs only for statuses "B" and "A". For other statuses the
        // panel stays hidden.
        if("B".equals(billStatus) || "A".equals(billStatus)){
            // 重复单据判断
            Map<String,List<String>> sameBillInfo = (Map<String,List<String>>)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023",new HashMap<>(2),new Object[]{getModel().getDataEntity(true)});

            sameBillWarn(sameBillInfo);
        }
    }

}
