/*
 * Drives the edit page of an accounts-payable finance bill: it filters F7 lookups, keeps header
 * totals in step with detail rows, splits the payment plan and gates toolbar operations by bill
 * state. registerListener wires lookup filters and click handlers, and afterCreateNewData,
 * afterCopyData and afterBindData prepare the bill for a new, copied or loaded bill.
 * propertyChanged maps each changed field key to an action code, then dispatches to calculateRow,
 * ifFxCalculate or calculateAllRow, which treat header amounts as running sums of row amounts, and
 * most branches re-split the plan entries through splitPlanEntry. Several fields carry state
 * between events: init, the onlyExit/isCopyEntryRow/isCopyData flags, suppliersMap and
 * splitSchemesCache. Operations are checked in beforeDoOperation, and confirmCallBack and
 * closedCallBack resume flows that paused for a dialog or child form.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.PushAndSave;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.BillTypeEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.fin.ApEditInBulkService;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.formplugin.formservice.EnableHandlerFactory;
import kd.fi.ap.formplugin.formservice.PremiumEditController;
import kd.fi.ap.formplugin.formservice.fin.FinApBillFormHelper;
import kd.fi.ap.formplugin.formservice.fin.FinApBillImportHelper;
import kd.fi.ap.helper.BillmodifyVerify;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.ap.helper.FinapPremHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.helper.ViewsettleHelper;
import kd.fi.ap.helper.ViewverHelper;
import kd.fi.ap.helper.WriteoffVerify;
import kd.fi.ap.mservice.assign.ApDeleteInvEntryService;
import kd.fi.ap.vo.ApInvDeleteParam;
import kd.fi.ap.vo.CheckResult;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.InvoiceBizTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MTOHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.service.plan.split.PlanRowSplitService;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.writeoff.WriteOffHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * Edit form plugin of the accounts payable finance bill: F7 filters, click and item
 * listeners, entry row add and delete handling, new-bill and after-bind logic.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

    // Holds the organisation's "ap_init" setup. createNewModel, afterCopyData or afterBindData
    // create it, and binddata and afterCopyData later read its current and start dates. The flag
    // fields below it are onlyExit (set by checkInit and read by fillToolBar), isCopyEntryRow (set
    // by beforeDoOperation and cleared by afterAddRow) and isCopyData (set by afterCopyData and
    // read by calculateAllRow).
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

    // Created on first use by getPremiumEditController and bound to this page's model; the premium
    // amount, premium rate and price-tax total handlers all go through it.
    private PremiumEditController premiumEditController;

    // 应付单导入助手
    private FinApBillImportHelper importHelper;

    // Runs when the page wires its controls: each filter method attaches a before-F7-select
    // listener, and the click keys registered here are the ones click() switches on. The plugin
    // also registers itself as bind listener of the detailentry grid so entryGridBindData runs
    // whenever grid rows are bound.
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
        // The grid is looked up by key and may be absent from a layout, so the bind listener is
        // only attached when the control exists.
        EntryGrid entryGrid = this.getView().getControl("detailentry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    // Limits the invoicebiztype F7 list to records whose mulbiz multi-select holds the fixed id in
    // the filter. It calls setFilter, unlike filterPayproperty and filterMaterial, which append to
    // the list's QFilters.
    private void invoiceBizType() {
        BasedataEdit biztypeF7 = this.getControl("invoicebiztype");
        biztypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter filter = new QFilter("mulbiz.fbasedataid", "=", "83bfebc8000002ac");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        });

    }

    // The framework calls this each time rows are bound to the detailentry grid, so the
    // configuredcode and tracknumber enable state is reapplied on every refresh of the rows.
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> entities = e.getRows();
        // 当应付单金额页签在下时需要控制金额页签列字段启用和禁用
        controlEnableForMTO(entities);
    }

    // Applies only when asstacttype is bd_supplier: the list is narrowed to records whose
    // bizfunction text contains "2" (case-insensitive like match). Other counterparty types get an
    // unfiltered list.
    private void filterAsstact() {
        ItemClassEdit asstactF7 = (ItemClassEdit) this.getControl("asstact");
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String asstactType = getModel().getValue("asstacttype").toString();
            if("bd_supplier".equals(asstactType)){
                QFilter filter = new QFilter("bizfunction","ilike","%2%");
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });

    }

    // Decides which payment properties the F7 offers. With no detail rows there is no filter. When
    // the source bill type is ap_busbill, ap_finapbill or ar_finarbill, the list keeps only
    // properties whose isbasedonamt equals that of the source bill's payproperty. Otherwise, for
    // any status other than "A", it keeps only those matching the current payproperty's flag. A
    // status "A" bill with another source type gets an unfiltered list.
    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = this.getControl("payproperty");
        paypropertyF7.addBeforeF7SelectListener(evt -> {

            DynamicObjectCollection entryEntity = getModel().getEntryEntity("detailentry");
            if (entryEntity == null || entryEntity.size() < 1) {
                return;
            }

            // 来源单据为暂估应付单、财务应付单、财务应收单时，款项类型按来源单据的款项类型是否基于金额过滤
            String srcType = (String) getModel().getValue("sourcebilltype");
            String billStatus = (String) getModel().getValue("billstatus");
            if ("ap_busbill".equals(srcType) || "ap_finapbill".equals(srcType) || "ar_finarbill".equals(srcType)) {
                // Only row 0's e_sourcebillid is read, and it is parsed from a string, so the
                // first detail row stands for the whole bill's source.
                Long srcId = Long.valueOf((String) getModel().getValue("e_sourcebillid", 0));
                QFilter idFilter = new QFilter("id", "=", srcId);
                DynamicObject bill = QueryServiceHelper.queryOne(srcType, "payproperty.isbasedonamt", idFilter.toArray());
                // If the source bill is no longer found, the F7 opens without the amount-basis
                // filter.
                if (bill == null) {
                    return;
                }
                ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                lfp.getQFilters().add(new QFilter("isbasedonamt", "=", Boolean.valueOf(bill.getBoolean("payproperty.isbasedonamt"))));

            } else if (!"A".equals(billStatus)) {
                // 款项类型未基于金额时，只能选择基于数量款项类型的款项类型，反之同理
                DynamicObject payproperty = (DynamicObject) getModel().getValue("payproperty");
                // Here the bill already has a payment property, and the list keeps only those with
                // the same amount-based flag, so a quantity-based bill cannot switch to an
                // amount-based property or the reverse.
                Boolean isbasedonamt = payproperty.getBoolean("isbasedonamt");
                ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                lfp.getQFilters().add(new QFilter("isbasedonamt", "=", isbasedonamt));
            }
        });
    }

    // For period bills (isperiod true) the billtype list leaves out number ApFin_borr_BT_S;
    // non-period bills see every type.
    private void filterBilltype() {
        BillTypeEdit billType = this.getControl("billtypeid");
        billType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            if ((Boolean) this.getModel().getValue("isperiod")) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter = new QFilter("number", "<>", "ApFin_borr_BT_S");
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    // Runs once at registration: if the organisation is set and LineTypeHelper.getParam for its id
    // returns true, no listener is attached at all. Otherwise the material list is narrowed by the
    // bill type number: ApFin_pur_BT_S and ApFin_product_BT_S use the types from
    // MaterialFilterHelper, ApFin_service_BT_S uses "9", ApFin_purfee_BT_S uses "7" and
    // ap_finapbill_asset_BT_S uses "8". Any other bill type, or an empty one, leaves the list
    // unfiltered.
    private void filterMaterial() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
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
            if ("ApFin_pur_BT_S".equals(billtype.getString("number")) || "ApFin_product_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
            } else if ("ApFin_service_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "9");
            } else if ("ApFin_purfee_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "7");
            } else if("ap_finapbill_asset_BT_S".equals(billtype.getString("number"))) {
                filter = new QFilter("materialtype", "=", "8");
            }
            // filter stays null for unmatched bill types, so nothing is appended to the list's
            // QFilters.
            if (filter != null) {
                ListFilterParameter parameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                parameter.getQFilters().add(filter);
            }
        });
    }

    // Delegates to FormServiceHelper, passing the material field and detailentry so units can be
    // filtered against each row's material.
    private void filterMeasureUnit() {
        BasedataEdit measureUnitEdit = this.getControl("measureunit");
        FormServiceHelper.addMeasureUnitFilter(getModel(), "material", "detailentry", measureUnitEdit);
    }

    // bizdate is read once, when listeners are registered, and that value goes to the tax-rate
    // filter; this method is not run again when bizdate changes later.
    private void filterTaxrate() {
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = this.getControl("taxrateid");
        BaseDataHelper.taxratefilter(bizdate, taxrateF7);
    }

	/**
	 * 拓展基础资料物料过滤条件
	 */
	private void filterMaterialVersion() {
		// Limits the material version list to versions of the current detail row's material. When
		// that row has no material the list opens unfiltered.
		BasedataEdit materialVersionF7 = (BasedataEdit) this.getControl("e_materialversion");
		materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			int currentRow = getModel().getEntryCurrentRowIndex("detailentry");
			DynamicObject material=(DynamicObject) getModel().getValue("material",currentRow);
			if (!ObjectUtils.isEmpty(material)) {
				long materialId = material.getLong("id");
				QFilter filter = new QFilter("material", "=", materialId);
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
				listFilterParameter.setFilter(filter);
			}
		});
	}

	// Same pattern as filterMaterialVersion, but filters on material.id; without a material on the
	// current row no filter is set.
	private void filterConfiguredCode() {
		BasedataEdit billTypeF7 = (BasedataEdit) this.getControl("configuredcode");
		// 按明细当前行的物料过滤
		billTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			int currentRow = getModel().getEntryCurrentRowIndex("detailentry");
			DynamicObject material = (DynamicObject) getModel().getValue("material",currentRow);
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		if (EmptyUtils.isNotEmpty(material)) {
			long materialId = material.getLong("id");
			QFilter filter = new QFilter("material.id", "=", materialId);
			ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
			listFilterParameter.setFilter(filter);
		}
	});
	}

    // Header totals are reduced here, before the rows disappear, because deleteDetailentry still
    // has to read each row's amounts by index. In afterDeleteRow those values are gone. Deletes on
    // entries other than detailentry are ignored.
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("detailentry")) {
            int length = e.getRowIndexs().length;
            for (int i = 0; i < length; i ++) {
                deleteDetailentry(e.getRowIndexs()[i]);
            }
        }
    }

    // The plan split is based on the remaining detail rows, so it is redone only after the delete
    // completes.
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (e.getEntryProp().getName().equals("detailentry")) {
            // 删除分录行后，重新拆分计划分配
            splitPlanEntry();
        }
    }

    // isCopyEntryRow is set by beforeDoOperation for copyentryrow and splitrow. While it is true,
    // each added row goes through calculateRow, which treats the row's old amounts as zero so that
    // the copy's full amounts are added to the header totals. For ordinary new rows, the invoice
    // and delivery suppliers are filled from suppliersMap.
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        if (isCopyEntryRow && "detailentry".equals(entryProp.getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                // An empty changekey means neither of calculateRow's e_amount/e_pricetaxtotal
                // overrides applies, so the zero oldValue is never used.
                calculateRow(this.getModel(), row.getRowIndex(), "", BigDecimal.ZERO);
            }
        }
        if (!isCopyEntryRow && "detailentry".equals(entryProp.getName())) {
            // suppliersMap is loaded once per page and reused for later added rows; case 28 of
            // propertyChanged reloads it when a supplier counterparty is chosen.
            if (suppliersMap == null || suppliersMap.size() == 0) {
                suppliersMap = FinApBillHelper.setSuppliersToViewCash(this.getModel(), this.getPageCache());
            }
            Object invoiceSupplierId = suppliersMap.get("invoiceSupplierId");
            Object deliverSupplierId = suppliersMap.get("deliverSupplierId");
            for (RowDataEntity row : e.getRowDataEntities()) {
                int rowIndex = row.getRowIndex();
                // An empty value or the string "0" counts as no supplier, and the row's field is
                // left as it is.
                if (EmptyUtils.isNotEmpty(invoiceSupplierId) && !"0".equals(invoiceSupplierId)) {
                    this.getModel().setValue("e_invoicesupplierid", invoiceSupplierId, rowIndex);
                }
                if (EmptyUtils.isNotEmpty(deliverSupplierId) && !"0".equals(deliverSupplierId)) {
                    this.getModel().setValue("e_deliversupplierid", deliverSupplierId, rowIndex);
                }
            }
        }
        // Once the copied rows are added, later edits count a row's old amounts again.
        if ("detailentry".equals(entryProp.getName())) {
            isCopyEntryRow = false;
        }
    }


    /**
     * 删除分录明细
     *
     * @param rowIndex 分录行号
     */
    private void deleteDetailentry(int rowIndex) {
        // Subtracts one detail row from the header. For example, header amount 300 with the row's
        // e_amount 100 leaves amount and unverifyamount at 200. Tax, local tax, local amount,
        // price-tax totals and adjustment amounts are reduced the same way. unsettleamount,
        // uninvoicedamt and unsettleamountbase are set to the new reduced totals rather than being
        // reduced by the row's own outstanding figures.
        IBillModel m = (IBillModel) this.getModel();
        // 删除后，应付单主表金额相应减少相同的金额
        m.setValue("tax", ((BigDecimal) m.getValue("tax")).subtract((BigDecimal) m.getValue("e_tax", rowIndex)));
        m.setValue("taxlocamt", ((BigDecimal) m.getValue("taxlocamt")).subtract((BigDecimal) m.getValue("e_taxlocalamt", rowIndex)));
        BigDecimal amount = ((BigDecimal) m.getValue("amount")).subtract((BigDecimal) m.getValue("e_amount", rowIndex));
        m.setValue("amount", amount);
        // unverifyamount is kept equal to amount.
        m.setValue("unverifyamount", amount);
        m.setValue("amountbase", ((BigDecimal) m.getValue("amountbase")).subtract((BigDecimal) m.getValue("e_amountbase", rowIndex)));
        // 待核销金额、待到票金额同时改变
        BigDecimal priceTaxTotal = ((BigDecimal) m.getValue("pricetaxtotal")).subtract((BigDecimal) m.getValue("e_pricetaxtotal", rowIndex));
        // Both outstanding header amounts are set to the reduced price-tax total read before
        // pricetaxtotal itself is written.
        m.setValue("unsettleamount", priceTaxTotal);
        m.setValue("uninvoicedamt", priceTaxTotal);
        // 本位币价税合计、待核销金额同时改变
        BigDecimal priceTaxTotalBase = ((BigDecimal) m.getValue("pricetaxtotalbase")).subtract((BigDecimal) m.getValue("e_pricetaxtotalbase", rowIndex));
        m.setValue("pricetaxtotalbase", priceTaxTotalBase);
        m.setValue("unsettleamountbase", priceTaxTotalBase);

        // pricetaxtotal is written after the other totals. Writing it fires propertyChanged case
        // 19, which re-splits the plan and updates the premium, so those steps see header values
        // that are already reduced.
        m.setValue("pricetaxtotal", priceTaxTotal);
        // 调差金额
        m.setValue("adjustamount", ((BigDecimal) m.getValue("adjustamount")).subtract((BigDecimal) m.getValue("e_adjustamount", rowIndex)));
        m.setValue("adjustlocalamt", ((BigDecimal) m.getValue("adjustlocalamt")).subtract((BigDecimal) m.getValue("e_adjustlocalamt", rowIndex)));
    }

    // Sets up a brand-new bill in this order: book date, the isperiod flag from the isPeriod
    // custom parameter, and the default settlement type on the header and on plan row 0 (skipped
    // for imports). createNewModel then runs unless the page cache marks a web-API call. Last, a
    // single split scheme is matched against the full bill and the plan is split.
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        BookDateHelper.setBookDate(getModel(), false);
        if (parameter.getCustomParam("isPeriod") != null) {
            this.getModel().setValue("isperiod", parameter.getCustomParam("isPeriod"));
        }
        // 结算方式取默认值
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        // A default settlement type of 0 means none is configured, and both fields are left empty.
        if (settleTypeId != 0L) {
            IBillModel model = (IBillModel) this.getModel();
            if (!model.isFromImport()) {
                model.setValue("settlementtype", settleTypeId);
                // 单据默认加一行计划分配，结算方式默认为单据的结算方式
                model.setValue("plansettletype", settleTypeId, 0);
            }
        }

        if (!"true".equals(this.getPageCache().get("isWebApi"))) {
            // 创建应付单，先创建对象
            createNewModel();
        }
        // 匹配计划分配方案
        DynamicObject finBill = getModel().getDataEntity(true);
        // getDataEntity(true) passes the bill with its entries, so scheme matching can use
        // row-level values as well.
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill);
        getModel().setValue("splitscheme", splitScheme);
        splitPlanEntry();
    }

    // Picks the settlement organisation when none is set, using OrgHelper with the ap app, the
    // ap_finapbill form and a fixed permission id. If none is found it shows an error and stops.
    // Period bills skip everything after that. Other bills need a completed "ap_init" setup: with
    // one, FinApBillFormHelper.createByInit fills defaults and the method sets the payment org,
    // due dates and source type. Without one, the toolbar buttons listed below are hidden so the
    // bill can only be viewed.
    private void createNewModel() {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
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
        // The organisation's pk is a Long; the cast relies on that.
        long orgId = (Long) org.getPkValue();
        if (!(Boolean) model.getValue("isperiod")) {
            init = new InitHelper(orgId, "ap_init");
            if (checkInit(org)) {
                FinApBillFormHelper.createByInit(getModel(), getPageCache(), init);
                // 付款组织为空且结算组织为资金组织时，默认为结算组织
                if (EmptyUtils.isEmpty(getModel().getValue("payorg"))) {
                    // The settlement org becomes the payment org only when its fisbankroll flag is
                    // set and payorg is still empty after createByInit.
                    if (org.getBoolean("fisbankroll")) {
                        getModel().setValue("payorg", orgId);
                    }
                }
                // A due date left empty by createByInit falls back to today, and plan row 0 then
                // copies it.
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

    // An empty init id means the organisation has no AP initialisation. The error names the
    // organisation, and onlyExit makes fillToolBar return right after hiding every button.
    private boolean checkInit(DynamicObject org) {
        if (ObjectUtils.isEmpty((Object) init.getInitId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "FinApBillEdit_0", "fi-ap-formplugin", new Object[]{org.getLocaleString("name").getLocaleValue()}));
            onlyExit = true;
            return false;
        }
        return true;
    }

	/**
	 * 复制单据数据
	 * 
	 * @param evt 
	 */
	@Override
	public void afterCopyData(EventObject evt) {
		// Adjusts a copied bill. isCopyData makes calculateAllRow use calculatePlan4Copy instead
		// of a plain re-split. basecurrency is reset to the standard currency of the org's init.
		// If the bill being copied was a premium bill, the premium rate and amount are cleared.
		// create4Copy then resets outstanding amounts, the split scheme is rematched, bizdate is
		// moved forward when needed, copied invoice rows are dropped, and the source type is set
		// to manual.
		super.afterCopyData(evt);
		isCopyData = true;
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org!=null){
			init = new InitHelper(org.getLong("id"), "ap_init");
			//取标准币
			this.getModel().setValue("basecurrency", init.getStandardCurrency().getPkValue());
		}
		BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
		// The show parameter's pk identifies the bill being copied; its ispremium flag is read
		// from the database, not from the copied data.
		Object pkId=billShowParameter.getPkId();
		if(pkId!=null){
			DynamicObjectCollection finApBills=QueryServiceHelper.query("ap_finapbill","ispremium",
					new QFilter[]{new QFilter("id","=",pkId)});
			if(finApBills.size()>0){
				boolean srcIsPre =	finApBills.get(0).getBoolean("ispremium") ;
				if (srcIsPre ) {
					this.getModel().setValue("premiumrate", 0);
					this.getModel().setValue("premiumamt", BigDecimal.ZERO);
				}
			}
		}
		create4Copy() ;
		matchSplitSchemeAndSplitPlan();
		// When init has no current date yet, its start date is used instead. bizdate is then set
		// to whichever is later, that date or the copied bizdate (today if empty), so a copy
		// cannot fall before the open period.
		Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate()
			: init.getCurrentDate();
		Date bizDate = (Date) this.getModel().getValue("bizdate");
		if (bizDate == null) {
			bizDate = new Date();
		}
		this.getModel().setValue("bizdate", currentDate.after(bizDate) ? currentDate : bizDate);

		// Invoice rows of the original are not carried into the copy.
		getModel().deleteEntryData("inventry");
		BookDateHelper.setBookDate(getModel(), false);
		getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
	}

	// Makes every outstanding amount of the copy equal its full amount again. Header unsettled,
	// unverified and uninvoiced amounts take the header totals, and duedate becomes today. For
	// each detail row the local price-tax total is derived from the foreign one: divided by
	// exchangerate when quotation is "1", otherwise multiplied, and rounded half-up to the base
	// currency precision. For example, 700 at rate 7 gives 100.00 with quotation "1" and 4900.00
	// otherwise. Plan rows get the same treatment, and calculatePlanDuedate then redistributes
	// their due dates.
	private void create4Copy() {
		 BigDecimal exchangerate = (BigDecimal)this.getModel().getValue("exchangerate");
	         IBillModel model = (IBillModel) this.getModel();  
	         BigDecimal headTotalPriceTax = (BigDecimal) model.getValue("pricetaxtotal");  
	         BigDecimal headTotalPrice = (BigDecimal) model.getValue("amount"); 
	         BigDecimal pricetaxtotalbase=(BigDecimal)model.getValue("pricetaxtotalbase");
	         //本币精度
			 DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
			 int basePrecision = baseCurrency.getInt("amtprecision");
	         String quotation  = (String) model.getValue("quotation");
	         // With a zero rate, the indirect quote would divide by zero and BigDecimal.divide
	         // would throw, so the multiply path is used and the local amounts come out as zero.
	         if(exchangerate.compareTo(BigDecimal.ZERO)==0)
				{
					quotation = "0";
				}
	         model.setValue("unsettleamount", headTotalPriceTax);
	         model.setValue("unsettleamountbase", pricetaxtotalbase);
	         model.setValue("unverifyamount", headTotalPrice);
	         model.setValue("uninvoicedamt", headTotalPriceTax);
	         model.setValue("duedate", new Date());
	         int count = model.getEntryRowCount("detailentry"); 
	         for (int i = 0; i < count; i++) {  
	        	 BigDecimal entryTotalPriceTax = (BigDecimal) model.getValue("e_pricetaxtotal", i); 
	        	 BigDecimal priceTaxTotalBase ;
	         	if("1".equals(quotation))
	     		 {
				  priceTaxTotalBase = entryTotalPriceTax.divide(exchangerate,basePrecision, RoundingMode.HALF_UP);	
	     		 }else {  
		       	 priceTaxTotalBase = entryTotalPriceTax.multiply(exchangerate).setScale(basePrecision, RoundingMode.HALF_UP);
	     		 }
	        	 BigDecimal entryamount = (BigDecimal) model.getValue("e_amount", i);  
	        	 BigDecimal quantity = (BigDecimal)model.getValue("quantity", i);
	        	 BigDecimal baseUnitQty = (BigDecimal) model.getValue("e_baseunitqty", i);
	        	 DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", i);
	        	 // A non-gift row with a zero quantity is given quantity 1, so the copied row
	        	 // still has a quantity for unit price and unverified quantity.
	        	 if((quantity.compareTo(BigDecimal.ZERO) == 0||ObjectUtils.isEmpty(quantity))&&!(Boolean)model.getValue("ispresent")) {
	        		 quantity=BigDecimal.valueOf(1L);
	        		 model.setValue("quantity", quantity,i);
	        	 }
	        	 // The base-unit quantity is rebuilt from the row's conversion rate only when it
	        	 // is zero on a non-gift row and a rate exists; otherwise the copied value is
	        	 // kept.
	        	 if((baseUnitQty.compareTo(BigDecimal.ZERO) == 0||ObjectUtils.isEmpty(baseUnitQty))&&!(Boolean)model.getValue("ispresent")) {
	        		 BigDecimal converate = (BigDecimal) model.getValue("e_unitconvertrate", i); 
	        		 if(!ObjectUtils.isEmpty(converate)) {
	        			  baseUnitQty = UnitConvertHelper.getBaseunitqty(quantity, converate, baseUnit);
	        			  model.setValue("e_baseunitqty", baseUnitQty,i);
	        		 }
	        	 }
	            // Unverified quantities, unlocked, unsettled and uninvoiced amounts of the row are
	            // reset to the row's full figures, so the copy starts with nothing settled or
	            // locked.
	            model.setValue("unverifyquantity", quantity,i); 
	            model.setValue("e_unverifybaseqty", baseUnitQty,i);
	            model.setValue("unlockamt", entryTotalPriceTax,i);
	            model.setValue("unlockamt", entryTotalPriceTax,i);
	            model.setValue("unsettleamt", entryTotalPriceTax,i);
	            model.setValue("e_uninvoicedamt", entryTotalPriceTax,i);
	            model.setValue("unsettleamtbase", priceTaxTotalBase,i);//汇总结余金额本位币
	            model.setValue("e_unverifyamount", entryamount,i);//分录应结算金额=分录金额
	     
	        }
	        // Plan rows are converted with the same quotation rule as the detail rows and get
	        // today as their due date before calculatePlanDuedate reorders the dates.
	        int plancount = model.getEntryRowCount("planentity");
	        for (int i = 0; i < plancount; i++) {
	        	BigDecimal entryTotalPriceTax = (BigDecimal) model.getValue("planpricetax", i);  
	        	if("1".equals(quotation))
				{
	        		model.setValue("unplansettlelocamt", entryTotalPriceTax.divide(exchangerate,basePrecision, RoundingMode.HALF_UP),i);
	 			}else {  
	        		model.setValue("unplansettlelocamt", entryTotalPriceTax.multiply(exchangerate).setScale(basePrecision, RoundingMode.HALF_UP),i);
				}
	        	model.setValue("unplansettleamt", entryTotalPriceTax,i); 
	        	model.setValue("unplanlockamt", entryTotalPriceTax,i); 
	        	  model.setValue("planduedate", new Date(),i); 
	            }
	        calculatePlanDuedate();
	}

	 /**
     * 调整金额，精细化到每行
     * @param model
     * @param rowIndex
     * @param orderAmount
     * @param amountlocal
     * @param pricetaxtotal
     * @param pricetaxtotallocal
     */
    protected void assigendEntryAmount(IDataModel model, int rowIndex, BigDecimal orderAmount,BigDecimal amountlocal, BigDecimal pricetaxtotal, BigDecimal pricetaxtotallocal) {
        // 分录
        model.beginInit();
        // Writes a recalculated row amount set. e_amount and e_pricetaxtotal are written between
        // beginInit and endInit so that their own propertyChanged handlers (cases 4 and 5) do not
        // run again and recurse. updateView then repaints them, because writes in init mode do not
        // refresh the grid. The remaining fields are written normally.
        model.setValue("e_amount", orderAmount, rowIndex);
        model.setValue("e_pricetaxtotal", pricetaxtotal, rowIndex);
        model.endInit();
        this.getView().updateView("e_amount", rowIndex);
        this.getView().updateView("e_pricetaxtotal", rowIndex);
        model.setValue("e_unverifyamount", orderAmount, rowIndex);
        model.setValue("e_amountbase", amountlocal, rowIndex);

        model.setValue("unlockamt", pricetaxtotal, rowIndex);
        model.setValue("unsettleamt", pricetaxtotal, rowIndex);
        // Rows of a bill sourced from ap_invoice count as fully invoiced. Otherwise the uninvoiced
        // amount is the row total minus what is already invoiced; for example, a total of 1130
        // with 500 invoiced leaves 630.
        if("ap_invoice".equals(model.getValue("sourcebilltype"))) {
        	model.setValue("e_invoicedamt", pricetaxtotal, rowIndex);
        	model.setValue("e_uninvoicedamt", BigDecimal.ZERO, rowIndex);
        }else{
        	BigDecimal uninvoicedamt = pricetaxtotal.subtract((BigDecimal)model.getValue("e_invoicedamt", rowIndex));
    		model.setValue("e_uninvoicedamt", uninvoicedamt, rowIndex);
        }
		model.setValue("e_pricetaxtotalbase", pricetaxtotallocal, rowIndex);
		model.setValue("unsettleamtbase", pricetaxtotallocal, rowIndex);
	}

	/** 总金额修改事件 */
	private void priceTaxTotalChanged(BigDecimal amount) {
		// Premium bills themselves do not trigger premium recalculation when their total changes;
		// only ordinary bills pass the new total to the controller.
		boolean ispremium = (Boolean) this.getModel().getValue("ispremium");
		if (!ispremium) {
			this.getPremiumEditController().amountChanged(amount);
		}
	}

	/**
	 * 保证金比例触发事件
	 * @param premiumRate
	 */
	private void premiumRateChanged(Object  premiumRate) {
		this.getPremiumEditController().premiumRateChanged((BigDecimal)premiumRate);
	}

	/**
	 * 保证金金额触发事件
	 * @param permissionAmount
	 */
	private void premiumAmountChanged(Object  permissionAmount) {
		this.getPremiumEditController().premiumAmountChanged((BigDecimal) permissionAmount);
	}

    /**
     * 获取保证金控制器
     * @return
     */
    private PremiumEditController getPremiumEditController() {
		// One controller is created per plugin instance and reused by the amount, rate and total
		// handlers.
		if(premiumEditController ==null){
			premiumEditController = new PremiumEditController(this.getModel());
		}
		return this.premiumEditController ;
	}

	/**
	 * 换算基本数量
	 * 
	 * @param rowIndex
	 *            开票行
	 */
	private void calculateBaseQty(int rowIndex) {
		// Converts the row's quantity into the base unit. It needs a measure unit and a material;
		// if the row has no base unit yet, the material's base unit is written first. The rate
		// comes from UnitConvertHelper for that material and unit pair. For example, rate 12 and
		// quantity 3 give 36, which is written to both e_baseunitqty and e_unverifybaseqty.
		// Without a rate, the row keeps its old base quantity.
		IDataModel model = this.getModel();
		DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit", rowIndex);
		if (measureUnit == null) {
			return;
		}
		DynamicObject material = (DynamicObject) model.getValue("material", rowIndex);
		if (material == null) {
			return;
		}
		DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
		if (baseUnit == null) {
			baseUnit = material.getDynamicObject("baseunit");
			if (baseUnit != null) {
				model.setValue("e_baseunit", baseUnit.getPkValue(), rowIndex);
			}
		}
		if (baseUnit == null) {
			return;
		}
		long baseUnitID = (Long) baseUnit.getPkValue();
		long measureUnitID = (Long) measureUnit.getPkValue();
		long materialID = (Long) material.getPkValue();
		BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);
		BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);
		if (convertRate != null) {
			model.setValue("e_unitconvertrate", convertRate, rowIndex);
			if (quantity != null) {
				BigDecimal baseQty = convertRate.multiply(quantity);
				model.setValue("e_baseunitqty", baseQty, rowIndex);
				model.setValue("e_unverifybaseqty", baseQty, rowIndex);
			}
		}
	}

	private void calculateQty(int rowIndex) {
		// Rounds quantity half-up to the measure unit's precision; for example, precision 2 turns
		// 1.005 into 1.01. A row without a measure unit is left unrounded.
		IDataModel model = this.getModel();
		DynamicObject measureUnit = (DynamicObject) model.getValue("measureunit", rowIndex);
		if (measureUnit == null) {
			return;
		}
		BigDecimal quantity = (BigDecimal) model.getValue("quantity", rowIndex);
		if (quantity != null) {
			model.setValue("quantity", quantity.setScale(measureUnit.getInt("precision"), BigDecimal.ROUND_HALF_UP), rowIndex);
		}
	}

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setPlanDuedateRange();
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
        if (init == null) {
            init = new InitHelper(orgId, "ap_init");
        }

        binddata();
        this.fillToolBar();
        // Fields carried over from a purchase source bill stay locked.
        EnableHandlerFactory.getHandler((String) getModel().getValue("sourcebilltype"), getView()).execute();

        paySettleWarn();

        // 有来源单据的借款类应付单不允许复制
        String sourceBillType = (String) getModel().getValue("sourcebilltype");
        DynamicObject billtype = (DynamicObject) getModel().getValue("billtypeid");
        if (EmptyUtils.isNotEmpty(sourceBillType) && EmptyUtils.isNotEmpty(billtype) && "ApFin_borr_BT_S".equals(billtype.getString("number"))) {
            getView().setVisible(Boolean.FALSE, "bar_copy");
        }

        // 当应付单金额页签在下时需要控制金额页签列字段显示和隐藏
        controlVisibleForMTO();
        OperationUtils.setButtonUnvisibleByAppId(getModel().getDataEntityType().getName(), getView());
        setAsstactCaption();
        // The tax deduction panel is hidden first, so it is shown only when taxDeductionWarn finds
        // a mismatch during this bind.
        getView().setVisible(Boolean.FALSE, "taxdeductionflex");
        // 税额抵扣提醒
        this.taxDeductionWarn();
        // 发票开票公司与往来户是否一致
        this.invAsstactWarn();

    }

    // Compares the bill's counterparty name with each invoice row's i_asstactname. The first
    // difference puts the message in the label, shows the panel and stops the loop. When the
    // counterparty is empty or every name matches, the panel is left as it was.
    private void invAsstactWarn() {
        DynamicObject asstact = (DynamicObject)this.getModel().getValue("asstact");
        if(asstact==null){
            return;
        }
        String asstName = asstact.getString("name");
        DynamicObjectCollection invEntrys = this.getModel().getEntryEntity("inventry");
        for (DynamicObject entry : invEntrys) {
            String invAsstName = entry.getString("i_asstactname");
            if(!asstName.equals(invAsstName)){
                String msg = String.format(ResManager.loadKDString("应付单往来户与发票开票公司不一致。", "FinApBillEdit_47", "fi-ap-formplugin", new Object[0]));
                Label label = this.getView().getControl("invasstactinfo_labelap");
                label.setText(msg);
                getView().setVisible(Boolean.TRUE, "invasstactinfoflex");
                break;
            }
        }
    }

    // Changes the caption only while the field's zh_CN display name is still the default one
    // checked below, so a layout that renamed the field keeps its name. A bd_supplier counterparty
    // gets the supplier caption; every other type gets the generic counterparty caption.
    private void setAsstactCaption() {
        String asstactType = (String)this.getModel().getValue("asstacttype");
        String customerCaption = ResManager.loadKDString("结算供应商","FinApBillEdit_36","fi-ap-formplugin", new Object[0]);
        String asstactCaption = ResManager.loadKDString("往来户","FinApBillEdit_37","fi-ap-formplugin", new Object[0]);
        ItemClassEdit asstact = (ItemClassEdit)this.getControl("asstact");
        String asstName = asstact.getProperty().getDisplayName().get("zh_CN");
        if(!"往来户".equals(asstName)){
            return;
        }
        if ("bd_supplier".equals(asstactType)) {
            asstact.setCaption(new LocaleString(customerCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }
    }

    // Both MTO columns are shown first, and only ApFin_borr_BT_S bills can hide them. With an
    // ap_finapbill source, configuredcode stays only when the source type number is
    // ApFin_product_BT_S. tracknumber stays only for ApFin_pur_BT_S, ApFin_product_BT_S,
    // ApFin_fee_BT_S and ap_finapbill_asset_BT_S sources. Without such a source, both columns are
    // hidden.
    private void controlVisibleForMTO() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"configuredcode"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"tracknumber"});
        DynamicObject billtype = (DynamicObject)this.getModel().getValue("billtypeid");
        if (EmptyUtils.isNotEmpty(billtype) && "ApFin_borr_BT_S".equals(billtype.getString("number"))) {
            String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
            Long sourceBillId = (Long)this.getModel().getValue("sourcebillid");
            if ("ap_finapbill".equals(sourceBillType) && sourceBillId != 0L) {
                DynamicObject bill = QueryServiceHelper.queryOne("ap_finapbill", "billtypeid.number", new QFilter[]{new QFilter("id", "=", sourceBillId)});
                String srcBillTypeId = bill.getString("billtypeid.number");
                if (!"ApFin_product_BT_S".equals(srcBillTypeId)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"configuredcode"});
                }

                if (!"ApFin_pur_BT_S".equals(srcBillTypeId) && !"ApFin_product_BT_S".equals(srcBillTypeId) && !"ApFin_fee_BT_S".equals(srcBillTypeId) && !"ap_finapbill_asset_BT_S".equals(srcBillTypeId)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"tracknumber"});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"configuredcode"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"tracknumber"});
            }
        }

    }

    // Any bill with a source bill type has configuredcode and tracknumber disabled on the bound
    // rows. For an ap_invoice source, BOTPHelper.findSourceBills is asked for the bill's upstream
    // bills, and the columns are re-enabled when its map has exactly one key.
    private void controlEnableForMTO(List<RowDataEntity> entries) {
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        if (EmptyUtils.isNotEmpty(sourceBillType)) {
            for(int i = 0; i < entries.size(); ++i) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"configuredcode"});
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"tracknumber"});
            }

            if ("ap_invoice".equals(sourceBillType)) {
                long billId = (Long)this.getModel().getValue("id");
                Map<String, HashSet<Long>> findSourceBills = BOTPHelper.findSourceBills("ap_finapbill", billId);
                if (findSourceBills.size() == 1) {
                    for(int i = 0; i < entries.size(); ++i) {
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"configuredcode"});
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"tracknumber"});
                    }
                }
            }
        }

    }

    // Enables configuredcode on the given row only when the material's configproperties is "2". It
    // enables tracknumber only when the trace ways returned by MTOHelper for that material's
    // master id and the bill's organisation include "GZ001".
    public void changeMtoEnable(DynamicObject material, int row) {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        String configproperty = material.getString("configproperties");
        Long masterid = material.getLong("masterid");
        Set<Long> masterids = new HashSet<>(1);
        masterids.add(masterid);
        Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(masterids, org);
        List<String> tracewayNumbers = tracewayMap.get(masterid);
        if ("2".equals(configproperty)) {
            this.getView().setEnable(Boolean.TRUE, row, new String[]{"configuredcode"});
        } else {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"configuredcode"});
        }

        if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
            this.getView().setEnable(Boolean.TRUE, row, new String[]{"tracknumber"});
        } else {
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"tracknumber"});
        }

    }

    // Plan rows cannot be given a due date later than the header duedate; with no header duedate
    // the limit is left as it was.
    private void setPlanDuedateRange() {
        DateEdit plandutedate = (DateEdit)this.getView().getControl("planduedate");
        Date maxDate = (Date)this.getModel().getValue("duedate");
        if (maxDate != null) {
            plandutedate.setMaxDate(maxDate);
        }

    }

    // A written-off bill's bizdate may not be earlier than the bizdate of the ap_finapbill it came
    // from; if that bill is not found, no minimum is set.
    private void setWrittenOffBillBizDateRange() {
        DateEdit writtenOffBillBizDate = (DateEdit)this.getView().getControl("bizdate");
        long sourcebillid = (Long)this.getModel().getValue("sourcebillid");
        DynamicObject srcBill = QueryServiceHelper.queryOne("ap_finapbill", "bizdate", new QFilter[]{new QFilter("id", "=", sourcebillid)});
        if (srcBill != null) {
            writtenOffBillBizDate.setMinDate(srcBill.getDate("bizdate"));
        }

    }

    // Sets date limits only when the organisation has an AP initialisation. bizdate cannot go
    // before the init current date, or its start date when no current date exists; written-off
    // bills use the source bill's bizdate instead. The premium due date cannot be earlier than the
    // bill's bizdate.
    private void binddata() {
        if (!ObjectUtils.isEmpty(this.init.getInitId())) {
            Date currentDate = this.init.getCurrentDate();
            if (ObjectUtils.isEmpty(currentDate)) {
                currentDate = this.init.getStartDate();
            }

            if ((Boolean)this.getModel().getValue("iswrittenoff")) {
                this.setWrittenOffBillBizDateRange();
            } else {
                DateEdit bizdate = (DateEdit)this.getControl("bizdate");
                bizdate.setMinDate(currentDate);
            }

            DateEdit date = (DateEdit)this.getControl("premduedate");
            date.setMinDate((Date)this.getModel().getValue("bizdate"));
        }
    }

    // The duplicate-bill panel starts hidden. Only bills with status "A" or "B" are checked:
    // control service SZJK-PRE-0023 receives the full bill, and its map of matching bill numbers
    // goes to sameBillWarn.
    public void afterLoadData(EventObject e) {
        // 初始设置不可见
        this.getView().setVisible(Boolean.FALSE, "sameinfoflex");
        Object billStatus = getModel().getValue("billstatus");
        if("B".equals(billStatus) || "A".equals(billStatus)){
            // 重复单据判断
            Map<String,List<String>> sameBillInfo = (Map<String,List<String>>)ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023",new HashMap<>(2),new Object[]{getModel().getDataEntity(true)});

            sameBillWarn(sameBillInfo);
        }
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int currentIndex = changeData[0].getRowIndex();
		IDataModel m = this.getModel();
		DynamicObjectCollection invEntries = this.getModel().getEntryEntity("inventry");

		String billStatus = (String) this.getModel().getValue("billstatus");
		if (!billStatusCtrlService.isCanChange(billStatus)){
			return;
		}

		// -1 marks keys with no handler; the numbers only link the two switches, so a new field
		// needs a case in both.
		int actionCode = -1;
		switch (key){
			case "payproperty":
				actionCode = 32;
				break;
			case "asstacttype":
				// 往来类型
				actionCode = 39;
				break;
			case "measureunit":
				// 计价单位
				actionCode = 3;
				break;
			case "taxrate":
				// 税率
				actionCode = 11;
				break;
			case "splitscheme":
				// 分摊方案
				actionCode = 0;
				break;
			case "quantity":
				// 数量
				actionCode = 8;
				break;
			case "pricetax":
				// 含税单价
				actionCode = 10;
				break;
			case "invoicebiztype":
				// 发票业务类型
				actionCode = 40;
				break;
			case "pricetaxtotal":
				// 价税合计(原币)
				actionCode = 19;
				break;
			case "e_farmproducts":
				// 是否农产品
				actionCode = 38;
				break;
			case "paycond":
				// 付款条件
				actionCode = 21;
				break;
			case "asstact":
				// 往来户
				actionCode = 28;
				break;
			case "isfxpricetaxtotal":
				// 直接录入价税合计(原币)
				actionCode = 36;
				break;
			case "e_adjustamount":
				// 调整金额
				actionCode = 7;
				break;
			case "settlementtype":
				// 结算类型
				actionCode = 30;
				break;
			case "e_prepaid":
				// 是否预付货款
				actionCode = 41;
				break;
			case "bizdate":
				// 业务日期
				actionCode = 20;
				break;
			case "biztype":
				// 业务类型
				actionCode = 34;
				break;
			case "exratedate":
				// 汇率参照日期
				actionCode = 25;
				break;
			case "org":
				// 业务组织
				actionCode = 1;
				break;
			case "isfx":
				actionCode = 35;
				break;
			case "e_pricetaxtotal":
				// 明细价税合计
				actionCode = 4;
				break;
			case "corebilltype":
				// 源头单据类型
				actionCode = 33;
				break;
			case "e_tax":
				// 明细-税额
				actionCode = 6;
				break;
			case "price":
				// 无税单价
				actionCode = 9;
				break;
			case "discountamount":
				// 折扣额
				actionCode = 13;
				break;
			case "material":
				// 物料
				actionCode = 27;
				break;
			case "taxrateid":
				actionCode = 37;
				break;
			case "discountmode":
				// 折扣类型
				actionCode = 14;
				break;
			case "discountrate":
				// 折扣率%
				actionCode = 12;
				break;
			case "premiumamt":
				// 质保金金额
				actionCode = 17;
				break;
			case "currency":
				// 结算币别
				actionCode = 23;
				break;
			case "premiumrate":
				// 质保金比例
				actionCode = 18;
				break;
			case "receivingsupplierid":
				// 收货供应商
				actionCode = 29;
				break;
			case "planpricetax":
				// 应付金额(原币)
				actionCode = 16;
				break;
			case "billtypeid":
				// 单据类型
				actionCode = 2;
				break;
			case "e_amount":
				// 明细-金额
				actionCode = 5;
				break;
			case "e_contractcost":
				// 是否合同费用
				actionCode = 42;
				break;
			case "exratetable":
				// 汇率表
				actionCode = 24;
				break;
			case "exchangerate":
				// 汇率
				actionCode = 26;
				break;
			case "ispresent":
				// 是否赠品
				actionCode = 15;
				break;
			case "duedate":
				// 首期付款日期
				actionCode = 22;
				break;
			case "termsdate":
				// 首期账期
				actionCode = 31;
				break;
			default:
				break;
		}
		switch (actionCode){
			case 0:
				this.splitPlanEntry();
				break;
			case 1:
				// Case 1 stops the organisation being cleared: an empty value is replaced with the
				// old one. Case 2 does the same for billtypeid.
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), "org", oldValue);
				}
				break;

			case 2:
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), "billtypeid", oldValue);
				}
				break;
			case 3:
				// A unit change changes both the conversion rate and the allowed decimal places,
				// so the base quantity is converted first and then quantity is rounded.
				this.calculateBaseQty(currentIndex);
				this.calculateQty(currentIndex);
				break;
			case 4:
			case 5:
				//如果是外币或者直接录入原币价税合计、原币借款企业往来需要重新计算
				String billTypeNo = ((DynamicObject) m.getValue("billtypeid")).getString("number");
				String srcBillType = (String) m.getValue("sourcebilltype");
				// Foreign-amount entry modes (isfx, isfxpricetaxtotal), and borrowing bills that
				// have a source type, go through ifFxCalculate, which keeps the typed amount and
				// derives the others. Everything else goes through calculateRow, which rebuilds
				// the row from price and quantity. The old value is passed because the model
				// already holds the new one, and the header total must subtract what was there
				// before.
				if(((boolean) this.getModel().getValue("isfx")) || ((boolean) this.getModel().getValue("isfxpricetaxtotal"))
						|| ("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType))) {
					ifFxCalculate(m, currentIndex, key, (BigDecimal) oldValue,null);
				}else {
					this.calculateRow(m, currentIndex, key, oldValue);
				}
				break;
			case 6:
			case 7:
				// Tax and adjustment edits always go through ifFxCalculate, whatever the entry
				// mode.
				this.ifFxCalculate(m, currentIndex, key, (BigDecimal) oldValue,null);
				break;
			// Quantity edits also reset unverifyquantity to the new quantity before the row is
			// recalculated.
			case 8:
				this.calculateBaseQty(currentIndex);
				// 默认控制数量和数量一致
				getModel().setValue("unverifyquantity", newValue, currentIndex);
				this.calculateRow(m, currentIndex, key, oldValue);
				break;
			case 9:
			case 10:
				// On a gift row, a zero price sets discount mode "NULL". Any other price sets a
				// 100 percent discount, so the gift keeps its price but takes the full discount.
				boolean isPresent = (boolean) this.getModel().getValue("ispresent", currentIndex);
				if (isPresent) {
					BigDecimal price = (BigDecimal)newValue;
					if (BigDecimal.ZERO.compareTo(price) == 0) {
						m.setValue("discountmode", "NULL", currentIndex);
						this.calculateRow(m, currentIndex, key, oldValue);
						break;
					}
					m.setValue("discountmode", "PERCENT", currentIndex);
					m.setValue("discountrate", new BigDecimal(100), currentIndex);
				}
				this.calculateRow(m, currentIndex, key, oldValue);
				break;
			case 11:
			case 12:
				this.calculateRow(m, currentIndex, key, oldValue);
				break;
			case 13:
				// A discount amount edit matters only when discountmode reads "TOTAL"; in that
				// case it falls through into case 14.
				if (!"TOTAL".equals(m.getValue("discountmode"))) {
					break;
				}
			case 14:
				// discountrate is cleared on every pass. discountamount is cleared only when the
				// new mode is "TOTAL". Reached from case 13, newValue is the amount rather than a
				// mode, so only the rate is cleared before the row is recalculated.
				m.setValue("discountrate", BigDecimal.ZERO, currentIndex);
				if ("TOTAL".equals(newValue)) {
					m.setValue("discountamount", BigDecimal.ZERO, currentIndex);
				}
				this.calculateRow(m, currentIndex, key, oldValue);
				break;
			case 15:
				// Turning gift off, or turning it on for a row whose price and tax price are both
				// zero, sets mode "NULL". Turning it on for a priced row sets a 100 percent
				// discount.
				boolean curIsPresent = (boolean) newValue;
				BigDecimal price = (BigDecimal) m.getValue("price", currentIndex);
				BigDecimal priceTax = (BigDecimal) m.getValue("pricetax", currentIndex);
				if (((BigDecimal.ZERO.compareTo(price) == 0) && (BigDecimal.ZERO.compareTo(priceTax) == 0))
						|| !curIsPresent) {
					m.setValue("discountmode", "NULL", currentIndex);
					break;
				}
				m.setValue("discountmode", "PERCENT", currentIndex);
				m.setValue("discountrate", new BigDecimal(100), currentIndex);
				break;
			case 16:
				planpricetaxChanged((BigDecimal) oldValue, (BigDecimal) newValue, currentIndex);
				break;
			case 17:
				premiumAmountChanged(newValue);
				break;
			case 18:
				premiumRateChanged(newValue);
				break;
			case 19:
				splitPlanEntry();
				// The plan is re-split before the premium controller sees the new total.
				this.priceTaxTotalChanged((BigDecimal) newValue);
				break;
			case 20:
				// The book date is recalculated, and bizDateChanged then sets termsdate, which
				// runs case 31.
				BookDateHelper.setBookDate(this.getModel(), false);
				this.bizDateChanged();
				break;
			case 21:
				if (newValue == null) {
					// Clearing the pay condition resets both due date and terms date to bizdate.
					// Setting one clears both dates in init mode and has
					// FinApBillFormHelper.calculatePlan build the plan, then refreshes the three
					// views, because writes in init mode do not repaint them.
					this.getModel().setValue("duedate", this.getModel().getValue("bizdate"));
					this.getModel().setValue("termsdate", this.getModel().getValue("bizdate"));
				} else {
					this.getModel().beginInit();
					this.getModel().setValue("termsdate", null);
					this.getModel().setValue("duedate", null);
					FinApBillFormHelper.calculatePlan(this.getModel());
					this.getModel().endInit();
					this.getView().updateView("termsdate");
					this.getView().updateView("duedate");
					this.getView().updateView("planentity");
				}
				this.splitPlanEntry();
				this.setPlanDuedateRange();
				break;
			case 22:
				// A cleared due date falls back to bizdate; that write comes back to this case
				// with a non-null value and only resets the plan date limit.
				this.setPlanDuedateRange();
				if (newValue == null) {
					this.getModel().setValue("duedate", this.getModel().getValue("bizdate"));
				}
				break;
			case 23:
				// The currency may not be cleared. The first assignment (old value empty) needs no
				// recalculation. When invoice rows exist, the new currency must equal the first
				// invoice row's i_currency or the change is reverted. All rows are recalculated
				// only when the amount precision differs, for example moving from a 2-decimal to a
				// 0-decimal currency.
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
					return;
				}
				if (oldValue == null) {
					return;
				}
				if (!invEntries.isEmpty()) {
					if (((DynamicObject) newValue).getLong("id") != invEntries.get(0)
							.getLong("i_currency.id")) {
						this.getView().showTipNotification(ResManager.loadKDString("应付结算币别与发票币别不一致，请修改。",
								"FinApBillEdit_42", "fi-ap-formplugin", new Object[0]));
						FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
						return;
					}
				}
				int oldPrecision = ((DynamicObject) oldValue).getInt("amtprecision");
				int newPrecision = ((DynamicObject) newValue).getInt("amtprecision");
				if (oldPrecision != newPrecision) {
					this.calculateAllRow(m);
				}
				break;
			case 24:
			case 25:
				// Exchange table and exchange-rate date may not be cleared, and changing them does
				// not recalculate rows here.
				if (newValue == null) {
					FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
					return;
				}
				if (oldValue == null) {
					return;
				}
				break;
			case 26:
				// An empty exchange rate only shows an error; a real rate recalculates every row
				// and the header totals.
				if (EmptyUtils.isEmpty(newValue)){
					this.getView().showErrorNotification(ResManager.loadKDString("该结算币别汇率为空！", "FinApBillEdit_2", "fi-ar-formplugin", new Object[0]));
					return;
				}
				this.calculateAllRow(m);
				break;
			case 27:
				// The version, configured code and track number belong to the old material, so
				// they are cleared before materialChanged fills in the new material's data.
				m.setValue("e_materialversion", null, currentIndex);
				m.setValue("configuredcode", null, currentIndex);
				m.setValue("tracknumber", null, currentIndex);
				materialChanged(changeData);
				break;
			case 28:
				// While invoice rows exist, the counterparty cannot change directly. The old value
				// is put back in init mode, so this handler does not run again, and the grid is
				// repainted. If every invoice row comes from invoice collection, the user is asked
				// to confirm, and the new counterparty id travels as the custom value to the
				// isClearInvEntry branch of confirmCallBack. Otherwise the change is refused with
				// a tip.
				if (invEntries.size() > 0) {
					List<DynamicObject> collectRows = invEntries.stream()
							.filter(invEntry -> InvoiceSrcTypeEnum.INVOICECOLLECT.getValue()
									.equals(invEntry.getString("i_srctype")))
							.collect(Collectors.toList());
					if (collectRows.size() == invEntries.size()) {
						this.getView().showConfirm(ResManager.loadKDString(
								"删除、切换往来户会清空发票明细行所有发票信息，是否继续？", "FinApBillEdit_26", "fi-ap-formplugin",
								new Object[0]), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
								new ConfirmCallBackListener("isClearInvEntry"), null,
								String.valueOf(newValue == null ? 0 : ((DynamicObject) newValue).getLong("id")));
						this.getModel().getDataEntity().beginInit();
						this.getModel().setValue("asstact", oldValue);
						this.getModel().getDataEntity().endInit();
						this.getView().updateView("asstact");
						return;
					} else {
						this.getModel().getDataEntity().beginInit();
						this.getModel().setValue("asstact", oldValue);
						this.getModel().getDataEntity().endInit();
						this.getView().updateView("asstact");
						this.getView().showTipNotification(ResManager.loadKDString(
								"存在行来源不全为“发票采集”的发票行，不允许删除、切换往来户。", "FinApBillEdit_21",
								"fi-ap-formplugin", new Object[0]));
						return;
					}
				}
				// With no invoice rows, the change goes ahead: name, pay condition and payment
				// currency are refreshed first, and the linked suppliers are cleared when the
				// counterparty is emptied.
				this.asstactChanged(newValue);
				// 触发结算币别带入
				setPaymentCurrency();
				String asstactType = (String) m.getValue("asstacttype");
				DynamicObject asstact = (DynamicObject) m.getValue("asstact");
				if (ObjectUtils.isEmpty(asstact)) {
					clearAssLinkSupplier();
					return;
				}
				if ("bd_supplier".equals(asstactType)) {
					// For a supplier counterparty, suppliersMap is reloaded. Its invoice business
					// type, tax deduction flag and invoice/delivery suppliers are pushed to the
					// header and to every detail row.
					suppliersMap = FinApBillHelper.setSuppliersToViewCash(m, getPageCache());
					if (suppliersMap != null && suppliersMap.size() > 0) {
						m.setValue("invoicebiztype", suppliersMap.get("invoicebiztype"));
						// 付款业务类型带入，发票明细带入收发票供应商
						setTaxDeduction(m);
						int count = m.getEntryRowCount("detailentry");
						for (int detailRow = 0; detailRow < count; detailRow++) {
							m.setValue("e_invoicesupplierid", suppliersMap.get("invoiceSupplierId"), detailRow);
							m.setValue("e_deliversupplierid", suppliersMap.get("deliverSupplierId"), detailRow);
						}
					}
				}
				// 取往来户上的结算类型
				long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
				// The counterparty's own settlement type replaces the header one only when it has
				// one (non-zero); writing settlementtype runs case 30, which copies it to the plan
				// rows.
				if (asstactSettleTypeId == 0L) {
					return;
				}
				m.setValue("settlementtype", asstactSettleTypeId);
				break;
			case 29:
				this.receSupplierChanged(newValue);
				break;
			case 30:
				// Every plan row's settlement type follows the header; an empty header type leaves
				// the plan rows unchanged.
				DynamicObject headSettleType = (DynamicObject) m.getValue("settlementtype");
				if (!ObjectUtils.isEmpty(headSettleType)) {
					int planCount = m.getEntryRowCount("planentity");
					for (int j = 0; j < planCount; j++) {
						m.setValue("plansettletype", headSettleType.getLong("id"), j);
					}
				}
				break;
			case 31:
				this.termsDateChanged();
				break;
			case 32:
				// Borrowing bills sourced from ap_finapbill keep their row quantities when the
				// payment property changes; all other bills let FormServiceHelper adjust quantity
				// for the new property.
				DynamicObject billtye = (DynamicObject) m.getValue("billtypeid");
				Object sourceBillType = m.getValue("sourcebilltype");
				if ("ApFin_borr_BT_S".equals(billtye.getString("number")) && "ap_finapbill".equals(sourceBillType)) {
					break;
				}
				FormServiceHelper.paypropertyChanged(m, "detailentry", "quantity");
				break;
			case 33:
				// 源头单据类型
				m.setValue("corebillno", null, currentIndex);
				// Changing the core bill type makes the row's core bill number and entry sequence
				// stale, so both are cleared.
				m.setValue("corebillentryseq", null, currentIndex);
				break;
			case 34:
				// 业务类型
				if (!Objects.equals(newValue, oldValue)) {
					// The business type change is not applied straight away: a confirmation asks
					// whether to clear the detail rows. The message also warns about clearing the
					// counterparty when isVmi returns false. The old id is kept in the page cache
					// (0 when there was none) so that cancelling in confirmCallBack can restore
					// it.
					DynamicObject oldBizType = oldValue == null ? null : (DynamicObject) oldValue;
					String type = (String) m.getValue("asstacttype");
					String message = ResManager.loadKDString("业务类型切换，将清除当前单据明细行信息，是否确认切换？",
							"FinApBillEdit_22", "fi-ap-formplugin", new Object[0]);
					if ("bd_supplier".equals(type)) {
						DynamicObject supplier = (DynamicObject) m.getValue("asstact");
						if (!isVmi((DynamicObject) newValue, supplier)) {
							message = ResManager.loadKDString("业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？",
									"FinApBillEdit_24", "fi-ap-formplugin", new Object[0]);
						}
					}
					getPageCache().put("OLDBIZTYPEID", String.valueOf(oldValue == null ? 0 : oldBizType.getPkValue()));
					this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(key, this));
				}
				break;
			case 35:
				// isfx and isfxpricetaxtotal cannot both be on: turning one on switches the other
				// off, and that write comes back as a false value, which does nothing.
				if ((boolean) newValue) {
					m.setValue("isfxpricetaxtotal", Boolean.FALSE);
				}
				break;
			case 36:
				if ((boolean) newValue) {
					m.setValue("isfx", Boolean.FALSE);
				}
				break;
			case 37:
				// The row's rate is taken from the chosen tax rate record, or 0 when it is
				// cleared. The deductible rate follows the tax rate unless the row's material is a
				// farm product; a row without a material follows the tax rate too.
				DynamicObject material = (DynamicObject) getModel().getValue("material", currentIndex);
				BigDecimal e_taxrate = (BigDecimal) this.getModel().getValue("taxrate", currentIndex);
				if (newValue != null) {
					DynamicObject taxRateDy = (DynamicObject) newValue;
					e_taxrate = taxRateDy.getBigDecimal("taxrate");
					this.getModel().setValue("taxrate", e_taxrate, currentIndex);
				} else {
					this.getModel().setValue("taxrate", 0, currentIndex);
				}
				if (EmptyUtils.isNotEmpty(material)) {
					boolean isFarm = material.getBoolean("farmproducts");
					if (!isFarm) {
						// 不是农产品，抵扣率=税率
						this.getModel().setValue("deductiblerate", e_taxrate, currentIndex);
					}
				} else {
					this.getModel().setValue("deductiblerate", e_taxrate, currentIndex);
				}
				break;
			case 38:
				// 是否农产品切换
				boolean farmProducts = (boolean) this.getModel().getValue("e_farmproducts", currentIndex);
				// Only switching the farm flag on changes anything: a farm-product material
				// supplies its own deductible rate, and any other material gets the row's tax
				// rate. Switching it off keeps the current deductible rate.
				material = (DynamicObject) getModel().getValue("material", currentIndex);
				if (farmProducts) {
					if (EmptyUtils.isNotEmpty(material)) {
						boolean isFarm = material.getBoolean("farmproducts");
						// 是农产品的物料，带入物料上的抵扣率属性；
						if (isFarm) {
							BigDecimal deRate = material.getBigDecimal("deductiblerate");
							this.getModel().setValue("deductiblerate", deRate, currentIndex);
						} else {
							// 非农产品物料，抵扣率=税率
							BigDecimal taxrate = (BigDecimal) this.getModel().getValue("taxrate", currentIndex);
							this.getModel().setValue("deductiblerate", taxrate, currentIndex);
						}
					}
				}
				break;
			case 39:
				// A different counterparty type makes the linked suppliers invalid, so the caption
				// is reset and they are cleared.
				this.setAsstactCaption();
				this.clearAssLinkSupplier();
				break;
			case 40:
				this.setTaxDeduction(m);
				break;
			case 41:
				// Prepaid and contract cost cannot both be set on a row: turning one on switches
				// the other off.
				boolean prePaid = (boolean) newValue;
				if (prePaid) {
					this.getModel().setValue("e_contractcost", Boolean.FALSE, currentIndex);
				}
				break;
			case 42:
				boolean contractCost = (boolean) newValue;
				if (contractCost) {
					this.getModel().setValue("e_prepaid", Boolean.FALSE, currentIndex);
				}
				break;
			default:break;
		}
		// After the action code has been handled, a draft ("A"), non-written-off bill rematches
		// its split scheme when the key is a basedata, text, combo or boolean property found by
		// getProperty on the main type. splitscheme and billno are skipped, the first because it
		// is the result of the match.
		MainEntityType mainEntityType = m.getDataEntityType();
		IDataEntityProperty property = mainEntityType.findProperty(key);
		if(mainEntityType.getProperty(key) != null && (property instanceof BasedataProp
				|| property instanceof TextProp || property instanceof ComboProp || property instanceof BooleanProp)) {
			if (!"splitscheme".equals(key)&&!"billno".equals(key)&& "A".equals(this.getModel().getValue("billstatus"))&& !((Boolean) this.getModel().getValue("iswrittenoff"))) {
				this.matchSplitSchemeAndSplitPlan();
			}
		}

		// The plan is also re-split when the current scheme lists this key in its dimension map,
		// even if the scheme itself did not change.
		DynamicObject splitScheme = (DynamicObject)m.getValue("splitscheme");
		Map<String,String> dimensions = new HashMap<String, String>();
		if(splitScheme!=null) {
			dimensions = PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(splitScheme.getLong("id"),splitScheme.getDynamicObjectType());
		}
		if(dimensions.get(key) !=null)
		{
			this.splitPlanEntry();
		}
	}

    // Rebuilds the local-currency amounts of every row from the foreign amounts, then sets the
    // header local totals to their sums and re-splits the plan. For included-tax bills the local
    // net amount is the local total minus local tax and adjustment, so the parts add up exactly.
    // Example, quotation "1", rate 7, precision 2, total 1130, tax 130: local total 161.43, tax
    // 18.57, net 142.86. With a direct quote the same row gives 7910.00, 910.00 and 7000.00.
    private void calculateAllLocal(IDataModel model) {
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal priceTaxTotallocal = BigDecimal.ZERO;
        BigDecimal adjustlocalamtTotal = BigDecimal.ZERO;
        boolean includeTax = (boolean) model.getValue("isincludetax");
        int entryRowCount = model.getEntryRowCount("detailentry");
        for (int i = 0; i < entryRowCount; i++) {
            BigDecimal amount = (BigDecimal) model.getValue("e_amount", i);
            BigDecimal tax = (BigDecimal) model.getValue("e_tax", i);
            BigDecimal pricetaxtotal = (BigDecimal) model.getValue("e_pricetaxtotal", i);
            BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
            String quotation = (String) model.getValue("quotation");
            if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                quotation = "0";
            }

            BigDecimal discountAmt = (BigDecimal) model.getValue("discountamount", i);
            // 元素引用属性adjustamount可能不存在
            boolean existProperty = EntityMetadataUtils.isExistProperty(model.getDataEntity(), "adjustamount");
            // The bill type may not define adjustamount; then the adjustment counts as zero and
            // e_adjustlocalamt is not written.
            BigDecimal adjustamount = BigDecimal.ZERO;
            if (existProperty) {
                adjustamount = (BigDecimal) model.getValue("e_adjustamount", i);
            }

            int localPrecision = FinApBillFormHelper.getLocalPrecision(this.getModel());
            BigDecimal e_taxloc;
            BigDecimal discountlocalamt;
            BigDecimal e_adjustlocalamt;
            BigDecimal e_pricetaxtotalbase;
            BigDecimal e_locamt;
            // Quotation "1" divides by the rate with the target precision inside divide; the other
            // branch multiplies and then rounds, both half-up.
            if ("1".equals(quotation)) {
                // 间接标价：除以汇率
                e_taxloc = tax.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                discountlocalamt = discountAmt.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                e_adjustlocalamt = adjustamount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                // Without included tax the net amount is converted directly, and the local total
                // is built as net plus tax plus adjustment.
                if (includeTax) {
                    e_pricetaxtotalbase = pricetaxtotal.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                    e_locamt = e_pricetaxtotalbase.subtract(e_taxloc)
                            .subtract(e_adjustlocalamt).setScale(localPrecision, RoundingMode.HALF_UP);
                } else {
                    e_locamt = amount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                    e_pricetaxtotalbase = e_locamt.add(e_taxloc).add(e_adjustlocalamt)
                            .setScale(localPrecision, RoundingMode.HALF_UP);
                }
            } else { // 直接标价：乘以汇率
                e_taxloc = tax.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                discountlocalamt = discountAmt.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                e_adjustlocalamt = adjustamount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                if (includeTax) {
                    e_pricetaxtotalbase = pricetaxtotal.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                    e_locamt = e_pricetaxtotalbase.subtract(e_taxloc).subtract(e_adjustlocalamt)
                            .setScale(localPrecision, RoundingMode.HALF_UP);
                } else {
                    e_locamt = amount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                    e_pricetaxtotalbase = e_locamt.add(e_taxloc).add(e_adjustlocalamt)
                            .setScale(localPrecision, RoundingMode.HALF_UP);
                }
            }
            model.setValue("e_amountbase", e_locamt, i);
            model.setValue("e_taxlocalamt", e_taxloc, i);
            model.setValue("e_pricetaxtotalbase", e_pricetaxtotalbase, i);
            model.setValue("discountlocalamt", discountlocalamt, i);
            if (existProperty) {
                model.setValue("e_adjustlocalamt", e_adjustlocalamt, i);
            }
            model.setValue("unsettleamtbase", e_pricetaxtotalbase, i);

            taxLocAmt = taxLocAmt.add(e_taxloc);
            localAmt = localAmt.add(e_locamt);
            priceTaxTotallocal = priceTaxTotallocal.add(e_pricetaxtotalbase);
            adjustlocalamtTotal = adjustlocalamtTotal.add(e_adjustlocalamt);
        }
        model.setValue("taxlocamt", taxLocAmt);
        model.setValue("amountbase", localAmt);
        model.setValue("pricetaxtotalbase", priceTaxTotallocal);
        model.setValue("unsettleamountbase", priceTaxTotallocal);
        model.setValue("adjustlocalamt", adjustlocalamtTotal);
        splitPlanEntry();
    }

    // Every plan re-split in this page goes through this method, which hands the
    // PlanRowSplitService instance and the view to BizExtendHelper.
    private void splitPlanEntry() {
        BizExtendHelper.invokePlanRowSplitApExt(PlanRowSplitService.getInstance(), getView());
    }

    // Sets istaxdeduction from the organisation's taxpayer type and the invoice business type (0
    // when none). With no taxpayer type, deduction is on for type 0 or SP00002_S. With taxpayer
    // type "1", it is on for 0, SP00002_S or SP00004_S. Any other taxpayer type, for example "2",
    // turns it off whatever the invoice type.
    private void setTaxDeduction(IDataModel m) {
        DynamicObject apBIll = m.getDataEntity();
        String taxPayerType = apBIll.getString("org.taxpayertype");
        long invoiceBizType = apBIll.getLong("invoicebiztype.id");
        if (StringUtils.isEmpty(taxPayerType)) {//纳税人类型为空
            if (invoiceBizType == 0L || InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizType) {//发票业务类型为空，或者为SP00002_S
                this.getModel().setValue("istaxdeduction", Boolean.TRUE);
            } else {
                this.getModel().setValue("istaxdeduction", Boolean.FALSE);
            }
        } else {
            if ("1".equals(taxPayerType) &&
                    (InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizType
                            || InvoiceBizTypeEnum.SP00004_S.getValue() == invoiceBizType
                            || invoiceBizType == 0)) {//发票业务类型为空
                //纳税人类型为"1"，并且发票业务类型为SP00002_S、SP00004_S或为空
                this.getModel().setValue("istaxdeduction", Boolean.TRUE);
            } else {
                this.getModel().setValue("istaxdeduction", Boolean.FALSE);
            }

        }

    }

    // Clears the suppliers that were linked to the old counterparty: the header receiving supplier
    // and every detail row's invoice and delivery suppliers.
    private void clearAssLinkSupplier() {
        // 表头联动的收款供应商
        this.getModel().setValue("receivingsupplierid", null);
        // 表体联动的开票、交货供应商
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("detailentry");
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                this.getModel().setValue("e_invoicesupplierid", null, i);
                this.getModel().setValue("e_deliversupplierid", null, i);
            }
        }
    }

    private void matchSplitSchemeAndSplitPlan() {
        IDataModel model = getModel();
        DynamicObject finBill = model.getDataEntity(true);
        DynamicObject[] matchSchemes;
        // The candidate schemes are fetched only on the first call of this plugin instance and
        // cached under "matchSchemes". Later calls pick among those same candidates for the bill's
        // current values.
        if (this.splitSchemesCache == null) {// 第一次进入时初始化方案列表
            this.splitSchemesCache = new HashMap<>();
            matchSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBill);
            this.splitSchemesCache.put("matchSchemes", matchSchemes);
        } else {// 从缓存获取拆分方案列表
            matchSchemes = this.splitSchemesCache.get("matchSchemes");
        }
        DynamicObject oldSplitScheme = (DynamicObject) this.getModel().getValue("splitscheme");
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, matchSchemes);
        // The scheme is written in init mode so that case 0 of propertyChanged does not split, and
        // updateView then repaints the field.
        model.beginInit();
        this.getModel().setValue("splitscheme", splitScheme);
        model.endInit();
        this.getView().updateView("splitscheme");
        // The plan is re-split only when the scheme actually changed: empty to set, set to empty,
        // or a different id. The same scheme, or empty both times, leaves the plan alone.
        if (oldSplitScheme == null) {
            if (splitScheme != null) {
                this.splitPlanEntry();
            }
        } else {
            if (splitScheme == null) {
                this.splitPlanEntry();
            } else {
                if (oldSplitScheme.getLong("id") != splitScheme.getLong("id")) {
                    this.splitPlanEntry();
                }
            }
        }
    }

    /**
     * 供应商未启用VMI且单据类型域为"6"时不匹配
     *
     * @param bizType  单据类型域
     * @param asstact  往来户
     * @return 是否匹配
     */
    private boolean isVmi(DynamicObject bizType, DynamicObject asstact) {
        // Returns false only when both arguments are present, the business type's domain is "6"
        // and the supplier's enablevmi is off. Any empty argument returns true.
        boolean isMatch = true;
        if (!ObjectUtils.isEmpty(bizType) && !ObjectUtils.isEmpty(asstact)) {
            String domain = bizType.getString("domain");
            DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi",
                    new QFilter[]{new QFilter("id", "=", asstact.getLong("id"))});
            boolean enableVmi = supplier.getBoolean("enablevmi");
            if (!enableVmi && "6".equals(domain)) {
                isMatch = false;
            }
            return isMatch;
        }
        return isMatch;
    }

    // material changed event
    private void materialChanged(ChangeData[] data) {
        // Copies data from the new material onto the row: farm flag and deductible rate (the
        // material's own rate for farm products, the row's tax rate otherwise), spec, units and
        // tax rate. Clearing the material empties spec, measure unit and base unit but leaves the
        // tax fields.
        int row = data[0].getRowIndex();
        Object propValue = data[0].getNewValue();
        if (propValue != null) {
            DynamicObject material = (DynamicObject) propValue;

            // 是否是农产品
            boolean isFarm = material.getBoolean("farmproducts");
            if (isFarm) {
                BigDecimal deRate = material.getBigDecimal("deductiblerate");
                getModel().setValue("deductiblerate", deRate, row);
                getModel().setValue("e_farmproducts", isFarm, row);
            } else {
                BigDecimal taxrate = (BigDecimal) getModel().getValue("taxrate", row);
                getModel().setValue("deductiblerate", taxrate, row);
                getModel().setValue("e_farmproducts", isFarm, row);
            }
            // 规格型号
            getModel().setValue("spectype", material.getString("modelnum"), row);

            // 基本单位
            if (material.getDynamicObject("baseunit") != null) {
                Object unitID = material.getDynamicObject("baseunit").getPkValue();
                IDataModel model = getModel();
                model.setValue("measureunit", unitID, row);
                model.setValue("e_baseunit", unitID, row);
                // The base unit becomes the measure unit as well, so the conversion rate is 1, and
                // base and unverified base quantities equal the row quantity.
                model.setValue("e_unitconvertrate", BigDecimal.ONE, row);
                model.setValue("e_baseunitqty", model.getValue("quantity", row), row);
                model.setValue("e_unverifybaseqty", model.getValue("e_baseunitqty", row), row);
            }

            // 税率
            if (material.getDynamicObject("taxrate") != null) {
                Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                // The tax rate record is loaded from cache to get its numeric rate, because the
                // material only carries the reference.
                DynamicObject taxRateBase = BusinessDataServiceHelper
                        .loadSingleFromCache(taxrateId, "bd_taxrate");
                BigDecimal e_taxrate = taxRateBase.getBigDecimal("taxrate");
                IDataModel model = getModel();
                model.setValue("taxrateid", taxrateId, row);
                model.setValue("taxrate", e_taxrate, row);
            }
        } else {
            getModel().setValue("spectype", null, row);
            getModel().setValue("measureunit", null, row);
            getModel().setValue("e_baseunit", null, row);
        }
    }

    /**
     * maintain related info when change asstact
     *
     * @param newValue basedata value
     */
    private void asstactChanged(Object newValue) {
        // Fills the fields that depend on the counterparty. relationpay is set from isBizPartner
        // and asstactname from the record. paycond is looked up on bd_supplier by the
        // counterparty's pk and kept only when that bd_paycondition exists, has paybill set and
        // enable equals "1"; every other outcome clears it. Writing paycond runs case 21 of
        // propertyChanged.
        if (newValue == null) {// 往来户为空则清空名称和付款条件
            this.getModel().setValue("asstactname", null);
            this.getModel().setValue("paycond", null);
        } else {// 往来户不为空则 设置付款条件为其默认值
            DynamicObject asstact = (DynamicObject) newValue;
            boolean isBizPartner = this.isBizPartner(asstact);
            getModel().setValue("relationpay", isBizPartner);
            // 设置往来对象名称
            this.getModel().setValue("asstactname", asstact.get("name"));
            DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier", "paycond",
                    new QFilter[]{
                            new QFilter("id", "=", asstact.getPkValue())
                    });
            if (asstactFieldValue == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            // 查询付款条件(付款,启用)
            long paycondId = asstactFieldValue.getLong("paycond");
            if (paycondId == 0L) {
                this.getModel().setValue("paycond", null);
                return;
            }
            DynamicObject paycondition = QueryServiceHelper.queryOne("bd_paycondition", "paybill,enable",
                    new QFilter[]{
                            new QFilter("id", "=", paycondId) // select paybill,enable from bd_paycondition where id = paycondId
                    });
            if (paycondition == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            if (paycondition.getBoolean("paybill") && StringUtils.equals("1", (String) paycondition.get("enable"))) {
                this.getModel().setValue("paycond", paycondId);
            } else {
                this.getModel().setValue("paycond", null);
            }
        }
    }

    /**
     * maintain payment currency when change asstact
     */
    private void setPaymentCurrency() {
        // A supplier with a payment currency gives the bill that currency. Any other counterparty
        // type, or a supplier without one (id 0), falls back to the bill's settlement currency.
        DynamicObject asstact = this.getModel().getDataEntity().getDynamicObject("asstact");
        if (ObjectUtils.isEmpty(asstact)) {
            return;
        }
        String asstactType = asstact.getDataEntityType().getName();
        if (!"bd_supplier".equals(asstactType)) {
            setPaymentCurrencywithCurrency();
            return;
        }
        Object asstactPk = asstact.getPkValue();
        // 查询供应商付款币
        DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier",
                "paymentcurrency",
                new QFilter[]{
                        new QFilter("id", "=",
                                asstactPk)});
        long paymentCurrencyId = asstactFieldValue.getLong("paymentcurrency");
        if (paymentCurrencyId == 0L) {
            setPaymentCurrencywithCurrency();
            return;
        }
        this.getModel().setValue("paymentcurrency", paymentCurrencyId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            // 手工结算
            case "settleinfo_view": {
                // Opens manual settlement for this bill alone in a new tab, passing the org's
                // ap_016 flag and the bill status so that form applies the same status rules, then
                // hides the settlement hint panel.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                List<String> selectPks = new ArrayList<>(64);
                selectPks.add(this.getModel().getValue("id").toString());
                FormShowParameter formShowParameter = new FormShowParameter();
                Map<String, Object> customParams = new HashMap<>();
                formShowParameter.setFormId("ap_handsettle");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter
                        .setCaption(ResManager.loadKDString("手工结算", "ApManualSettlePlugin_1", "fi-ap-formplugin"));
                customParams.put("finapbills", selectPks);
                customParams.put("submitsettle"
                        , SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016"));
                customParams.put("billstatus" , this.getModel().getValue("billstatus"));
                formShowParameter.setCustomParams(customParams);
                this.getView().showForm(formShowParameter);
                // 隐藏结算信息浮点框
                this.getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
                break;
            }
            case "settleinfo_ignore":
                // 隐藏结算信息浮点框
                this.getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
                break;
            // 重复开票提醒跳转查看
            case "sameinfo_view": {
                // 取结果
                Map<Long, List<String>> sameBillInfo = (Map<Long, List<String>>)
                        ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<>(2)
                                , new Object[] { this.getModel().getDataEntity(true) });
                // 没有重复单据时按忽略处理，落到下一分支隐藏浮点框
                if (sameBillInfo != null && !sameBillInfo.isEmpty()) {
                    // 取第一组相同单据的编号
                    List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
                    // 显示多个相同的列表
                    ListShowParameter parameter = new ListShowParameter();
                    // The list shows only the bill numbers of the first group in the service's
                    // result; the checkKey custom parameter goes along to the list page.
                    parameter.setBillFormId("ap_finapbill");
                    // 新页签显示
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 设置过滤条件
                    QFilter qFilter = new QFilter("billno", "in", sameBillNos.get(0));
                    parameter.getListFilterParameter().setFilter(qFilter);
                    // 设置参数
                    parameter.setCustomParam("checkKey", Boolean.TRUE);
                    // 打开列表
                    this.getView().showForm(parameter);
                    // 隐藏重复开票提醒浮点框
                    this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
                    break;
                }
            }
            case "sameinfo_ignore":
                // 隐藏重复开票提醒浮点框
                this.getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
                break;
            case "invasstactinfo_ignore":
                // 隐藏表单内往来单位信息浮点框
                this.getView().setVisible(Boolean.FALSE, new String[]{"invasstactinfoflex"});
                break;
            // 核心单据编号F7
            case "corebillno":
                this.showCoreBillF7();
                break;
            // 往来账号下F7
            case "payeebanknum":
                this.assacctShowF7();
                break;
            default:
                break;
        }
    }

    // The core bill F7 is chosen by the current detail row's core bill type; closedCallBack's
    // coreBill case writes a returned selection into detailentry.
    private void showCoreBillF7() {
        int currrow = this.getModel().getEntryCurrentRowIndex("detailentry");
        String corebilltype = (String) this.getModel().getValue("corebilltype", currrow);
        ArApCorebillHelper.showCoreBillF7(corebilltype, this.getView(),
                this.getPluginName());
    }

    /**
     * 往来账号下F7
     */
    private void assacctShowF7() {
        // For supplier counterparties the bank accounts come from the receiving supplier, which
        // must be chosen first. Other types use the counterparty itself. closedCallBack's
        // assaccount case handles the result.
        String asstactType = (String) this.getModel().getValue("asstacttype");
        DynamicObject basedata = (DynamicObject) this.getModel().getValue("asstact");
        //收款账号选择供应商的银行账号时判断是否已录入收款供应商
        if ("bd_supplier".equals(asstactType)) {
            basedata = (DynamicObject) this.getModel().getValue("receivingsupplierid");
            if (ObjectUtils.isEmpty(basedata)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择收款供应商！", "FinApBillEdit_44", "fi-ap-formplugin"));
                return;
            }
        }
        AsstactHelper.assacctShowF7(basedata, this.getView(),
                this.getPluginName());
    }

    private void setPaymentCurrencywithCurrency() {
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        getModel().setValue("paymentcurrency", currency);
    }

    // The terms date is derived by FinPlanRowService from the whole bill, so it follows bizdate
    // and the other plan inputs.
    private void bizDateChanged() {
        Date termsDate = new FinPlanRowService().getTermsDate(this.getModel().getDataEntity(true));
        this.getModel().setValue("termsdate", termsDate);
    }

    // A cleared terms date does nothing. A set one re-splits the plan and then moves the header
    // due date to the last plan row's date.
    private void termsDateChanged() {
        Date termsDate = (Date) this.getModel().getValue("termsdate");
        if (termsDate != null) {
            splitPlanEntry();
            this.setHeadDueDateByPlanEntryMax();
        }
    }

    /**
     * 根据付款计划行的日期的最大值设置单头的到期日
     */
    private void setHeadDueDateByPlanEntryMax() {
        // The last plan row's due date is used as the maximum, which holds when plan rows are in
        // ascending due-date order.
        DynamicObjectCollection planEntries = this.getModel().getEntryEntity("planentity");
        // 取最后一行的到期日
        Object planEntryMaxDueDate = planEntries.get(planEntries.size() - 1).get("planduedate");
        this.getModel().setValue("duedate", planEntryMaxDueDate);
    }

    /**
     * 计划价税合计变化事件
     */
    private void planpricetaxChanged(BigDecimal oldValue, BigDecimal newValue, int currentindex) {
        // Converts an edited plan amount to local currency with the bill's quotation and local
        // precision, and resets that row's outstanding and unlocked amounts to the new figures.
        // For example, 350 at direct rate 7 gives 2450.00, while quotation "1" gives 50.00; a zero
        // rate uses the multiply path.
        IDataModel model = this.getModel();
        String quotation = (String) model.getValue("quotation");
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        BigDecimal localamount;
        if ("1".equals(quotation)) {
            localamount = newValue.divide(exchangeRate, FinApBillFormHelper.getLocalPrecision(model),
                    RoundingMode.HALF_UP);
        } else {
            localamount = newValue.multiply(exchangeRate).setScale(
                    FinApBillFormHelper.getLocalPrecision(model), RoundingMode.HALF_UP);
        }
        this.getModel().setValue("planpricetaxloc", localamount, currentindex);
        this.getModel().setValue("unplansettlelocamt", localamount, currentindex);
        this.getModel().setValue("unplansettleamt", newValue, currentindex);
        this.getModel().setValue("unplanlockamt", newValue, currentindex);
    }

    /**
     * 重新计算主单
     */
    private void calculateAllRow(IDataModel m) {
        // Recomputes every detail row with its calculator and sets each header total to the sum of
        // the rows' results. uninvoicedamt is summed from the rows' stored values.
        BigDecimal tax = BigDecimal.ZERO, taxlocamt = BigDecimal.ZERO, amount = BigDecimal.ZERO, amountlocal = BigDecimal.ZERO, pricetaxtotal = BigDecimal.ZERO, pricetaxtotallocal = BigDecimal.ZERO, uninvoicedamt = BigDecimal.ZERO;
        BigDecimal adjustamountTotal = BigDecimal.ZERO, adjustlocalamtTotal = BigDecimal.ZERO;
        BigDecimal oldPriceTaxTotal = (BigDecimal)m.getValue("pricetaxtotal");
        int entryRowCount = m.getEntryRowCount("detailentry");
        for (int i = 0; i < entryRowCount; i++) {
            PriceLocalCalculator calculator = buildCalculator(m, i);
            setRowValue(m, calculator, i);
            tax = tax.add(calculator.getTax());
            taxlocamt = taxlocamt.add(calculator.getTaxlocal());
            amount = amount.add(calculator.getAmount());
            amountlocal = amountlocal.add(calculator.getAmountlocal());
            pricetaxtotal = pricetaxtotal.add(calculator.getPricetaxtotal());
            pricetaxtotallocal = pricetaxtotallocal.add(calculator.getPricetaxtotallocal());
            uninvoicedamt = uninvoicedamt.add((BigDecimal)m.getValue("e_uninvoicedamt", i));
            // 税务特征 调整金额
            adjustamountTotal = adjustamountTotal.add(calculator.getAdjustamt());
            adjustlocalamtTotal = adjustlocalamtTotal.add(calculator.getAdjustamtlocal());
        }
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);
        m.setValue("amount", amount);
        m.setValue("unverifyamount", amount);
        m.setValue("amountbase", amountlocal);
        m.setValue("unsettleamount", pricetaxtotal);
        m.setValue("uninvoicedamt", uninvoicedamt);
        m.setValue("pricetaxtotalbase", pricetaxtotallocal);
        m.setValue("unsettleamountbase", pricetaxtotallocal);
        // 税务特征 调整金额
        m.setValue("adjustamount", adjustamountTotal);
        m.setValue("adjustlocalamt", adjustlocalamtTotal);
        // pricetaxtotal is written last. If it changes, propertyChanged case 19 re-splits the
        // plan, so the explicit split below only runs when the total stayed the same. Copied bills
        // instead rebuild their plan with calculatePlan4Copy.
        m.setValue("pricetaxtotal", pricetaxtotal);
        if(isCopyData){
            FinApBillFormHelper.calculatePlan4Copy(m);
        }else{
            if (oldPriceTaxTotal.compareTo(pricetaxtotal) == 0) {
                splitPlanEntry();
            }
        }
    }

    /**
     * 重新计算分录本币数值
     */
    private void calculateRow(IDataModel m, int index, String changekey, Object oldValue) {
        // Updates the header by difference: new header value = header − old row value +
        // recalculated row value. For example, header amount 500 and a row going from 100 to 120
        // gives 520. Rows just copied count their old values as zero, so their whole amounts are
        // added.
        BigDecimal oldEntryTax = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_tax", index);
        BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryAmount = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_amount", index);
        BigDecimal oldEntryAmountLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_amountbase", index);
        BigDecimal oldEntryPriceTaxTotal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_pricetaxtotal", index);
        BigDecimal oldEntryPriceTaxTotalLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_pricetaxtotalbase", index);
        BigDecimal oldEntryUnInvoicedAmt = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_uninvoicedamt", index);
        // 税务特征 调整金额
        BigDecimal oldEntryAdjustAmount = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_adjustamount", index);
        BigDecimal oldEntryAdjustAmountLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_adjustlocalamt", index);

        // For an edited e_amount or e_pricetaxtotal the model already holds the new value, so the
        // passed old value is what gets subtracted.
        if ("e_amount".equals(changekey)) {
            oldEntryAmount = (BigDecimal)oldValue;
        }
        if ("e_pricetaxtotal".equals(changekey)) {
            oldEntryPriceTaxTotal = (BigDecimal)oldValue;
        }

        PriceLocalCalculator calculator = buildCalculator(m, index);
        setRowValue(m, calculator, index);

        m.setValue("tax", ((BigDecimal)m.getValue("tax")).subtract(oldEntryTax).add(calculator.getTax()));
        m.setValue("taxlocamt", ((BigDecimal)m.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add(calculator.getTaxlocal()));
        BigDecimal amount =
            ((BigDecimal)m.getValue("amount")).subtract(oldEntryAmount).add(calculator.getAmount());
        m.setValue("amountbase", ((BigDecimal)m.getValue("amountbase")).subtract(oldEntryAmountLocal)
            .add(calculator.getAmountlocal()));
        m.setValue("amount", amount);
        m.setValue("unverifyamount", amount);
        BigDecimal pricetaxtotal = ((BigDecimal)m.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal)
            .add(calculator.getPricetaxtotal());
        m.setValue("unsettleamount", pricetaxtotal);
        /*
         * 调整金额
         */
        m.setValue("adjustamount",
            ((BigDecimal)m.getValue("adjustamount")).subtract(oldEntryAdjustAmount).add(calculator.getAdjustamt()));
        m.setValue("adjustlocalamt", ((BigDecimal)m.getValue("adjustlocalamt")).subtract(oldEntryAdjustAmountLocal)
            .add(calculator.getAdjustamtlocal()));

        BigDecimal uninvoicedamt = (((BigDecimal)m.getValue("uninvoicedamt")).subtract(oldEntryUnInvoicedAmt))
            .add((BigDecimal)m.getValue("e_uninvoicedamt", index));
        m.setValue("uninvoicedamt", uninvoicedamt);
        BigDecimal pricetaxtotalbase =
            ((BigDecimal)m.getValue("pricetaxtotalbase")).subtract(oldEntryPriceTaxTotalLocal)
                .add(calculator.getPricetaxtotallocal());
        m.setValue("pricetaxtotalbase", pricetaxtotalbase);
        m.setValue("unsettleamountbase", pricetaxtotalbase);

        m.setValue("pricetaxtotal", pricetaxtotal);

    }

    private void ifFxCalculate(IDataModel m, int index, String key, BigDecimal oldvalue, BeforeFieldPostBackEvent e) {
        // Keeps the typed amount and derives the others from it. When called from
        // beforeFieldPostBack, the model still has the old value and the event carries the new
        // one. When called from propertyChanged, the event is null and the model already has the
        // new value.
        if (EmptyUtils.isEmpty(oldvalue)) {
            oldvalue = BigDecimal.ZERO;
        }
        // 事件带有非空新值时，改动的字段取新值
        boolean flag = e != null && EmptyUtils.isNotEmpty(e.getValue());
        // The changed field is read from the event when it has a non-empty value; all other fields
        // come from the model.
        BigDecimal e_tax = flag && "e_tax".equals(key) ? new BigDecimal(e.getValue().toString())
            : (BigDecimal)m.getValue("e_tax", index);
        BigDecimal e_amount = flag && "e_amount".equals(key) ? new BigDecimal(e.getValue().toString())
            : (BigDecimal)m.getValue("e_amount", index);
        BigDecimal e_pricetaxtotal = flag && "e_pricetaxtotal".equals(key) ? new BigDecimal(e.getValue().toString())
            : (BigDecimal)m.getValue("e_pricetaxtotal", index);

        // 税务特征 调整金额
        BigDecimal e_adjustamount = (BigDecimal)m.getValue("e_adjustamount", index);

        // The edited field's old value comes from the caller; the fields not edited still hold
        // their pre-recalculation values in the model, so those values serve as the old ones.
        BigDecimal oldEntryTax = "e_tax".equals(key) ? oldvalue : e_tax;
        BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryAmount = "e_amount".equals(key) ? oldvalue : e_amount;
        // 税务特征 调整金额
        BigDecimal oldEntryAdjustamount = "e_adjustamount".equals(key) ? oldvalue : e_adjustamount;
        BigDecimal oldEntryPriceTaxTotal = "e_pricetaxtotal".equals(key) ? oldvalue : e_pricetaxtotal;

        BigDecimal oldEntryAmountLocal = (BigDecimal)m.getValue("e_amountbase", index);
        BigDecimal oldEntryPriceTaxTotalLocal = (BigDecimal)m.getValue("e_pricetaxtotalbase", index);
        BigDecimal oldEntryUnInvoicedAmt = (BigDecimal)m.getValue("e_uninvoicedamt", index);
        // 税务特征 调整金额
        BigDecimal oldEntryAdjustlocalamt = (BigDecimal)m.getValue("e_adjustlocalamt", index);

        BigDecimal exrate = (BigDecimal)m.getValue("exchangerate");
        String quotation = (String)m.getValue("quotation");
        if ("1".equals(quotation) && exrate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        // Local amounts round to the base currency's precision, with 2 as the fallback when no
        // base currency is set.
        int pricision = 2;
        DynamicObject localcurrency = (DynamicObject)getModel().getValue("basecurrency");
        if (!ObjectUtils.isEmpty(localcurrency)) {
            pricision = localcurrency.getInt("amtprecision");
        }

        FxCalculator fxCalculator;
        final String billTypeNo = ((DynamicObject)m.getValue("billtypeid")).getString("number");
        final String srcBillType = (String) m.getValue("sourcebilltype");
        // For borrowing bills with a source type, the calculator always gets the same flag pattern
        // (false, false, false, true), whichever field changed. Otherwise the four flags say which
        // of tax, amount, price-tax total or adjustment was edited.
        if ("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType)){
            fxCalculator = new FxCalculator(e_tax, e_amount, e_pricetaxtotal, e_adjustamount,
                    (Boolean)m.getValue("isfx"), (Boolean)m.getValue("isfxpricetaxtotal"), false, false, false, true);
        }else{
            fxCalculator = new FxCalculator(e_tax, e_amount, e_pricetaxtotal, e_adjustamount,
                    (Boolean)m.getValue("isfx"), (Boolean)m.getValue("isfxpricetaxtotal"), "e_tax".equals(key),
                    "e_amount".equals(key), "e_pricetaxtotal".equals(key), "e_adjustamount".equals(key));
        }
        FXPriceLocalCalculator calculator =
            new FXPriceLocalCalculator(fxCalculator, exrate, pricision, quotation);
        calculator.calculate();
        // Sourced borrowing bills skip the tolerance check. For other bills, a result outside
        // tolerance cancels the post-back when there is one, repaints the field and reports the
        // 1-based row number.
        if(!checkAmountRange(calculator,index) && !("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType)) ){
            if (EmptyUtils.isNotEmpty(e)) {
                e.setCancel(true);
            }
            getView().updateView(key, index);
            getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行，调整金额超出微调容差范围，请重新修改",
                "FinApBillEdit_23", "fi-ar-formplugin", new Object[0]), index + 1));
            return;
        }
        // Tax and local tax are written in init mode so that case 6 does not run ifFxCalculate
        // again, then repainted by hand.
        m.beginInit();
        m.setValue("e_tax", calculator.getTax(), index);
        m.setValue("e_taxlocalamt", calculator.getTaxLocal(), index);
        m.endInit();
        getView().updateView("e_tax", index);
        getView().updateView("e_taxlocalamt", index);

        // 调整金额本币
        m.setValue("e_adjustlocalamt", calculator.getAdjustamtlocal(), index);
        assigendEntryAmount(m, index, calculator.getAmount(), calculator.getAmountLocal(),
            calculator.getPricetaxtotal(), calculator.getPriceTaxTotalLocal());

        // 取赋值后的分录最新值
        BigDecimal newEntryTax = (BigDecimal)m.getValue("e_tax", index);
        // The header is updated from the values now stored on the row, by the same subtract-old,
        // add-new rule as calculateRow.
        BigDecimal e_taxlocalamt = (BigDecimal)m.getValue("e_taxlocalamt", index);
        BigDecimal newEntryAmount = (BigDecimal)m.getValue("e_amount", index);

        BigDecimal entryTax = ((BigDecimal)m.getValue("tax")).subtract(oldEntryTax).add(newEntryTax);
        m.setValue("tax", entryTax);
        BigDecimal taxlocamt =
            ((BigDecimal)m.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add(e_taxlocalamt);
        m.setValue("taxlocamt", taxlocamt);
        BigDecimal amount = ((BigDecimal)m.getValue("amount")).subtract(oldEntryAmount).add(newEntryAmount);
        m.setValue("amount", amount);
        m.setValue("unverifyamount", amount);
        m.setValue("amountbase", ((BigDecimal)m.getValue("amountbase")).subtract(oldEntryAmountLocal)
            .add(calculator.getAmountLocal()));
        BigDecimal entrypricetaxtotaltmp =
            ((BigDecimal)m.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal).add(calculator.getPricetaxtotal());
        m.setValue("unsettleamount", entrypricetaxtotaltmp);

        // For ap_invoice sources assigendEntryAmount sets the row's uninvoiced amount to zero, and
        // the header uninvoicedamt is left unchanged here.
        if (!"ap_invoice".equals(m.getValue("sourcebilltype"))) {
            BigDecimal uninvoicedamt = (((BigDecimal)m.getValue("uninvoicedamt")).subtract(oldEntryUnInvoicedAmt))
                .add((BigDecimal)m.getValue("e_uninvoicedamt", index));
            m.setValue("uninvoicedamt", uninvoicedamt);
        }

        BigDecimal entrypricetaxtotalbasetmp =
            ((BigDecimal)m.getValue("pricetaxtotalbase")).subtract(oldEntryPriceTaxTotalLocal)
                .add(calculator.getPriceTaxTotalLocal());
        m.setValue("pricetaxtotalbase", entrypricetaxtotalbasetmp);
        m.setValue("unsettleamountbase", entrypricetaxtotalbasetmp);

        m.setValue("pricetaxtotal", entrypricetaxtotaltmp);
        BigDecimal adjustamount =
            ((BigDecimal)m.getValue("adjustamount")).subtract(oldEntryAdjustamount).add(calculator.getAdjustamt());
        m.setValue("adjustamount", adjustamount);
        BigDecimal adjustlocalamt = ((BigDecimal)m.getValue("adjustlocalamt")).subtract(oldEntryAdjustlocalamt)
            .add(calculator.getAdjustamtlocal());
        m.setValue("adjustlocalamt", adjustlocalamt);
    }

    /**
     * 检查微调后的金额与按分录重新计算的金额之差是否在容差范围内
     */
    private boolean checkAmountRange(FXPriceLocalCalculator fxCalculator,int index) {
        // Checked only when org parameter ap_022 is on. The tolerance comes from ap022_condition,
        // or 0 when absent. The adjusted results are compared with a plain recalculation from
        // price and quantity, and any absolute difference in tax, amount or price-tax total above
        // the tolerance fails. For example, with tolerance 0.05 a tax difference of 0.03 passes
        // and an amount difference of 0.06 fails.
        boolean result = true;
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        boolean isCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_022");
        if (!isCheck) {
            return result;
        }
        BigDecimal fxCondition = BigDecimal.ZERO;
        Object apoo103Condtion =
            kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap022_condition");
        if (apoo103Condtion != null) {
            fxCondition = new BigDecimal(String.valueOf(apoo103Condtion));
        }

        PriceLocalCalculator primaryCalculator = buildCalculator(getModel(),index);
        BigDecimal fxTax = fxCalculator.getTax();
        BigDecimal taxTmp = primaryCalculator.getTax();
        // 计算税额计算的差额
        BigDecimal tax_range = fxTax.subtract(taxTmp).abs();
        BigDecimal fxAmount = fxCalculator.getAmount();
        BigDecimal amountTmp = primaryCalculator.getAmount();
        // 计算无税金额计算的差额
        BigDecimal amount_range = fxAmount.subtract(amountTmp).abs();

        BigDecimal fxPriceTaxTotal = fxCalculator.getPricetaxtotal();
        BigDecimal priceTaxTotalTmp = primaryCalculator.getPricetaxtotal();
        // 计算价税合计计算的差额
        BigDecimal priceTaxTotal_range = fxPriceTaxTotal.subtract(priceTaxTotalTmp).abs();

        // compareTo below 0 means the tolerance is smaller than the difference; a difference
        // exactly equal to the tolerance passes.
        if (fxCondition.compareTo(tax_range) < 0 || fxCondition.compareTo(amount_range) < 0
            || fxCondition.compareTo(priceTaxTotal_range) < 0) {
            result = false;
        }
        return result;
    }

    /**
     * 分录行计算器
     */
    protected PriceLocalCalculator buildCalculator(IDataModel m, int index) {
        // Builds and runs the row calculator from the header flags isincludetax and ispricetotal,
        // and each of the four combinations matches exactly one branch: tax-included unit price,
        // net unit price, net total, or tax-included total as the driving value. Amounts round to
        // the settlement currency precision (default 2), and the local conversion uses the
        // helper's local precision and the quotation, with a zero rate falling back to "0".
        boolean isincludetax = (Boolean)m.getValue("isincludetax");
        boolean isIspricetotal = (Boolean)m.getValue("ispricetotal");

        BigDecimal quantity = (BigDecimal)m.getValue("quantity", index);
        BigDecimal taxrate = (BigDecimal)m.getValue("taxrate", index);
        String discountmode = (String)m.getValue("discountmode", index);
        BigDecimal discountrate = (BigDecimal)m.getValue("discountrate", index);
        BigDecimal exchangerate = (BigDecimal)m.getValue("exchangerate");
        String rateopt = (String)m.getValue("quotation");
        if ("1".equals(rateopt) && exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            rateopt = "0";
        }
        BigDecimal discamt = (BigDecimal)m.getValue("discountamount", index);
        // 税务特征 调整金额
        boolean isExistsAdjustamount = EntityMetadataUtils.isExistProperty(m.getDataEntity(), "adjustamount");
        BigDecimal adjustamount = BigDecimal.ZERO;
        if(isExistsAdjustamount) {
            adjustamount = (BigDecimal)m.getValue("e_adjustamount", index);
        }
        int pricision = 2;

        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            pricision = currency.getInt("amtprecision");
        }
        int localroundpre = FinApBillFormHelper.getLocalPrecision(getModel());

        IPriceCalculate priceCalculator = null;
        if (isincludetax && !isIspricetotal) {
            BigDecimal pricetax = (BigDecimal)m.getValue("pricetax", index);
            priceCalculator =
                new TaxUnitPriceCalculator(quantity, pricetax, taxrate, discountmode, discountrate, pricision, adjustamount,
                    discamt);
        } else if (!isincludetax && !isIspricetotal) {
            BigDecimal price = (BigDecimal)m.getValue("price", index);
            priceCalculator = new UnitPriceCalculator(quantity, price, taxrate, discountmode, discountrate, pricision, adjustamount,
                discamt);
        } else if (!isincludetax && isIspricetotal) {
            BigDecimal amout = (BigDecimal)m.getValue("e_amount", index);
            priceCalculator =
                new PriceTotalCalculator(quantity, amout, taxrate, discountmode, discountrate, pricision, adjustamount, discamt);
        } else if (isincludetax && isIspricetotal) {
            BigDecimal pricetaxtotal = (BigDecimal)m.getValue("e_pricetaxtotal", index);
            priceCalculator = new PriceTaxTotalCalculator(quantity, pricetaxtotal, taxrate, discountmode,
                discountrate, pricision, adjustamount, discamt);
        }

        PriceLocalCalculator calculator =
            new PriceLocalCalculator(priceCalculator, exchangerate, localroundpre, rateopt);

        calculator.calculate();

        return calculator;
    }

    /**
     * 为单据体字段赋值
     */
    protected void setRowValue(IDataModel m, PriceLocalCalculator calculator, int index) {
        // price, pricetax, e_tax and discountamount are written in init mode because each has a
        // propertyChanged case that would recalculate the row again; the grid is repainted by hand
        // afterwards.
        m.beginInit();
        m.setValue("price", calculator.getUnitprice(), index);
        m.setValue("pricetax", calculator.getTaxunitprice(), index);
        m.setValue("e_tax", calculator.getTax(), index);
        m.setValue("discountamount", calculator.getDiscountamount(), index);
        m.endInit();

        getView().updateView("price", index);
        getView().updateView("pricetax", index);
        getView().updateView("e_tax", index);
        getView().updateView("discountamount", index);

        // The actual prices, local tax and local discount have no handlers in propertyChanged, so
        // they are written normally before the amounts go through assigendEntryAmount.
        m.setValue("actprice", calculator.getActunitprice(), index);
        m.setValue("actpricetax", calculator.getActtaxunitprice(), index);
        m.setValue("e_taxlocalamt", calculator.getTaxlocal(), index);
        m.setValue("discountlocalamt", calculator.getDiscountamountlocal(), index);

        boolean isExistsAdjustamount = EntityMetadataUtils.isExistProperty(m.getDataEntity(), "adjustamount");
        if(isExistsAdjustamount) {
            // 调整金额本币
            m.setValue("e_adjustlocalamt", calculator.getAdjustamtlocal(), index);
        }

        assigendEntryAmount(m, index, calculator.getAmount(), calculator.getAmountlocal(),
            calculator.getPricetaxtotal(), calculator.getPricetaxtotallocal());
    }

