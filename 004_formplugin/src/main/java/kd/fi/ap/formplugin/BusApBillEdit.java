/*
 * Drives the bill edit form. It registers F7 selection filters and click listeners, reacts to
 * field edits by recomputing row amounts through price calculators and rolling the changes into
 * header totals, and shows or hides toolbar buttons by bill status. A typical row edit goes from
 * propertyChanged to calculateRow. That method builds a PriceLocalCalculator, writes the row
 * through setRowValue and assigendEntryAmount, and then corrects each header sum by taking out the
 * row's old value and adding its new one, whereas calculateAllRow rebuilds every header sum from
 * zero. State carried between events lives in init, onlyExit, isCopyEntryRow and suppliersMap, and
 * replies from confirm boxes and child forms come back through confirmCallBack and closedCallBack
 * keyed by callback id.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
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
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.fin.BusApEditInBulkService;
import kd.fi.ap.enums.BillStatusEnum;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.formplugin.formservice.bus.BusApBillFormHelper;
import kd.fi.ap.formplugin.formservice.bus.BusApBillImportHelper;
import kd.fi.ap.formplugin.formservice.bus.BusApBillRevaluationHelper;
import kd.fi.ap.helper.FinApBillHelper;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.ArApCorebillHelper;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.helper.ArApSettleTypeHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.helper.MTOHelper;
import kd.fi.arapcommon.helper.MaterialFilterHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.EditInBulkService;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.OperationUtils;

/**
 * 暂估应付单 表单编辑插件
 */
