/*
 * Cleans and recalculates an accounts-payable finance bill while it is imported. beforeImportData
 * works on the raw source map, before the model is filled. It rejects conflicting switches and
 * missing required price, amount or invoice cells, and strips header, detail, plan and
 * invoice-entry fields the file may not set, using one field list for new imports and another for
 * updates. afterImportData then works on the filled model in a fixed order: org init settings,
 * currency, rate and dates, per-row material data and amounts, header totals, expense allocation
 * and finally the payment plan. Per-org settings, unit conversion rates and the quotation helper
 * are kept in instance fields, so rows and bills handled by the same instance reuse them.
 */
package kd.fi.ap.formplugin.formservice.fin;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.MaterialRow;
import kd.sdk.fi.ap.extpoint.importext.IAfterImportDataExt;

/**
 * Import hook for the AP finance bill. Row recalculation is delegated to the arapcommon price
 * calculators, and per-org init helpers are cached in the inherited initMap.
 */
public class FinApBillImportHelper extends AbstractBillImport implements IAfterImportDataExt{

    /**
     * Created lazily by getQuotationHelper and only needed when the bill currency differs from the
     * base currency.
     */
    private QuotationHelper quotationHelper;

    /**
     * Unit conversion rates keyed "material_sourceUnit_targetUnit", so each combination is fetched
     * from UnitConvertHelper once per helper instance.
     */
    private Map<String, BigDecimal> convertRateMap = new HashMap<>(8);

    /**
     * Built once per instance by the private list methods at the end of the class. The head and
     * entry lists serve new imports, and the Upd lists serve update imports.
     */
    private final List<String> headFields = headRemoveFields();
    private final List<String> entryFields = entryRemoveFields();

    private final List<String> headUpdFields = headRemoveUpFields();
    private final List<String> entryUpdFields = entryRemoveUpFields();

    /**
     * Stores the model and page cache in inherited fields. createByInit reads the isWebApi flag
     * from the page cache, so the cache must be present before afterImportData runs.
     */
    public FinApBillImportHelper(IDataModel model, IPageCache pageCache){
        super();
        this.model = model;
        this.pageCache = pageCache;
    }

    /**
     * Takes the model from the view, so the view must already have its model when this helper is
     * built.
     */
    public FinApBillImportHelper(IFormView view, IPageCache pageCache){
        super();
        this.view = view;
        this.model = view.getModel();
        this.pageCache = pageCache;
    }

