/*
 * Prepares and completes imported payable bills on top of AbstractBillImport. beforeImportData
 * works on the raw source map. It passes lists of system-maintained head, entry and allocation
 * fields to removeNoAssignField, using one set for new bills and another for updates, and rejects
 * rows whose deductible rate, entry-mode price or discount settings are invalid. afterImportData
 * then works on the filled data model: it switches a manual source type to import, loads and
 * caches the organisation's InitHelper, rejects conflicting row flags, fills defaults in
 * createByInit, and recomputes every entry row and the head totals in setCalculatorAmt. Both hooks
 * return early for client URLs containing appendentryrows, and createByInit must run before
 * setCalculatorAmt because it sets the currency, base currency, quotation and rate that the
 * calculation reads.
 */
package kd.fi.ap.formplugin.formservice.bus;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ap.enums.DiscountModeEnum;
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
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.MaterialRow;

/**
 * @Description 应付单导入处理类
 */
public class BusApBillImportHelper extends AbstractBillImport {

    /**
     * Field-name lists built once in the constructor. The first three serve imports that create a
     * bill or carry no sourcebillid, and the Upd lists serve updates of a bill that has a
     * sourcebillid; each set covers head, entry and allocation entry.
     */
    private final List<String> headFields;
    private final List<String> entryFields;
    private final List<String> allocationEntryFields;
    private final List<String> headUpdFields;
    private final List<String> entryUpdFields;
    private final List<String> allocationEntryUpdFields;
    /**
     * Per-importer cache of unit conversion rates keyed materialId_srcUnit_desUnit, filled by
     * getConvertRate so that a material and unit pair is looked up through UnitConvertHelper only
     * once while its rate is non-null.
     */
    private Map<String, BigDecimal> convertRateMap = new HashMap<>(8);
    private static Log logger = LogFactory.getLog(BusApBillImportHelper.class);

    /**
     * Created on first use by getQuotationHelper and reused for every later bill handled by this
     * instance.
     */
    private QuotationHelper quotationHelper;

    /**
     * Keeps the model and page cache in inherited fields, which the hooks, createByInit and
     * getLocalPrecision read.
     */
    public BusApBillImportHelper(IDataModel model, IPageCache pageCache) {
        this.headFields = headRemoveFields();
        this.entryFields = entryRemoveFields();
        this.allocationEntryFields = allocationEntryRemoveFields();
        this.headUpdFields = headRemoveUpFields();
        this.entryUpdFields = entryRemoveUpFields();
        this.allocationEntryUpdFields = allocationEntryUpdRemoveFields();
        this.model = model;
        this.pageCache = pageCache;
    }