@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("viewsettle".equals(key)) {
			ViewsettleHelper.itemClick(evt, getModel(), this.getView(), false);
		} else if ("viewver".equals(key)) {
			ViewverHelper.itemClick(evt, getModel(), this.getView(), false);
		} else if ("editsettingsinbulk".equals(key)) {
			EditInBulkService editInBulkService = new EditInBulkService(getView(), this.getPluginName());
			editInBulkService.showEditSettingsInBulk();
		}else if ("editinbulk".equals(key)) {
			// 批量修改
			boolean includeTax = (boolean) this.getModel().getValue("isincludetax");
			if (includeTax) {
				// 如果单据是含税，则可以进行批量修改
				EditInBulkService editInBulkService = new EditInBulkService(getView(), this.getPluginName());
				editInBulkService.showEditInBulk();
			}
		} else if ("tblwriteoff".equals(key)) {
			long id = this.getModel().getDataEntity().getLong("id");
			String billno = this.getModel().getDataEntity().getString("billno");
			Long orgPk = (Long) this.getModel().getDataEntity().getDynamicObject("org").getPkValue();
			// Write-off first has to pass WriteoffVerify. With org parameter ap_034 on, any
			// ap_settlerecord with this bill number and settlerelation appaysettle blocks it.
			CheckResult result = WriteoffVerify.check(new Object[]{id});
			if (!result.isIspass()) {
				this.getView().showErrorNotification(result.getMessage());
				return;
			}
			
			// ap_034：存在应付付款结算时不允许冲销
			boolean cantBeWrittenoff = SystemParameterHelper.getParameterBoolean(orgPk, "ap_034");
			if (cantBeWrittenoff) {
				QFilter qfilter = new QFilter("billno", "in", billno);
				qfilter.and("settlerelation", "=", "appaysettle");
				DynamicObjectCollection queryRes = QueryServiceHelper.query("ap_settlerecord", 
						"billno,settlerelation", qfilter.toArray());
				if (!ObjectUtils.isEmpty(queryRes)) {
					this.getView().showTipNotification(ResManager.loadKDString("%s存在应付付款结算，不允许冲销，如需冲销请关闭配置工具-系统参数-应付-已付款不能冲销参数。",
							"FinApBillEdit_39", "fi-ap-formplugin", billno));
					return;
				}
			}
			
			DynamicObject finApBill = this.getModel().getDataEntity();
			Object finPk = finApBill.getPkValue();
			Map<String, Set<String>> settleBillNumberMap = WriteOffHelper.getSettleBillNumberMap(new Object[]{finPk});
			boolean isWarn = FinApBillHelper.getUsedInvBillnos(new Object[]{finPk});
			boolean isPushPrem = FinapPremHelper.isPushPremiumBill(new Object[]{finPk});
            boolean isPushOtherFinAr = FinApBillHelper.isPushOtherFinAr(finApBill, this.getModel().getEntryEntity("detailentry"));
            // With no premium push, no released invoices, no settlement partners and no downstream
            // receivable, write-off goes straight ahead or asks once for transfer-pay or premium
            // bills. Any of those conditions instead opens the operation confirm form with
            // numbered warnings.
            if (!isPushPrem && !isWarn && settleBillNumberMap.size() <= 0 && !isPushOtherFinAr) {
                if (finApBill.getBoolean("istanspay")) {
					getView().showConfirm(ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？",
							"FinApBillEdit_30", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("writeoff"));
                } else if (FinapPremHelper.isPushPremiumBill(new Object[]{finPk})) {
					getView().showConfirm(ResManager.loadKDString("财务应付单已转出质保金，冲销操作会同时冲销质保金，是否继续？",
							"FinApBillEdit_12", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("writeoff"));
				} else {
					this.getView().invokeOperation("writeoff");
				}
			} else {
				// Each warning takes the next number from i, so i ends at one more than the number
				// of warnings.
				StringBuilder title = new StringBuilder();
				String title1 = "";
				int i = 1;
				if (isPushPrem) {
					String warnPrem = ResManager.loadKDString("%s. 因该单据已转出质保金，冲销后会同时冲销质保金。",
                            "FinApBillEdit_12", "fi-ap-formplugin", i);
					title.append(warnPrem);
					i++;
				}
				if (isWarn) {
					String warnMsg = ResManager.loadKDString(
							"%s. 因存在发票状态正常或为空的发票，冲销会自动释放这些发票。",
							"FinApBillEdit_43", "fi-ap-formplugin", i);
					title.append('\n').append(warnMsg);
					i++;
				}
				if (settleBillNumberMap.size() > 0) {
					String warnTitle = ResManager.loadKDString(
							"%s. 因该单据与以下单据进行过结算，冲销会释放双方的可结算额度，且重新入账系统不会对其自动结算",
							"FinApBillEdit_34", "fi-ap-formplugin", i);
					title1 = ResManager.loadKDString(
						"请务必关注被释放的单据，并及时对重新入账的应付单进行结算，避免重复支付。",
						"FinApBillEdit_35", "fi-ap-formplugin");
					title.append('\n').append(warnTitle);
					i++;
				}
                if (isPushOtherFinAr) {
                    String warnTitle = ResManager.loadKDString(
                            "%s. 下游已存在其他应收，应付冲销不会同步冲销应收，请手工处理下游单据。",
                            "FinApBillEdit_45", "fi-ap-formplugin", i);
                    title.append('\n').append(warnTitle);
                    i++;
                }

				String warn = title.toString();
				// i equal to 2 means a single warning, and its leading number is removed.
				if (i == 2) {
					//只有一条提示时去掉序号“1.”
					warn = warn.replace("1.", "");
				}
				// The confirm form lists the settlement partners; closedCallBack's
				// operationConfirm case continues the write-off.
				List<String> msgs = WriteOffHelper.getOperationConfirmMessage(settleBillNumberMap,false);
				OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this);
				

				String warnTitle = ResManager.loadKDString(
				"确认要冲销?",
				"FinApBillEdit_33", "fi-ap-formplugin");
				operationConfirmHelper.openOperationConfirm(warn,title1,
						warnTitle,msgs,false);

			}
		}else if ("handsettle".equals(key)) {
			// ap_016
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
			// With ap_016 on, manual settlement is allowed for submitted ("B") or audited ("C")
			// bills; with it off, only for audited ones. The rows' unlocked amounts must not all
			// be zero, and the bill must not be fully settled.
			boolean submitSettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
			String billStatus = (String) this.getModel().getValue("billstatus");
			if (submitSettle) {
				if (!("B".equals(billStatus)||"C".equals(billStatus))) {
					this.getView().showTipNotification(ResManager.loadKDString("只有已提交或已审核态的单据允许进行手工结算。", "FinApBillList_48",
							"fi-ap-formplugin", new Object[0]));
					return;
				}
			}else {
				if (!"C".equals(billStatus)) {
					this.getView().showTipNotification(ResManager.loadKDString("只有已审核态的单据允许进行手工结算。", "FinApBillList_49",
							"fi-ap-formplugin", new Object[0]));
					return;
				}
			}
			// 未锁定金额不全部为0且未完全结算时才允许手工结算
			BigDecimal unlockamtTotal = BigDecimal.ZERO;
			DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("detailentry");
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				unlockamtTotal = unlockamtTotal.add(dynamicObject.getBigDecimal("unlockamt"));
			}
			// The unlocked amounts of all detail rows are summed; a zero sum means nothing is left
			// to settle.
			if (("settled".equals(this.getModel().getValue("settlestatus"))
					|| unlockamtTotal.compareTo(BigDecimal.ZERO) == 0)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("未锁定金额不全部为0并且未完全结算的数据才允许手工结算！", "FinApBillList_43", "fi-ap-formplugin", new Object[0]), 18000);
				return;
			}

			List<String> selectPks = new ArrayList<String>(64);
			selectPks.add(this.getModel().getValue("id").toString());

			if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap", "ap_handsettle", "47150e89000000ac")) {
				String message = ResManager.loadKDString("您没有%s应付手工结算的查看权限！", "FinApBillList_1", "fi-ap-formplugin",
						org.getLocaleString("name").getLocaleValue());
				this.getView().showErrorNotification(message);
				return;
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			Map<String, Object> customParams = new HashMap<String, Object>();
			formShowParameter.setFormId("ap_handsettle");
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setCaption(ResManager.loadKDString("手工结算","ApManualSettlePlugin_1","fi-ap-formplugin",new Object[] {}));
			customParams.put("finapbills", selectPks);
			customParams.put("submitsettle", submitSettle);
			customParams.put("billstatus", billStatus);
			formShowParameter.setCustomParams(customParams);
			this.getView().showForm(formShowParameter);
		}

		// Total adjustments need the adjustment permission. When the first row has a material,
		// rows mixing farm and non-farm products are refused: a set size above 1 means both flag
		// values occur. Passing both checks opens the adjust dialog.
		if ("buckle".equals(key) || "rebate".equals(key) || "adjustinv".equals(key) || "overdue".equals(key)) {
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");

            if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), "ap", "ap_finapbill", "0A3J+YT5CUD4")) {
                String message = String.format(ResManager.loadKDString("无“财务应付单”的“借贷项调整”权限，请联系管理员。", "FinApBillEdit_27", "fi-ap-formplugin", new Object[0]));
				this.getView().showErrorNotification(message);
				return;
			}
            DynamicObjectCollection detailentry = this.getModel().getEntryEntity("detailentry");
            Object firstMaterial = detailentry.get(0).get("material");
            if (firstMaterial != null) {
                Set<Boolean> farmproductsSet = detailentry.stream().map(row -> {
                    return row.getBoolean("material.farmproducts");
                }).collect(Collectors.toSet());
                if (farmproductsSet.size() > 1) {
                    String message = String.format(ResManager.loadKDString("农产品和非农产品同时存在时，不允许总额调整。", "FinApBillEdit_28", "fi-ap-formplugin", new Object[0]));
                    this.getView().showErrorNotification(message);
                    return;
                }
            }
			this.adiustShowForm(key);
		}else if ("buckleentry".equals(key) || "rebateentry".equals(key) || "adjustinventry".equals(key)
				|| "overdueentry".equals(key)) {
			// The per-row variants strip "entry" from the key, so for example "buckleentry" runs
			// billmodify with adjusttype "buckle".
			OperateOption option = OperateOption.create();
			option.setVariableValue("adjusttype", key.replace("entry", ""));
			this.getView().invokeOperation("billmodify", option);
		}
		if ("totaldiscount".equals(key)) {
			this.discountShowForm();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String id = event.getActionId();
		Object returnData = event.getReturnData();
		switch (id) {
		// Bulk edit results are written back to their source rows, the page cache records that
		// bulk edit ran, and allocations are recalculated before the whole view is repainted.
		case "editinbulk": {
			Map<String, Object> returnMap = (Map<String, Object>) returnData;
			if (ObjectUtils.isEmpty(returnMap)) {
				return;
			}
			DynamicObjectCollection returnEntrys = (DynamicObjectCollection) returnMap.get("entrys");
			Map<String, List<Integer>> srcEntryRowMap = (Map<String, List<Integer>>) returnMap.get("srcEntryRowMap");
			ApEditInBulkService editInBulkService = new ApEditInBulkService(getView(), this.getPluginName());
			editInBulkService.returnParent(returnEntrys, srcEntryRowMap);
			this.getPageCache().put("iseditinbulk", "true");
			calculateAllocationDetail();
			this.getView().updateView();
			break;
		}
		case "assaccount":
			closeassaccountF7(returnData);
			break;
		case "coreBill":
			ArApCorebillHelper.closeCoreBillF7(this.getModel(), "detailentry", returnData);
			this.getView().updateView("detailentry");
			break;
		case "refresh":
			this.getView().invokeOperation("refresh");
			break;
		case "ap_totaladjust":
            // 总额调整弹框的回调
            Map<String, Map<String, Object>> resultMap = (Map<String, Map<String, Object>>) returnData;
            // The adjust dialog's results go into operation variables for billmodify; extension
            // fields with null values are skipped, and other values are passed as strings.
            OperateOption option = OperateOption.create();
            if (resultMap != null) {
                Map<String, Object> adjustMap = resultMap.get("resultMap");
                option.setVariableValue("adjusttotalamt", adjustMap.get("adjusttotalamt").toString());
                option.setVariableValue("adjusttotaltaxamt", adjustMap.get("adjusttotaltaxamt").toString());
                option.setVariableValue("adjusttype", adjustMap.get("adjusttype").toString());

                Map<String, Object> extFiledsMap = resultMap.get("extFiledsMap");
                if (extFiledsMap != null && extFiledsMap.size() > 0) {
                    for (Map.Entry<String, Object> entry : extFiledsMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value == null) {
                            continue;
                        }
                        option.setVariableValue(key, value.toString());
                    }
                }
                this.getView().invokeOperation("billmodify", option);
            }
			break;
		case "ap_totaldiscount":
			Map<String, Object> discountMap = (Map<String, Object>) returnData;
			if (EmptyUtils.isNotEmpty(discountMap)) {
				this.setEntryDiscountAmt(discountMap);
			}
			break;
		// Any non-null return from the confirm form counts as a yes; transfer-pay bills still need
		// one more confirmation before write-off.
		case "operationConfirm":
			if(event.getReturnData()!=null) {
				DynamicObject finApBill = this.getModel().getDataEntity();
				if (finApBill.getBoolean("istanspay")) {
					getView().showConfirm(ResManager.loadKDString("转付业务的财务应付单，冲销操作不可逆，是否继续？",
							"FinApBillEdit_30", "fi-ap-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("writeoff"));
				} else {
					this.getView().invokeOperation("writeoff");
				}
			}
			break;
          default:
            break;
		}
	}

	// Spreads a total discount over the eligible rows: not gifts, and a non-zero row total on a
	// non-zero bill total. Each share is discount × (row total / bill total, to 10 places),
	// rounded to the currency precision. For example, 100 over three equal rows gives 33.33 each;
	// the 0.01 left over goes to the last eligible row, giving 33.34.
	private void setEntryDiscountAmt(Map<String, Object> discountMap) {
		DynamicObject finBill = this.getModel().getDataEntity();
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("detailentry");
		Integer scale = finBill.getInt("currency.amtprecision");
		
		if (entrys != null && entrys.size() > 0) {
			BigDecimal discountAmt = new BigDecimal(discountMap.get("discountamount").toString());
			BigDecimal totalAmt = finBill.getBigDecimal("pricetaxtotal");
			BigDecimal discountTotalAmt = BigDecimal.ZERO;
			// 记录非赠品行的最后一行index
			int notPresentLastRow = 0;
			// isDirection stays true until the running sum reaches the target magnitude. The row
			// where that happens takes the exact remainder, and every later row gets zero. For
			// example, with discount 10 over two equal rows, row 2 gets 10 − 10 + 5 = 5.
			boolean isDirection = true;
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				boolean isPresent = entry.getBoolean("ispresent");
				BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
				if (!isPresent && e_pricetaxtotal.compareTo(BigDecimal.ZERO) != 0
						&& totalAmt.compareTo(BigDecimal.ZERO) != 0) {
					// Mode, rate and amount are written in init mode to keep cases 12, 13 and 14
					// from firing. calculateRow then folds the row into the header with changekey
					// discountamount, so its oldValue argument is not used.
					this.getModel().beginInit();
					this.getModel().setValue("discountrate", BigDecimal.ZERO, i);
					this.getModel().setValue("discountmode", "TOTAL", i);
					notPresentLastRow = i;

					BigDecimal proportion = e_pricetaxtotal.divide(totalAmt, 10, RoundingMode.HALF_UP);
					BigDecimal entryDiscountAmt = discountAmt.multiply(proportion).setScale(scale,
							RoundingMode.HALF_UP);
					this.getModel().setValue("discountamount", entryDiscountAmt, i);

					discountTotalAmt = discountTotalAmt.add(entryDiscountAmt);
					if (!isDirection) {
						this.getModel().setValue("discountamount", BigDecimal.ZERO, i);
					}
					if(isDirection && discountTotalAmt.abs().compareTo(discountAmt.abs()) >= 0) {
						this.getModel().setValue("discountamount", discountAmt.subtract(discountTotalAmt).add(entryDiscountAmt), i);
						isDirection = false;
					}
					this.getModel().endInit();
					this.calculateRow(this.getModel(), i, "discountamount", this.getModel().getValue("discountamount", i));
				}
			}
			// 尾差
			BigDecimal balanceAmt = discountAmt.subtract(discountTotalAmt);
			// The leftover is added to the last eligible row only when the target was never
			// reached; when it was reached, the row that reached it already absorbed the
			// remainder.
			if (isDirection && balanceAmt.compareTo(BigDecimal.ZERO) != 0
					&& totalAmt.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal notPresentLastRowAmt = (BigDecimal) this.getModel().getValue("discountamount",
						notPresentLastRow);
				this.getModel().beginInit();
				this.getModel().setValue("discountamount", notPresentLastRowAmt.add(balanceAmt),
						notPresentLastRow);
				this.getModel().endInit();
				this.calculateRow(this.getModel(), notPresentLastRow, "discountamount",
						this.getModel().getValue("discountamount", notPresentLastRow));
			}
			// 拆分付款计划
			splitPlanEntry();
			
			// Allocation details depend on the new row amounts, so they are recalculated after the
			// plan is re-split.
			calculateAllocationDetail();
		}

		this.getView().updateView("fs_amountinfo");
		this.getView().updateView("detailentry");
		this.getView().updateView("planentity");
		this.getView().updateView("allocationentry");
	}

    /** 字段变更事件 **/
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent event) {
        super.beforeFieldPostBack(event);
        Control source = (Control) event.getSource();
        // 获得字段标识key；
        String key = source.getKey();
        // Runs before a typed value reaches the model, so a check here can cancel the edit before
        // any propertyChanged handler runs. Only detail-row edits (row index other than -1) are
        // checked.
        Object value = event.getValue();
        int rowIndex = event.getRowIndex();
        if (rowIndex == -1) {
            // 表头字段不处理
        } else {
            IDataModel model = this.getModel();
            Object oldValue = model.getValue(key, rowIndex);
            boolean isFXPriceTotal = (boolean) model.getValue("isfxpricetaxtotal");
            boolean isFX = (boolean) model.getValue("isfx");
            boolean isPriceTotal = (boolean) model.getValue("ispricetotal");
            switch (key) {
                case "discountrate":
                    if (null != value && !value.toString().trim().isEmpty()) {
                        verifDiscount(new BigDecimal(value.toString().trim()), rowIndex, event);
                    }
                    break;
                case "currency":
                case "exratetable":
                case "exratedate":
                    verifHeadNull(value, key, event);
                    break;
                case "e_pricetaxtotal":
                case "e_amount":
                case "e_tax":
                case "e_adjustamount":
                    // In the two foreign-amount entry modes the recalculation happens here, using
                    // the event value, so the tolerance check can cancel the edit. Other modes
                    // recalculate after the write in propertyChanged.
                    if (isFXPriceTotal || isFX) {
                        ifFxCalculate(model, rowIndex, key, (BigDecimal) oldValue, event);
                    }
                    break;
                case "ispresent":
                    if (null != value) {
                        boolean isPresent = Boolean.parseBoolean(value.toString());
                        // A gift row would get a 100 percent discount, from which price-total
                        // bills cannot back-calculate a price, so setting it on such bills is
                        // refused.
                        if (isPriceTotal && isPresent) {
                            this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改",
                                    "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                            event.setCancel(true);
                        }
                    }
                    break;
                // Quantity may not be cleared or set to zero. When the payment property is
                // amount-based it must be exactly 1 or −1. Each refusal restores the old value in
                // the view and cancels the edit.
                case "quantity": {
                    if (null == value) {
                        FormServiceHelper.recoverOldValue(getView(), "quantity", oldValue, rowIndex);
                        event.setCancel(true);
                        return;
                    }
                    DynamicObject payproperty = (DynamicObject) model.getValue("payproperty");
                    if (payproperty != null && payproperty.getBoolean("isbasedonamt")) {
                        if (ArApHelper.getBigDecimal(value).abs().compareTo(BigDecimal.ONE) != 0) {
                            FormServiceHelper.recoverOldValue(getView(), "quantity", oldValue, rowIndex);
                            event.setCancel(true);
                            getView().showTipNotification(ResManager.loadKDString("金额基准业务，数量应为1或-1！",
                                    "FinApBillEdit_14", "fi-ap-formplugin", new Object[0]));
                            break;
                        }
                    }
                    if (BigDecimal.ZERO.compareTo(ArApHelper.getBigDecimal(value)) == 0) {
                        FormServiceHelper.recoverOldValue(getView(), "quantity", oldValue, rowIndex);
                        event.setCancel(true);
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // 汇率和币别不为空校验
    private void verifHeadNull(Object value, String key, BeforeFieldPostBackEvent event) {
        // Clearing currency, exchange table or exchange date is cancelled and the field repainted
        // with its current value.
        if (null == value) {
            // 值被置空时取消本次变更并还原
            event.setCancel(true);
            getView().updateView(key);
        }
    }

    // 重算计划应付日期
    private void calculatePlanDuedate() {
        // Sorts the plan rows computed by FinApBillFormHelper by due date. When their count
        // matches the plan entries, each entry gets its row's date and the header due date takes
        // the last one. Otherwise only plan row 0 is set, to the header due date.
        List<PlanRow> planRows = FinApBillFormHelper.calculatePlanRow(getModel());
        int planEntrySize = getModel().getEntryRowCount("planentity");
        if (planEntrySize == 0) {
            // 直接退出了
            return;
        }
        if (planEntrySize > 1) {
            planRows.sort(
                    (o1, o2) -> {
                        if (o1.getDueDate() == null || o2.getDueDate() == null) {
                            // 到底比不了
                            return -1;
                        }
                        return o1.getDueDate().compareTo(o2.getDueDate());
                    }
            );
        }
        if (planRows.size() == planEntrySize) {
            // 退化计划行跟当前有效行一致
            for (int i = 0; i < planEntrySize; i++) {
                PlanRow planRow = planRows.get(i);
                getModel().setValue("planduedate", planRow.getDueDate(), i);
            }
            getModel().setValue("duedate", planRows.get(planRows.size() - 1).getDueDate());
        } else {
            // 退化计划行跟当前有效行不一致,
            getModel().setValue("planduedate", getModel().getValue("duedate"), 0);
        }
    }

    /**
     * 折扣率录入校验
     * 1.非负数
     * 2.折扣方式为折扣率时,小于100
     *
     * @param value    折扣额或折扣率的值
     * @param rowIndex 当前所在的行号
     * @param event    BeforeFieldPostBackEvent对象，用于取消本次操作
     */
    private void verifDiscount(BigDecimal value, int rowIndex, BeforeFieldPostBackEvent event) {
        // Discount rates may not be negative. In PERCENT mode they may not exceed 100, and exactly
        // 100 is refused on price-total bills because the unit price could not be back-calculated.
        // Each refusal cancels the edit and repaints the field.
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showMessage(ResManager.loadKDString("录入的数字不能为负数",
                    "FinApBillEdit_4", "fi-ap-formplugin", new Object[0]));
            event.setCancel(true);
            this.getView().updateView("discountrate", rowIndex);
        } else {
            // 当折扣方式为折扣率时,最大录入不能超过100
            if (DiscountModeEnum.PERCENT.getValue().equals(getModel().getValue("discountmode"))) {
                if (value.compareTo(new BigDecimal(100)) == 0 && (boolean) getModel().getValue("ispricetotal")) {
                    this.getView().showMessage(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改",
                            "FinApBillEdit_25", "fi-ap-formplugin", new Object[0]));
                    event.setCancel(true);
                    this.getView().updateView("discountrate", rowIndex);
                } else if (value.compareTo(new BigDecimal(100)) > 0) {
                    this.getView().showMessage(ResManager.loadKDString("录入的数字不能超过100",
                            "FinApBillEdit_5", "fi-ap-formplugin", new Object[0]));
                    event.setCancel(true);
                    this.getView().updateView("discountrate", rowIndex);
                }
            }
        }
    }

    /**
     * 往来户账户F7返回后,收款账户信息的处理
     */
    private void closeassaccountF7(Object returnData) {
        // Takes the first selected row of the account F7. For customers and suppliers the account
        // and bank come from the bank entry whose pk matches the selected entry key. For bos_user
        // they come from the er_payeer record, and for any other type from the bd_accountbanks
        // record.
        String assacttype = getModel().getValue("asstacttype").toString();
        ListSelectedRowCollection returnColl = (ListSelectedRowCollection) returnData;
        if (!ObjectUtils.isEmpty(returnColl)) {
            ListSelectedRow rowInfo = returnColl.get(0);
            Object entryKey = rowInfo.getEntryPrimaryKeyValue();
            Object pk = rowInfo.getPrimaryKeyValue();
            if (assacttype.equals("bd_customer") || assacttype.equals("bd_supplier")) {
                // 往来户为客户或供应商时,取选中的银行分录
                DynamicObject cutstomer = BusinessDataServiceHelper.loadSingleFromCache(pk, assacttype, "bankaccount,accountname,bank,name,entry_bank");
                DynamicObjectCollection bankEntry = cutstomer.getDynamicObjectCollection("entry_bank");
                for (DynamicObject row : bankEntry) {
                    if (row.getPkValue().equals(entryKey)) {
                        getModel().setValue("payeebanknum", row.getString("bankaccount"));
                        getModel().setValue("bebank", row.getLong("bank.id"));
                        break;
                    }
                }
            } else if (assacttype.equals("bos_user")) {
                // 往来户为员工时代码逻辑
                DynamicObject payeerInfo = BusinessDataServiceHelper.loadSingleFromCache(pk, "er_payeer", "id,payerbank,payeraccount");
                if (!ObjectUtils.isEmpty(payeerInfo)) {
                    getModel().setValue("payeebanknum", payeerInfo.getString("payeraccount"));
                    getModel().setValue("bebank", payeerInfo.getDynamicObject("payerbank").getPkValue());
                }
            } else {
                // 其他往来户类型时取银行账户
                DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountbanks", "id,bankaccountnumber,bank.id,bank.bebank");
                if (!ObjectUtils.isEmpty(account)) {
                    getModel().setValue("payeebanknum", account.getString("bankaccountnumber"));
                    getModel().setValue("bebank", account.getDynamicObject("bank.bebank").getPkValue());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ((Object) op instanceof Push || (Object) op instanceof PushAndSave) {
            Long pkValue = (Long) this.getModel().getDataEntity().getLong("id");
            Set<Long> billIds = new HashSet<>(1);
            billIds.add(pkValue);
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0018", null, new Object[]{billIds});
        }
        String key = op.getOperateKey();
        // Push to payment apply, and plain push, are blocked while the supplier is on payment
        // hold.
        if ("pushpayapply".equals(key) || "push".equals(key)) {
            checkPayhold(key, args);
        }
        // 账单修改
        if (Objects.equals("billmodify", key)) {
            // billmodify must pass BillmodifyVerify; save, submit and submit-and-new instead have
            // to pass the plan total check.
            CheckResult result = BillmodifyVerify.check(getModel().getDataEntity().getLong("id"));
            if (!result.isIspass()) {
                args.setCancel(true);
                getView().showErrorNotification(result.getMessage());
            }
        } else if ((Object) op instanceof Save || (Object) op instanceof Submit || (Object) op instanceof SubmitAndNew) {
            checkAmount(args);
        }
        // Row copy needs exactly one selected row, and refuses rows whose 100 percent discount
        // cannot be back-calculated on price-total bills. Setting isCopyEntryRow here makes
        // afterAddRow add the copy's full amounts to the header, and afterAddRow clears it
        // afterwards. splitrow sets the same flag.
        if ("copyentryrow".equals(key)) {
            EntryGrid grid = this.getControl("detailentry");
            int length = grid.getSelectRows().length;
            if (length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行分录复制。",
                        "EntryCopyMsg_0", "fi-ap-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else {
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("detailentry");
                boolean isPriceTotal = (boolean) getModel().getValue("ispricetotal");
                String discountType = (String) getModel().getValue("discountmode", entryCurrentRowIndex);

                BigDecimal discountRate = (BigDecimal) getModel().getValue("discountrate", entryCurrentRowIndex);
                if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0) {
                    // 折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改
                    this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改",
                            "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            isCopyEntryRow = true;
        }
        if ("splitrow".equals(key)) {
            isCopyEntryRow = true;
        }
        if ("writeoff".equals(key)) {
        }
    }

    // Only unsettled bills are checked. The plan amounts must add up exactly to the header
    // price-tax total, otherwise the operation is cancelled. For example, 600 + 500 against 1100
    // passes, and 600 + 400 is refused. On success the plan's local amounts are re-balanced.
    private void checkAmount(BeforeDoOperationEventArgs args) {
        String settlestatus = (String) getModel().getValue("settlestatus");
        if (!"unsettle".equals(settlestatus)) {
            // 只有未结算的才校验
            return;
        }
        BigDecimal sumpricetax = (BigDecimal) getModel().getValue("pricetaxtotal");
        BigDecimal pricetax = BigDecimal.ZERO;
        int count = getModel().getEntryRowCount("planentity");
        Object source = args.getSource();
        String operte = ResManager.loadKDString("提交", "FinApBillEdit_6", "fi-ap-formplugin", new Object[0]);
        if (source instanceof Save) {
            operte = ResManager.loadKDString("保存", "FinApBillEdit_7", "fi-ap-formplugin", new Object[0]);
        }
        for (int i = 0; i < count; i++) {
            pricetax = pricetax.add((BigDecimal) getModel().getValue("planpricetax", i));
        }
        if (sumpricetax.compareTo(pricetax) != 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("付款计划应付金额合计与整单应付金额一致才能%s，请修改后重试",
                            "FinApBillEdit_8", "fi-ap-formplugin", new Object[]{operte}));
            args.setCancel(true);
            return;
        } else {
            rePlanEntryLocalAmt();
        }
    }

    /**
     * 重算付款计划分录金额
     * 最后一条记录为：整单金额减去前面记录金额总和。
     */
    @Deprecated
    public void reCalcPlanAmt() {
        // Only draft bills change. A single plan row takes the header totals outright. With
        // several rows, the last one takes header total minus the earlier rows; for example, head
        // 1000 with two rows of 333.33 leaves 333.34.
        String billstatus = (String) getModel().getValue("billstatus");
        if (!"A".equals(billstatus)) {
            return;
        }
        int planentityRowCount = getModel().getEntryRowCount("planentity");
        BigDecimal headPricetax = (BigDecimal) getModel().getValue("pricetaxtotal");
        BigDecimal headPricetaxloc = (BigDecimal) getModel().getValue("pricetaxtotalbase");
        BigDecimal planPricetax = BigDecimal.ZERO;
        BigDecimal planPricetaxloc = BigDecimal.ZERO;
        if (planentityRowCount == 1) {
            getModel().setValue("planpricetaxloc", headPricetaxloc, 0);
            getModel().setValue("unplansettlelocamt", headPricetaxloc, 0);
            getModel().setValue("unplansettleamt", headPricetax, 0);
            getModel().setValue("unplanlockamt", headPricetax, 0);
        }
        if (planentityRowCount > 1) {
            int endRowNumber = planentityRowCount - 1;
            for (int i = 0; i < endRowNumber; i++) {
                planPricetax = planPricetax.add((BigDecimal) getModel().getValue("planpricetax", i));
                planPricetaxloc = planPricetaxloc.add((BigDecimal) getModel().getValue("planpricetaxloc", i));
            }
            BigDecimal endRowPlanPricetax = headPricetax.subtract(planPricetax);
            BigDecimal endRowPlanPricetaxloc = headPricetaxloc.subtract(planPricetaxloc);
            getModel().setValue("planpricetaxloc", endRowPlanPricetaxloc, endRowNumber);
            getModel().setValue("unplanlockamt", endRowPlanPricetax, endRowNumber);
            getModel().setValue("unplansettleamt", endRowPlanPricetax, endRowNumber);
            getModel().setValue("unplansettlelocamt", endRowPlanPricetaxloc, endRowNumber);
        }
    }

    // 重算付款计划行本位币,最后一行取整单本位币金额减去前面各行之和
    private void rePlanEntryLocalAmt() {
        // Same balancing as reCalcPlanAmt but for local amounts only: the last plan row takes
        // pricetaxtotalbase minus the earlier rows' local amounts, so rounding differences end up
        // in that row.
        String billstatus = (String) getModel().getValue("billstatus");
        if (!"A".equals(billstatus)) {
            return;
        }
        int planentityRowCount = getModel().getEntryRowCount("planentity");
        BigDecimal headPricetaxloc = (BigDecimal) getModel().getValue("pricetaxtotalbase");
        BigDecimal planPricetaxloc = BigDecimal.ZERO;
        if (planentityRowCount == 1) {
            getModel().setValue("planpricetaxloc", headPricetaxloc, 0);
            getModel().setValue("unplansettlelocamt", headPricetaxloc, 0);
        }
        if (planentityRowCount > 1) {
            int endRowNumber = planentityRowCount - 1;
            for (int i = 0; i < endRowNumber; i++) {
                planPricetaxloc = planPricetaxloc.add((BigDecimal) getModel().getValue("planpricetaxloc", i));
            }
            BigDecimal endRowPlanPricetaxloc = headPricetaxloc.subtract(planPricetaxloc);
            getModel().setValue("planpricetaxloc", endRowPlanPricetaxloc, endRowNumber);
            getModel().setValue("unplansettlelocamt", endRowPlanPricetaxloc, endRowNumber);
        }
    }

    /**
     * 单据操作后,刷新
     *
     * @param args 操作事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Refreshes the page after operations. Status-changing operations rebuild the toolbar and,
        // when successful, recheck the settlement hint. Transfer-pay and transfer-all open modal
        // forms that refresh on close. Audit replaces the default message with its own. Save and
        // submit also re-run the duplicate-bill check.
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("submit".equals(key) || "unsubmit".equals(key) || "save".equals(key) || "unaudit".equals(key) || "audit".equals(key)) {
            this.fillToolBar();
            if (operationResult.isSuccess()) {
                //联查预付核销预警
                paySettleWarn();
            }
        }
        if ("transpay".equals(key) && operationResult.isSuccess()) {
            //打开付款单转单界面
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("transferpaybill");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("pkIds", operationResult.getSuccessPkIds());
            CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
            fsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(fsp);
        }
        if ("transferall".equals(key) && operationResult.isSuccess()) {
            //调用核销转单界面
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ap_transferall");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("pkIds", operationResult.getSuccessPkIds());
            showParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
            this.getView().showForm(showParameter);
        }
        if ("unaudit".equals(key)) {
            // 反审核后刷新
            getView().invokeOperation("refresh");
        }
        if ("audit".equals(key)) {
            // 审核
            if (operationResult.isSuccess()) {
                //提示消息
                if ("invoice_is_null".equals(operationResult.getMessage())) {
                    // "invoice_is_null" in the operation result selects the message about updated
                    // invoice deduction flags; setShowMessage(false) then stops the framework from
                    // showing its own message as well.
                    getView().showSuccessNotification(ResManager.loadKDString("审核成功，并根据应付单是否可抵扣进项税更新了收票单进项税抵扣标识。",
                            "FinApBillEdit_17", "fi-ap-formplugin", new Object[0]));
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("审核成功。",
                            "FinApBillEdit_18", "fi-ap-formplugin", new Object[0]));
                }
                operationResult.setShowMessage(false);
            }
            getView().invokeOperation("refresh");
        }
        if ("assign".equals(key) && operationResult.isSuccess()
                && "finbill_update_taxdeduction".equals(operationResult.getMessage())) {
            getView().showSuccessNotification(ResManager.loadKDString("已根据组织的纳税资质和发票类别更新发票的可抵扣标识，请注意。",
                    "FinApBillEdit_19", "fi-ap-formplugin", new Object[0]));
            operationResult.setShowMessage(false);
        }

        if ("antiassign".equals(key) || "assign".equals(key)) {
            // 分配或反分配后刷新
            getView().invokeOperation("refresh");
        }
        if ("unsubmit".equals(key)) {
            // 撤销后刷新
            getView().invokeOperation("refresh");
        }

        // The allocation entry is repainted after save or submit whatever the result, and the page
        // is refreshed only on success.
        if (Arrays.asList(new String[]{"save", "submit"}).contains(key)) {
            // 刷新分摊分录
            getView().updateView("allocationentry");
            if (operationResult.isSuccess()) {
                //提交、保存成功后刷新
                getView().invokeOperation("refresh");
            }
        }
        getView().setVisible(Boolean.FALSE, new String[]{"sameinfoflex"});
        if ("submit".equals(key) || "save".equals(key)) {
            // 取同单据中的异常数据
            Map<String, List<String>> sameBillInfo = (Map<String, List<String>>) ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0023",
                    new HashMap<>(2), new Object[]{getModel().getDataEntity(true)});
            //同单据超额提醒
            sameBillWarn(sameBillInfo);
        }
        //设置按钮可见性
        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(), getView());
    }

	private void fillToolBar() {
		// Hides all managed buttons first, so each state below starts from the same baseline;
		// onlyExit, set for an uninitialised org, leaves them all hidden.
		getView().setVisible(Boolean.FALSE,
				"bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_del", "bar_audit", "bar_unaudit",
				"bar_track", "bar_generatevoucher", "bar_assign", "bar_antiassign", "bar_adjust", "bar_collect");

		if (onlyExit) {
			return;
		}

		getView().setVisible(Boolean.TRUE, "bar_new", "bar_track", "bar_collect");
		getView().setEnable(Boolean.TRUE, "bar_audit");

		String billStatus = getModel().getDataEntity().getString("billstatus");
		// Draft bills show edit buttons and hide settle. Submitted bills show audit and assign,
		// and with ap_016 on they show settle but hide push-type buttons. Audited bills show
		// follow-up operations with audit disabled. Written-off and period bills hide a few more
		// buttons at the end.
		if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
			getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_del", "bar_submitandnew");
			getView().setVisible(Boolean.FALSE, "bar_settle");
			getView().setEnable(Boolean.TRUE, "bar_submit");
		} else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
			getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit", "bar_assign", "bar_audit", "bar_antiassign");
			getView().setEnable(Boolean.FALSE, "bar_submit");
			boolean isPeriod = (Boolean) getModel().getValue("isperiod");
			if (isPeriod) {
				getView().setVisible(Boolean.FALSE, "bar_audit");
			}
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			boolean submitsettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
			if (submitsettle) {
				getView().setVisible(Boolean.TRUE, "bar_settle");
				getView().setVisible(Boolean.FALSE, "payapply", "push", "tblwriteoff", "liquidate", "transferpay", "transferall");
			}
		} else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
			getView().setVisible(Boolean.TRUE, "bar_assign", "bar_antiassign", "bar_adjust", "bar_generatevoucher",
					"bar_audit", "bar_track", "bar_unaudit", "bar_settle", "payapply", "push", "tblwriteoff",
					"liquidate", "transferpay", "transferall");
			getView().setEnable(Boolean.FALSE, "bar_audit");
			boolean isPeriod = (Boolean) getModel().getValue("isperiod");
			if (isPeriod) {
				getView().setVisible(Boolean.FALSE, "bar_new");
			}

		}
		if ((Boolean)getModel().getValue("iswrittenoff")) {
			getView().setVisible(false, "bar_submit", "bar_unaudit", "bar_submitandnew");
		}
		if ((Boolean)getModel().getValue("isperiod")) {
			getView().setVisible(false, "bar_assign");
		}
	}

	// Import events are passed to a helper created once per page with the model and page cache;
	// after import the helper goes through BizExtendHelper.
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
		BizExtendHelper.afterImportDataApExt(e, getImportHelper(), getModel());
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		IFormView view = this.getView();
		String callBackID = e.getCallBackId();
		boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
		// 核销校验
		if (Objects.equals(callBackID, "writeoff") && isOK) {
			view.invokeOperation("writeoff");
			// 修改业务类型
		} else if ("biztype".equals(callBackID)) {
			// Confirming the business type change may clear the supplier when isVmi fails, then
			// clears the detail rows and recalculates all totals. Cancelling restores the old
			// business type in init mode, so case 34 does not ask again.
			if (isOK) {
				// 判断业务关联更改业务类型保存后是否清空往来户
				String type = (String) this.getModel().getValue("asstacttype");
				if ("bd_supplier".equals(type)) {
					DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
					DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
					if (!isVmi(bizType, supplier)) {
						getModel().setValue("asstact", null);
					}
				}
				clearEntry();
				calculateAllRow(this.getModel());
			} else {
				// 取消时恢复原业务类型
				String biztypeId = getPageCache().get("OLDBIZTYPEID");
				if (StringUtils.isNotEmpty(biztypeId)) {
					getModel().beginInit();
					this.getModel().setValue("biztype", Long.parseLong(biztypeId));
					getModel().endInit();
					this.getView().updateView("biztype");
				}
			}
			// The stored old business type is removed whatever the answer, so it cannot leak into
			// a later change.
			getPageCache().remove("OLDBIZTYPEID");
			// 操作前校验确认后继续执行操作
		} else if (Objects.equals(callBackID, "opcheck") && isOK) {
			// The custom value carries the operation key; the ignoreCheck flag lets the re-invoked
			// operation skip the check once in beforeDoOperation, and the non-standard run is
			// logged.
			String operateKey = e.getCustomVaule();
			getPageCache().put("ignoreCheck", "true");
			view.invokeOperation(operateKey);
			Object billNo = getModel().getValue("billno");
			LogUtil.addOpLog("ap_finapbill", billNo, operateKey, "billnos："+billNo+"execute non-standard operations："+operateKey, true);
		} else if (Objects.equals(callBackID, "isClearInvEntry") && isOK) {
			// 清空发票明细，已关联发票的行走删除服务
			Set<Long> delRowIds = new HashSet<>(64);
			DynamicObjectCollection invEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("inventry");
			// The loop walks backwards, so removing a row does not shift the rows still to be
			// visited. Rows without an invoice number are removed locally; the others are
			// collected by invid for the delete service.
			for (int i = invEntry.size() - 1; i >= 0; --i) {
				DynamicObject invRow = invEntry.get(i);
				if (ObjectUtils.isEmpty(invRow.getString("i_billno"))) {
					invEntry.remove(i);
				} else {
					delRowIds.add(invRow.getLong("invid"));
				}
			}

			// With only local removals the grid is repainted. Otherwise ApDeleteInvEntryService
			// deletes the linked rows and the page is refreshed.
			if (delRowIds.isEmpty()) {
				this.getView().updateView("inventry");
			} else {
				ApInvDeleteParam delParam = new ApInvDeleteParam();
				delParam.setByView(true);
				delParam.setDelRowIds(delRowIds);
				ApDeleteInvEntryService deleteInvEntryService = new ApDeleteInvEntryService();
				deleteInvEntryService.initDelParam(delParam);
				deleteInvEntryService.delApInvEntrys(new DynamicObject[]{this.getModel().getDataEntity(true)});
				this.getView().invokeOperation("refresh");
			}

			// The new counterparty id passed through the confirm is loaded with the current
			// counterparty type and set, so case 28 runs again, this time without the invoice row
			// check.
			String asstactId = e.getCustomVaule();
			Object asstactType = this.getModel().getValue("asstacttype");
			DynamicObject asstact = null;
			if (!ObjectUtils.isEmpty(asstactType)) {
				asstact = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(asstactId), String.valueOf(asstactType));
			}
			this.getModel().setValue("asstact", asstact);
		}
	}

	/**
	 * 清空明细分录及其子分录，并新增一行空明细
	 */
	private void clearEntry() {
		// Sub-entries are deleted before their parent rows, and one empty detail row is added so
		// the bill is not left without rows.
		this.getModel().deleteEntryData("subentryentity");
		this.getModel().deleteEntryData("detailentry");
		this.getModel().createNewEntryRow("detailentry");
	}

	protected void paySettleWarn() {
		// Decides whether to show the settlement hint. With ap_016 off, only audited ("C") bills
		// are checked; with it on, submitted ("B") and audited bills are. A bill whose rows have
		// no unlocked amount shows nothing.
		this.getView().setVisible(Boolean.FALSE, new String[]{"settleinfoflex"});
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		boolean submitSettle = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_016");
		String billStatus = (String)this.getModel().getValue("billstatus");
		if (!submitSettle || "B".equals(billStatus) || "C".equals(billStatus)) {
			if (submitSettle || "C".equals(billStatus)) {
				BigDecimal unLockAmt = BigDecimal.ZERO;
				DynamicObjectCollection detailEntries = this.getModel().getEntryEntity("detailentry");
				Iterator detailIterator = detailEntries.iterator();

				while(detailIterator.hasNext()) {
					DynamicObject detailEntry = (DynamicObject)detailIterator.next();
					unLockAmt = unLockAmt.add(detailEntry.getBigDecimal("unlockamt"));
				}

				if (unLockAmt.compareTo(BigDecimal.ZERO) == 0) {
					return;
				}

				DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
				Object asstacttype = this.getModel().getValue("asstacttype");
				DynamicObject asstact = (DynamicObject)this.getModel().getValue("asstact");
				if (asstact == null) {
					this.getView().showErrorNotification(ResManager.loadKDString("\u5355\u636e\u4e2d\u5f80\u6765\u6237\u5df2\u4e0d\u5b58\u5728\u3002", "FinApBillEdit_1", "fi-ap-formplugin", new Object[0]));
					return;
				}

				// All base-data ids sharing the counterparty's master id are matched, so payments
				// recorded against any of those records count.
				List<Long> baseDataIds = BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid"));
				// Payment bills must be in status D, F or I, use a partial-payment type, have the
				// same payee and currency, and still have entries with unsettled and unlocked
				// amounts in this org; extensions may add conditions.
				QFilter payFilter = new QFilter("entry.settleorg", "=", org.getPkValue());
				payFilter.and("billstatus", "in", new String[]{"D", "F", "I"}).and("paymenttype.ispartpayment", "=", true).and("itempayeetype", "=", asstacttype).and("itempayee", "in", baseDataIds).and("currency", "=", currency.getPkValue()).and("entry.e_unsettledamt", "<>", 0).and("entry.e_unlockamt", "<>", 0);
				QFilter extPayFilter = BizExtendHelper.addFinapPaySettleWarnFilter(this.getModel(), "cas_paybill");
				if (extPayFilter != null) {
					payFilter.and(extPayFilter);
				}

				DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,settleorg,e_payableamt,e_unsettledamt", new QFilter[]{payFilter});
				// Paid bills must be audited, partial-payment, same payee and currency, in this
				// org, with unsettled amounts.
				QFilter paidFilter = new QFilter("org", "=", org.getPkValue());
				paidFilter.and("billstatus", "=", "C").and("billstatus", "=", "C").and("paymenttype.ispartpayment", "=", true).and("payeetype", "=", asstacttype).and("payee", "in", baseDataIds).and("currency", "=", currency.getPkValue()).and("entry.e_unsettledamt", "<>", 0);
				QFilter extPaidFilter = BizExtendHelper.addFinapPaySettleWarnFilter(this.getModel(), "ap_paidbill");
				if (extPaidFilter != null) {
					paidFilter.and(extPaidFilter);
				}

				DynamicObject[] paidBills = BusinessDataServiceHelper.load("ap_paidbill", "id,e_actamt,e_unsettledamt", new QFilter[]{paidFilter});
				if (!ObjectUtils.isEmpty(payBills) || !ObjectUtils.isEmpty(paidBills)) {
					this.getView().setVisible(Boolean.TRUE, new String[]{"settleinfoflex"});
					int count = payBills.length + paidBills.length;
					BigDecimal payableAmt = BigDecimal.ZERO;
					BigDecimal unsettleAmt = BigDecimal.ZERO;
					DynamicObject[] bills = payBills;
					int billCount = payBills.length;

					DynamicObjectCollection entries;
					DynamicObject settleOrg;
					for(int i = 0; i < billCount; ++i) {
						DynamicObject payBill = bills[i];
						entries = payBill.getDynamicObjectCollection("entry");
						Iterator payEntryIterator = entries.iterator();

						while(payEntryIterator.hasNext()) {
							DynamicObject entry = (DynamicObject)payEntryIterator.next();
							settleOrg = entry.getDynamicObject("settleorg");
							// Payment bill entries add to the settleable amount only when their
							// settlement org is this org, while their payable amount is always
							// added; paid bill entries add both.
							if (settleOrg != null && org.getLong("id") == settleOrg.getLong("id")) {
								unsettleAmt = unsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
							}

							payableAmt = payableAmt.add(entry.getBigDecimal("e_payableamt"));
						}
					}

					bills = paidBills;
					billCount = paidBills.length;

					for(int j = 0; j < billCount; ++j) {
						DynamicObject paidBill = bills[j];
						entries = paidBill.getDynamicObjectCollection("entry");
						Iterator paidEntryIterator = entries.iterator();

						while(paidEntryIterator.hasNext()) {
							DynamicObject entry = (DynamicObject)paidEntryIterator.next();
							payableAmt = payableAmt.add(entry.getBigDecimal("e_actamt"));
							unsettleAmt = unsettleAmt.add(entry.getBigDecimal("e_unsettledamt"));
						}
					}

					// The sums are rounded to the settlement currency precision before being
					// formatted into the label together with the number of bills found.
					payableAmt = payableAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
					unsettleAmt = unsettleAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
					String msg = String.format(ResManager.loadKDString("\u5df2\u4e3a\u60a8\u7b5b\u9009\u51fa\u80fd\u591f\u4e0e\u672c\u5355\u7ed3\u7b97\u7684\u4ed8\u6b3e\u5355%1$s\u7b14\uff0c\u5e94\u4ed8\u91d1\u989d\u5171\u8ba1\uff1a%2$s\uff0c\u53ef\u7ed3\u7b97\u91d1\u989d\uff1a%3$s\u3002", "FinApBillEdit_13", "fi-ap-formplugin", new Object[0]), count, payableAmt, unsettleAmt);
					Label label = (Label)this.getView().getControl("settleinfo_labelap");
					label.setText(msg);
				}
			}
		}
	}

	private FinApBillImportHelper getImportHelper() {
		if (importHelper == null) {
			importHelper = new FinApBillImportHelper(getModel(), getPageCache());
		}
		return importHelper;
	}

	// Opens the total adjustment dialog as a modal with the settlement currency, adjustment type
	// and bill id; its result returns to closedCallBack's ap_totaladjust case, which runs
	// billmodify.
	public void adiustShowForm(String key) {
		FormShowParameter formShowParameter = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<>(8);
		formShowParameter.setFormId("ap_totaladjust");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");// 结算币别
		customParams.put("currency", currency.getPkValue());// 结算币别
		customParams.put("adjusttype", key);
		customParams.put("pkValue", this.getModel().getValue("id"));
		formShowParameter.setCustomParams(customParams);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "ap_totaladjust"));
		this.getView().showForm(formShowParameter);
	}

	// The total discount dialog needs a settlement currency; without one only a tip is shown, and
	// the dialog's result reaches setEntryDiscountAmt through closedCallBack.
	private void discountShowForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("ap_totaldiscount");
		Map<String, Object> customParams = new HashMap<>(8);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");// 结算币别
		if (ObjectUtils.isEmpty(currency)) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u5f55\u5165\u7ed3\u7b97\u5e01\u522b\u3002", "FinApBillEdit_46", "fi-ap-formplugin", new Object[0]));
		} else {
			customParams.put("currency", currency.getPkValue());// 结算币别
			formShowParameter.setCustomParams(customParams);
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "ap_totaldiscount"));
			this.getView().showForm(formShowParameter);
		}
	}

	// Only the first group of matching bill numbers is shown in the label; an empty or null result
	// leaves the panel as it was.
	private void sameBillWarn(Map<String, List<String>> sameBillInfo) {
		if (sameBillInfo != null && !sameBillInfo.isEmpty()) {
			this.getView().setVisible(Boolean.TRUE, new String[]{"sameinfoflex"});
			List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
			Label label = (Label)this.getView().getControl("sameinfo_labelap");
			String message = ResManager.loadKDString("\u91cd\u590d\u4ed8\u6b3e\u98ce\u9669\u63d0\u9192\uff1a", "FinApBillEdit_31", "fi-ap-formplugin", new Object[0]);
			label.setText(message.concat(ExecCtrlHelper.getSameBillMessage(sameBillNos.get(0), false)));
		}
	}

	// Only supplier counterparties are checked: a supplier with payhold set blocks the push, and
	// the message names the bill number, the supplier and the operation label picked from the key.
	private void checkPayhold(String key, BeforeDoOperationEventArgs args) {
		String operateKey = ResManager.loadKDString("\u4ed8\u6b3e\u7533\u8bf7", "FinApBillEdit_38", "fi-ap-formplugin", new Object[0]);
		String errorMessageTemplate = ResManager.loadKDString("\u5355\u636e\u7f16\u53f7%1$s\uff1a\u7ed3\u7b97\u4f9b\u5e94\u5546\u201c%2$s\u201d\u5df2\u4ed8\u6b3e\u51bb\u7ed3\uff0c\u4e0d\u5141\u8bb8\u4e0b\u63a8%3$s\u5355\u3002", "FinApBillEdit_41", "fi-ap-formplugin", new Object[0]);
		if ("push".equals(key)) {
			operateKey = ResManager.loadKDString("\u4ed8\u6b3e", "FinApBillEdit_40", "fi-ap-formplugin", new Object[0]);
		}
		if ("bd_supplier".equals(this.getModel().getValue("asstacttype"))) {
			DynamicObject asstact = (DynamicObject)this.getModel().getValue("asstact");
			Long id = asstact.getLong("id");
			DynamicObject asstactRes = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "id", new QFilter[]{new QFilter("id", "=", id), new QFilter("payhold", "=", true)});
			if (!ObjectUtils.isEmpty(asstactRes)) {
				String billno = (String)this.getModel().getValue("billno");
				String asstactName = asstact.getString("name");
				String message = String.format(errorMessageTemplate, billno, asstactName, operateKey);
				this.getView().showErrorNotification(message);
				args.setCancel(true);
			}
		}

	}

	private void taxDeductionWarn() {
		// The panel is shown when any invoice row's deduction flag differs from the header's; the
		// loop stops at the first difference.
		boolean headTaxdeduction = (Boolean)this.getModel().getValue("istaxdeduction");
		DynamicObjectCollection invEntrys = this.getModel().getEntryEntity("inventry");
		boolean isNeedShowWarn = false;
		if (invEntrys != null && invEntrys.size() > 0) {
			Iterator invIterator = invEntrys.iterator();

			while(invIterator.hasNext()) {
				DynamicObject invEntry = (DynamicObject)invIterator.next();
				boolean iTax = invEntry.getBoolean("i_istaxdeduction");
				isNeedShowWarn = iTax != headTaxdeduction;
				if (isNeedShowWarn) {
					break;
				}
			}
		}

		if (isNeedShowWarn) {
			String msg = String.format(ResManager.loadKDString("\u201c\u8fdb\u9879\u7a0e\u62b5\u6263\u201d\u4e0e\u53d1\u7968\u660e\u7ec6\u884c\u201c\u53ef\u62b5\u6263\u201d\u4e0d\u5b8c\u5168\u4e00\u81f4\u3002\u82e5\u5df2\u542f\u7528\u5b58\u8d27\u6838\u7b97\uff0c\u201c\u8fdb\u9879\u7a0e\u62b5\u6263\u201d\u662f\u5426\u51c6\u786e\u5c06\u5f71\u54cd\u5b58\u8d27\u6210\u672c\u51c6\u786e\u6027\u3002\u8bf7\u6ce8\u610f\u68c0\u67e5\u3002", "FinArBillEdit_38", "fi-ap-formplugin", new Object[0]));
			Label label = (Label)this.getView().getControl("taxdeduction_labelap");
			label.setText(msg);
			this.getView().setVisible(Boolean.TRUE, new String[]{"taxdeductionflex"});
		}

	}

	private boolean isBizPartner(DynamicObject custsupper) {
		// 供应商或客户关联了内部公司时视为内部往来单位
		boolean isBizPartner = false;
		// Only suppliers and customers are checked: reloading the record and finding an
		// internal_company link makes it a business partner, and every other counterparty type
		// returns false.
		if (custsupper != null && (custsupper.getDataEntityType().getName().equals("bd_supplier") || custsupper.getDataEntityType().getName().equals("bd_customer"))) {
			DynamicObject asstact = BusinessDataServiceHelper.loadSingle((Long)custsupper.getPkValue(), custsupper.getDynamicObjectType().getName(), "internal_company");
			DynamicObject intercompany = asstact.getDynamicObject("internal_company");
			if (intercompany != null) {
				isBizPartner = true;
			}
		}

		return isBizPartner;
	}

	/**
	 * 往来户变化时带出收款账号与开户银行
	 */
	private void receSupplierChanged(Object newValue) {
		if (newValue == null) {
			getModel().setValue("payeebanknum", null);
			getModel().setValue("bebank", null);
		} else {
			// AsstactHelper supplies the account and bank for the new receiving supplier; clearing
			// the supplier clears both fields.
			DynamicObject asstact = (DynamicObject)newValue;
			Map<Object, Object> map = AsstactHelper.getaccbebankMap(asstact);
			getModel().setValue("payeebanknum", map.get("account"));
			getModel().setValue("bebank", map.get("bebank"));
		}
	}

}