    @Override
    public void initImportData(InitImportDataEventArgs e){
        super.initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e){
        super.beforeImportData(e);
        // A request whose client URL contains appendentryrows skips every check and field removal
        // below, and the source row is imported as given.
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {//免密调用追加单据明细行的，不需要设置值
            return;
        }
        Map<String, Object> sourceData = e.getSourceData();
        boolean isNew = false;
        // Decides between new and update import. With no importtype option, a row without a _pkid_
        // counts as new. Otherwise only the value "new" counts as new, so "override" is treated as
        // an update.
        if(e.getOption().get("importtype") == null){
            isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
        }else{
            String importtype = (String) e.getOption().get("importtype");
            isNew = "new".equals(importtype);
        }
        // A flag missing from the row defaults to false. The value is cast to boolean, so it must
        // arrive as a Boolean.
        boolean includeTax = sourceData.get("isincludetax") != null ? (boolean)sourceData.get("isincludetax") : false;
        boolean ispricetotal = sourceData.get("ispricetotal") != null ? (boolean)sourceData.get("ispricetotal") : false;
        boolean isPeriod = sourceData.get("isperiod") != null ? (boolean)sourceData.get("isperiod") : false;
        //微调金额和微调应付金额开关不能同时打开
        checkIsFx(sourceData);
        // New imports drop status, settlement, book-date and source-bill fields. Updates drop a
        // list that also covers currency, tax inclusion and every header amount, because
        // afterImportData rebuilds those totals from the detail rows.
        if(isNew){
            //单据头不能从界面导入的字段，移除导入值
            removeNoAssignField(sourceData, headFields);
        }else{
            removeNoAssignField(sourceData, headUpdFields);
        }
        List<Object> entryList = null;
        if(sourceData.get("detailentry") != null){
            entryList = (List<Object>)sourceData.get("detailentry");
        }
        if(entryList != null){
            // Validation runs before field removal on each row, and the loop index is passed so
            // error messages can name the row. The first failing row aborts the whole import.
            for(int i = 0; i < entryList.size(); i++){
                Map<String, Object> entry = (Map<String, Object>)entryList.get(i);
                boolean ispresent = entry.get("ispresent") != null ? (boolean)entry.get("ispresent") : false;
                //校验可抵扣率、可抵扣额录入是否正确
                checkDeducRate(entry, i);
                // Unless the row is a gift, requires the one price or amount column that matches
                // the bill's tax-inclusion and total-entry mode.
                checkPriceandAmount(ispresent, includeTax, ispricetotal, entry, i);
                //非跨期业务，已开票金额置空
                if(!isPeriod && isNew){
                    // resetEntryProp derives the uninvoiced amount as total minus invoiced amount.
                    // Dropping the invoiced amount here makes a new, non-period bill start fully
                    // uninvoiced.
                    removeNoAssignField(entry, new String[]{"e_invoicedamt"});
                }
                //是否拆分、核销数量、核销金额、累计核销后可累计核销数量、累计核销后可累计核销金额
                if(isNew){
                    removeNoAssignField(entry, entryFields);
                }else{
                    // Update import. A row with neither a source bill id nor a source entry id
                    // gets the same removal list as a new import. A row that carries a source
                    // reference must also carry entry_id or the import is rejected, and it then
                    // gets the update list, which also locks material and measure unit.
                    String entry_id = (String)entry.get("entry_id");
                    String e_srcid = (String)entry.get("e_srcid");
                    String e_srcentryid = (String)entry.get("e_srcentryid");
                    if(StringUtils.isEmpty(e_srcid) && StringUtils.isEmpty(e_srcentryid)){
                        removeNoAssignField(entry, entryFields);
                    }else {
                        if(StringUtils.isEmpty(entry_id)){
                            throw new KDBizException(String.format(ResManager.loadKDString("更新引入新增分录时，源单id、源单分录id必须为空。", "FinApBillImportHelper_0", "fi-ap-formplugin")));
                        }
                        removeNoAssignField(entry, entryUpdFields);
                    }
                }
            }
        }
        //不能从excel中获取val
        List<Object> planEntryList = null;
        if(sourceData.get("planentity") != null){
            planEntryList = (List<Object>)sourceData.get("planentity");
        }
        if(planEntryList != null){
            for(int i = 0; i < planEntryList.size(); i++){
                Map<String, Object> entry = (Map<String, Object>)planEntryList.get(i);
                // Plan rows lose their locked and settled amounts, which only later settlement may
                // set.
                removeNoAssignField(entry, new String[]{"planlockedamt", "plansettledamt", "plansettledlocamt"});
            }
        }
        List<Object> invEntryList = null;
        if(sourceData.get("inventry") != null){
            invEntryList = (List<Object>)sourceData.get("inventry");
        }
        if(invEntryList != null){
            for(int i = 0; i < invEntryList.size(); i++){
                Map<String, Object> entry = (Map<String, Object>)invEntryList.get(i);
                // Invoice rows lose the used amount, and then must carry a line source. Rows
                // sourced as ASSIGNINVOICE need both an invoice id and a price-tax total, and rows
                // with any other source need a serial number.
                removeNoAssignField(entry, new String[]{"i_usedamt"});
                Object i_pricetaxtotal = entry.get("i_pricetaxtotal");
                Object i_srctype = entry.get("i_srctype");
                Object i_serialno = entry.get("i_serialno");
                Object invid = entry.get("invid");
                if(i_srctype == null){
                    throw new KDBizException(ResManager.loadKDString("引入发票分录时，“行来源”字段必填。", "FinApBillImportHelper_9", "fi-ap-formplugin"));
                }
                //行来源为应付指定发票时,发票id、价税合计不能为空,否则流水号必填
                if(InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(i_srctype)){
                    if(i_pricetaxtotal == null || invid == null){
                        throw new KDBizException(ResManager.loadKDString("引入发票分录，行来源为应付指定发票时，发票明细上“发票id“，”价税合计“等字段不能为空。", "FinApBillImportHelper_10", "fi-ap-formplugin"));
                    }
                }else{
                    if(i_serialno == null){
                        throw new KDBizException(ResManager.loadKDString("引入发票分录时，“流水号”字段必填。", "FinApBillImportHelper_11", "fi-ap-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * Runs after the platform has filled the model from the source row, and works on the inherited
     * model field. The step order matters: createByInit sets the currency, base currency, rate and
     * quotation that the row calculation reads, and the allocation and plan steps read the header
     * amount and rate written before them.
     */
    public void afterImportData(ImportDataEventArgs e, IDataModel m) {
        super.afterImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {//免密调用追加单据明细行的，不需要设置值
            return;
        }
        Map<String, Object> opMap = e.getOption();
        String type = (String) opMap.get("importtype");
        boolean isNew = false;
        if(e.getOption().get("importtype") == null){
            isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
        }else{
            String importtype = (String) e.getOption().get("importtype");
            isNew = "new".equals(importtype);
        }
        // Bills marked as manually sourced are relabelled as imported. Any other source type is
        // kept.
        if (BillSrcTypeEnum.MANUAL.getValue().equals(model.getValue("billsrctype"))){
            model.setValue("billsrctype", BillSrcTypeEnum.IMPORT.getValue());
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without an org none of the steps below run, and the bill keeps the values it was
        // imported with.
        if(ObjectUtils.isEmpty(org)) return;
        Long orgPk = (Long)org.getPkValue();
        // InitHelper is cached per org id in the inherited initMap, so an import of many bills for
        // one org builds it once.
        init = (InitHelper) initMap.get(orgPk);
        if(ObjectUtils.isEmpty(init)){
            init = new InitHelper(orgPk, "ap_init");
            initMap.put(orgPk, init);
        }
        if(ObjectUtils.isEmpty(init)){
            throw new KDBizException(String.format(ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "FinApBillImportHelper_1", "fi-ap-formplugin"), org.getString("name")));
        }
        // 只能同时勾选一个 是否合同履约成本 和 是否代垫
        costsAndPrePaidNotBothTrue();
        createByInit();
        createDefaultField((IBillModel)model);
        setCalculatorAmt((IBillModel)model, type);
        calAllocation((IBillModel)model, type);
        // 处理计划明细
        calPlanEntity(isNew);
    }

    /**
     * 到期日为空时设置默认值
     */
    private void createDefaultField(IBillModel model) {
        // 到期日为空，默认为当前日期
        Object dueDate = model.getValue("duedate");
        // createByInit may already have set the due date to the period date when it moved the
        // business date. Only a still-empty due date falls back to today.
        if (ObjectUtils.isEmpty(dueDate)) {
            model.setValue("duedate", new Date());
        }
    }

    /**
     * 按金额分摊情况重新计算
     * @param model 模型数据
     * @param type 导入类型
     */
    private void calAllocation(IBillModel model, String type) {

        // Nothing is recalculated when expense allocation is off, and imported allocation rows
        // stay as they are.
        boolean isExpenseAlloc = (boolean) model.getValue("isexpensealloc");
        //有费用分摊时重新计算
        if(isExpenseAlloc){
            int count = model.getEntryEntity("allocationentry").size();
            BigDecimal amount = ((BigDecimal) model.getValue("amount"));
            //金额为0时清空分摊分录
            if(BigDecimal.ZERO.compareTo(amount) == 0){
                // Clearing the rows when the amount is zero also keeps the by-amount branch below
                // from dividing by a zero bill amount.
                DynamicObjectCollection allocationEntry = model.getEntryEntity("allocationentry");
                allocationEntry.clear();
                return;
            }
            DynamicObject basecurrency = (DynamicObject)model.getValue("basecurrency");
            int localprecision = basecurrency.getInt("amtprecision");
            BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
            boolean isAllocateByPer = (boolean) model.getValue("allocatebyper");
            String quotation = (String) model.getValue("quotation");
            // With quotation "1" the local amount is the foreign amount divided by the rate. A
            // zero rate therefore falls back to the multiply form "0" so that no division by zero
            // occurs.
            if("1".equals(quotation) && exchangerate.compareTo(BigDecimal.ZERO) == 0){
                quotation = "0";
            }
            // By percent: each row's amount follows from its percentage. Example: amount 1000,
            // percentage 25, local precision 2 and rate 6.5 give an allocation amount of 250.00.
            // Its local amount is 1625.00 under quotation "0", and 1000*25/6.5/100 = 38.46 under
            // quotation "1".
            if(isAllocateByPer){

                for(int i = 0; i < count; i++){
                    // The percentage read here must be non-null, because it is multiplied
                    // directly.
                    BigDecimal allocationPer = (BigDecimal) model.getValue("a_allocationper", i);
                    // 反算 分摊金额 = 单据体合计 * 分摊比例 / 100
                    model.setValue("a_allocationamt", amount.multiply(allocationPer)
                            .divide(BigDecimal.valueOf(100), localprecision, RoundingMode.HALF_UP), i);
                    //同步分摊本位币金额
                    //反算 分摊本位币金额 = 单据体合计 * 汇率 * 分摊比例 / 100
                    if("0".equals(quotation)){
                        model.setValue("a_localamt", amount.multiply(allocationPer).multiply(exchangerate)
                                .divide(BigDecimal.valueOf(100), localprecision, RoundingMode.HALF_UP), i);
                    }else {
                        model.setValue("a_localamt", amount.multiply(allocationPer).divide(exchangerate, MathContext.DECIMAL128)
                                .divide(BigDecimal.valueOf(100), localprecision, RoundingMode.HALF_UP), i);
                    }

                }
            }else {

                // By amount: each row's percentage follows from its amount and is rounded to the
                // local currency precision. Example: amount 1000 and row amount 333.33 give 33.33.
                // Under quotation "0" with rate 6.5, the local amount is 2166.645, which rounds
                // HALF_UP to 2166.65.
                for(int i = 0; i < count; i++){
                    BigDecimal allocationAnt = (BigDecimal) model.getValue("a_allocationamt",i);
                    // 反算 分摊比例（%） = 分摊金额 * 100 / 单据体合计
                    model.setValue("a_allocationper", allocationAnt.multiply(BigDecimal.valueOf(100)).divide(amount,
                            localprecision, RoundingMode.HALF_UP), i);
                    //同步分摊本位币金额
                    //反算 分摊本位币金额 = 分摊金额 * 汇率
                    if("0".equals(quotation)){
                        model.setValue("a_localamt", allocationAnt.multiply(exchangerate)
                                .setScale(localprecision, RoundingMode.HALF_UP), i);
                    }else{
                        model.setValue("a_localamt", allocationAnt.divide(exchangerate,localprecision, RoundingMode.HALF_UP), i);
                    }
                }
            }
        }

    }

    /**
     * Walks every detail row in order. Each row gets material-derived fields and gift discount
     * settings, its amounts are recalculated, and twelve row amounts are summed into the matching
     * header fields, replacing whatever header totals were imported. The type argument is the
     * import type option and is passed on to calculatorEntryAmt.
     */
    private void setCalculatorAmt(IBillModel m, String type) {
        int count = m.getEntryEntity("detailentry").size();
        BigDecimal recamount = BigDecimal.ZERO;
        BigDecimal reclocalamt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal unverifyamount = BigDecimal.ZERO;
        //税额 税额本位币 未结算金额 未结算金额本位币 未开票金额 调整金额 调整金额本位币
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal unsettleamount = BigDecimal.ZERO;
        BigDecimal unsettlelocalamt = BigDecimal.ZERO;
        BigDecimal uninvoicedamt = BigDecimal.ZERO;
        BigDecimal adjustamt = BigDecimal.ZERO;
        BigDecimal adjustamtlocal = BigDecimal.ZERO;

        boolean includeTax = (boolean) m.getValue("isincludetax");
        boolean isPriceTotal = (boolean) m.getValue("ispricetotal");
        DynamicObject currency = (DynamicObject)m.getValue("currency");
        int precision = currency.getInt("amtprecision");
        DynamicObject basecurrency = (DynamicObject)m.getValue("basecurrency");
        int localprecision = basecurrency.getInt("amtprecision");
        BigDecimal rate = (BigDecimal)m.getValue("exchangerate");
        String quotation = (String) m.getValue("quotation");
        // Same zero-rate fallback as in calAllocation, applied before the value reaches the row
        // calculators and the gift discount conversion.
        if("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0){
            quotation = "0";
        }
        // Holds one MaterialRow per material and measure unit within this bill, so repeated lines
        // share a single conversion lookup.
        Map<String, MaterialRow> rowMap = new HashMap<>(8);
        for(int i = 0; i < count; i++){
            //重置物料关联属性
            DynamicObject material = (DynamicObject) m.getValue("material", i);
            // Rows without a material skip the material, base-quantity and difference-amount
            // steps. They still go through the discount, tax-rate and amount steps below.
            if(!ObjectUtils.isEmpty(material)){
                // Of the four combinations of imported farm flag and zero rate, three act. A row
                // already flagged as farm produce with a non-zero deductible rate keeps both
                // values as imported.
                BigDecimal decRate = (BigDecimal) m.getValue("deductiblerate",i);
                boolean isFarm = (boolean) m.getValue("e_farmproducts",i);
                boolean farmProducts = material.getBoolean("farmproducts");
                //可抵扣率为0时取数，并按物料同步农产品标记
                if(!isFarm && decRate.compareTo(BigDecimal.ZERO) == 0){
                    //农产品取物料的可抵扣率，否则取单据体税率
                    BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate") : (BigDecimal)m.getValue("taxrate",i);
                    m.setValue("deductiblerate",deRate, i);
                    m.setValue("e_farmproducts",farmProducts, i);
                }else if(!isFarm && decRate.compareTo(BigDecimal.ZERO) != 0){
                    //可抵扣率有值，仅按物料更新农产品标记
                    m.setValue("e_farmproducts",farmProducts, i);
                }else if(isFarm && decRate.compareTo(BigDecimal.ZERO) == 0){
                    //农产品取物料的可抵扣率，否则取单据体税率
                    BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate") : (BigDecimal)m.getValue("taxrate",i);
                    m.setValue("deductiblerate",deRate, i);
                }
                // The material's base unit becomes the row's base unit and fills an empty measure
                // unit. A material without a base unit leaves the row's own units in place.
                DynamicObject baseunit = material.getDynamicObject("baseunit");
                if(!ObjectUtils.isEmpty(baseunit)){//没取到基本单位就用单据体默认的
                    Object baseunitPk = baseunit.getPkValue();
                    m.setValue("e_baseunit", baseunitPk, i);
                    if(ObjectUtils.isEmpty(m.getValue("measureunit", i))){
                        m.setValue("measureunit", baseunitPk, i);
                    }
                }
                DynamicObject measureUnit = (DynamicObject)m.getValue("measureunit",i);
                //根据物料分录字段构造vo类MaterialRow
                long materialID = (long) material.getPkValue();
                long measureUnitID = (long) measureUnit.getPkValue();
                // Cache key such as "1001-2002": the material id and the measure unit id.
                String key = materialID + "-" + measureUnitID;
                MaterialRow row = null;
                if(!rowMap.containsKey(key)){
                    row = buildMaterialRow(material, baseunit, measureUnitID);
                    rowMap.put(key, row);
                }else {
                    row = rowMap.get(key);
                }
                //设置物料关联属性
                setMaterialRow(m, row, i);
                // 换算基本数量 = 数量 * 单位转换率
                BigDecimal quantity = (BigDecimal) m.getValue("quantity", i);
                // Example: quantity 3 with a coefficient of 12 gives a base quantity of 36. The
                // coefficient is 1 when no conversion rate is found.
                m.setValue("e_baseunitqty", row.getUnitCoefficient().multiply(quantity), i);

                //差异金额置0
                m.setValue("e_taxdiffamt", BigDecimal.ZERO, i);
                m.setValue("e_amountdiffamt", BigDecimal.ZERO, i);
                //差异金额
                m.setValue("e_pricetaxdiffamt", BigDecimal.ZERO, i);
            }
            //赠品：按单价设置折扣方式与折扣率
            Boolean isPresent = (Boolean) model.getValue("ispresent", i);
            // The gift flag is unboxed here, so it must be set on every row. A gift with both unit
            // prices zero gets mode "NULL" and rate 0. Any other gift gets "PERCENT" at 100, which
            // means a full discount.
            if(isPresent) {
                BigDecimal price = (BigDecimal)m.getValue("price", i);
                //为赠品时，不含税单价为0，含税单价也为0，则折扣方式应为空 折扣率和折扣额数据均无效
                BigDecimal priceTax = (BigDecimal)m.getValue("pricetax", i);
                if(BigDecimal.ZERO.compareTo(price) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0){
                    m.setValue("discountmode", "NULL", i); // 无
                    m.setValue("discountrate", BigDecimal.ZERO, i); //折扣率 = 0
                }else{
                    m.setValue("discountmode", "PERCENT", i); // 百分比
                    m.setValue("discountrate", new BigDecimal(100), i); //折扣率 = 100
                }
            }
            //折扣方式为无或合计时，折扣率 = 0
            if(DiscountModeEnum.NULL.getValue().equals(m.getValue("discountmode", i))
                    || DiscountModeEnum.TOTAL.getValue().equals(m.getValue("discountmode", i))){
                // This runs after the gift step, so a gift set to "NULL" also ends with a discount
                // rate of 0.
                m.setValue("discountrate", BigDecimal.ZERO, i);
            }
            //税率为空时取税率档案的税率
            DynamicObject taxrateid = (DynamicObject)m.getValue("taxrateid", i);
            if(!ObjectUtils.isEmpty(taxrateid) && EmptyUtils.isEmpty(m.getValue("taxrate", i))){
                // The rate from the tax-rate record is used only when the row's own tax rate is
                // empty.
                m.setValue("taxrate", taxrateid.getBigDecimal("taxrate"), i);
            }
            // Gifts on a bill that enters totals per line bypass the price calculators and get
            // zero amounts. Every other row, including gifts on bills that enter unit prices, is
            // recalculated through calculatorEntryAmt.
            if(isPriceTotal && isPresent){//存在赠品，行上金额录入按合计算场景
                resetEntryPropForPresent(m, includeTax, rate, precision, localprecision, i, quotation);
            }else{
                //重新计算应付金额
                calculatorEntryAmt(m, includeTax, isPriceTotal, rate, precision, localprecision, i, quotation, type);
            }
            // Values are read back after the row has been recalculated, so the header sums reflect
            // the recalculated figures. Each summed field must be non-null.
            recamount = recamount.add((BigDecimal)m.getValue("e_pricetaxtotal", i));
            reclocalamt = reclocalamt.add((BigDecimal)m.getValue("e_pricetaxtotalbase", i));//本位币
            amount = amount.add((BigDecimal)m.getValue("e_amount", i));
            localamt = localamt.add((BigDecimal)m.getValue("e_amountbase", i));//本位币
            unverifyamount = unverifyamount.add((BigDecimal)m.getValue("e_unverifyamount", i));//未核销金额
            tax = tax.add((BigDecimal)m.getValue("e_tax",i));
            taxlocamt = taxlocamt.add((BigDecimal)m.getValue("e_taxlocalamt",i));
            unsettleamount = unsettleamount.add((BigDecimal)m.getValue("unsettleamt",i)); //未结算金额
            unsettlelocalamt = unsettlelocalamt.add((BigDecimal)m.getValue("unsettleamtbase",i));//未结算金额本位币
            uninvoicedamt = uninvoicedamt.add((BigDecimal)m.getValue("e_uninvoicedamt", i));
            adjustamt = adjustamt.add((BigDecimal)m.getValue("e_adjustamount",i));
            adjustamtlocal = adjustamtlocal.add((BigDecimal)m.getValue("e_adjustlocalamt",i));
        }
        //设置单据头
        m.setValue("unsettleamount", unsettleamount);
        m.setValue("unsettleamountbase", unsettlelocalamt);
        m.setValue("pricetaxtotal",recamount);
        m.setValue("pricetaxtotalbase",reclocalamt);
        m.setValue("amount",amount);
        m.setValue("amountbase",localamt);
        m.setValue("unverifyamount", unverifyamount);
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);
        m.setValue("uninvoicedamt", uninvoicedamt);
        m.setValue("adjustamount", adjustamt);
        m.setValue("adjustlocalamt", adjustamtlocal);
    }
    /**
     * Zeroes every amount on a gift row and moves its value into the discount. Example: price 50,
     * quantity 4 and precision 2 give a discount of 200.00. With rate 6.5 and local precision 2,
     * the local discount is 1300.00 under quotation "0" and 200/6.5 = 30.77 otherwise.
     */
    private void resetEntryPropForPresent(IDataModel m, boolean includeTax, BigDecimal rate, int precision, int localprecision, int i, String quotation) {
        //赠品行金额置0，单价金额计入折扣额

        BigDecimal quantity = (BigDecimal) m.getValue("quantity", i);
        // Unverified quantities start at the full quantity, as they do for calculated rows.
        m.setValue("unverifyquantity", quantity, i);
        m.setValue("e_unverifybaseqty", m.getValue("e_baseunitqty", i), i);
        BigDecimal price;
        // The entered price is copied into both unit prices and both actual prices, so the tax
        // rate has no effect on a gift row.
        if(includeTax){//含税时，不含税单价取含税单价
            price = (BigDecimal)m.getValue("pricetax", i);
            m.setValue("price", price, i);
        }else{
            price = (BigDecimal)m.getValue("price", i);
            m.setValue("pricetax", price, i);
        }
        m.setValue("actprice", price, i);
        m.setValue("actpricetax", price, i);
        //单据体
        m.setValue("e_amount", BigDecimal.ZERO, i);
        m.setValue("e_amountbase", BigDecimal.ZERO, i);//本位币
        m.setValue("e_tax", BigDecimal.ZERO, i);
        m.setValue("e_taxlocalamt", BigDecimal.ZERO, i);
        m.setValue("e_pricetaxtotal",BigDecimal.ZERO, i);
        m.setValue("e_pricetaxtotalbase",BigDecimal.ZERO, i);
        m.setValue("e_unverifyamount", BigDecimal.ZERO, i);
        m.setValue("unlockamt", BigDecimal.ZERO, i);
        m.setValue("unsettleamt", BigDecimal.ZERO, i);
        //未开票金额置0
        m.setValue("e_uninvoicedamt", BigDecimal.ZERO, i);
        m.setValue("unsettleamtbase", BigDecimal.ZERO, i);
        m.setValue("e_adjustamount", BigDecimal.ZERO, i);
        m.setValue("e_adjustlocalamt", BigDecimal.ZERO, i);
        // 赠品方式时，折扣金额 = 单价 * 数量
        BigDecimal discountAmout = price.multiply(quantity).setScale(precision, RoundingMode.HALF_UP);//处理精度
        BigDecimal discountLocalAmt = "0".equals(quotation)
                ?discountAmout.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP)
                :discountAmout.divide(rate,localprecision, RoundingMode.HALF_UP);
        m.setValue("discountamount", discountAmout, i);
        m.setValue("discountlocalamt", discountLocalAmt, i);

    }

    /**
     * Chooses one of four calculators from the tax-inclusion and total-entry flags, using unit
     * price, tax unit price, amount or price-tax total as the driving input. The four branches
     * cover every combination of the flags, so a calculator is always built.
     */
    protected void calculatorEntryAmt(IDataModel m, boolean includeTax, boolean isPriceTotal, BigDecimal rate, int precision, int localprecision, int index, String quotation, String type) {
        IPriceCalculate priceCalculator = null;

        BigDecimal qty = (BigDecimal)m.getValue("quantity",index);
        BigDecimal taxRate = (BigDecimal)m.getValue("taxrate",index);
        String discountMode = (String)m.getValue("discountmode",index);
        BigDecimal discountRate = (BigDecimal)m.getValue("discountrate",index);
        BigDecimal discountAmt = (BigDecimal)m.getValue("discountamount",index);
        //调整金额
        BigDecimal adjustamount = (BigDecimal)m.getValue("e_adjustamount",index);
        // These are the imported tax and amount, read before any calculation. The adjustment path
        // below rebuilds the row from them.
        BigDecimal tax = (BigDecimal)m.getValue("e_tax",index);
        BigDecimal amount = (BigDecimal)m.getValue("e_amount",index);

        //含税、行上金额按单价
        if(includeTax && !isPriceTotal){
            BigDecimal taxUnitPrice = (BigDecimal)m.getValue("pricetax",index);
            priceCalculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate,
                    precision, adjustamount, discountAmt);
            //不含税、行上金额按单价
        }else if(!includeTax && !isPriceTotal){
            BigDecimal unitPrice = (BigDecimal)m.getValue("price",index);
            priceCalculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate,
                    precision, adjustamount, discountAmt);
            //不含税、行上金额按合计
        }else if(!includeTax && isPriceTotal){
            priceCalculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate,
                    precision, adjustamount, discountAmt);
            //含税、行上金额按合计
        }else if(includeTax && isPriceTotal){
            BigDecimal priceTaxTotal = (BigDecimal)m.getValue("e_pricetaxtotal",index);
            priceCalculator = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate,
                    precision, adjustamount, discountAmt);
        }
        DynamicObject billtype = (DynamicObject)m.getValue("billtypeid");
        String srcType = (String)m.getValue("sourcebilltype");
        Long srcId = (Long)m.getValue("sourcebillid");
        // Adjustment path only when the bill has a non-zero source id, bill type number
        // ApFin_borr_BT_S, source type ap_finapbill and import type "override". srcId is tested
        // first, so the bill type is dereferenced only when a source id exists.
        boolean isAdujst = srcId != null && srcId.longValue() != 0 &&
                "ApFin_borr_BT_S".equals(billtype.getString("number")) &&
                "ap_finapbill".equals(srcType)  && "override".equals(type);
        boolean isCalculate = true;
        // After the calculation, checkAmountRange may replace the calculated tax and amount with
        // the imported ones when the fine-tune switches allow it. isCalculate becomes false so
        // that PriceLocalCalculator reuses these results.
        if(priceCalculator != null ){
            ((AbstractPriceCalculator)priceCalculator).calculate();

            //按微调设置调整计算结果
            checkAmountRange(m, (AbstractPriceCalculator)priceCalculator, index);

            isCalculate = false;
        }
        // Builds the figures from the imported tax and amount, with the price-tax total taken as
        // their sum plus the imported adjustment amount. FXPriceLocalCalculator then converts them
        // with the header rate and the document currency precision.
        if(isAdujst){
            BigDecimal e_adjustamount = (BigDecimal)m.getValue("e_adjustamount", index);
            FxCalculator fxCalculator = new FxCalculator(tax,amount,tax.add(amount),e_adjustamount,false,false,false,false,false,true);
            BigDecimal exchangeRate = (BigDecimal)m.getValue("exchangerate");
            FXPriceLocalCalculator fxPriceLocalCalculator = new FXPriceLocalCalculator(fxCalculator,exchangeRate,precision,quotation);
            fxPriceLocalCalculator.calculate();
            adjustResetEntryProp(m,fxPriceLocalCalculator,index);
        }
        else{
            // The normal path converts the calculator's result to local currency at local
            // precision, and resetEntryProp writes it to the row.
            PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculator, rate, localprecision, isCalculate, quotation);
            localCalculator.calculate();
            resetEntryProp(m, localCalculator, index);
        }
    }