    /**
     * Adds nothing to the parent's handling.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        // Rows appended to an existing bill through a client URL containing appendentryrows skip
        // all field handling and checks here; afterImportData returns in the same case.
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
            return;
        }
        Map<String, Object> sourceData = e.getSourceData();
        boolean isNew = false;
        // Without an importtype option, a row counts as new when it carries no _pkid_; with the
        // option, only the value "new" counts as new.
        if (e.getOption().get("importtype") == null) {
            isNew = ObjectUtils.isEmpty(sourceData.get("_pkid_"));
        } else {
            String importtype = (String) e.getOption().get("importtype");
            isNew = "new".equals(importtype);
        }

        //含税
        boolean includeTax = sourceData.get("isincludetax")!=null? (boolean) sourceData.get("isincludetax"):false;
        //价税合计录入
        boolean ispricetotal = sourceData.get("ispricetotal")!=null? (boolean) sourceData.get("ispricetotal"):false;
        // includeTax and ispricetotal were read above, before isincludetax may be passed on at the
        // end, so the row checks see the imported values; a missing flag counts as false. A new
        // bill, or one with no sourcebillid, gets headFields, and an update of a sourced bill gets
        // headUpdFields.
        if (isNew || EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {    // 新增
            removeNoAssignField(sourceData, headFields);
        } else {
            removeNoAssignField(sourceData, headUpdFields);
        }
        // planentity is passed in both branches, whatever the import type.
        removeNoAssignField(sourceData, new String[]{"planentity"});
        List<Object> entryList = null;
        if (sourceData.get("entry") != null) {
            entryList = (List) sourceData.get("entry");
        }
        // For each entry row, the deductible check runs before the field list is applied and the
        // price and discount checks run after it; messages number rows from index plus one.
        if (entryList != null) {
            for (int i = 0; i < entryList.size(); ++i) {
                Map<String, Object> entry = (Map<String, Object>) entryList.get(i);

                //校验可抵扣率不为空
                checkDeducRate(entry,i);

                //赠品
                boolean ispresent = entry.get("e_ispresent")!=null? (boolean) entry.get("e_ispresent"):false;
                // Same new-or-no-source test as for the head; headUpdFields does not list
                // sourcebillid, so in the update branch the value is still there when tested again
                // here.
                if (isNew || EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {
                    removeNoAssignField(entry, entryFields);
                } else {
                    removeNoAssignField(entry, entryUpdFields);
                }
                //校验不为空字段
                checkPriceandAmount(ispresent, includeTax, ispricetotal, entry,i);
                // subentryentity is passed for every row whatever the import type.
                removeNoAssignField(entry, new String[]{"subentryentity"});
                //校验折扣方式和折扣率
                checkDiscountMode(includeTax,entry,i);
            }
        }
        List<Object> allocationentryList = null;
        if (sourceData.get("allocationentry") != null) {
            allocationentryList = (List) sourceData.get("allocationentry");
        }
        // Allocation rows use the same two-way choice; both allocation lists name the same two
        // source link fields.
        if (allocationentryList != null) {
            for (int i = 0; i < allocationentryList.size(); ++i) {
                Map allocationEntry = (Map) allocationentryList.get(i);
                if (isNew || EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {    // 新增
                    removeNoAssignField(allocationEntry, allocationEntryFields);
                } else {
                    removeNoAssignField(allocationEntry, allocationEntryUpdFields);
                }
            }
        }
        // isincludetax is passed only for updates of a sourced bill, and only after every row
        // check above has read it.
        if (!isNew && !EmptyUtils.isEmpty(sourceData.get("sourcebillid"))) {
            removeNoAssignField(sourceData, new String[]{"isincludetax"});
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // Same early return as beforeImportData for appended rows.
        String url = RequestContext.get().getClientUrl();
        if (!ObjectUtils.isEmpty(url) && url.contains("appendentryrows")) {
            return;
        }
        Map<String, Object> opMap = e.getOption();
        // type stays null when no importtype option was given, and setCalculatorAmt treats that as
        // a Web API call and skips allocation.
        String type = (String) opMap.get("importtype");

        // Only a MANUAL source type is switched to IMPORT; any other value from the file is kept.
        if (BillSrcTypeEnum.MANUAL.getValue().equals(model.getValue("billsrctype"))) { // 手工录入
            model.setValue("billsrctype", BillSrcTypeEnum.IMPORT.getValue());
        }

        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without an organisation none of the checks, defaults or amount calculations below run.
        if (ObjectUtils.isEmpty(org)) {
            // 没有组织字段
            return;
        }
        Long orgPk = (Long) org.getPkValue();
        // InitHelper objects are cached in initMap by organisation key, so bills of one
        // organisation reuse a single helper; the current one is kept in init for createByInit.
        init = (InitHelper) initMap.get(orgPk);
        if (ObjectUtils.isEmpty(init)) {
            init = new InitHelper(orgPk, "ap_init");
            initMap.put(orgPk, init);
        }
        if (ObjectUtils.isEmpty(init)) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织:%s没有进行初始化设置，请维护！", "BusApBillImportHelper_0", "fi-ap-formplugin"),
                    org.getString("name")));
        }
        // The flag check runs first, so a rejected bill gets no defaults or recalculation;
        // createByInit then supplies the currency, rates and dates that setCalculatorAmt reads.
        costsAndPrePaidNotBothTrue();
        createByInit();
        setCalculatorAmt(model, type, sourceData);
    }

    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }

    /**
     * Recomputes every entry row, then writes head totals as sums of the row values. Per row it
     * fills material defaults (spec, deductible rate, units, tax rate), fixes gift discount
     * settings, and calculates amounts with resetEntryPropForPresent or calculatorEntryAmt. Sums
     * are taken after each row is recalculated, so head totals match the rows written here. Last,
     * for imports with a type, it completes allocation ratios or amounts from the head amount.
     */
    private void setCalculatorAmt(IDataModel m, String type, Map<String, Object> sourceData) {
        int count = m.getEntryEntity("entry").size();
        BigDecimal recamount = BigDecimal.ZERO;
        BigDecimal reclocalamt = BigDecimal.ZERO;
        /* 金额|本位币金额|税额|本位币税额|已匹配金额|本位币已匹配金额|未入账金额|本位币未入账金额|未核销金额|本位币未核销金额|未核销不含税金额|本位币未核销不含税金额|
    未核销税额|本位币未核销税额|未入账不含税金额|本位币未入账不含税金额*/
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal invoicedamt = BigDecimal.ZERO;
        BigDecimal invoicedlocamt = BigDecimal.ZERO;
        BigDecimal uninvoicedamt = BigDecimal.ZERO;
        BigDecimal uninvoicedlocamt = BigDecimal.ZERO;
        BigDecimal unwoffamt = BigDecimal.ZERO;
        BigDecimal unwofflocamt = BigDecimal.ZERO;
        boolean includeTax = (boolean) m.getValue("isincludetax");
        boolean ispricetotal = (boolean) m.getValue("ispricetotal");

        //币种精度
        DynamicObject currency = (DynamicObject) m.getValue("currency");
        // Currency precision rounds transaction amounts; local precision comes from basecurrency,
        // which createByInit sets, and falls back to 2.
        int precision = currency.getInt("amtprecision");
        //本位币精度
        int localprecision = getLocalPrecision();

        //汇率
        String quotation = (String) m.getValue("quotation");
        BigDecimal rate = (BigDecimal) m.getValue("exchangerate");
        // Under any quotation other than "0", local amounts divide by the rate (as
        // resetEntryPropForPresent shows), so a zero rate under "1" is switched to "0" and
        // multiplied instead, giving zero local amounts rather than a division by zero.
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }

        //临时存放物料行
        Map<String, MaterialRow> rowMap = new HashMap<>(8);
        // rowMap holds one MaterialRow per material and measure unit pair for this call, so
        // repeated pairs reuse the same unit coefficient and tax rate.
        for (int i = 0; i < count; ++i) {
            DynamicObject material = (DynamicObject) m.getValue("e_material", i);
            // Rows without a material skip all material defaults but are still calculated and
            // summed below.
            if (!ObjectUtils.isEmpty(material)) {
                m.setValue("e_spectype", material.getString("modelnum"), i);
                //可抵扣率
                BigDecimal decRate = (BigDecimal) m.getValue("deductiblerate", i);
                //是否农产品
                boolean isFarm = (boolean) m.getValue("e_farmproducts", i);
                boolean farmProducts = material.getBoolean("farmproducts");
                // A row not flagged as farm produce with a zero rate takes the material's
                // deductible rate if the material is farm produce, otherwise the row tax rate, and
                // gets the material's flag. A non-zero rate is kept and only the flag is synced. A
                // flagged row with a zero rate gets a rate the same way but keeps its flag, and a
                // flagged row with a rate is left alone.
                if (!isFarm && decRate.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate") : (BigDecimal) m.getValue("e_taxrate", i);
                    m.setValue("deductiblerate", deRate, i);
                    m.setValue("e_farmproducts", farmProducts, i);//同步数据
                } else if (!isFarm && decRate.compareTo(BigDecimal.ZERO) != 0) {
                    m.setValue("e_farmproducts", farmProducts, i);//同步数据
                } else if (isFarm && decRate.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal deRate = farmProducts ? material.getBigDecimal("deductiblerate") : (BigDecimal) m.getValue("e_taxrate", i);
                    m.setValue("deductiblerate", deRate, i);
                }
                //数量的转换
                DynamicObject baseunit = material.getDynamicObject("baseunit");
                // The material's base unit is always written; the measure unit defaults to it only
                // when the file left it empty.
                if (baseunit != null) {
                    Object baseunitPk = baseunit.getPkValue();
                    m.setValue("e_baseunit", baseunitPk, i);
                    if (ObjectUtils.isEmpty(m.getValue("e_measureunit", i))) {
                        m.setValue("e_measureunit", baseunitPk, i);
                    }
                }
                // measureUnit is now either the imported unit or the base unit set just above.
                DynamicObject measureUnit =  (DynamicObject) m.getValue("e_measureunit", i);
                long materialID = (long) material.getPkValue();
                long measureUnitID = (long) measureUnit.getPkValue();
                // Key for rowMap, e.g. material 100 in unit 7 gives "100-7".
                String key = materialID + "-" + measureUnitID;
                MaterialRow row = null;
                if (!rowMap.containsKey(key)) {
                    row = buildMaterialRow(material, baseunit, measureUnitID);
                    rowMap.put(key, row);
                } else {
                    row =  rowMap.get(key);
                }
                setMaterialRow(m, row, i);
                // Base quantity is quantity times the measure-to-base coefficient: 3 boxes at a
                // coefficient of 12 give 36; when no conversion rate is found the coefficient is
                // 1.
                BigDecimal quantity = (BigDecimal) m.getValue("e_quantity", i);
                //基本单位数量
                m.setValue("e_baseunitqty", row.getUnitCoefficient().multiply(quantity), i);
                //税率
                if (ObjectUtils.isEmpty(m.getValue("taxrateid", i))) {
                    // A tax rate comes from the material only if the row still has none;
                    // setMaterialRow above applies the same rule from the cached row.
                    if (material.getDynamicObject("taxrate") != null) {
                        Object taxrateId = material.getDynamicObject("taxrate").getPkValue();
                        m.setValue("taxrateid", taxrateId, i);
                    }
                }
            }

            //判断是赠品时候的逻辑
            Boolean isPresent = (Boolean) model.getValue("e_ispresent", i);
            // For gift rows this replaces whatever discount mode and rate the file gave; the
            // PERCENT range check in beforeImportData ran on the imported values, not on these.
            if (isPresent) {
                //有赠品的时候，都需要调整列表上的字段默认值
                //单价、含税单价为0，则折扣方式选无，否则按折扣率折扣，折扣率固定为100
                BigDecimal price = (BigDecimal) m.getValue("e_unitprice", i);
                BigDecimal priceTax = (BigDecimal) m.getValue("e_taxunitprice", i);

                if (BigDecimal.ZERO.compareTo(price) == 0 && BigDecimal.ZERO.compareTo(priceTax) == 0) {
                    m.setValue("e_discountmode", "NULL", i);
                    m.setValue("e_discountrate", BigDecimal.ZERO, i);
                } else {
                    m.setValue("e_discountmode", "PERCENT", i);
                    m.setValue("e_discountrate", new BigDecimal(100), i);
                }
            }

            // NULL and TOTAL modes carry no rate, so any rate is zeroed before calculation,
            // including for gift rows just set to NULL.
            if (DiscountModeEnum.NULL.getValue().equals(m.getValue("e_discountmode", i)) || DiscountModeEnum.TOTAL.getValue().equals(m.getValue("e_discountmode", i))) {
                m.setValue("e_discountrate", BigDecimal.ZERO, i);
            }

            //税率
            DynamicObject taxrateid = (DynamicObject) m.getValue("taxrateid", i);
            // e_taxrate is filled from the tax rate record only when empty, so an imported rate
            // wins over the record's.
            if (!ObjectUtils.isEmpty(taxrateid)) {
                if (EmptyUtils.isEmpty(m.getValue("e_taxrate", i))) {
                    m.setValue("e_taxrate", taxrateid.getBigDecimal("taxrate"), i);
                }
            }

            //计算分录金额
            if (ispricetotal && isPresent) {
                // Gift rows entered by total skip the calculators, so their money fields are
                // zeroed and their value goes to the discount amount; all other rows, including
                // gifts entered by price, go through calculatorEntryAmt.
                resetEntryPropForPresent(m, includeTax, rate, precision, localprecision, i, quotation);
            } else {
                calculatorEntryAmt(m, includeTax, ispricetotal, rate, precision, localprecision, i, quotation);
            }

            // Totals add the values just written for this row, so they reflect the recalculated
            // figures rather than the file's.
            recamount = recamount.add((BigDecimal) m.getValue("e_pricetaxtotal", i));
            reclocalamt = reclocalamt.add((BigDecimal) m.getValue("e_pricetaxtotalbase", i));

            //金额
            amount = amount.add((BigDecimal) m.getValue("e_amount", i));
            localamt = localamt.add((BigDecimal) m.getValue("e_localamt", i));

            //税金
            tax = tax.add((BigDecimal) m.getValue("e_tax", i));
            taxlocamt = taxlocamt.add((BigDecimal) m.getValue("e_taxlocalamt", i));

            //已匹配金额
            invoicedamt = invoicedamt.add((BigDecimal) m.getValue("e_invoicedamt", i));
            invoicedlocamt = invoicedlocamt.add((BigDecimal) m.getValue("e_invoicedlocamt", i));

            //未匹配金额
            uninvoicedamt = uninvoicedamt.add((BigDecimal) m.getValue("e_uninvoicedamt", i));
            uninvoicedlocamt = uninvoicedlocamt.add((BigDecimal) m.getValue("e_uninvoicedlocamt", i));

            //未核销金额、本位币未核销金额
            unwoffamt = unwoffamt.add((BigDecimal) m.getValue("e_unwoffamt", i));
            unwofflocamt = unwofflocamt.add((BigDecimal) m.getValue("e_unwofflocamt", i));
        }
        //价税合计
        m.setValue("pricetaxtotal", recamount);
        m.setValue("pricetaxtotalbase", reclocalamt);
        //金额
        m.setValue("amount", amount);
        m.setValue("localamt", localamt);