public class BusApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

    /**
     * Initialization settings of the current org under "ap_init". Stays null until
     * afterCreateNewData (non-period bills only), afterBindData or create4Copy builds it, and
     * binddata and afterCopyData read its dates without a null check, so those paths rely on one
     * of the builders having run first.
     */
    private InitHelper init;
    /**
     * Becomes true when the org has no initialization start date or when the form was opened by
     * hyperlink; nothing here sets it back to false. Once true, fillToolBar stops after its first
     * hiding pass, so the save, submit, delete and audit buttons stay hidden for the rest of the
     * session.
     */
    private boolean onlyExit = false;
    /**
     * Set in beforeDoOperation for copyentryrow and cleared in afterAddRow once an "entry" row add
     * has been handled. While it is true, calculateRow treats the row's old amounts as zero, so a
     * copied row's amounts are added to the header totals instead of replacing a value that was
     * never counted.
     */
    private boolean isCopyEntryRow = false;
    /**
     * Default supplier values read under the keys invoicebiztype, invoiceSupplierId and
     * deliverSupplierId. Filled when the supplier-type account changes, or lazily by afterAddRow
     * when it is still null or empty, and then reused for every later new row.
     */
    private Map<String, Object> suppliersMap;
    /**
     * Gate for propertyChanged: if isCanChange rejects the current billstatus, none of the field
     * reactions below run at all.
     */
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();

    private static final Log logger = LogFactory.getLog(BusApBillEdit.class);
    /**
     * Created on first use by getImportHelper and then kept, so the init, before and after import
     * callbacks all talk to the same instance and any state it keeps between them.
     */
    private BusApBillImportHelper importHelper;

    @Override
    public void registerListener(EventObject e) {
        // Each F7 filter below is attached once, when the form registers its listeners. Most
        // lambdas read the model again when the selection list opens, so they follow later edits;
        // the org check in filterMaterial and the date in taxratefilter are read only at this
        // point.
        super.registerListener(e);
        filterMaterial();
        filterMaterialVersion();
        filterMeasureUnit();
        configuredCodeFilter();
        taxratefilter();
        // 添加标签的点击事件（相同信息不合并）
        addClickListeners("e_corebillno", "sameinfo_view", "sameinfo_ignore");
        addItemClickListeners("advcontoolbarap");
        asstactFilter();
        invoiceBizType();
        // 过滤费用属性
        filterPayproperty();
    }

    /**
     * 发票业务类型过滤
     */
    private void invoiceBizType() {
        // The lambda sets a single fixed condition on mulbiz.fbasedataid as the list filter each
        // time the invoice business type picker opens, whatever the other values on the bill are.
        BasedataEdit biztypeF7 = this.getControl("invoicebiztype");

        biztypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            QFilter filter = new QFilter("mulbiz.fbasedataid", "=", "83bfebc8000002ac");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    //根据往来户类型对往来户进行过滤
    private void asstactFilter() {
        ItemClassEdit asstactF7 = this.getControl("asstact");
        // Only a supplier account type narrows the list, to records whose bizfunction contains
        // "2". For any other account type the picker opens with no filter from this plugin.
        asstactF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String asstactType = this.getModel().getValue("asstacttype").toString();
            if ("bd_supplier".equals(asstactType)) {
                QFilter filter = new QFilter("bizfunction", "ilike", "%2%");
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the key, new and old values and row
        // index all come from one changed cell. The base class reacts first, and then the bill
        // status gate may stop this plugin's own handling.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        int currentindex = changeData[0].getRowIndex();
        IDataModel model = getModel();
        String billStatus = (String) getModel().getValue("billstatus");
        if (!billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }
        switch (key) {
            // Org, bill type and currency cannot be cleared: a null new value is put back to the
            // old one through recoverOldValue.
            case "org":
                // 不允许清空
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "org", oldValue);
                }
                break;
            case "billtype":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "billtype", oldValue);
                    return;
                }
                break;
            case "currency":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), "currency", oldValue);
                    return;
                }
                // When the currency is first set there is no old precision to compare, so nothing
                // is recomputed. After that, all rows are recomputed only when the amount
                // precision differs, for example from 2 to 0, since every rounded amount changes
                // with it.
                if (ObjectUtils.isEmpty(oldValue)) {
                    return;
                }
                int oldPrecision = ((DynamicObject) oldValue).getInt("amtprecision");
                int newPrecision = ((DynamicObject) newValue).getInt("amtprecision");
                if (oldPrecision != newPrecision) {
                    calculateAllRow(model);
                }
                break;
            // A cleared rate table or rate date is restored, and a first assignment is ignored. A
            // real change does nothing further here, so no row is recomputed from this case.
            case "exratetable":
            case "exratedate":
                if (newValue == null) {
                    FormServiceHelper.recoverOldValue(this.getView(), key, oldValue);
                    return;
                }
                if (oldValue == null) {
                    return;
                }
                break;
            case "bizdate":
                // The book date is derived from the new business date first. Then bizDateChanged
                // pulls the due date forward if it now lies before the business date.
                BookDateHelper.setBookDate(this.getModel(), false);
                bizDateChanged();
                break;
            // An empty rate only shows an error and leaves the rows untouched. Any other rate
            // recomputes every row, since each local-currency amount is a row amount converted at
            // this rate.
            case "exchangerate":
                if (EmptyUtils.isEmpty(newValue)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "该结算币别汇率为空！",
                                    "BusApBillEdit_0",
                                    "fi-ar-formplugin",
                                    new Object[0]));
                    return;
                }
                calculateAllRow(model);
                break;
            case "e_measureunit":
                // The base quantity is computed from the conversion rate first, then calculateQty
                // rounds the entered quantity to the new unit's precision.
                calculateBaseQty(currentindex);
                calculateQty(currentindex);
                break;
            case "e_quantity":
                // For an amount-based expense property the quantity must have an absolute value of
                // exactly one. For example 2 is put back to the old value with a tip, while -1
                // passes on.
                DynamicObject payproperty = (DynamicObject) model.getValue("payproperty");
                if (payproperty != null && payproperty.getBoolean("isbasedonamt")) {
                    // 金额基准业务，数量只能为1或-1
                    if (((BigDecimal) newValue).abs().compareTo(BigDecimal.ONE) != 0) {
                        FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue, currentindex);
                        this.getView().showTipNotification(
                                ResManager.loadKDString(
                                        "金额基准业务，数量应为1或-1！",
                                        "BusApBillEdit_5",
                                        "fi-ap-formplugin",
                                        new Object[0]));
                        break;
                    }
                }
                // A zero quantity is always put back to the old value. A non-zero one becomes the
                // row's open write-off and uninvoiced quantity, and then the case falls through,
                // with no break, into the calculateRow call below.
                if (((BigDecimal) newValue).compareTo(BigDecimal.ZERO) == 0) {
                    FormServiceHelper.recoverOldValue(this.getView(), "e_quantity", oldValue, currentindex);
                    break;
                }
                model.setValue("e_unwoffqty", newValue, currentindex);
                model.setValue("e_uninvoicedqty", newValue, currentindex);
                calculateBaseQty(currentindex);
            case "e_pricetaxtotal":
            case "e_amount":
            case "e_taxrate":
            case "e_discountrate":
                // Quantity, totals, tax rate and discount rate all feed the price calculator, so
                // each of them gets an incremental row recalculation.
                calculateRow(model, currentindex, key, oldValue);
                break;
            case "e_unitprice":
            case "e_taxunitprice":
                // On a gift row, a unit price of zero sets the discount mode to NULL. A non-zero
                // price sets PERCENT with a rate of 100, a full discount. The row is then
                // recalculated with the new price.
                boolean isPresent = (Boolean) this.getModel().getValue("e_ispresent", currentindex);
                if (isPresent) {
                    BigDecimal price = (BigDecimal) newValue;
                    if (BigDecimal.ZERO.compareTo(price) == 0) {
                        model.setValue("e_discountmode", "NULL", currentindex);
                    } else {
                        model.setValue("e_discountmode", "PERCENT", currentindex);
                        model.setValue("e_discountrate", new BigDecimal(100), currentindex);
                    }
                }
                calculateRow(model, currentindex, key, oldValue);
                break;
            case "e_discountamount":
                // A typed discount amount only goes on to the discount-mode handling below when
                // the mode read here is TOTAL; otherwise it triggers no recalculation.
                if (!"TOTAL".equals(model.getValue("e_discountmode"))) {
                    break;
                }
            case "e_discountmode":
                // The discount rate is reset to zero. The discount amount is cleared only when
                // TOTAL is newly chosen as the mode. On fall-through from e_discountamount the new
                // value is an amount, not "TOTAL", so the typed amount is kept.
                model.setValue("e_discountrate", BigDecimal.ZERO, currentindex);
                if ("TOTAL".equals(newValue)) {
                    model.setValue("e_discountamount", BigDecimal.ZERO, currentindex);
                }
                calculateRow(model, currentindex, key, oldValue);
                break;
            case "e_ispresent":
                // A row marked as a gift that has any non-zero unit price, with or without tax,
                // gets PERCENT with a rate of 100. Unmarking it, or marking a row with both prices
                // zero, sets the mode to NULL. No row recalculation is called here.
                boolean curIsPresent = (Boolean) newValue;
                BigDecimal price = (BigDecimal) model.getValue("e_unitprice", currentindex);
                BigDecimal priceTax = (BigDecimal) model.getValue("e_taxunitprice", currentindex);
                if ((BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)
                        && curIsPresent) {
                    model.setValue("e_discountmode", "PERCENT", currentindex);
                    model.setValue("e_discountrate", new BigDecimal(100), currentindex);
                } else {
                    model.setValue("e_discountmode", "NULL", currentindex);
                }
                break;

            case "e_material":
                // Deductible rate, version, configured code and track number belonged to the old
                // material, so they are cleared before materialChanged fills in values from the
                // new one.
                model.setValue("deductiblerate", null, currentindex);
                model.setValue("e_materialversion", null, currentindex);
                model.setValue("configuredcode", null, currentindex);
                model.setValue("tracknumber", null, currentindex);
                materialChanged(newValue, currentindex);
                break;
            case "asstact":
                // The payment condition is updated first. Clearing the account then also clears
                // the settlement, invoice and delivery suppliers and returns, which skips the
                // settlement type lookup.
                asstactChanged(newValue);
                String asstactType = (String) model.getValue("asstacttype");
                DynamicObject asstact = (DynamicObject) model.getValue("asstact");
                if (ObjectUtils.isEmpty(asstact)) {
                    //清空结算单位、发票单位、发货单位
                    this.clearAssLinkSupplier();
                    return;
                } else {
                    //给发票业务类型、发票单位、发货单位赋默认值
                    if ("bd_supplier".equals(asstactType)) {
                        // For a supplier account the defaults are loaded once, written to the
                        // header invoice business type, and copied to the invoice and delivery
                        // supplier of every existing entry row.
                        suppliersMap = FinApBillHelper.setSuppliersToViewCash(this.getModel(), this.getPageCache());
                        if (suppliersMap != null && suppliersMap.size() > 0) {
                            model.setValue("invoicebiztype", suppliersMap.get("invoicebiztype"));
                            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
                            if (entrys != null && entrys.size() > 0) {
                                for (int i = 0; i < entrys.size(); i++) {
                                    this.getModel().setValue("e_invoicesupplierid", suppliersMap.get("invoiceSupplierId")
                                            , i);
                                    this.getModel().setValue("e_deliversupplierid", suppliersMap.get("deliverSupplierId")
                                            , i);
                                }
                            }
                        }
                    }
                }
                // A settlement type id of 0 means none was found for this account, and the current
                // settlement type is then left unchanged.
                long asstactSettleTypeId = ArApSettleTypeHelper.getAsstactSettleType(asstactType, asstact.getLong("id"));
                if (asstactSettleTypeId == 0) {
                    return;
                }

                model.setValue("settlementtype", asstactSettleTypeId);
                break;
            // 费用属性
            case "payproperty":
                FormServiceHelper.paypropertyChanged(model, "entry", "e_quantity");
                break;
            case "e_corebilltype":
                // Core bill number and entry sequence refer to a document of the previous type, so
                // both are cleared when the type changes.
                model.setValue("e_corebillno", null, currentindex);
                model.setValue("e_corebillentryseq", null, currentindex);
                break;
            case "biztype":
                // The new business type is already in the model when this runs. The old id is
                // cached, as "0" if there was none, so that pressing Cancel in confirmCallBack can
                // put it back. The warning mentions clearing the account as well when the supplier
                // does not match the new type.
                if (!Objects.equals(newValue, oldValue)) {
                    DynamicObject oldBizType = (DynamicObject) oldValue;
                    String type = (String) model.getValue("asstacttype");
                    String message = ResManager.loadKDString(
                            "业务类型切换，将清除当前单据明细行信息，是否确认切换？",
                            "BusApBillEdit_6",
                            "fi-ap-formplugin",
                            new Object[0]);
                    if ("bd_supplier".equals(type)) {
                        DynamicObject supplier = (DynamicObject) model.getValue("asstact");
                        if (!(isVmi((DynamicObject) newValue, supplier))) {
                            message = ResManager.loadKDString(
                                    "业务类型切换，将清除当前单据往来户信息及明细行信息，是否确认切换？",
                                    "BusApBillEdit_8",
                                    "fi-ap-formplugin",
                                    new Object[0]);
                        }
                    }
                    // 缓存原业务类型，取消切换时恢复
                    this.getPageCache().put("OLDBIZTYPEID", String.valueOf(oldValue == null ? 0L : oldBizType.getPkValue()));
                    this.getView().showConfirm(
                            message,
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(key, this));
                }
                break;
            case "duedate":
                // The plan due date's maximum follows the new due date. A cleared due date falls
                // back to the business date.
                setPlanDuedateRange();
                if (newValue == null) {
                    this.getModel().setValue("duedate", this.getModel().getValue("bizdate"));
                }
                break;
            case "taxrateid":
                // The deductible rate copies the row tax rate unless the row's material is marked
                // as a farm product, whose own rate set in materialChanged is kept. A row with no
                // material always copies the tax rate.
                DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentindex);
                BigDecimal e_taxrate = (BigDecimal) this.getModel().getValue("e_taxrate", currentindex);
                if (EmptyUtils.isNotEmpty(material)) {
                    boolean isFarm = material.getBoolean("farmproducts");
                    if (!isFarm) {
                        this.getModel().setValue("deductiblerate", e_taxrate, currentindex);
                    }
                } else {
                    this.getModel().setValue("deductiblerate", e_taxrate, currentindex);
                }
                break;
            case "e_farmproducts":
                // Only runs when the flag is turned on for a row that has a material. The
                // deductible rate then comes from the material if the material is a farm product,
                // and from the row tax rate otherwise.
                boolean farmProducts = (Boolean) this.getModel().getValue("e_farmproducts", currentindex);
                DynamicObject fMaterial = (DynamicObject) this.getModel().getValue("e_material", currentindex);
                if (farmProducts && EmptyUtils.isNotEmpty(fMaterial)) {
                    boolean isFarm = fMaterial.getBoolean("farmproducts");
                    if (isFarm) {
                        BigDecimal deRate = fMaterial.getBigDecimal("deductiblerate");
                        this.getModel().setValue("deductiblerate", deRate, currentindex);
                    } else {
                        BigDecimal taxrate = (BigDecimal) this.getModel().getValue("e_taxrate", currentindex);
                        this.getModel().setValue("deductiblerate", taxrate, currentindex);
                    }
                }
                break;
            case "asstacttype":
                // A new account type relabels the account field and clears the supplier fields
                // tied to the previous account.
                setAsstactCaption();
                //清空结算单位、发票单位、发货单位
                this.clearAssLinkSupplier();
                break;
            case "e_prepaid":
                // Prepaid and contract cost exclude each other: turning one on turns the other off
                // in the same row.
                boolean prePaid = (Boolean) newValue;
                if (prePaid) {
                    this.getModel().setValue("e_contractcost", Boolean.FALSE, currentindex);
                }
                break;
            case "e_contractcost":
                boolean contractCost = (Boolean) newValue;
                if (contractCost) {
                    this.getModel().setValue("e_prepaid", Boolean.FALSE, currentindex);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 清空结算单位、发票单位、发货单位
     */
    private void clearAssLinkSupplier() {
        //结算单位
        this.getModel().setValue("receivingsupplierid", null);
        //发票单位、发货单位
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        // The header settlement supplier is cleared above. Here every entry row loses its invoice
        // and delivery supplier; an empty entry needs no work.
        if (entrys != null && entrys.size() > 0) {
            for (int i = 0; i < entrys.size(); i++) {
                this.getModel().setValue("e_invoicesupplierid", null, i);
                this.getModel().setValue("e_deliversupplierid", null, i);
            }
        }
    }


    /**
     * 判断往来户是否与业务类型匹配：业务类型为vmi业务而供应商未启用vmi时不匹配
     *
     * @param bizType  业务类型
     * @param asstact  往来户
     * @return 是否匹配
     */
    private boolean isVmi(DynamicObject bizType, DynamicObject asstact) {
        // Returns true whenever either value is missing. It is false only when the supplier loaded
        // here has enablevmi off and the business type's domain is "6".
        boolean isMatch = true;
        if (ObjectUtils.isEmpty(bizType) || ObjectUtils.isEmpty(asstact)) {
            return isMatch;
        } else {
            String domain = bizType.getString("domain");
            DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", "enablevmi",
                    new QFilter[]{new QFilter("id", "=", asstact.getLong("id"))});
            boolean enableVmi = supplier.getBoolean("enablevmi");
            if (!enableVmi && "6".equals(domain)) {
                isMatch = false;
            }
            return isMatch;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base class handles its own callbacks first. The biztype and opcheck branches below
        // both run from here and are told apart by callback id.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("biztype".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //往来对象为供应商且bd_supplier.enablevmi=false,业务类型为vmi =>清空往来户
                String type = (String) this.getModel().getValue("asstacttype");
                if ("bd_supplier".equals(type)) {
                    DynamicObject supplier = (DynamicObject) this.getModel().getValue("asstact");
                    DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
                    // On Yes, a supplier that does not fit the new business type is cleared. Then
                    // the entry is reset and all header totals are rebuilt, which leaves them at
                    // the sums of the single blank row.
                    if (!isVmi(bizType, supplier)) {
                        this.getModel().setValue("asstact", null);
                    }
                }
                this.clearEntry();
                this.calculateAllRow(this.getModel());
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                // On Cancel the cached id is written back between beginInit and endInit, and the
                // field is refreshed with updateView. This undoes the change without calling the
                // biztype confirmation again.
                String biztypeId = this.getPageCache().get("OLDBIZTYPEID");
                if (StringUtils.isNotEmpty(biztypeId)) {
                    this.getModel().beginInit();
                    this.getModel().setValue("biztype", Long.parseLong(biztypeId));
                    this.getModel().endInit();
                    this.getView().updateView("biztype");
                }
            }
            // The cached id is removed after every reply to the biztype confirm, so a later switch
            // cannot restore a stale value.
            this.getPageCache().remove("OLDBIZTYPEID");
        }

        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());

        if (Objects.equals(callBackID, "opcheck")) {
            // On Yes the operation is invoked again with ignoreCheck set. beforeDoOperation clears
            // that flag and skips operateCheck once, so the rerun is not blocked a second time.
            // The override is then recorded in the operation log.
            if (isOK) {
                String operateKey = messageBoxClosedEvent.getCustomVaule();
                this.getPageCache().put("ignoreCheck", "true");
                this.getView().invokeOperation(operateKey);
                // 记录业务日志
                Object billNo = this.getModel().getValue("billno");
                LogUtil.addOpLog("ap_busbill", billNo, operateKey,
                        "billnos：" + billNo + "execute non-standard operations：" + operateKey, true);
            }
        }
    }

    private void clearEntry() {
        // The sub-entry is deleted before its parent entry, and one blank row is then added so the
        // grid is not left empty.
        this.getModel().deleteEntryData("subentryentity");
        this.getModel().deleteEntryData("entry");
        this.getModel().createNewEntryRow("entry");
    }

    private void asstactChanged(Object newValue) {
        // Looks up the account id in bd_supplier to find its payment condition. The condition is
        // set only if that condition has paybill true and enable equal to "1"; a missing supplier,
        // a zero id or a missing or unfit condition all clear the field.
        if (newValue == null) {
            this.getModel().setValue("paycond", null);
        } else {
            DynamicObject asstact = (DynamicObject) newValue;
            // 根据往来单位主数据，带出付款条件
            DynamicObject asstactFieldValue = QueryServiceHelper.queryOne("bd_supplier", "paycond",
                            new QFilter[]{new QFilter("id", "=", asstact.getPkValue())});
            if (asstactFieldValue == null) {
                this.getModel().setValue("paycond", null);
                return;
            }
            long paycondId = asstactFieldValue.getLong("paycond");
            if (paycondId == 0) {
                this.getModel().setValue("paycond", null);
                return;
            }
            // 设置付款条件前判断启用、是否应付业务
            DynamicObject paycondition = QueryServiceHelper
                    .queryOne("bd_paycondition", "paybill,enable", new QFilter[] {new QFilter("id", "=", paycondId)});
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

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Keys are matched in lower case, so toolbar item keys are matched without regard to case.
        super.itemClick(evt);
        String key = evt.getItemKey();

        EditInBulkService editInBulkService = new EditInBulkService(this.getView(), this.getPluginName());
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "bar_save4woff":
                // Saves with the isselfwoff option set, then refreshes the form so it shows the
                // saved state.
                OperateOption option = OperateOption.create();
                option.setVariableValue("isselfwoff", "true");
                this.getView().invokeOperation("save", option);
                this.getView().invokeOperation("refresh");
                break;
            case "editsettingsinbulk":
                editInBulkService.showEditSettingsInBulk();
                break;
            case "editinbulk":
                // 仅含税时开放批量修改
                boolean includeTax = (boolean) this.getModel().getValue("isincludetax");
                if (includeTax) {
                    editInBulkService.showEditInBulk();
                }
                break;
            case "totaldiscount":
                // Opens the total discount form. Its reply comes back through closedCallBack under
                // "ap_totaldiscount".
                discountShowForm();
                break;
            case "tblbatchwoff":
                woffBusBIlls();
                break;
            default:
                break;
        }
    }

    //物料改变后涉及的其他字段改变
    private void materialChanged(Object newValue, int currentindex) {
        DynamicObject material = (DynamicObject) newValue;
        // A farm product takes its deductible rate from the material, any other material from the
        // row tax rate. The farm flag is copied to the row in both cases.
        if (!ObjectUtils.isEmpty(material)) {
            boolean isFarm = material.getBoolean("farmproducts");
            if (isFarm) {
                BigDecimal deRate = material.getBigDecimal("deductiblerate");
                this.getModel().setValue("deductiblerate", deRate, currentindex);
                this.getModel().setValue("e_farmproducts", isFarm, currentindex);
            } else {
                BigDecimal e_taxrate = (BigDecimal) this.getModel().getValue("e_taxrate", currentindex);
                this.getModel().setValue("deductiblerate", e_taxrate, currentindex);
                this.getModel().setValue("e_farmproducts", isFarm, currentindex);
            }
            // With a base unit, the measure unit is set to that base unit, so the coefficient is 1
            // and the base quantity equals the entered quantity.
            if (material.getDynamicObject("baseunit") != null) {
                this.getModel().setValue("e_spectype", material.getString("modelnum"), currentindex);
                this.getModel().setValue("e_measureunit", material.getDynamicObject("baseunit").getPkValue(), currentindex);
                this.getModel().setValue("e_baseunit", material.getDynamicObject("baseunit").getPkValue(), currentindex);
                this.getModel().setValue("e_baseunitqty", this.getModel().getValue("e_quantity", currentindex), currentindex);
                this.getModel().setValue("e_unitcoefficient", BigDecimal.ONE, currentindex);
            }
            // Setting taxrateid runs the taxrateid case in propertyChanged, which sets the
            // deductible rate again from the row tax rate for non-farm materials.
            if (material.getDynamicObject("taxrate") != null) {
                Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                IDataModel model = this.getModel();
                model.setValue("taxrateid", taxrateId, currentindex);
            }
        }
    }

    /**
     * 重新计算所有表体行，并联动更新表头的统计字段
     */
    private void calculateAllRow(IDataModel model) {
        // Unlike calculateRow, the totals here start from zero and are the plain sums of what the
        // calculator returns for each row, so earlier header values play no part. The open
        // write-off and uninvoiced header fields are set to the same full sums.
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocal = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
        int entryRowCount = model.getEntryRowCount("entry");
        for (int i = 0; i < entryRowCount; i++) {
            PriceLocalCalculator calculator = buildCalculator(model, i);
            this.setRowValue(model, calculator, i);
            tax = tax.add(calculator.getTax());
            taxLocal = taxLocal.add(calculator.getTaxlocal());
            amount = amount.add(calculator.getAmount());
            localAmt = localAmt.add(calculator.getAmountlocal());
            priceTaxTotal = priceTaxTotal.add(calculator.getPricetaxtotal());
            priceTaxTotalLocal = priceTaxTotalLocal.add(calculator.getPricetaxtotallocal());
        }
        model.setValue("tax", tax);
        model.setValue("taxlocamt", taxLocal);
        model.setValue("amount", amount);
        model.setValue("localamt", localAmt);
        model.setValue("unwoffamt", priceTaxTotal);
        model.setValue("uninvoicedamt", priceTaxTotal);
        model.setValue("pricetaxtotalbase", priceTaxTotalLocal);
        model.setValue("unwofflocamt", priceTaxTotalLocal);
        model.setValue("uninvoicedlocamt", priceTaxTotalLocal);
        model.setValue("unwoffnotaxamt", amount);
        model.setValue("unwoffnotaxlocamt", localAmt);
        model.setValue("unwofftax", tax);
        model.setValue("unwofftaxlocal", taxLocal);
        model.setValue("pricetaxtotal", priceTaxTotal);
    }

    /**
     * 对某一单据体的数据进行重新计算，并联动更新表头的统计字段
     */
    private void calculateRow(IDataModel model, int index, String changeKey, Object oldValue) {
        // Old row values are read before setRowValue overwrites them, because the header is
        // corrected by subtracting them. For a copied row they count as zero, since its amounts
        // were never part of the header. Example: header amount 300 and a copied row of 100 gives
        // 400.
        BigDecimal oldEntryTax = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) model.getValue("e_tax", index);
        BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) model.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryAmount = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) model.getValue("e_amount", index);
        BigDecimal oldEntryAmountLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) model.getValue("e_localamt", index);
        BigDecimal oldEntryPriceTaxTotal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) model.getValue("e_pricetaxtotal", index);
        BigDecimal oldEntryPriceTaxTotalLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal) model.getValue("e_pricetaxtotalbase", index);
        // For these two keys the model already holds the typed value, so the event's old value
        // must be subtracted. Example: header amount 300, a row amount typed from 100 to 150 that
        // recalculates to 150, gives 300 - 100 + 150 = 350; subtracting the stored 150 would leave
        // it at 300.
        if ("e_pricetaxtotal".equals(changeKey)) {
            oldEntryPriceTaxTotal = (BigDecimal) oldValue;
        }
        if ("e_amount".equals(changeKey)) {
            oldEntryAmount = (BigDecimal) oldValue;
        }

        PriceLocalCalculator calculator = buildCalculator(model, index);
        this.setRowValue(model, calculator, index);
        BigDecimal tax = ((BigDecimal) model.getValue("tax")).subtract(oldEntryTax).add(calculator.getTax());
        BigDecimal taxlocamt = ((BigDecimal) model.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add(calculator.getTaxlocal());
        BigDecimal amount = ((BigDecimal) model.getValue("amount")).subtract(oldEntryAmount).add(calculator.getAmount());
        BigDecimal localamt = ((BigDecimal) model.getValue("localamt")).subtract(oldEntryAmountLocal).add(calculator.getAmountlocal());
        model.setValue("tax", tax);
        model.setValue("taxlocamt", taxlocamt);
        model.setValue("amount", amount);
        model.setValue("localamt", localamt);
        // The header price-tax total is read once, before any of the writes below, and its new
        // value goes into the open write-off and uninvoiced amounts as well as into pricetaxtotal
        // itself.
        BigDecimal priceTaxTotal = ((BigDecimal) model.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal).add(calculator.getPricetaxtotal());
        model.setValue("unwoffamt", priceTaxTotal);
        model.setValue("uninvoicedamt", priceTaxTotal);

        // The local-currency total is corrected the same way, by taking out the row's old local
        // value and adding the calculator's new one.
        BigDecimal priceTaxTotalLocal = ((BigDecimal) model.getValue("pricetaxtotalbase")).subtract(oldEntryPriceTaxTotalLocal).add(calculator.getPricetaxtotallocal());
        model.setValue("pricetaxtotalbase", priceTaxTotalLocal);
        model.setValue("unwofflocamt", priceTaxTotalLocal);
        model.setValue("uninvoicedlocamt", priceTaxTotalLocal);

        model.setValue("pricetaxtotal", priceTaxTotal);
        model.setValue("unwoffnotaxamt", amount);
        model.setValue("unwoffnotaxlocamt", localamt);

        model.setValue("unwofftax", tax);
        model.setValue("unwofftaxlocal", taxlocamt);
    }

    protected PriceLocalCalculator buildCalculator(IDataModel model, int index) {
        // The two header flags pick which row value drives the calculation: tax unit price
        // (including tax, by price), unit price (excluding tax, by price), amount (excluding tax,
        // by total) or price-tax total (including tax, by total).
        boolean includeTax = (boolean) model.getValue("isincludetax");
        boolean isPriceTotal = (boolean) model.getValue("ispricetotal");
        BigDecimal qty = (BigDecimal) model.getValue("e_quantity", index);
        BigDecimal taxRate = (BigDecimal) model.getValue("e_taxrate", index);
        String discountMode = (String) model.getValue("e_discountmode", index);
        BigDecimal discountRate = (BigDecimal) model.getValue("e_discountrate", index);
        BigDecimal discountAmt = (BigDecimal) model.getValue("e_discountamount", index);
        BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate");
        String quotation = (String) model.getValue("quotation");

        // A quotation of "1" with a zero exchange rate falls back to "0" before the local-currency
        // calculator uses it.
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        // Both precisions default to 2 when the currency or base currency is empty; otherwise each
        // comes from that currency's amtprecision.
        int precision = 2;
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            precision = currency.getInt("amtprecision");
        }

        int localPrecision = this.getLocalPrecision();

        IPriceCalculate priceCalculate = null;
        if (includeTax && !isPriceTotal) {
            BigDecimal taxUnitPrice = (BigDecimal) model.getValue("e_taxunitprice", index);
            priceCalculate = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (!includeTax && !isPriceTotal) {
            BigDecimal unitPrice = (BigDecimal) model.getValue("e_unitprice", index);
            priceCalculate = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (!includeTax && isPriceTotal) {
            BigDecimal amount = (BigDecimal) model.getValue("e_amount", index);
            priceCalculate = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (includeTax && isPriceTotal) {
            BigDecimal priceTaxTotal = (BigDecimal) model.getValue("e_pricetaxtotal", index);
            priceCalculate = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        }

        // The chosen calculator is wrapped with exchange rate, local precision and quotation.
        // calculate runs right away, so callers get a calculator whose getters are already filled.
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculate, exchangeRate, localPrecision, quotation);

        localCalculator.calculate();
        return localCalculator;
    }

    protected void setRowValue(IDataModel model, PriceLocalCalculator calculator, final int index) {
        // Unit prices, tax and discount amount are written between beginInit and endInit and then
        // pushed to the view one by one with updateView. Several of these keys are handled in
        // propertyChanged by calling calculateRow.
        model.beginInit();
        model.setValue("e_unitprice", calculator.getUnitprice(), index);
        model.setValue("e_taxunitprice", calculator.getTaxunitprice(), index);
        model.setValue("e_tax", calculator.getTax(), index);
        model.setValue("e_discountamount", calculator.getDiscountamount(), index);
        model.endInit();
        this.getView().updateView("e_unitprice", index);
        this.getView().updateView("e_taxunitprice", index);
        this.getView().updateView("e_tax", index);
        this.getView().updateView("e_discountamount", index);
        // Actual unit prices, local discount, local tax and the row's open write-off tax are
        // written with ordinary setValue calls.
        model.setValue("e_actunitprice", calculator.getActunitprice(), index);
        model.setValue("e_acttaxunitprice", calculator.getActtaxunitprice(), index);
        model.setValue("e_discountlocalamt", calculator.getDiscountamountlocal(), index);
        model.setValue("e_taxlocalamt", calculator.getTaxlocal(), index);
        model.setValue("e_unwofftax", calculator.getTax(), index);
        model.setValue("e_unwofftaxlocal", calculator.getTaxlocal(), index);
        this.assigendEntryAmount(model, index, calculator.getAmount(), calculator.getAmountlocal(), calculator.getPricetaxtotal(),
                calculator.getPricetaxtotallocal());
    }

    protected void assigendEntryAmount(IDataModel model, final int index, BigDecimal amount, BigDecimal amountlocal,
                                       BigDecimal pricetaxtotal, BigDecimal pricetaxtotallocal) {
        // Row amount and price-tax total are both keys that propertyChanged answers with
        // calculateRow. So they are written in init mode and refreshed with updateView, like the
        // prices in setRowValue.
        model.beginInit();
        model.setValue("e_amount", amount, index);
        model.setValue("e_pricetaxtotal", pricetaxtotal, index);
        model.endInit();
        this.getView().updateView("e_amount", index);
        this.getView().updateView("e_pricetaxtotal", index);
        // A freshly calculated row counts as wholly open: its write-off and uninvoiced amounts, in
        // both currencies, equal its full amounts.
        model.setValue("e_localamt", amountlocal, index);
        model.setValue("e_unwoffamt", pricetaxtotal, index);
        model.setValue("e_uninvoicedamt", pricetaxtotal, index);
        model.setValue("e_pricetaxtotalbase", pricetaxtotallocal, index);
        model.setValue("e_unwofflocamt", pricetaxtotallocal, index);
        model.setValue("e_uninvoicedlocamt", pricetaxtotallocal, index);
        // 未核销不含税金额
        model.setValue("e_unwoffnotaxamt", amount, index);
        model.setValue("e_unwoffnotaxlocamt", amountlocal, index);
        // 未开票不含税金额
        model.setValue("e_uninvnotaxamt", amount, index);
        model.setValue("e_uninvnotaxlocalamt", amountlocal, index);
    }

    private void calculateBaseQty(int rowIndex) {
        IDataModel model = getModel();

        // The method returns with nothing changed if the measure unit or the material is empty, or
        // if no base unit can be found on the row or on the material.
        DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }

        DynamicObject material = (DynamicObject) model.getValue("e_material", rowIndex);
        if (material == null) {
            return;
        }

        DynamicObject baseUnit = (DynamicObject) model.getValue("e_baseunit", rowIndex);
        // 基本单位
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

        // The rate converts from the measure unit to the base unit for this material. Example: a
        // rate of 12 and a quantity of 3 give a base quantity of 36. A null rate leaves both the
        // coefficient and the base quantity as they were.
        BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(materialID, measureUnitID, baseUnitID);

        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
        if (convertRate != null) {
            model.setValue("e_unitcoefficient", convertRate, rowIndex);
            // 数量不为空
            if (quantity != null) {
                model.setValue("e_baseunitqty", convertRate.multiply(quantity), rowIndex);
            }
        }
    }

    private void calculateQty(int rowIndex) {
        IDataModel model = getModel();

        DynamicObject measureUnit = (DynamicObject) model.getValue("e_measureunit", rowIndex);
        if (measureUnit == null) {
            return;
        }

        BigDecimal quantity = (BigDecimal) model.getValue("e_quantity", rowIndex);
        // Rounds the quantity half-up to the measure unit's precision. For example, 2.5 with
        // precision 0 becomes 3.
        if (quantity != null) {
            model.setValue("e_quantity", quantity.setScale(measureUnit.getInt("precision"), BigDecimal.ROUND_HALF_UP),
                    rowIndex);
        }
    }

    /**
     * 业务日期改变，到期日早于业务日期时改为业务日期
     */
    private void bizDateChanged() {

        Date bizDate = (Date) this.getModel().getValue("bizdate");
        Date dueDate = (Date) this.getModel().getValue("duedate");
        // Only moves the due date forward: a due date two days before the business date becomes
        // the business date, while a later due date is kept. A missing date on either side does
        // nothing.
        if (dueDate != null && bizDate != null) {
            if (dueDate.compareTo(bizDate) < 0) {
                this.getModel().setValue("duedate", bizDate);
            }
        }
    }

    /**
     * 物料
     * <p>
     * 按照单据类型的编码来过滤物料的[物料属性]
     */
    private void filterMaterial() {
        // The org is read once, at registration. If LineTypeHelper's parameter is true for that
        // org, the material picker gets no filter for the whole session.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (!ObjectUtils.isEmpty(org)) {
            if (LineTypeHelper.getParam(org.getLong("id"), false)) {
                return;
            }
        }
        BasedataEdit materialF7 = this.getControl("e_material");
        materialF7.addBeforeF7SelectListener(evt -> {

            // The bill type number picks the material type filter at the moment the picker opens;
            // numbers not listed add no filter. The filter is added to the picker's existing
            // filters rather than set in their place.
            DynamicObject billtype = (DynamicObject) this.getModel().getValue("billtype");
            // 按照单据类型的编码来过滤物料的[物料属性]
            String number = billtype.getString("number");

            QFilter filter = null;
            if ("ap_busbill_stadpur_BT_S".equals(number)) {
                filter = new QFilter("materialtype", "=", "1");
            } else if ("ap_busbill_feepur_BT_S".equals(number)) {
                filter = new QFilter("materialtype", "=", "7");
            } else if ("ap_busbill_serpur_BT_S".equals(number)) {
                filter = new QFilter("materialtype", "=", "9");
            } else if ("ap_busbill_asset_BT_S".equals(number)) {
                filter = new QFilter("materialtype", "=", "8");
            } else if ("ap_busbill_om_BT_S".equals(number)) {
                filter = new QFilter("materialtype", "in", MaterialFilterHelper.getMaterialTypes());
            }

            if (filter != null) {
                ListFilterParameter parameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                parameter.getQFilters().add(filter);
            }
        });

    }

    // 物料版本
    private void filterMaterialVersion() {
        BasedataEdit materialVersionF7 = this.getControl("e_materialversion");
        materialVersionF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            // The version list is limited to the material of the current entry row. With no
            // material on that row, the list is not filtered.
            int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);
            if (!ObjectUtils.isEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material", "=", materialId);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    //配置号
    private void configuredCodeFilter() {
        BasedataEdit billTypeF7 = this.getControl("configuredcode");
        billTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Same rule as the version filter, matched on material.id: without a material on the
            // current row, every configured code is listed.
            int currentRow = this.getModel().getEntryCurrentRowIndex("entry");
            DynamicObject material = (DynamicObject) this.getModel().getValue("e_material", currentRow);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (EmptyUtils.isNotEmpty(material)) {
                long materialId = material.getLong("id");
                QFilter filter = new QFilter("material.id", "=", materialId);
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    /**
     * 计量单位
     */
    private void filterMeasureUnit() {
        // 计量单位,根据物料过滤
        BasedataEdit measureUnitEdit = this.getControl("e_measureunit");
        // The measure unit list is limited by the row's material through the shared helper, which
        // is given the entry and material field keys.
        FormServiceHelper.addMeasureUnitFilter(this.getModel(), "e_material", "entry", measureUnitEdit);
    }

    /**
     * 税率
     */
    private void taxratefilter() {
        // The business date is read once, at registration, so later changes to it do not change
        // this tax rate filter.
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        BasedataEdit taxrateF7 = this.getControl("taxrateid");
        // 根据【业务日期】过滤税率
        BaseDataHelper.taxratefilter(bizdate, taxrateF7);
    }

    private BusApBillImportHelper getImportHelper() {
        if (importHelper == null) {
            importHelper = new BusApBillImportHelper(this.getModel(), this.getPageCache());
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

    /**
     * The empty body means a call to this method does no row amount calculation.
     */
    protected void calculatorEntryAmt(IDataModel model, boolean includeTax, BigDecimal rate, int precision, int localprecision,
                                      int index) {
        // 不做任何操作
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();

        // 设置默认日期
        BookDateHelper.setBookDate(this.getModel(), false);
        // The isPeriod custom parameter, when the caller passed one, is copied onto the bill
        // before createNewModel reads it.
        if (parameter.getCustomParam("isPeriod") != null) {
            this.getModel().setValue("isperiod", parameter.getCustomParam("isPeriod"));
        }
        // A default settlement type id of 0 means none is set up, and the field is left empty.
        long settleTypeId = ArApSettleTypeHelper.getDefaultSettleType();
        if (settleTypeId != 0) {
            this.getModel().setValue("settlementtype", settleTypeId);
        }
        // Org defaults and initialization settings are filled in only when the page cache does not
        // mark the form as opened through the web API.
        if (!"true".equals(this.getPageCache().get("isWebApi"))) {
            this.createNewModel();
        }


    }

    /**
     * 新增时组织默认回填
     */
    private void createNewModel() {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // 组织取有权限的组织
        if (ObjectUtils.isEmpty(org)) {
            // With no org on the bill, the first org the user is authorized for in this app and
            // entity is used.
            org = OrgHelper.getAuthorizedBankOrg("ap", "ap_busbill", "47150e89000000ac");
            if (!ObjectUtils.isEmpty(org)) {
                this.getModel().setValue("org", org.getLong("id"));
            }
        }

        // Without any org there are no initialization settings to load, so the method shows an
        // error and stops.
        if (ObjectUtils.isEmpty(org)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有有权限的结算组织。",
                    "ApFinCoreBillEdit_3",
                    "fi-ap-formplugin",
                    new Object[0]));
            return;
        }

        long orgId = (Long) org.getPkValue();

        // 付款组织默认资金组织
        if (ObjectUtils.isEmpty(this.getModel().getValue("payorg")) && org.getBoolean("fisbankroll")) {
            this.getModel().setValue("payorg", orgId);
        }

        boolean isPeriod = (boolean) model.getValue("isPeriod");
        // Non-period bills load the org's initialization settings. The bill is built from them and
        // marked as manually entered only if a start date exists.
        if (!isPeriod) {
            init = new InitHelper(orgId, "ap_init");

            if (this.checkInit(org)) {
                BusApBillFormHelper.createByInit(this.getModel(), this.getPageCache(), init);
                model.setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
            }
        }
    }

    private boolean checkInit(DynamicObject org) {
        // A missing start date shows an error naming the org and sets onlyExit, which leaves the
        // toolbar with almost no actions.
        if (ObjectUtils.isEmpty(init.getStartDate())) {
            this.getView().showErrorNotification(ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "BusApBillEdit_1",
                    "fi-ap-formplugin",
                    new Object[]{org.getLocaleString("name").getLocaleValue()}));
            onlyExit = true;
            return false;
        }
        return true;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The plan due date range is set for every bill. Period bills then return here, before the
        // toolbar, minimum business date and caption handling below.
        super.afterBindData(e);

        // 根据[到期日]设置[应付计划日期]默认范围
        this.setPlanDuedateRange();

        boolean isperiod = (boolean) this.getModel().getValue("isPeriod");

        if (isperiod) {
            return;
        }
        IBillModel model = (IBillModel) getModel();

        // 判断取得组织是否存在，不存在停止执行
        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no org, only the toolbar is set up; init stays as it was and the minimum date is
        // not applied.
        if (ObjectUtils.isEmpty(org)) {
            this.fillToolBar();
            return;
        } else {
            long orgId = (Long) org.getPkValue();
            if (init == null) {
                // 根据组织获取初始化信息
                init = new InitHelper(orgId, "ap_init");
            }
        }

        // binddata runs after init is made sure to exist, since it reads init's dates.
        this.binddata();
        this.fillToolBar();

        // 按应用控制按钮可见性
        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(), this.getView());

        // 根据往来单位类型给往来单位控件赋标题
        this.setAsstactCaption();

    }

    /**
     * 根据往来户类型设置往来户控件标题
     */
    private void setAsstactCaption() {

        String asstactType = (String) this.getModel().getValue("asstacttype");
        final String customerCaption = ResManager.loadKDString("结算供应商", "BusApBillEdit_9", "fi-ap-formplugin",
                new Object[0]);
        final String asstactCaption = ResManager.loadKDString("往来户", "BusApBillEdit_10", "fi-ap-formplugin",
                new Object[0]);

        ItemClassEdit asstact = this.getControl("asstact");
        // The caption is changed only while the field's Chinese display name is still the default
        // one, so a renamed field keeps its own label.
        String asstName = asstact.getProperty().getDisplayName().get("zh_CN");
        if (!"往来户".equals(asstName)) {
            return;
        }

        // Supplier accounts get the settlement supplier label; every other account type gets the
        // general account label.
        if ("bd_supplier".equals(asstactType)) {
            asstact.setCaption(new LocaleString(customerCaption));
        } else {
            asstact.setCaption(new LocaleString(asstactCaption));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The grid bind listener lets entryGridBindData lock MTO fields each time rows are bound.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entry");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }

    }

    public void entryGridBindData(EntryGridBindDataEvent e) {

        // Runs every time the entry grid binds rows, so the locks below are reapplied after each
        // refresh.
        List<RowDataEntity> entities = e.getRows();
        controlEnableForMTO(entities);
    }

    private void controlEnableForMTO(List<RowDataEntity> entries) {
        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        //来源单据类型不为空时锁定配置号和跟踪号
        if (StringUtils.isNotEmpty(sourceBillType)) {
            for (int i = 0; i < entries.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, "configuredcode");
                this.getView().setEnable(Boolean.FALSE, i, "tracknumber");
            }
        }
    }

    public void changeMtoEnable(DynamicObject material, int row) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // The trace ways are looked up by the material's master id for the bill's org.
        String configproperties = material.getString("configproperties");
        Long masterid = material.getLong("masterid");
        Set<Long> masterids = new HashSet<>(1);
        masterids.add(masterid);
        Map<Long, List<String>> tracewayMap = MTOHelper.getMaterialToTraceWayMap(masterids, org);
        List<String> tracewayNumbers = tracewayMap.get(masterid);
        // Configured code is enabled only when configproperties equals "2". Track number is
        // enabled only when the material's trace ways include "GZ001".
        if ("2".equals(configproperties)) {
            this.getView().setEnable(Boolean.TRUE, row, "configuredcode");
        } else {
            this.getView().setEnable(Boolean.FALSE, row, "configuredcode");
        }
        if (EmptyUtils.isNotEmpty(tracewayNumbers) && tracewayNumbers.contains("GZ001")) {
            this.getView().setEnable(Boolean.TRUE, row, "tracknumber");
        } else {
            this.getView().setEnable(Boolean.FALSE, row, "tracknumber");
        }
    }

    private void binddata() {
        // The earliest allowed business date is the current period date, or the initialization
        // start date when no period date is set.
        Date currentDate = init.getCurrentDate();
        if (ObjectUtils.isEmpty(currentDate)) {
            currentDate = init.getStartDate();
        }
        // 业务日期不早于当前期间日期
        DateEdit bizdate = this.getControl("bizdate");
        bizdate.setMinDate(currentDate);
    }

    private void setPlanDuedateRange() {
        // 根据[到期日]设置[应付计划日期]最大值
        DateEdit plandutedate = this.getControl("planduedate");
        Date maxDate = (Date) this.getModel().getValue("duedate");
        // A null due date leaves whatever maximum was set before.
        if (maxDate != null) {
            plandutedate.setMaxDate(maxDate);
        }
    }

    private void fillToolBar() {
        // Every status-dependent button is hidden first, so each call starts from the same state.
        // Of these, only bar_track is always shown again.
        this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_submit", "bar_unsubmit", "bar_del", "bar_audit",
                "bar_track", "bar_generatevoucher", "bar_submitandnew",
                "bar_woff", "bar_push");
        this.getView().setVisible(Boolean.TRUE, "bar_track");

        // Opening by hyperlink sets onlyExit for good, so later calls to this method after
        // operations also stop early.
        if (this.isOpenByHyperlink()) {
            onlyExit = true;
        }
        if (onlyExit) {
            this.getView().setVisible(Boolean.FALSE, "bar_submitandnew");
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity();
        String billStatus = dataEntity.getString("billstatus");
        // A saved bill marked for self write-off hides the new buttons. Any other saved bill gets
        // save, submit, delete and submit-and-new.
        if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
            // 自行勾兑
            if ((Boolean) this.getModel().getValue("isselfwoff")) {
                this.getView().setVisible(Boolean.FALSE, "bar_new", "bar_submitandnew");
            } else {
                this.getView().setEnable(Boolean.TRUE, "bar_submit");
                this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_submit", "bar_del", "bar_submitandnew");
            }

        } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
            this.getView().setEnable(Boolean.TRUE, "bar_audit");
            this.getView().setEnable(Boolean.FALSE, "bar_submit");
            this.getView().setVisible(Boolean.TRUE, "bar_submit", "bar_unsubmit", "bar_audit");
            this.getView().setVisible(Boolean.FALSE, "calculatetaxcbtn");
        } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
            this.getView().setVisible(Boolean.TRUE, "bar_generatevoucher");
            this.getView().setEnable(Boolean.TRUE, "bar_unaudit");
            this.getView().setEnable(Boolean.FALSE, "bar_audit");
            this.getView().setVisible(Boolean.TRUE, "bar_unaudit", "bar_audit");
            this.getView().setVisible(Boolean.TRUE, "bar_woff", "bar_push");
            this.getView().setVisible(Boolean.FALSE, "calculatetaxcbtn");
        }

        // 调整单没有反审核
        boolean isAdjust = (boolean) this.getModel().getValue("isadjust");
        if (isAdjust) {
            this.getView().setVisible(Boolean.FALSE, "bar_unaudit");
        }
    }

    /**
     * 复制单据后处理
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        // create4Copy must run first because it builds init for the copied bill's org, which the
        // date below reads.
        this.create4Copy();

        Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate()) ? init.getStartDate() : init.getCurrentDate();
        Date bizDate = (Date) this.getModel().getValue("bizdate");
        // The business date becomes the later of the copied date and the current period date, so a
        // copy of an older bill moves up to the current period date. The book date and manual
        // source are then set from it.
        this.getModel().setValue("bizdate", currentDate.after(bizDate) ? currentDate : bizDate);
        // 默认过账日期为修改后的业务日期
        BookDateHelper.setBookDate(this.getModel(), false);
        this.getModel().setValue("billsrctype", BillSrcTypeEnum.MANUAL.getValue());
    }

    private void create4Copy() {
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With an org, init is rebuilt for it and the base currency is taken from its standard
        // currency.
        if (org != null) {
            init = new InitHelper(org.getLong("id"), "ap_init");
            this.getModel().setValue("basecurrency", init.getStandardCurrency().getPkValue());
        }

        BigDecimal headTotalPriceTax = (BigDecimal) model.getValue("pricetaxtotal");
        BigDecimal headTotalPriceTaxLoc = (BigDecimal) model.getValue("pricetaxtotalbase");

        // Header and row open write-off and uninvoiced amounts and quantities are reset to the
        // full totals, so the copy starts with nothing written off or invoiced.
        model.setValue("unwoffamt", headTotalPriceTax);
        model.setValue("unwofflocamt", headTotalPriceTaxLoc);
        model.setValue("uninvoicedamt", headTotalPriceTax);
        model.setValue("uninvoicedlocamt", headTotalPriceTaxLoc);

        int entryCount = this.getModel().getEntryRowCount("entry");
        for (int row = 0; row < entryCount; row++) {
            BigDecimal quantity = (BigDecimal) this.getModel().getValue("e_quantity", row);
            this.getModel().setValue("e_unwoffqty", quantity, row);
            this.getModel().setValue("e_uninvoicedqty", quantity, row);
            BigDecimal payAmt = (BigDecimal) this.getModel().getValue("e_pricetaxtotal", row);
            BigDecimal payLocalAmt = (BigDecimal) this.getModel().getValue("e_pricetaxtotalbase", row);

            this.getModel().setValue("e_unwoffamt", payAmt, row);
            this.getModel().setValue("e_uninvoicedamt", payAmt, row);
            this.getModel().setValue("e_unwofflocamt", payLocalAmt, row);
            this.getModel().setValue("e_uninvoicedlocamt", payLocalAmt, row);

        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取操作前的缓存值
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        // The ignoreCheck flag set by the opcheck confirm is used up here, so the check is skipped
        // only for that one rerun; every other operation goes through operateCheck.
        if (Objects.equals("true", ignoreCheck)) {
            // 清空值
            this.getPageCache().put("ignoreCheck", null);
        } else {
            // 操作拦截
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("copyentryrow".equals(key)) {
            EntryGrid grid = this.getControl("entry");
            // Copying requires exactly one selected row; any other count is cancelled with a tip.
            int length = grid.getSelectRows().length;
            if (length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行分录复制。",
                        "EntryCopyMsg_0", "fi-ap-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
            boolean isPriceTotal = (boolean) this.getModel().getValue("ispricetotal");
            String discountType = (String) this.getModel().getValue("e_discountmode", entryCurrentRowIndex);
            BigDecimal discountRate = (BigDecimal) this.getModel().getValue("e_discountrate", entryCurrentRowIndex);
            // On a by-total bill, a PERCENT discount of 100 is refused, since the tax unit price
            // cannot be worked back from the total.
            if (isPriceTotal && "PERCENT".equals(discountType) && new BigDecimal("100").compareTo(discountRate) == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算含税单价，请修改",
                        "PriceTaxTotalCalculator_0", "fi-arapcommon", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The flag tells afterAddRow and calculateRow that the next entry rows to be added are
            // copies.
            isCopyEntryRow = true;
        } else if ("save".equals(key) || "submit".equals(key)) {
            //重估生成的单据保存/提交前，校验被重估单是否已重估
            Long revalSrcBusId = (Long) getModel().getValue("revaluasrcbusbillid");
            String busNo = (String) getModel().getValue("billno");
            String revalSrcBusNo = (String) getModel().getValue("revaluasrcbusbillno");
            // Only bills created by revaluation, with a non-zero source bill id, are checked.
            if (revalSrcBusId != null && revalSrcBusId != 0) {
                // The check runs only when no stored ap_busbill has this bill's id. It then asks
                // whether the source bill is already flagged as revalued, and if so save or submit
                // is cancelled with the bill numbers in the message.
                boolean existsOtherRevalBus = QueryServiceHelper.exists("ap_busbill", getModel().getValue("id"));
                if (!existsOtherRevalBus) {
                    DynamicObjectCollection hadRevalSrcBusbills = QueryServiceHelper.query("ap_busbill", "billno", new QFilter[]{
                            new QFilter("id", "=", revalSrcBusId),
                            new QFilter("hadrevaluation", "=", Boolean.TRUE)
                    });
                    if (hadRevalSrcBusbills.size() > 0) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号%1$s：需重估的暂估应付单%2$s已重估，不允许再次重估。",
                                        "RevalSave_0", "fi-ap-formplugin", new Object[0]),
                                busNo, revalSrcBusNo));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        final EntryProp entryProp = e.getEntryProp();
        // Each copied row is recalculated with old values taken as zero, which adds its amounts to
        // the header totals. Its open write-off and uninvoiced quantities are then reset to the
        // row quantity.
        if (isCopyEntryRow && "entry".equals(entryProp.getName())) {
            for (RowDataEntity row : e.getRowDataEntities()) {
                int rowIndex = row.getRowIndex();
                calculateRow(getModel(), rowIndex, "", BigDecimal.ZERO);
                BigDecimal qty = (BigDecimal) getModel().getValue("e_quantity", rowIndex);
                getModel().setValue("e_unwoffqty", qty, rowIndex);
                getModel().setValue("e_uninvoicedqty", qty, rowIndex);
            }
        }

        //新增行带出发票供应商、发货供应商
        if (!isCopyEntryRow && "entry".equals(entryProp.getName())) {
            // Defaults are loaded only when no earlier account change has cached them.
            if (suppliersMap == null || suppliersMap.size() == 0) {
                suppliersMap = FinApBillHelper.setSuppliersToViewCash(this.getModel(), this.getPageCache());
            }
            Object invoiceSupplierId = suppliersMap.get("invoiceSupplierId");
            Object deliverSupplierId = suppliersMap.get("deliverSupplierId");
            for (RowDataEntity row : e.getRowDataEntities()) {
                int rowIndex = row.getRowIndex();
                // A supplier id that is empty or the string "0" is skipped, so the new row keeps
                // its own value.
                if (EmptyUtils.isNotEmpty(invoiceSupplierId) && !"0".equals(invoiceSupplierId)) {
                    this.getModel().setValue("e_invoicesupplierid", invoiceSupplierId, rowIndex);
                }
                if (EmptyUtils.isNotEmpty(deliverSupplierId) && !"0".equals(deliverSupplierId)) {
                    this.getModel().setValue("e_deliversupplierid", deliverSupplierId, rowIndex);
                }
            }
        }

        // 复制行处理完毕，后续计算按正常行处理
        if ("entry".equals(entryProp.getName())) {
            isCopyEntryRow = false;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        int i = e.getRowIndex();
        // These checks run before the value reaches the model, so a cancelled post-back never
        // calls propertyChanged.
        switch (key) {
            case "e_discountrate":
                // An empty or blank rate is not checked here.
                if (value != null && !value.toString().trim().isEmpty()) {
                    this.verifDiscount(new BigDecimal(value.toString().trim()), i, e);
                }
                break;
            case "currency":
            case "exratetable":
            case "exratedate":
                this.verifHeadNull(value, key, e);
                break;
            default:
                break;

        }
    }

    private void verifHeadNull(Object value, String key, BeforeFieldPostBackEvent e) {
        // A cleared currency, rate table or rate date is rejected, and the field is refreshed so
        // the stored value shows again.
        if (value == null) {
            e.setCancel(true);
            this.getView().updateView(key);
        }
    }

    private void verifDiscount(BigDecimal value, int i, BeforeFieldPostBackEvent e) {
        // Negative rates are always rejected. In PERCENT mode, 100 is rejected on by-total bills
        // and anything above 100 always; for example 120 is refused, while 100 on a by-price bill
        // is accepted.
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            this.getView().showMessage(ResManager.loadKDString("录入的数字不能为负数",
                    "BusApBillEdit_3", "fi-ap-formplugin", new Object[0]));
            e.setCancel(true);
            this.getView().updateView("e_discountrate", i);
        } else if (DiscountModeEnum.PERCENT.getValue().equals(this.getModel().getValue("e_discountmode"))) {
            if (value.compareTo(new BigDecimal(100)) == 0 && (Boolean) this.getModel().getValue("ispricetotal")) {
                this.getView().showMessage(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改",
                        "BusApBillEdit_7", "fi-ap-formplugin", new Object[0]));
                e.setCancel(true);
                this.getView().updateView("e_discountrate", i);
            } else if (value.compareTo(new BigDecimal(100)) > 0) {
                this.getView().showMessage(ResManager.loadKDString("录入的数字不能超过100",
                        "BusApBillEdit_4", "fi-ap-formplugin", new Object[0]));
                e.setCancel(true);
                this.getView().updateView("e_discountrate", i);
            }
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Amounts are taken off before the base class runs, while the rows still exist in the
        // model.
        if (e.getEntryProp().getName().equals("entry")) {
            this.deleteEntry(e);
        }
        super.beforeDeleteRow(e);
    }

    private void deleteEntry(BeforeDeleteRowEventArgs e) {
        // 删除行时需要从表头扣减的字段，都放在matchKey里进行配置
        // key:entry字段，value:表头字段，调用summaryToHeader即可
        Map<String, String> matchKey = new HashMap<>();
        matchKey.put("e_amount", "amount");
        matchKey.put("e_localamt", "localamt");
        matchKey.put("e_pricetaxtotal", "pricetaxtotal");
        matchKey.put("e_pricetaxtotalbase", "pricetaxtotalbase");
        matchKey.put("e_uninvoicedamt", "uninvoicedamt");
        matchKey.put("e_uninvoicedlocamt", "uninvoicedlocamt");
        matchKey.put("e_tax", "tax");
        matchKey.put("e_taxlocalamt", "taxlocamt");
        matchKey.put("e_unwoffamt", "unwoffamt");
        matchKey.put("e_unwofflocamt", "unwofflocamt");
        matchKey.put("e_unwoffnotaxamt", "unwoffnotaxamt");
        matchKey.put("e_unwoffnotaxlocamt", "unwoffnotaxlocamt");
        matchKey.put("e_unwofftax", "unwofftax");
        matchKey.put("e_unwofftaxlocal", "unwofftaxlocal");

        // For every deleted row, each mapped row field is taken off its header field. Example: a
        // header amount of 500 and deleted rows of 100 and 150 leave 250.
        int length = e.getRowIndexs().length;
        for (int i = 0; i < length; i++) {
            for (Map.Entry<String, String> entry : matchKey.entrySet()) {
                BigDecimal oldValue = (BigDecimal) getModel().getValue(entry.getKey(), e.getRowIndexs()[i]);
                this.summaryToHeader(BigDecimal.ZERO, oldValue, entry.getValue());
            }
        }
    }

    /**
     * 表体金额变化汇总到表头
     *
     * @param newValue 单据体新值
     * @param oldValue 单据体原值
     * @param key      表头字段
     */
    private void summaryToHeader(BigDecimal newValue, BigDecimal oldValue, String key) {
        // The header changes by new minus old. With new 0 and old 100 the header drops by 100; the
        // result is the header value plus that difference.
        BigDecimal difamount = newValue.subtract(oldValue);
        BigDecimal headAmount = (BigDecimal) getModel().getValue(key);
        getModel().setValue(key, headAmount.add(difamount));

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a successful revaluation, the saved bill's id goes to the revaluation validator
        // together with this view.
        if ("reval".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            Long billId = (Long) this.getModel().getValue("id");
            IFormView parentView = this.getView();
            BusApBillRevaluationHelper.validator(billId, parentView);
        }

        // Status-changing operations can change which buttons apply, so the toolbar is worked out
        // again after each of them.
        if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "save".equals(operateKey)
                || "unaudit".equals(operateKey) || "audit".equals(operateKey)) {
            fillToolBar();
        }

        // After save or submit the allocation entry is redrawn, and a successful run also
        // refreshes the form from stored data.
        if (Arrays.asList("save", "submit").contains(operateKey)) {
            this.getView().updateView("allocationentry");
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }

        if ("unaudit".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }

        //自行勾兑
        if ("woff".contains(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isselfwoff", "true");
            option.setVariableValue("woffmode", "part");
            this.getView().invokeOperation("pushwoff", option);
        }

        //批量勾兑
        if ("batchwoff".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }

        // 默认隐藏 相同信息不合并
        this.getView().setVisible(Boolean.FALSE, "sameinfoflex");
        if ("submit".equals(operateKey) || "save".equals(operateKey)) {
            Map<String, List<String>> sameBillInfo = (Map<String, List<String>>) ExecCtrlHelper
                    .execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<>(2), new Object[]{this.getModel().getDataEntity(true)});

            // 相同信息不合并预警
            sameBillWarn(sameBillInfo);
        }

        // 按应用控制按钮可见性
        OperationUtils.setButtonUnvisibleByAppId(this.getModel().getDataEntityType().getName(), this.getView());
    }

    /**
     * 自行勾兑
     */
    private void woffBusBIlls() {
        // Picks the date to write off on from the book date, today and the org's close-account
        // current date. Before initialization is finished, the later of the book date and today is
        // used.
        Date bookDate = (Date) this.getModel().getValue("bookdate");
        Long billId = (Long) this.getModel().getValue("id");
        List<Object> billIds = new ArrayList<>(2);
        billIds.add(billId);

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = org.getLong("id");

        // 取组织的关账当前日期
        DynamicObject closeAccount = BusinessDataServiceHelper.loadSingleFromCache("ap_closeaccount", "currentdate",
                new QFilter[]{new QFilter("org", "=", orgId)});
        Map<Long, Date> orgIdToCurDateMap = new HashMap<>(2);
        // The same close date, keyed by org, is sent to the date selection form whenever it is
        // opened.
        orgIdToCurDateMap.put(orgId, closeAccount.getDate("currentdate"));

        Date orgCurDate = closeAccount.getDate("currentdate");
        Date currentDate = new Date();

        List<Map<String, Object>> woffBillBizDates = new ArrayList<>(2);
        Map<String, Object> dateMap = new HashMap<>(2);

        DynamicObject apInit = BusinessDataServiceHelper.loadSingleFromCache("ap_init", "isfinishinit",
                new QFilter[]{new QFilter("org", "=", orgId)});
        boolean isfinishinit = apInit.getBoolean("isfinishinit");
        if (!isfinishinit) {
            // 未结束初始化
            if (bookDate.before(currentDate)) {
                // 记账日期<当前日期
                dateMap.put("id", billId);
                dateMap.put("bizdate", currentDate);
                dateMap.put("bookdate", currentDate);
                woffBillBizDates.add(dateMap);
                String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                invokeWoff(billIds, bizDate);
            } else {
                // 记账日期>=当前日期
                dateMap.put("id", billId);
                dateMap.put("bizdate", bookDate);
                dateMap.put("bookdate", bookDate);
                woffBillBizDates.add(dateMap);
                String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                invokeWoff(billIds, bizDate);
            }
        } else {
            // 已结束初始化
            // 记账日期>= 当前日期 && 记账日期 >= 关账日期
            if (!bookDate.before(currentDate) && !bookDate.before(orgCurDate)) {
                dateMap.put("id", billId);
                dateMap.put("bizdate", bookDate);
                dateMap.put("bookdate", bookDate);
                woffBillBizDates.add(dateMap);
                String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                invokeWoff(billIds, bizDate);

            } else if (!orgCurDate.before(bookDate) && !orgCurDate.before(currentDate)) {
                // 关账日期 >= 记账日期 && 关账日期 >= 当前日期
                dateMap.put("id", billId);
                dateMap.put("bizdate", orgCurDate);
                dateMap.put("bookdate", orgCurDate);
                woffBillBizDates.add(dateMap);
                String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                invokeWoff(billIds, bizDate);
            } else if (!currentDate.before(orgCurDate) && !currentDate.before(bookDate)) {
                // 当前日期 >= 关账日期 && 当前日期 >= 记账日期
                // 关账日期 >= 记账日期
                if (!orgCurDate.before(bookDate)) {
                    // 同月
                    if (DateUtils.isSameMonth(currentDate, orgCurDate)) {
                        dateMap.put("id", billId);
                        dateMap.put("bizdate", currentDate);
                        dateMap.put("bookdate", currentDate);
                        woffBillBizDates.add(dateMap);
                        String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                        invokeWoff(billIds, bizDate);
                    } else {
                        // 不同月, 提示让用户选择
                        Map<Long, Date> needSelect = new HashMap<>(2);
                        needSelect.put(billId, bookDate);
                        Map<Long, Date> billOrgDate = new HashMap<>(2);
                        billOrgDate.put(billId, orgCurDate);
                        showWoffConfirm("needselect1", needSelect, billIds, billOrgDate, orgIdToCurDateMap);
                    }
                } else {
                    // 当前日期和关账日期同月
                    if (DateUtils.isSameMonth(currentDate, orgCurDate)) {
                        dateMap.put("id", billId);
                        dateMap.put("bizdate", currentDate);
                        dateMap.put("bookdate", currentDate);
                        woffBillBizDates.add(dateMap);
                        String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                        invokeWoff(billIds, bizDate);
                    } else if (DateUtils.isSameMonth(currentDate, bookDate)) {
                        // 当前日期和记账日期同月
                        dateMap.put("id", billId);
                        dateMap.put("bizdate", currentDate);
                        dateMap.put("bookdate", currentDate);
                        woffBillBizDates.add(dateMap);
                        String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
                        invokeWoff(billIds, bizDate);
                    } else {
                        Map<Long, Date> needSelect = new HashMap<>(2);
                        needSelect.put(billId, bookDate);
                        Map<Long, Date> billOrgDate = new HashMap<>(2);
                        billOrgDate.put(billId, orgCurDate);
                        showWoffConfirm("needselect2", needSelect, billIds, billOrgDate, orgIdToCurDateMap);
                    }
                }
            }
        }
    }

    private void showWoffConfirm(String type, Map<Long, Date> bookDate, List<Object> ids, Map<Long, Date> billOrgDate,
                                 Map<Long, Date> orgIdToCurDateMap) {
        FormShowParameter parameter = new FormShowParameter();
        // A modal date selection form receives the book date under needSettle1 or needSettle2,
        // depending on the case. Its reply returns through closedCallBack "woff", which calls
        // invokeWoff with the ids and dates it hands back.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if ("needselect1".equals(type)) {
            parameter.setCustomParam("needSettle1", bookDate);
        } else {
            parameter.setCustomParam("needSettle2", bookDate);
        }
        parameter.setCustomParam("billorgdate", billOrgDate);
        parameter.setCustomParam("ids", ids);
        parameter.setFormId("ap_offset_date");
        parameter.setCustomParam("operation", "batchwoff");
        parameter.setCustomParam("orgcurdate", orgIdToCurDateMap);
        parameter.setCustomParam("entityflag", "ap");
        parameter.setCloseCallBack(new CloseCallBack(this, "woff"));
        this.getView().showForm(parameter);
    }

    private void invokeWoff(List<Object> busIds, String bizDate) {
        // Both the id list and the date list go to batchwoff as JSON strings. The dates are a list
        // of maps holding id, bizdate and bookdate.
        String ids = SerializationUtils.toJsonString(busIds);
        OperateOption option = OperateOption.create();
        option.setVariableValue("entity", "ap_busbill");
        option.setVariableValue("ids", ids);
        option.setVariableValue("bizdate", bizDate);
        this.getView().invokeOperation("batchwoff", option);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Keys are compared in lower case.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "e_corebillno":
                // The core bill picker is opened for the type on the current row.
                int row = this.getModel().getEntryCurrentRowIndex("entry");
                String coreBillType = (String) this.getModel().getValue("e_corebilltype", row);
                ArApCorebillHelper.showCoreBillF7(coreBillType, this.getView(), this.getPluginName());
                break;
            case "sameinfo_view":
                // The duplicate check is run again. Only the first group of bill numbers is
                // listed, in a new tab, and the warning panel is hidden.
                Map<Long, List<String>> sameBillInfo = (Map<Long, List<String>>) ExecCtrlHelper
                        .execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<>(2), new Object[]{this.getModel().getDataEntity(true)});
                if (sameBillInfo != null && !sameBillInfo.isEmpty()) {
                    List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
                    ListShowParameter parameter = new ListShowParameter();
                    parameter.setBillFormId("ap_busbill");
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                    QFilter qFilter = new QFilter("billno", "in", sameBillNos.get(0));
                    parameter.getListFilterParameter().setFilter(qFilter);
                    parameter.setCustomParam("checkKey", Boolean.TRUE);
                    this.getView().showForm(parameter);
                    // 打开后隐藏相同信息提示
                    this.getView().setVisible(Boolean.FALSE, "sameinfoflex");

                    break;
                }
                // 无相同信息时按忽略处理
            case "sameinfo_ignore":
                // 默认隐藏 相同信息不合并
                this.getView().setVisible(Boolean.FALSE, "sameinfoflex");
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        Object returnData = e.getReturnData();
        switch (id) {
            // The core bill picker's reply is written into the entry by the helper, and the grid
            // is then redrawn.
            case "coreBill":
                ArApCorebillHelper.closeCoreBillF7(getModel(), "entry",
                        returnData);
                this.getView().updateView("entry");
                break;
            case "editinbulk":

                Map<String, Object> returnMap = (Map<String, Object>) returnData;
                // An empty reply from the bulk edit form leaves the bill unchanged.
                if (ObjectUtils.isEmpty(returnMap)) {
                    return;
                }

                DynamicObjectCollection returnEntrys = (DynamicObjectCollection) returnMap.get("entrys");
                Map<String, List<Integer>> srcEntryRowMap = (Map<String, List<Integer>>) returnMap
                        .get("srcEntryRowMap");

                // The edited rows and the map of source rows are handed to the bulk edit service.
                // The page cache then marks the bill as bulk-edited and the whole view is redrawn.
                BusApEditInBulkService editInBulkService = new BusApEditInBulkService(this.getView(), this.getPluginName());
                editInBulkService.returnParent(returnEntrys, srcEntryRowMap);

                this.getPageCache().put("iseditinbulk", "true");
                this.getView().updateView();
                break;
            case "woff":
                // A null reply means the date selection form was closed without a choice, so no
                // write-off runs.
                if (returnData == null) {
                    return;
                }
                Map<String, Object> woffMap = (Map<String, Object>) returnData;
                List<Object> busIds = (List<Object>) woffMap.get("ids");
                String bizDate = (String) woffMap.get("bizdate");
                invokeWoff(busIds, bizDate);
                break;
            case "ap_totaldiscount":
                // A non-empty total discount reply is spread over the rows by setEntryDiscountAmt.
                Map<String, Object> discountMap = (Map<String, Object>) returnData;
                if (EmptyUtils.isNotEmpty(discountMap)) {
                    setEntryDiscountAmt(discountMap);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 折扣总额分摊行
     *
     * @param discountMap 折扣总额
     */
    private void setEntryDiscountAmt(Map<String, Object> discountMap) {
        // Spreads the total discount over rows that are not gifts and have a non-zero price-tax
        // total, by each row's share of the header total as it was before the loop. Each share is
        // kept to 10 decimals and rounded to the currency precision.
        DynamicObject finBill = this.getModel().getDataEntity();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        Integer scale = finBill.getInt("currency.amtprecision");
        //有明细行时再分摊
        if (entrys != null && entrys.size() > 0) {
            BigDecimal discountAmt = new BigDecimal(discountMap.get("discountamount").toString());
            BigDecimal totalAmt = finBill.getBigDecimal("pricetaxtotal");
            BigDecimal discountTotalAmt = BigDecimal.ZERO;
            //分摊差额放在最后一个非赠品行
            int notPresentLastRow = 0;
            boolean isDirection = true;
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                //赠品行不用分摊
                boolean isPresent = entry.getBoolean("e_ispresent");
                BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
                if (!isPresent && e_pricetaxtotal.compareTo(BigDecimal.ZERO) != 0 && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                    this.getModel().beginInit();
                    //总额折扣前，把折扣率置为0
                    this.getModel().setValue("e_discountrate", BigDecimal.ZERO, i);
                    this.getModel().setValue("e_discountmode", "TOTAL", i);
                    notPresentLastRow = i;
                    // Example: a discount of 100 on rows of 60, 30 and 10 gives shares of 0.6, 0.3
                    // and 0.1 and amounts of 60, 30 and 10.
                    BigDecimal proportion = e_pricetaxtotal.divide(totalAmt, 10, RoundingMode.HALF_UP);
                    BigDecimal entryDiscountAmt = discountAmt.multiply(proportion).setScale(scale, RoundingMode.HALF_UP);
                    this.getModel().setValue("e_discountamount", entryDiscountAmt, i);
                    discountTotalAmt = discountTotalAmt.add(entryDiscountAmt);
                    if (!isDirection) {
                        this.getModel().setValue("e_discountamount", BigDecimal.ZERO, i);
                    }
                    //累计分摊折扣额达到折扣总额
                    if (isDirection && discountTotalAmt.abs().compareTo(discountAmt.abs()) >= 0) {
                        //矫正本行分摊剩余的折扣
                        this.getModel().setValue("e_discountamount", discountAmt.subtract(discountTotalAmt).add(entryDiscountAmt), i);
                        isDirection = false;
                    }
                    this.getModel().endInit();
                    this.calculateRow(this.getModel(), i, "e_discountamount",
                            this.getModel().getValue("e_discountamount", i));
                }
            }
            // If the total never reached the discount, the gap goes to the last eligible row.
            // Example: a discount of 10 on three rows of 1 gives 3.33 each, so 9.99; the 0.01 left
            // over makes the last row 3.34.
            BigDecimal balanceAmt = discountAmt.subtract(discountTotalAmt);
            //折扣总额不等于各行分摊折扣额总和
            if (isDirection && balanceAmt.compareTo(BigDecimal.ZERO) != 0 && totalAmt.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal notPresentLastRowAmt = (BigDecimal)  this.getModel().getValue("e_discountamount", notPresentLastRow);
                getModel().beginInit();
                getModel().setValue("e_discountamount", notPresentLastRowAmt.add(balanceAmt), notPresentLastRow);
                this.calculateRow(this.getModel(), notPresentLastRow,  "e_discountamount",
                        this.getModel().getValue("e_discountamount", notPresentLastRow));
                getModel().endInit();
            }
            // After the row discounts change, the allocation details are worked out again and the
            // amount panel, entry and allocation entry are redrawn.
            this.calculateAllocationDetail();
        }
        this.getView().updateView("fs_amtinfo");
        this.getView().updateView("entry");
        this.getView().updateView("allocationentry");
    }

    protected int getLocalPrecision() {
        // Defaults to 2 when no base currency is set; otherwise the base currency's amtprecision
        // is used.
        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        return localPrecision;
    }

    private boolean isOpenByHyperlink() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null) {
            return false;
        }
        Object customParam = formShowParameter.getCustomParam("isOpenByHyperLink");
        if (customParam == null) {
            return false;
        }
        // The parameter counts only as Boolean true or the string "true". Any other type or value
        // counts as false.
        if ((customParam instanceof Boolean)) {
            return ((Boolean) customParam).booleanValue();
        }
        if ((customParam instanceof String)) {
            return "true".equals(customParam);
        }
        return false;
    }


    private void discountShowForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ap_totaldiscount");

        Map<String, Object> customParams = new HashMap<>(8);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // Without a currency the form is not opened. The currency's id is passed so the discount
        // can be entered for that currency.
        if (ObjectUtils.isEmpty(currency)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入结算币别。",
                    "BusApBillEdit_11", "fi-ap-formplugin", new Object[0]));
            return;
        }
        customParams.put("currency", currency.getPkValue());
        formShowParameter.setCustomParams(customParams);

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "ap_totaldiscount"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 过滤费用属性
     */
    private void filterPayproperty() {
        BasedataEdit paypropertyF7 = this.getControl("payproperty");
        paypropertyF7.addBeforeF7SelectListener(evt -> {
            // 除了暂存单据，费用属性只能选择金额基准相同的
            String billStatus = (String) this.getModel().getValue("billstatus");
            if (!"A".equals(billStatus)) {
                DynamicObject payproperty = (DynamicObject) this.getModel().getValue("payproperty");
                Boolean isbasedonamt = payproperty.getBoolean("isbasedonamt");

                ListFilterParameter lfp = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                lfp.getQFilters().add(new QFilter("isbasedonamt", "=", isbasedonamt));
            }
        });
    }

    public void afterLoadData(EventObject e) {
        // 默认隐藏 相同信息不合并
        this.getView().setVisible(Boolean.FALSE, "sameinfoflex");

        Object billStatus = this.getModel().getValue("billstatus");

        if ("B".equals(billStatus) || "A".equals(billStatus)) {
            Map<String, List<String>> sameBillInfo = (Map<String, List<String>>) ExecCtrlHelper
                    .execCustomizeCtrlService("SZJK-PRE-0023", new HashMap<>(2), new Object[]{this.getModel().getDataEntity(true)});

            // 相同信息不合并预警
            sameBillWarn(sameBillInfo);
        }

    }

    /**
     * 相同信息不合并预警
     *
     * @param sameBillInfo 相同信息不合并对象
     */
    private void sameBillWarn(Map<String, List<String>> sameBillInfo) {

        // With no result the panel stays hidden. Otherwise it is shown, and its label lists only
        // the first group of matching bill numbers after the risk reminder prefix.
        if (sameBillInfo == null || sameBillInfo.isEmpty()) {
            return;
        }

        this.getView().setVisible(Boolean.TRUE, "sameinfoflex");
        List<List<String>> sameBillNos = new ArrayList<>(sameBillInfo.values());
        Label label = this.getView().getControl("sameinfo_labelap");
        String message = ResManager.loadKDString("重复付款风险提醒：", "FinApBillEdit_31",
                "fi-ap-formplugin", new Object[0]);

        label.setText(message.concat(ExecCtrlHelper.getSameBillMessage(sameBillNos.get(0), "暂估应付单")));
    }
}