    /**
     * Writes the adjustment-path results to the row and initialises the open balances from them.
     * The unverified amount is the amount, the unlocked and unsettled amounts are the price-tax
     * total, and the uninvoiced amount is the total minus the invoiced amount, so a total of 1130
     * with 300 invoiced leaves 830.
     */
    private void adjustResetEntryProp(IDataModel m, FXPriceLocalCalculator fxPriceLocalCalculator, int index) {
            BigDecimal amount = fxPriceLocalCalculator.getAmount();
            BigDecimal locAmount = fxPriceLocalCalculator.getAmountLocal();
            BigDecimal tax = fxPriceLocalCalculator.getTax();
            BigDecimal locTax = fxPriceLocalCalculator.getTaxLocal();
            BigDecimal pricetaxTotal = fxPriceLocalCalculator.getPricetaxtotal();
            BigDecimal locPriceTaxTotal = fxPriceLocalCalculator.getPriceTaxTotalLocal();
            BigDecimal adjustAmt = fxPriceLocalCalculator.getAdjustamt();
            BigDecimal locAdjustAmt = fxPriceLocalCalculator.getAdjustamtlocal();
            m.setValue("e_amount", amount, index);
            m.setValue("e_amountbase", locAmount, index);
            m.setValue("e_tax", tax, index);
            m.setValue("e_taxlocalamt", locTax, index);
            m.setValue("e_pricetaxtotal", pricetaxTotal, index);
            m.setValue("e_pricetaxtotalbase", locPriceTaxTotal, index);
            m.setValue("e_adjustamount", adjustAmt, index);
            m.setValue("e_adjustlocalamt", locAdjustAmt, index);
            m.setValue("discountamount", fxPriceLocalCalculator.getDiscountamount(), index);

            //默认是未核销金额
            m.setValue("e_unverifyamount", amount, index);
            //未锁金额
            m.setValue("unlockamt", pricetaxTotal, index);
            //未结算金额
            m.setValue("unsettleamt", pricetaxTotal, index);
            //默认是未开票金额
            BigDecimal uninvoicedamt = pricetaxTotal.subtract((BigDecimal)m.getValue("e_invoicedamt", index));
            m.setValue("e_uninvoicedamt", uninvoicedamt, index);
            m.setValue("unsettleamtbase", locPriceTaxTotal, index);
            m.setValue("discountlocalamt", fxPriceLocalCalculator.getDiscountamountLocal(), index);
            //未核销数量初始化为数量
            m.setValue("unverifyquantity", m.getValue("quantity", index), index);
            //未核销基本数量初始化为基本数量
            m.setValue("e_unverifybaseqty", m.getValue("e_baseunitqty", index), index);
    }