        //税额
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);

        //已入账金额
        m.setValue("invoicedamt", invoicedamt);
        m.setValue("invoicedlocamt", invoicedlocamt);

        //未入账金额
        m.setValue("uninvoicedamt", uninvoicedamt);
        m.setValue("uninvoicedlocamt", uninvoicedlocamt);

        //未核销金额、本位币未核销金额
        m.setValue("unwoffamt", unwoffamt);
        m.setValue("unwofflocamt", unwofflocamt);
        //不含税账面金额、本位币账面金额相等
        m.setValue("unwoffnotaxamt", amount);
        // Head no-tax and tax write-off fields are copied from the summed amount and tax rather
        // than summed from their row fields, which resetEntryProp sets to the same values.
        m.setValue("unwoffnotaxlocamt", localamt);
        //账面税额、本位币账面税额相等
        m.setValue("unwofftax", tax);
        m.setValue("unwofftaxlocal", taxlocamt);

        // Allocation is completed only when importtype was given; a null type is taken as a Web
        // API call.
        boolean isWebAPI = type == null;
        if (!isWebAPI) {
            JSONArray allocationEntry = (JSONArray) sourceData.get("allocationentry");
            // Runs only with expense allocation on, allocation rows present in the source, and a
            // non-zero head amount, which is the divisor below.
            if ((boolean) m.getValue("isexpensealloc") && EmptyUtils.isNotEmpty(allocationEntry) && amount.compareTo(BigDecimal.ZERO) != 0) {
                logger.info("暂估应付引入校验,费用分摊");
                // 赋值分摊比例或分摊金额
                for (int i = 0; i < allocationEntry.size(); ++i) {
                    // Row i of the source JSON is matched to row i of the model's allocation entry
                    // by position.
                    JSONObject row = (JSONObject) allocationEntry.get(i);
                    BigDecimal allocationper = (BigDecimal) m.getValue("a_allocationper", i);//比例
                    BigDecimal allocationamt = (BigDecimal) m.getValue("a_allocationamt", i);//金额
                    logger.info(String.format("暂估应付引入校验,费用分摊,比例%s,金额%s", allocationper, allocationamt));
                    // When the file gave no ratio, the ratio is derived from the row amount;
                    // otherwise the amount is derived from the given ratio.
                    if (row.get("a_allocationper") == null) {
                        String key = allocationper.toPlainString();
                        if (key.contains(".")) {
                            int cont = key.length() - key.indexOf('.') - 1;
                            // When the row omitted a ratio, the ratio is derived from the amount:
                            // scale is the ratio's current decimal places plus two, rounding
                            // HALF_UP. Example: amount 400, row amount 100, ratio 0.00 gives
                            // scale 4 and 0.2500, stored below as 25.0000.
                            allocationper = allocationamt.divide(amount, cont + 2, RoundingMode.HALF_UP);
                        } else {
                            // With no decimal point in the ratio, the quotient keeps the scale of
                            // allocationamt and rounds HALF_UP, so a whole-number amount
                            // yields a whole-number ratio.
                            allocationper = allocationamt.divide(amount, RoundingMode.HALF_UP);
                        }
                        // The fraction is applied to the head amount and local amount before being
                        // turned into a percentage: 0.2500 against amount 400 gives 100, and the
                        // ratio is stored as 25.
                        allocationamt = amount.multiply(allocationper);
                        BigDecimal alocalamt = localamt.multiply(allocationper);
                        allocationper = allocationper.multiply(new BigDecimal(100));
                        m.setValue("a_allocationper", allocationper, i);
                        m.setValue("a_allocationamt", allocationamt, i);
                        m.setValue("a_localamt", alocalamt, i);
                    } else {
                        // A given ratio is read as a percentage: 25 against amount 400 and local
                        // amount 2800 gives 100 and 700.
                        allocationamt = amount.multiply(allocationper.divide(new BigDecimal(100)));
                        BigDecimal alocalamt = localamt.multiply(allocationper.divide(new BigDecimal(100)));
                        m.setValue("a_allocationamt", allocationamt, i);
                        m.setValue("a_localamt", alocalamt, i);
                    }
                }
            }
        }
    }

    /**
     * Used for gift rows entered by total. Open invoiced and write-off quantities equal the
     * quantity, both prices take the entered one (tax unit price when tax-included, else unit
     * price), every money field is zero, and price times quantity becomes the discount amount.
     */
    private void resetEntryPropForPresent(IDataModel m, boolean includeTax, BigDecimal rate, int precision, int localprecision, int i, String quotation) {
        //如果是实价赠品录入，只是设置单价和含税单价的默认值，其他字段单独设置计算值
        BigDecimal quantity = (BigDecimal)m.getValue("e_quantity", i);
        m.setValue("e_uninvoicedqty", quantity, i);
        m.setValue("e_unwoffqty", quantity, i);

        //设置单价和含税单价
        BigDecimal price;
        if (includeTax) {
            price = (BigDecimal) m.getValue("e_taxunitprice", i);
            m.setValue("e_unitprice", price, i);
        } else {
            price = (BigDecimal) m.getValue("e_unitprice", i);
            m.setValue("e_taxunitprice", price, i);
        }
        // 币种单价
        m.setValue("e_actunitprice", price, i);
        // 币种含税单价
        m.setValue("e_acttaxunitprice", price, i);

        m.setValue("e_amount", BigDecimal.ZERO, i);
        m.setValue("e_localamt", BigDecimal.ZERO, i);
        m.setValue("e_tax", BigDecimal.ZERO, i);
        m.setValue("e_taxlocalamt", BigDecimal.ZERO, i);
        m.setValue("e_pricetaxtotal", BigDecimal.ZERO, i);
        m.setValue("e_pricetaxtotalbase", BigDecimal.ZERO, i);
        m.setValue("e_uninvoicedamt", BigDecimal.ZERO, i);
        m.setValue("e_uninvoicedlocamt", BigDecimal.ZERO, i);
        m.setValue("e_unwoffamt", BigDecimal.ZERO, i);
        m.setValue("e_unwofflocamt", BigDecimal.ZERO, i);
        m.setValue("e_unwoffnotaxamt", BigDecimal.ZERO, i);
        m.setValue("e_unwoffnotaxlocamt", BigDecimal.ZERO, i);
        m.setValue("e_unwofftax", BigDecimal.ZERO, i);
        m.setValue("e_unwofftaxlocal", BigDecimal.ZERO, i);
        m.setValue("e_uninvnotaxamt", BigDecimal.ZERO, i);
        m.setValue("e_uninvnotaxlocalamt", BigDecimal.ZERO, i);

        //折扣额
        BigDecimal discountAmout = price.multiply(quantity).setScale(precision, RoundingMode.HALF_UP);
        // Discount is rounded HALF_UP to currency precision, e.g. 10.5 x 3 = 31.50. Its local
        // value multiplies by the rate under quotation "0" (rate 7 gives 220.50) and otherwise
        // divides (rate 0.5 gives 63.00), rounded to local precision.
        BigDecimal discountLocalAmt = "0".equals(quotation) ? discountAmout.multiply(rate).setScale(localprecision, RoundingMode.HALF_UP)
                : discountAmout.divide(rate, localprecision, RoundingMode.HALF_UP);
        m.setValue("e_discountamount", discountAmout, i);
        m.setValue("e_discountlocalamt", discountLocalAmt, i);
    }

    /**
     * Builds the cached unit and tax data for a material. Without a base unit the measure unit
     * stands in as base, so the conversion is asked from the measure unit to itself; a null
     * conversion rate becomes 1.
     */
    private MaterialRow buildMaterialRow(DynamicObject material, DynamicObject baseunit, long measureUnitID) {
        MaterialRow row = new MaterialRow();
        row.setMaterialPk((long) material.getPkValue());
        row.setSpecType(material.getString("modelnum"));
        row.setBaseUnitPk(baseunit != null? (long) baseunit.getPkValue() : measureUnitID);
        row.setMeasureUnitPk(measureUnitID);
        BigDecimal convertRate = getConvertRate(row.getMaterialPk(), row.getMeasureUnitPk(), row.getBaseUnitPk());
        row.setUnitCoefficient(convertRate != null ? convertRate : BigDecimal.ONE);
        DynamicObject taxrate = material.getDynamicObject("taxrate");
        if (!ObjectUtils.isEmpty(taxrate)) {
            Long taxratePk = (Long) taxrate.getPkValue();
            row.setTaxRatePk(taxratePk);
        }
        return row;
    }


    /**
     * Chooses one of four calculators from the two entry-mode flags, each starting from the field
     * entered in that mode: tax unit price, unit price, amount, or price-tax total. The branches
     * cover every flag combination, so one is always chosen. PriceLocalCalculator wraps it to add
     * local values using the rate, local precision and quotation, and resetEntryProp writes the
     * results back.
     */
    protected void calculatorEntryAmt(IDataModel m, boolean includeTax, boolean isPriceTotal, BigDecimal rate, int precision, int localprecision, int index, String quotation) {
        BigDecimal qty = (BigDecimal) m.getValue("e_quantity", index);
        BigDecimal taxRate = (BigDecimal) m.getValue("e_taxrate", index);
        String discountMode = (String) m.getValue("e_discountmode", index);
        BigDecimal discountRate = (BigDecimal) m.getValue("e_discountrate", index);
        BigDecimal discountAmt = (BigDecimal) m.getValue("e_discountamount", index);
        IPriceCalculate priceCalculator = null;
        if (includeTax && !isPriceTotal) {
            BigDecimal taxUnitPrice = (BigDecimal) m.getValue("e_taxunitprice", index);
            priceCalculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (!includeTax && !isPriceTotal) {
            BigDecimal unitPrice = (BigDecimal) m.getValue("e_unitprice", index);
            priceCalculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (!includeTax && isPriceTotal) {
            BigDecimal amount = (BigDecimal) m.getValue("e_amount", index);
            priceCalculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else if (includeTax && isPriceTotal) {
            BigDecimal priceTaxTotal = (BigDecimal) m.getValue("e_pricetaxtotal", index);
            priceCalculator = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        }
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(priceCalculator, rate, localprecision, quotation);
        localCalculator.calculate();
        resetEntryProp(m, localCalculator, index);
    }

    /**
     * Writes the calculator's prices, amounts, tax, discount and totals to row index. Open values
     * start full: uninvoiced and unwritten-off amounts equal the price-tax total, their no-tax
     * parts equal the amount, their tax parts equal the tax, and open quantities equal the
     * quantity. setCalculatorAmt then sums several of these into the head.
     */
    private void resetEntryProp(IDataModel m, PriceLocalCalculator localCalculator, int index) {
        m.setValue("e_unitprice", localCalculator.getUnitprice(), index);
        m.setValue("e_taxunitprice", localCalculator.getTaxunitprice(), index);
        m.setValue("e_actunitprice", localCalculator.getActunitprice(), index);
        m.setValue("e_acttaxunitprice", localCalculator.getActtaxunitprice(), index);

        //金额
        BigDecimal amount = localCalculator.getAmount();
        m.setValue("e_amount", amount, index);
        m.setValue("e_localamt", localCalculator.getAmountlocal(), index);
        //税额
        m.setValue("e_tax", localCalculator.getTax(), index);
        m.setValue("e_taxlocalamt", localCalculator.getTaxlocal(), index);

        //折扣额
        m.setValue("e_discountamount", localCalculator.getDiscountamount(), index);
        m.setValue("e_discountlocalamt", localCalculator.getDiscountamountlocal(), index);
        //价税合计、本位币价税合计
        BigDecimal recamount = localCalculator.getPricetaxtotal();
        m.setValue("e_pricetaxtotal", recamount, index);
        BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
        m.setValue("e_pricetaxtotalbase", reclocalamt, index);

        //未入账金额
        m.setValue("e_uninvoicedamt", recamount, index);
        m.setValue("e_uninvoicedqty", m.getValue("e_quantity", index), index);
        // 未入账本位币金额
        m.setValue("e_uninvoicedlocamt", reclocalamt, index);

        //未核销数量、未核销金额、本位币未核销金额
        m.setValue("e_unwoffqty", m.getValue("e_quantity", index), index);
        m.setValue("e_unwoffamt", recamount, index);
        m.setValue("e_unwofflocamt", reclocalamt, index);

        //未核销不含税金额、未核销税额及其本位币
        m.setValue("e_unwoffnotaxamt", amount, index);
        m.setValue("e_unwoffnotaxlocamt", localCalculator.getAmountlocal(), index);
        m.setValue("e_unwofftax", localCalculator.getTax(), index);
        m.setValue("e_unwofftaxlocal", localCalculator.getTaxlocal(), index);

        m.setValue("e_uninvnotaxamt", amount, index);
        m.setValue("e_uninvnotaxlocalamt", localCalculator.getAmountlocal(), index);

    }



    /**
     * Copies cached unit data to the row; the tax rate is set only when the row has none, so an
     * imported tax rate is kept.
     */
    private void setMaterialRow(IDataModel m, MaterialRow row, int iRow) {

        m.setValue("e_spectype", row.getSpecType(), iRow);
        m.setValue("e_baseunit", row.getBaseUnitPk(), iRow);
        m.setValue("e_measureunit", row.getMeasureUnitPk(), iRow);
        m.setValue("e_unitcoefficient", row.getUnitCoefficient(), iRow);

        if (EmptyUtils.isNotEmpty(row.getTaxRatePk()) && EmptyUtils.isEmpty(m.getValue("taxrateid", iRow))) {
            m.setValue("taxrateid", row.getTaxRatePk(), iRow);
        }
    }

    /**
     * Falls back to 2 when the bill has no base currency.
     */
    protected int getLocalPrecision() {
        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) this.model.getValue("basecurrency");
        if (!ObjectUtils.isEmpty(baseCurrency)) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        return localPrecision;
    }

    /**
     * Checks the cache first, then asks UnitConvertHelper. A null result is stored too, but since
     * get returns null for it, such a pair is queried again on each call.
     */
    private BigDecimal getConvertRate(Long materialId, Long srcUnitId, Long desUnitId) {
        String key = materialId + "_" + srcUnitId + "_" + desUnitId;
        BigDecimal value = this.convertRateMap.get(key);
        if (value != null) {
            return value;
        } else {
            value = UnitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
            this.convertRateMap.put(key, value);
            return value;
        }
    }

    /**
     * Rejects a row with a deductible amount but no deductible rate; the message shows the row as
     * index plus one.
     */
    private void checkDeducRate(Map<String, Object> entry, int index){
        BigDecimal deRate = getEntryBigDecimal(entry,"deductiblerate");
        BigDecimal cueDeAmt = getEntryBigDecimal(entry,"curdeductibleamt");

        if(EmptyUtils.isEmpty(deRate) && EmptyUtils.isNotEmpty(cueDeAmt)){
            throw new KDBizException(String.format(ResManager.loadKDString("“单据体”第%s行，可抵扣额有值，可抵扣率无值，请修改。", "BusApBillImportHelper_1", "fi-ap-formplugin"), index+1));
        }
    }

    /**
     * Non-gift rows must supply the field their entry mode is driven by: tax unit price when
     * tax-included by price, unit price when tax-excluded by price, amount when tax-excluded by
     * total, and price-tax total when tax-included by total. Gift rows are not checked, and index
     * plus one is passed so the message shows a row counted from one.
     */
    private void checkPriceandAmount(boolean ispresent, boolean includetax, boolean ispricetotal,Map entry, int index) {
        //赠品
        if(!ispresent){
            if (includetax && !ispricetotal) {//含税录入
                checkEntryNull(entry.get("e_taxunitprice"),ResManager.loadKDString("含税单价", "BusApBillImportHelper_2", "fi-ap-formplugin"),index+1);
            } else if (!includetax && !ispricetotal) {//不含税录入
                checkEntryNull(entry.get("e_unitprice"),ResManager.loadKDString("单价", "BusApBillImportHelper_3", "fi-ap-formplugin"),index+1);
            } else if (!includetax && ispricetotal) {//不含税金额录入
                checkEntryNull(entry.get("e_amount"),ResManager.loadKDString("金额", "BusApBillImportHelper_4", "fi-ap-formplugin"),index+1);
            }else if(includetax && ispricetotal){//含税金额
                checkEntryNull(entry.get("e_pricetaxtotal"),ResManager.loadKDString("应付金额", "BusApBillImportHelper_5", "fi-ap-formplugin"),index+1);
            }
        }
    }

    private void checkEntryNull(Object value, String title, int index) {
        // isNotNull returns true when a value is present, so this throws when the value is missing.
        // Booleans, Longs and other types count as missing.
        if (!isNotNull(value)) {
            throw new KDBizException(String.format(ResManager.loadKDString("“单据体”第%1$s行，%2$s不能为空！", "BusApBillImportHelper_6", "fi-ap-formplugin"), index, title));
        }
    }

    /**
     * A Map counts as present when the key named by importprop holds a non-empty string, or else
     * when number or name is non-empty. String, BigDecimal, Double and Integer values count as
     * present whenever ObjectUtils.isEmpty is false.
     */
    private boolean isNotNull(Object value) {
        boolean notNull = false;
        if (!ObjectUtils.isEmpty(value)) {
            if (value instanceof Map) {
                Map<String, Object> vData = (Map) value;
                String importprop = (String) vData.get("importprop");
                if (StringUtils.isNotEmpty(importprop) && StringUtils.isNotEmpty((String) vData.get(importprop))) {
                    notNull = true;
                } else {
                    String vNum = (String) vData.get("number");
                    String vName = (String) vData.get("name");
                    if (!StringUtils.isEmpty(vNum) || !StringUtils.isEmpty(vName)) {
                        notNull = true;
                    }
                }
            }
            if (value instanceof String) {
                notNull = true;
            }
            if (value instanceof BigDecimal) {
                notNull = true;
            }
            if (value instanceof Double) {
                notNull = true;
            }
            if (value instanceof Integer) {
                notNull = true;
            }
        }
        return notNull;
    }

    /**
     * Checked only when both mode and rate are present. PERCENT rates must lie in 0 to 100. For
     * PERUNIT the rate is a per-unit discount that must be at least 0 and at most the tax unit
     * price when tax-included, or the unit price otherwise; e.g. tax unit price 50 with a rate of
     * 60 is rejected. The upper bound is skipped when that price is absent.
     */
    private void checkDiscountMode(Boolean includetax,Map entry, int index) {
        String discountMode = (String) entry.get("e_discountmode");
        BigDecimal discountRate = getEntryBigDecimal(entry,"e_discountrate");
        if (discountMode != null && discountRate != null) {

            if (discountMode.equals("PERCENT") && (discountRate.compareTo(BigDecimal.ZERO) < 0
                    || discountRate.compareTo(new BigDecimal(100)) > 0)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“明细”第%d行，“折扣方式”为“折扣率”时，折扣率范围为[0,100]", "BusApBillImportHelper_7", "fi-ap-formplugin"), index + 1));
            }

            if(discountMode.equals("PERUNIT")) {
                if (includetax && (discountRate.compareTo(BigDecimal.ZERO) < 0
                        || getEntryBigDecimal(entry,"e_taxunitprice") != null && discountRate.compareTo(getEntryBigDecimal(entry,"e_taxunitprice")) > 0)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("录入含税单价=是时，单位折扣额需≤含税单价且≥0", "BusApBillImportHelper_8", "fi-ap-formplugin")));
                } else if (!includetax && (discountRate.compareTo(BigDecimal.ZERO) < 0
                        || getEntryBigDecimal(entry,"e_unitprice") != null && discountRate.compareTo(getEntryBigDecimal(entry,"e_unitprice")) > 0)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("录入含税单价=否时，单位折扣额需≤单价且≥0", "BusApBillImportHelper_9", "fi-ap-formplugin")));
                }
            }
        }
    }

    /**
     * Fills bill defaults from the organisation's init data; it relies on init having been set in
     * afterImportData.
     */
    private void createByInit() {
        // 币种
        DynamicObject currency = init.getStandardCurrency();
        // The init standard currency is the default transaction currency and is always written as
        // the base currency.
        if (ObjectUtils.isEmpty(model.getValue("currency"))) {
            model.setValue("currency", currency.getPkValue());
        }

        model.setValue("basecurrency", currency.getPkValue());

        // 默认汇率为１
        if (ObjectUtils.isEmpty(model.getValue("exchangerate"))) {
            // Exchange rate 1 and the init exchange rate table are used only when the bill has
            // none.
            model.setValue("exchangerate", 1);
        }

        // 汇率表
        if (ObjectUtils.isEmpty(model.getValue("exratetable"))) {
            model.setValue("exratetable", init.getExrateTable().getPkValue());
        }

        // 设置单据体计价单位范围
        FormServiceHelper.checkMeasureUnitRange(model,"entry","e_material", "e_measureunit");

        DynamicObject srcCurrency = (DynamicObject) model.getValue("currency");
        DynamicObject blCurrency = (DynamicObject) model.getValue("basecurrency");
        // When both currencies match, quotation "0" and rate 1 are forced over any imported rate;
        // otherwise QuotationHelper supplies the rate for import.
        if (!ObjectUtils.isEmpty(srcCurrency) && !ObjectUtils.isEmpty(blCurrency) &&
                srcCurrency.getPkValue().equals(blCurrency.getPkValue())) {
            model.setValue("quotation", "0");
            model.setValue("exchangerate", BigDecimal.ONE);
        } else {
            getQuotationHelper().getExchangeRate4Import(model);
        }
        // Only non-Web API imports get dates. bizdate becomes the later of now and the init
        // current date (the start date when current date is empty), overwriting any imported
        // bizdate, and duedate takes the same value only when empty.
        if(!"true".equals(pageCache.get("isWebApi"))){ //手工导入
            // 单据日期和到期日期
            Date currentDate = init.getCurrentDate();
            if (ObjectUtils.isEmpty(currentDate)) {
                currentDate = init.getStartDate();
            }
            if(new Date().after(currentDate)){
                this.model.setValue("bizdate", new Date());
                if(EmptyUtils.isEmpty(this.model.getValue("duedate"))){
                    this.model.setValue("duedate", new Date());
                }
            }else{
                this.model.setValue("bizdate", currentDate);
                if(EmptyUtils.isEmpty(this.model.getValue("duedate"))){
                    this.model.setValue("duedate", currentDate);
                }
            }
        }
        // 记账日期
        Date bookDate = (Date)model.getValue("bizdate");
        if (ObjectUtils.isEmpty(bookDate)) {
            bookDate = new Date();
        }
        Date currentDate = init.getCurrentDate();
        // Book date is bizdate, or now if empty, raised to the init current date when earlier;
        // with no current date the bizdate is kept.
        bookDate = currentDate != null && bookDate.before(currentDate) ? currentDate : bookDate;
        this.model.setValue("bookdate", bookDate);
    }

    /**
     * Head fields for new bills: totals, invoiced amounts, status flags, source bill links and
     * bill status.
     */
    private final List<String> headRemoveFields() {
        List<String> headFields = new ArrayList<>(19);
        headFields.add("isadjust");
        headFields.add("isselfwoff");
        headFields.add("pricetaxtotal");
        headFields.add("amount");
        headFields.add("tax");//税额
        headFields.add("pricetaxtotalbase");
        headFields.add("localamt");
        headFields.add("taxlocamt");
        headFields.add("invoicedamt");
        headFields.add("invoicedlocamt");
        headFields.add("uninvoicedamt");
        headFields.add("uninvoicedlocamt");
        headFields.add("isfullinvoice");
        headFields.add("writeoffbusiness");
        headFields.add("isvoucher");
        headFields.add("sourcebillid");
        headFields.add("sourcebilltype");
        headFields.add("sourcebillno");
        headFields.add("billstatus");
        return headFields;
    }

    /**
     * Entry fields for new bills: invoiced, allocation and write-off results, the source entry
     * link and expense bill ids.
     */
    private final List<String> entryRemoveFields() {
        List<String> entryFields = new ArrayList<>(6);
        entryFields.add("e_invoicedamt");
        entryFields.add("e_invoicedlocamt");
        entryFields.add("isallocate");
        entryFields.add("e_iswriteoff");
        entryFields.add("e_invoicedqty");
        entryFields.add("e_srcentryid");
        entryFields.add("e_allocatedamt");
        entryFields.add("e_unallocatedamt");
        entryFields.add("e_expensebillids");
        entryFields.add("e_expensebillids_tag");
        return entryFields;
    }

    /**
     * Source link fields of allocation rows; the update list below holds the same two.
     */
    private final List<String> allocationEntryRemoveFields() {
        List<String> allocationEntryFields = new ArrayList<>(2);
        allocationEntryFields.add("a_srcentryid");
        allocationEntryFields.add("a_srcbillid");
        return allocationEntryFields;
    }

    /**
     * Head fields for updates: like headRemoveFields plus currency, but without writeoffbusiness,
     * isvoucher and the three source bill fields.
     */
    private final List<String> headRemoveUpFields() {
        List<String> headUpdFields = new ArrayList<>(15);
        headUpdFields.add("isadjust");
        headUpdFields.add("isselfwoff");
        headUpdFields.add("currency");
        headUpdFields.add("pricetaxtotal");
        headUpdFields.add("amount");
        headUpdFields.add("tax");//税额
        headUpdFields.add("pricetaxtotalbase");
        headUpdFields.add("localamt");
        headUpdFields.add("taxlocamt");
        headUpdFields.add("invoicedamt");
        headUpdFields.add("invoicedlocamt");
        headUpdFields.add("uninvoicedamt");
        headUpdFields.add("uninvoicedlocamt");
        headUpdFields.add("isfullinvoice");
        headUpdFields.add("billstatus");
        return headUpdFields;
    }

    /**
     * Entry fields for updates: like entryRemoveFields plus material and measure unit, but without
     * e_srcentryid.
     */
    private final List<String> entryRemoveUpFields() {
        List<String> entryUpdFields = new ArrayList<>(7);
        entryUpdFields.add("e_material");
        entryUpdFields.add("e_measureunit");
        entryUpdFields.add("e_invoicedamt");
        entryUpdFields.add("e_invoicedlocamt");
        entryUpdFields.add("isallocate");
        entryUpdFields.add("e_iswriteoff");
        entryUpdFields.add("e_invoicedqty");
        entryUpdFields.add("e_allocatedamt");
        entryUpdFields.add("e_unallocatedamt");
        entryUpdFields.add("e_expensebillids");
        entryUpdFields.add("e_expensebillids_tag");
        return entryUpdFields;
    }

    private final List<String> allocationEntryUpdRemoveFields() {
        List<String> allocationEntryUpdFields = new ArrayList<>(2);
        allocationEntryUpdFields.add("a_srcentryid");
        allocationEntryUpdFields.add("a_srcbillid");
        return allocationEntryUpdFields;
    }

    /**
     * Rejects the whole bill when any entry row has both the contract cost and prepaid flags on;
     * it reads the model after import and before any defaults are set.
     */
    private void costsAndPrePaidNotBothTrue() {
        int count = this.model.getEntryEntity("entry").size();
        for (int i = 0; i < count; i++) {
            boolean contractCosts = (Boolean) this.model.getValue("e_contractcost", i);
            boolean prePaid = (Boolean) this.model.getValue("e_prepaid", i);
            if (contractCosts && prePaid) {
                throw new KDBizException(String.format(ResManager.loadKDString("合同履约成本和代垫标识不能同时打开。", "BusApBillImportHelper_11", "fi-ap-formplugin")));
            }
        }
    }
}