    private MaterialRow buildMaterialRow(DynamicObject material, DynamicObject baseunit, long measureUnitPk) {
        //构建物料分录基本字段的类MaterialRow
        MaterialRow row = new MaterialRow();
        row.setMaterialPk((long)material.getPkValue());
        row.setSpecType(material.getString("modelnum"));
        // A material without a base unit uses the measure unit as its base, so the conversion is
        // looked up between the same unit.
        row.setBaseUnitPk(baseunit != null ? (long)baseunit.getPkValue() : measureUnitPk);
        row.setMeasureUnitPk(measureUnitPk);
        // The rate converts from the measure unit to the base unit. A null lookup result leaves
        // the coefficient at 1.
        BigDecimal convertRate = getConvertRate(row.getMaterialPk(), row.getMeasureUnitPk(), row.getBaseUnitPk());
        row.setUnitCoefficient(convertRate != null ? convertRate : BigDecimal.ONE);
        DynamicObject taxrate = material.getDynamicObject("taxrate");
        if(!ObjectUtils.isEmpty(taxrate)){
            // The tax-rate id is recorded only when the material has a tax rate. setMaterialRow
            // copies it only to rows whose own tax-rate id is empty.
            row.setTaxRatePk((long)taxrate.getPkValue());
        }
        return row;
    }

    /**
     * Copies the local calculator's prices, amounts, tax and discount to the row. The open
     * balances start from the result: the unverified amount equals the amount, and the unlocked
     * and unsettled amounts equal the price-tax total.
     */
    private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index) {

        m.setValue("pricetax", localCalculator.getTaxunitprice(), index);//含税单价
        m.setValue("actprice", localCalculator.getActunitprice(), index);//决算不含税单价
        m.setValue("actpricetax", localCalculator.getActtaxunitprice(), index);//决算含税单价

        BigDecimal amount = localCalculator.getAmount();
        m.setValue("e_amount", amount, index);
        m.setValue("e_amountbase", localCalculator.getAmountlocal(), index);//本位币

        m.setValue("e_tax", localCalculator.getTax(), index);
        m.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);

        m.setValue("discountamount", localCalculator.getDiscountamount(), index);

        BigDecimal recamount = localCalculator.getPricetaxtotal();
        m.setValue("e_pricetaxtotal", recamount, index);
        BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
        m.setValue("e_pricetaxtotalbase", reclocalamt, index);

        //默认是未核销金额
        m.setValue("e_unverifyamount", amount, index);
        //未锁金额
        m.setValue("unlockamt", recamount, index);
        //未结算金额
        m.setValue("unsettleamt", recamount, index);
        //默认是未开票金额
        BigDecimal uninvoicedamt = recamount.subtract((BigDecimal)m.getValue("e_invoicedamt", index));
        m.setValue("e_uninvoicedamt", uninvoicedamt, index);
        m.setValue("unsettleamtbase", reclocalamt, index);
        //不含税单价和折扣额本位币
        m.setValue("price", localCalculator.getUnitprice(), index);
        m.setValue("discountlocalamt", localCalculator.getDiscountamountlocal(), index);
        //未核销数量初始化为数量
        m.setValue("unverifyquantity", m.getValue("quantity", index), index);
        //未核销基本数量初始化为基本数量
        m.setValue("e_unverifybaseqty", m.getValue("e_baseunitqty", index), index);

        //调整金额
        m.setValue("e_adjustamount", localCalculator.getAdjustamt(), index);
        m.setValue("e_adjustlocalamt", localCalculator.getAdjustamtlocal(), index);
    }
    //设置单据体物料关联属性
    private void setMaterialRow(IBillModel m, MaterialRow row, int iRow){
        // The specification, base unit, measure unit and conversion rate always come from the
        // cached row and overwrite the imported values.
        m.setValue("spectype", row.getSpecType(), iRow);
        m.setValue("e_baseunit", row.getBaseUnitPk(), iRow);
        m.setValue("measureunit", row.getMeasureUnitPk(), iRow);
        m.setValue("e_unitconvertrate", row.getUnitCoefficient(), iRow);
        if(EmptyUtils.isNotEmpty(row.getTaxRatePk()) && EmptyUtils.isEmpty(m.getValue("taxrateid", iRow))){
            m.setValue("taxrateid", row.getTaxRatePk(), iRow);
        }
    }

    /**
     * Treats a plan as empty when it is null, has no rows, or every row's planned amount is null
     * or zero. For example, rows holding 0 and null count as empty, and a single row of 500 does
     * not.
     */
    private boolean isPlanEntryEmpty(DynamicObjectCollection planEntry){
        if(planEntry == null || planEntry.isEmpty())return true;
        for(DynamicObject planRow : planEntry){
            BigDecimal planAmt = planRow.getBigDecimal("planpricetax");
            if(planAmt != null && planAmt.compareTo(BigDecimal.ZERO) != 0)return false;
        }
        return true;
    }

    /**
     * 获取汇率辅助类
     * @return QuotationHelper
     */
    private QuotationHelper getQuotationHelper() {
        // Only one instance is created per helper and reused across bills.
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }

    /**
     * 换算率获取
     * @return 换算率
     */
    private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        // Key such as "1001_2002_3003". A cached non-null rate is returned without calling
        // UnitConvertHelper again.
        String key = materialId.longValue() + "_" + srcUnitId.longValue() + "_" + desUnitId.longValue();
        BigDecimal value = convertRateMap.get(key);
        if (value != null) {
            return value;
        }
        BigDecimal unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
        convertRateMap.put(key, unitRateConv);
        return unitRateConv;
    }

    /**
     * Per-org caches: whether system parameter ap_022 allows a tolerance, and the tolerance value
     * read from ap022_condition.
     */
    private Map<Long, Boolean> isFxCheckMap = new HashMap<>(8);
    private Map<Long, BigDecimal> fxRangeMap = new HashMap<>(8);

    /**
     * 微调行上金额允许存在误差
     */
    private void checkAmountRange(IDataModel m, AbstractPriceCalculator priceCalculator, int index){
        // Runs only when one of the two fine-tune switches is on. Otherwise the calculator's
        // results stand unchanged.
        boolean isfx = (boolean) m.getValue("isfx");
        boolean isfxpricetaxtotal = (boolean) m.getValue("isfxpricetaxtotal");
        if(!isfx && !isfxpricetaxtotal)return;

        // These are still the imported row values, because resetEntryProp has not yet written the
        // calculated ones.
        BigDecimal tax = (BigDecimal) m.getValue("e_tax", index);
        BigDecimal amount = (BigDecimal) m.getValue("e_amount", index);
        BigDecimal pricetaxtotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
        DynamicObject org = (DynamicObject)m.getValue("org");
        Boolean isCheck = isFxCheckMap.get(org.getLong("id"));
        if(isCheck == null){
            //开启时，允许存在误差
            isCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_022");
            isFxCheckMap.put(org.getLong("id"), isCheck);
        }
        BigDecimal fxRange = null;
        // The tolerance is looked up only when ap_022 is on, and a missing value becomes zero.
        // With ap_022 off there is no tolerance test, and matching imported values are adopted
        // whatever their size.
        if(isCheck){
            fxRange = fxRangeMap.get(org.getLong("id"));
            if(fxRange == null){
                //误差范围
                fxRange = (BigDecimal) kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap022_condition");
            }
            if(fxRange == null){
                fxRange = BigDecimal.ZERO;
            }
            fxRangeMap.put(org.getLong("id"), fxRange);
        }
        //微调金额，税额 + 金额 = 价税合计
        if(isfx && tax.add(amount).compareTo(priceCalculator.getPricetaxtotal()) == 0){
            if(isCheck){//开启时，允许存在误差
                BigDecimal taxRange = tax.subtract(priceCalculator.getTax()).abs();
                BigDecimal amountRange = amount.subtract(priceCalculator.getAmount()).abs();
                if(taxRange.compareTo(fxRange) > 0 || amountRange.compareTo(fxRange) > 0){
                    return;
                }
            }
            priceCalculator.setTax(tax);
            priceCalculator.setAmount(amount);
        }else if(isfxpricetaxtotal){
            // A zero imported total keeps the calculated figures, so a row with no total cannot be
            // forced to zero this way.
            if(BigDecimal.ZERO.compareTo(pricetaxtotal) == 0)return;
            if(isCheck){//开启时，允许存在误差
                BigDecimal priceTaxTotalRange = pricetaxtotal.subtract(priceCalculator.getPricetaxtotal()).abs();
                BigDecimal taxRange =  tax.subtract(priceCalculator.getTax()).abs();
                if(taxRange.compareTo(fxRange) > 0 || priceTaxTotalRange.compareTo(fxRange) > 0){
                    return;
                }
            }
            priceCalculator.setTax(tax);
            priceCalculator.setPricetaxtotal(pricetaxtotal);
            // The amount is derived from the imported figures, so tax plus amount still equals the
            // total. For example, 1130.00 minus a tax of 130.01 gives 999.99.
            priceCalculator.setAmount(pricetaxtotal.subtract(tax));
        }
    }

    /**
     * 校验微调金额 和 微调应付金额开关只能同时打开一个
     */
    private void checkIsFx(Map sourceData){
        // Reads the raw source map before any field removal. Missing switches count as off.
        boolean isfx = sourceData.get("isfx") != null ? (boolean)sourceData.get("isfx") : false;
        boolean isfxpricetaxtotal = sourceData.get("isfxpricetaxtotal") != null ? (boolean)sourceData.get("isfxpricetaxtotal") : false;
        if(isfx && isfxpricetaxtotal){
            throw new KDBizException(ResManager.loadKDString("微调金额与微调应付金额开关不可同时打开，请修改后重新引入。",
                    "FinApBillImportHelper_2", "fi-ap-formplugin"));
        }
    }

    //单据体：检查可抵扣率，如果没有录入值，可抵扣额不可录入值
    private void checkDeducRate(Map<String, Object> entry, int index){
        // getEntryBigDecimal is inherited. A deductible amount without a deductible rate is
        // rejected, while a rate without an amount is accepted.
        BigDecimal deRate = getEntryBigDecimal(entry, "deductiblerate");
        BigDecimal cueDeAmt = getEntryBigDecimal(entry, "curdeductibleamt");
        if(EmptyUtils.isEmpty(deRate) && EmptyUtils.isNotEmpty(cueDeAmt)){
            throw new KDBizException(String.format(ResManager.loadKDString("“单据体”第%s行，可抵扣额有值，可抵扣率无值，请修改。", "FinApBillImportHelper_3", "fi-ap-formplugin"), (index+1)));
        }
    }

    //校验单据体单价、金额的必填性校验
    private void checkPriceandAmount(boolean ispresent, boolean includetax, boolean ispricetotal, Map entry, int index){
        // Gift rows are exempt. For other rows, exactly one column is required, depending on the
        // mode: tax unit price, unit price, amount or payable amount. index+1 makes the row number
        // in the message 1-based.
        if(!ispresent){
            if(includetax && !ispricetotal){
                checkEntryNull(entry.get("pricetax"), ResManager.loadKDString("含税单价", "FinApBillImportHelper_4", "fi-ap-formplugin"), index + 1);
            }else if(!includetax && !ispricetotal){
                checkEntryNull(entry.get("price"), ResManager.loadKDString("单价", "FinApBillImportHelper_5", "fi-ap-formplugin"), index + 1);
            }else if(!includetax && ispricetotal){
                checkEntryNull(entry.get("e_amount"), ResManager.loadKDString("金额", "FinApBillImportHelper_6", "fi-ap-formplugin"), index + 1);
            }else if(includetax && ispricetotal){
                checkEntryNull(entry.get("e_pricetaxtotal"), ResManager.loadKDString("应付金额", "FinApBillImportHelper_7", "fi-ap-formplugin"), index + 1);
            }
        }
    }
    //检查单据体必录字段
    private void checkEntryNull(Object value, String title, int index){
        // isNotNull returns true when a value is present, so the error fires on an absent value.
        if(!isNotNull(value)){
            // The index arrives already 1-based from the caller. %1$s takes the row number and
            // %2$s the column title.
            throw new KDBizException(String.format(ResManager.loadKDString("“单据体”第%1$s行，%2$s不能为空！", "FinApBillImportHelper_8", "fi-ap-formplugin"), index, title));
        }
    }

    /**
     * Counts a value as present when it is non-empty and is a String, BigDecimal, Double or
     * Integer. A Map counts when its importprop names a non-empty entry, or else when its number
     * or name is non-empty, so {"importprop":"number","number":"M01"} passes. Any other type, such
     * as Long or Boolean, counts as absent.
     */
    private boolean isNotNull(Object value){
        //是否不为空
        boolean notNull = false;
        if(!ObjectUtils.isEmpty(value)){
            if(value instanceof Map){
                Map<String, Object> vData = (Map<String, Object>)value;
                String importprop = (String) vData.get("importprop");
                if(kd.fi.arapcommon.util.StringUtils.isNotEmpty(importprop)
                        && kd.fi.arapcommon.util.StringUtils.isNotEmpty((String)vData.get(importprop))){
                    notNull = true;
                }else{
                    String vNum = (String)vData.get("number");
                    String vName = (String)vData.get("name");
                    if(!kd.fi.arapcommon.util.StringUtils.isEmpty(vNum) || !kd.fi.arapcommon.util.StringUtils.isEmpty(vName)){
                        notNull = true;
                    }
                }
            }
            // The type tests are separate if statements rather than else branches. Each of them
            // can only set the result to true.
            if(value instanceof String){
                notNull = true;
            }
            if(value instanceof BigDecimal){
                notNull = true;
            }
            if(value instanceof Double){
                notNull = true;
            }
            if(value instanceof Integer){
                notNull = true;
            }
        }
        return  notNull;
    }

    //初始化单据带出
    private void createByInit() {
        // Fills an empty currency, and always sets the base currency, from the org's standard
        // currency. An empty exchange rate defaults to 1, and an empty rate table to the init rate
        // table.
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
        //检查计量单位是否为基本单位或基本单位的换算单位
        FormServiceHelper.checkMeasureUnitRange(this.model, "detailentry","material","measureunit");
        // 获取汇率和报价方式
        DynamicObject srcCurrency = (DynamicObject) model.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        // When the two currencies are the same, quotation "0" and rate 1 replace any imported
        // rate. Otherwise QuotationHelper sets the rate and quotation for the import.
        if (!ObjectUtils.isEmpty(srcCurrency) && !ObjectUtils.isEmpty(baseCurrency) && srcCurrency.getPkValue().equals(baseCurrency.getPkValue())) {
            model.setValue("quotation", "0");
            model.setValue("exchangerate", BigDecimal.ONE);
        }else{
            getQuotationHelper().getExchangeRate4Import(model);
        }
        // 业务日期与账簿日期
        if(!"true".equals(pageCache.get("isWebApi"))){
            Date currentDate = ObjectUtils.isEmpty(init.getCurrentDate())? init.getStartDate():init.getCurrentDate();
            Date bizDate  = (Date) model.getValue("bizdate");
            if(currentDate.after(bizDate)){
                model.setValue("bizdate", currentDate);
                if (ObjectUtils.isEmpty(model.getValue("duedate"))) {
                    model.setValue("duedate", currentDate);
                }
            }
        }
        // 账簿日期
        Date bookDate = (Date) model.getValue("bizdate");
        if(ObjectUtils.isEmpty(bookDate)){
            bookDate = new Date();
        }
        Date currentDate = init.getCurrentDate();
        bookDate = (currentDate != null && bookDate.before(currentDate))? currentDate : bookDate;//账簿日期 = 业务日期 与 当前期间日期最大值
        model.setValue("bookdate", bookDate);
    }

    /**
     * On updates the plan is always rebuilt through FinApBillFormHelper. On new imports, a plan
     * with no non-zero amount is generated only when no ap_finapbill record with this primary key
     * exists. Any other imported plan keeps its amounts and only has its derived fields
     * recalculated.
     */
    private void calPlanEntity(boolean isNew){
        if(!isNew){
            //更新模式
            FinApBillFormHelper.calculatePlan(this.model);
        }else{
            //新增模式
            DynamicObjectCollection planEntry = model.getEntryEntity("planentity");
            if(isPlanEntryEmpty(planEntry)){//计划明细为空且单据不存在时,设置应付计划
                // The existence check keeps a bill already stored under this primary key from
                // having its plan regenerated.
                Object pkid = ((IBillModel)model).getPKValue();
                boolean isExist = QueryServiceHelper.exists("ap_finapbill",pkid);
                if(!isExist){
                    FinApBillFormHelper.calculatePlan(this.model);
                }
            }else {
                //重新计算计划明细值生成的相应字段
                //计划本位币 = 计划金额 * 单据汇率
                BigDecimal exchangeRate = (BigDecimal)model.getValue("exchangerate");
                String quotation = (String)model.getValue("quotation");
                // Same zero-rate fallback as for the detail rows, because quotation "1" divides by
                // the rate below.
                if("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0){
                    quotation = "0";
                }
                int localPrecision = FinApBillFormHelper.getLocalPrecision(model);// 本位币精度
                for(int i = 0; i < planEntry.size(); i++){
                    //计划金额
                    BigDecimal recamount = (BigDecimal)model.getValue("planpricetax", i);
                    //计划本位币金额
                    BigDecimal reclocalamt = BigDecimal.ZERO;
                    // Example: a planned amount of 1000 at rate 6.5 with local precision 2 gives
                    // 6500.00 under quotation "0" and 153.85 under quotation "1".
                    if("1".equals(quotation)){
                        reclocalamt = recamount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                    }else{
                        reclocalamt = recamount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                    }
                    model.setValue("planpricetaxloc", reclocalamt, i);//计划金额本位币
                    //单据体未计划结算本位币
                    model.setValue("unplansettlelocamt", reclocalamt, i);
                    //单据体未计划结算金额
                    model.setValue("unplansettleamt", recamount, i);
                    model.setValue("unplanlockamt", recamount, i);
                }

            }

        }

    }

    //单据头不能从excel引入的
    private final List<String> headRemoveFields(){
        // Eighteen header fields a new import may not set. bookdate is among them because
        // createByInit always recomputes it, and the source-bill fields are among them because
        // only conversion from a source bill may fill them.
        List<String> headFields = new ArrayList<>(19);
        headFields.add("verifystatus");
        headFields.add("settlestatus");
        headFields.add("settleamount");
        headFields.add("settleamountbase");
        headFields.add("istanspay");
        headFields.add("isvoucher");
        headFields.add("imageno");
        headFields.add("isarchive");
        headFields.add("iswrittenoff");
        headFields.add("hadwrittenoff");
        headFields.add("relationpay");
        headFields.add("bookdate");
		headFields.add("isrefinv");
        headFields.add("isinvoicematch");
        headFields.add("sourcebillid");
        headFields.add("sourcebillno");
        headFields.add("sourcebilltype");
        headFields.add("subentryentity");
        return headFields;
    }
    //单据头不能更新的字段
    private final List<String> headRemoveUpFields(){
        // Header fields an update import may not change: status flags, bookdate, currency, tax
        // inclusion and every header amount that setCalculatorAmt recomputes. Unlike the
        // new-import list, it leaves the source-bill fields importable.
        List<String> headUpdFields = new ArrayList<>(29);
        headUpdFields.add("billstatus");
        headUpdFields.add("ispremium");
        headUpdFields.add("verifystatus");
        headUpdFields.add("settlestatus");
        headUpdFields.add("istanspay");
        headUpdFields.add("isvoucher");
        headUpdFields.add("imageno");
        headUpdFields.add("isarchive");
        headUpdFields.add("iswrittenoff");
        headUpdFields.add("hadwrittenoff");
        headUpdFields.add("relationpay");
        headUpdFields.add("bookdate");
        headUpdFields.add("isrefinv");
        headUpdFields.add("isinvoicematch");
        //金额由单据体汇总计算，不引入
        headUpdFields.add("currency");
        headUpdFields.add("pricetaxtotal");
        headUpdFields.add("amount");
        headUpdFields.add("tax");
        headUpdFields.add("pricetaxtotalbase");
        headUpdFields.add("amountbase");
        headUpdFields.add("uninvoicedamt");
        headUpdFields.add("unsettleamount");
        headUpdFields.add("unsettleamountbase");
        headUpdFields.add("unverifyamount");
        headUpdFields.add("settleamount");
        headUpdFields.add("settleamountbase");
        headUpdFields.add("adjustamount");
        headUpdFields.add("adjustlocalamt");
        headUpdFields.add("isincludetax");
        return headUpdFields;
    }
    //单据体不能从excel引入的
    private final List<String> entryRemoveFields(){
        // Detail fields a new import may not set. The open balances, locked and settled amounts,
        // allocation and expense-link fields are left to the system, and several of them, such as
        // unlockamt, unsettleamt and e_uninvoicedamt, are recomputed row by row in
        // afterImportData.
        List<String> entryFields = new ArrayList<>(11);
        entryFields.add("isallocate");
        entryFields.add("e_uninvoicedamt");
        entryFields.add("lockedamt");
        entryFields.add("unlockamt");
        entryFields.add("settledamt");
        entryFields.add("settledamtbase");
        entryFields.add("unsettleamt");
        entryFields.add("unsettleamtbase");
        entryFields.add("verifyquantity");
        entryFields.add("verifyamount");
        entryFields.add("actpricetax");
        entryFields.add("e_allocatedamt");
        entryFields.add("e_unallocatedamt");
        entryFields.add("e_expensebillids");
        entryFields.add("e_expensebillids_tag");
        return entryFields;
    }
    //单据体不能更新的字段，物料、单位、是否拆分、未开票金额、锁定金额、已结算金额、未结算金额等
    private final List<String> entryRemoveUpFields(){
        // Holds the same fields as the new-import detail list plus material and measure unit.
        // Update rows that carry a source reference therefore cannot change what the row refers to
        // or its unit.
        List<String> entryUpdFields = new ArrayList<>(11);
        entryUpdFields.add("material");
        entryUpdFields.add("measureunit");
        entryUpdFields.add("isallocate");
        entryUpdFields.add("e_uninvoicedamt");
        entryUpdFields.add("lockedamt");
        entryUpdFields.add("unlockamt");
        entryUpdFields.add("settledamt");
        entryUpdFields.add("settledamtbase");
        entryUpdFields.add("actpricetax");
        entryUpdFields.add("verifyamount");
        entryUpdFields.add("verifyquantity");
        entryUpdFields.add("unsettleamtbase");
        entryUpdFields.add("unsettleamt");
        entryUpdFields.add("e_allocatedamt");
        entryUpdFields.add("e_unallocatedamt");
        entryUpdFields.add("e_expensebillids");
        entryUpdFields.add("e_expensebillids_tag");
        return entryUpdFields;
    }

    /**
     * 判断合同履约和代垫不能同时打开
     */
    private void costsAndPrePaidNotBothTrue(){

        // Checks every detail row after the model is filled. The first row with both flags set
        // rejects the whole bill, before any currency or amount is recalculated.
        int count = model.getEntryEntity("detailentry").size();
        for(int i = 0; i < count; i++){
            boolean contractCosts = (boolean)model.getValue("e_contractcost", i);//是否合同履约成本
            boolean prePaid = (boolean)model.getValue("e_prepaid", i);//是否代垫
            if(contractCosts && prePaid){
                throw new KDBizException(String.format(ResManager.loadKDString("合同履约成本和代垫标识不能同时打开。",
                        "FinApBillImportHelper_13", "fi-ap-formplugin")));
            }
        }
    }
}
