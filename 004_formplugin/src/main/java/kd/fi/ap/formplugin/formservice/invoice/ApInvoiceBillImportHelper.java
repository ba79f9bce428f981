/*
 * Checks and completes imported payable invoice data, then recalculates its amounts.
 * beforeImportData checks each raw source entry: a row needs a price or a price-tax total,
 * depending on isincludetax, and a percent discount rate may not exceed 100. afterImportData gets
 * the org's AP init settings, which are cached per org in the inherited initMap. It then fills
 * defaults in a fixed order: orgs and currency, names, material data, tax rate, invoice type and
 * gift rows. Last, calculatePrice recomputes every row and the head totals, so it must run after
 * the steps that set currency, rate, tax rate and discount mode.
 */
package kd.fi.ap.formplugin.formservice.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.helper.QuotationHelper;
import kd.fi.arapcommon.impt.AbstractBillImport;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.InstantUtils;

/**
 * @description 应付发票导入辅助类
 */
public class ApInvoiceBillImportHelper extends AbstractBillImport {
    /**
     * 金额重算后需要刷新的分录字段
     */
    private static final String[] ENTRY = {"price", "e_amount", "e_amountbase", "e_tax", "discountamt", "discountlocalamt", "e_pricetaxtotal", "e_pricetaxtotalbase", "e_relatedamt", "e_unrelatedamt", "e_unmatchamt", "e_unmatchqty"};
    /**
     * Head total fields that are refreshed on the view once setHeadAmount has summed the entry
     * rows.
     */
    private static final String[] HEAD = {"pricetaxtotal", "pricetaxtotalbase", "amount", "amountbase", "tax", "unrelatedamt", "unmatchamt"};
    /**
     * Created on first use by getQuotationHelper; it is only needed when the invoice currency
     * differs from the base currency.
     */
    private QuotationHelper quotationHelper;

    private QuotationHelper getQuotationHelper() {
        if (quotationHelper == null) {
            quotationHelper = new QuotationHelper();
        }
        return quotationHelper;
    }
    /**
     * Keeps only the model and page cache; this constructor does not assign the view field.
     */
    public ApInvoiceBillImportHelper(IDataModel model, IPageCache pageCache) {
        this.model = model;
        this.pageCache = pageCache;
    }
    /**
     * Takes the model from the view, so the amounts that are recalculated and the view that is
     * refreshed point at the same data.
     */
    public ApInvoiceBillImportHelper(IFormView view, IPageCache pageCache) {
        this.view = view;
        this.model = view.getModel();
        this.pageCache = pageCache;
    }
    @Override
    public void initImportData(final InitImportDataEventArgs e) {
        super.initImportData(e);
    }
    @Override
    public void beforeImportData(final BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();

        // A missing isincludetax counts as false, so every non-gift row must then carry a unit
        // price.
        boolean isIncludeTax = sourceData.get("isincludetax") == null ? false : (Boolean) sourceData.get("isincludetax");
        //数据验证
        List<Object> entryList = null;
        // With no "entry" list in the source, no row checks run.
        if (sourceData.get("entry") != null) {
            entryList = (List<Object>) sourceData.get("entry");
        }
        if (entryList != null) {
            for (int i = 0; i < entryList.size(); i++) {
                @SuppressWarnings("rawtypes") Map entry = (Map) entryList.get(i);
                checkIncludeTax(entry, isIncludeTax);
                // The loop index is passed so that error messages can report a 1-based row number.
                checkDiscountMode(entry, i);
            }
        }
    }
    @Override
    public void afterImportData(final ImportDataEventArgs e) {
        super.afterImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        // With no org on the head, all defaulting and recalculation is skipped.
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            return;
        }
        Long orgPk = (Long) org.getPkValue();
        // One InitHelper per org primary key is reused across imported bills; it is built for
        // "ap_init" only the first time an org appears.
        this.init = (InitHelper) this.initMap.get(orgPk);
        if (ObjectUtils.isEmpty(this.init)) {
            this.init = new InitHelper(orgPk, "ap_init");
            this.initMap.put(orgPk, this.init);
        }

        // An org without AP init settings stops the import and names the org, because the currency
        // and exchange rate table defaults below come from those settings.
        if (ObjectUtils.isEmpty(this.init.getInit())) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织: %s没有进行初始化设置，请维护！", "ApInvoiceBillImportHelper_0", "fi-ap-formplugin", new Object[0]), org.getString("name")));
        }
        // createByInit must run before calculatePrice, which reads currency, basecurrency,
        // exchangerate and quotation. setIsPresent must run before it too, because the discount
        // mode and rate it sets feed the calculators.
        createByInit(sourceData);
        setDefaultSourceValue(sourceData);
        setMaterialandExpenseAbout();
        setTaxRate();
        setTaxDeduction();
        setIsPresent();
        calculatePrice(sourceData);
    }



    private void checkIncludeTax(@SuppressWarnings("rawtypes") Map entry, Boolean isIncludeTax) {

        // Gift rows are exempt from both price checks; setIsPresent later gives them their
        // discount settings.
        boolean isPresent = entry.get("ispresent") != null ? (Boolean) entry.get("ispresent") : false;
        if (isPresent) {
            return;
        }

        // With isincludetax true, the row must carry e_pricetaxtotal; with it false, the row must
        // carry price. An empty value of the required field throws.
        if (isIncludeTax) {
            Object pricetaxtotal = entry.get("e_pricetaxtotal");
            if (!ObjectUtils.isEmpty(pricetaxtotal)) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("已选择录入价税合计,录入价税合计不能为空", "ApInvoiceBillImportHelper_1", "fi-ap-formplugin", new Object[0]));
        } else {
            Object price = entry.get("price");
            if (!ObjectUtils.isEmpty(price)) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("未选择录入价税合计,单价不能为空", "ApInvoiceBillImportHelper_2", "fi-ap-formplugin", new Object[0]));
        }
    }

    private void checkDiscountMode(@SuppressWarnings("rawtypes") Map entry, int index) {

        String discountMode = (String) entry.get("discountmode");
        // In percent mode an empty rate passes. 100 is accepted and 100.01 throws with the row
        // number; for example, the third row reports row 3.
        if (DiscountModeEnum.PERCENT.getValue().equals(discountMode)) {
            Object discountRateValue = entry.get("discountrate");
            if (EmptyUtils.isEmpty(discountRateValue)) {
                return;
            }
            BigDecimal discountRate = new BigDecimal(discountRateValue.toString());

            if (EmptyUtils.isEmpty(discountRate)) {
                return;
            }
            if (discountRate.compareTo(new BigDecimal(100)) > 0) {
                throw new KDBizException(ResManager.loadKDString("分录第%s行，折扣率下单位折扣率值不能大于100", "ApInvoiceBillImportHelper_3", "fi-ap-formplugin", new Object[]{(index + 1)}));
            }
        } else if (DiscountModeEnum.NULL.getValue().equals(discountMode) || DiscountModeEnum.TOTAL.getValue().equals(discountMode)) {
            entry.remove("discountrate");
        }
    }

    private void createByInit(Map<String, Object> sourceData) {
        // The head org is non-empty here, since afterImportData returned earlier when it was
        // empty.
        DynamicObject headOrg = this.model.getDataEntity().getDynamicObject("org");
        // The org fills purchase org or pay org only when it has that role and the source left the
        // field empty.
        boolean isPurOrg = headOrg.getBoolean("fispurchase");
        if (isPurOrg) {
            if (EmptyUtils.isEmpty(sourceData.get("purorg"))) {
                this.model.setValue("purorg", headOrg.getLong("id"));
            }
        }
        boolean isBankOrg = headOrg.getBoolean("fisbankroll");
        if (isBankOrg) {
            if (EmptyUtils.isEmpty(sourceData.get("payorg"))) {
                this.model.setValue("payorg", headOrg.getLong("id"));
            }
        }
        DynamicObject cur = this.init.getStandardCurrency();
        if (ObjectUtils.isEmpty(this.model.getValue("currency"))) {
            this.model.setValue("currency", cur.getPkValue());
        }
        // The base currency is always overwritten with the init's standard currency, even when the
        // source supplied one.
        this.model.setValue("basecurrency", cur.getPkValue());
        // An empty or zero exchange rate becomes 1, so the rate is never zero before the currency
        // comparison below.
        if (ObjectUtils.isEmpty((BigDecimal) this.model.getValue("exchangerate")) || BigDecimal.ZERO.compareTo((BigDecimal) this.model.getValue("exchangerate")) == 0) {
            this.model.setValue("exchangerate", 1);
        }
        if (ObjectUtils.isEmpty(this.model.getValue("exratetable"))) {
            this.model.setValue("exratetable", this.init.getExrateTable().getPkValue());
        }
        DynamicObject srcCurrency = (DynamicObject) this.model.getValue("currency");
        DynamicObject destCurrency = (DynamicObject) this.model.getValue("basecurrency");
        // When the currency equals the base currency, the rate is forced to 1 and quotation to
        // "0". Otherwise the quotation helper works out the rate from the model.
        if (!ObjectUtils.isEmpty(srcCurrency) && !ObjectUtils.isEmpty(destCurrency) && srcCurrency.getPkValue().equals(destCurrency.getPkValue())) {
            this.model.setValue("exchangerate", BigDecimal.ONE);
            this.model.setValue("quotation", "0");

        } else {
            this.getQuotationHelper().getExchangeRate4Import(this.model);
        }
    }

    /**
     * 设置默认值
     */
    private void setDefaultSourceValue(Map<String, Object> sourceData) {
        if (EmptyUtils.isEmpty(this.model.getValue("buyername"))) {
            DynamicObject buyer = (DynamicObject) this.model.getValue("buyer");
            if (Objects.nonNull(buyer)) {
                this.model.setValue("buyername", buyer.get("name"));
            }
        }

        if (EmptyUtils.isEmpty(this.model.getValue("asstactname"))) {
            DynamicObject asstact = (DynamicObject) this.model.getValue("asstact");
            if (Objects.nonNull(asstact)) {
                this.model.setValue("asstactname", asstact.get("name"));
            }
        }
        // A missing exchange rate date defaults to the current date, formatted as yyyy-MM-dd.
        if (EmptyUtils.isEmpty(model.getValue("exratedate"))) {
            this.model.setValue("exratedate", InstantUtils.getInstantString(Instant.now(), "yyyy-MM-dd"));
        }

    }

    /**
     * 采购业务下，根据物料补全分录的名称、规格型号、计量单位和产品线
     */
    private void setMaterialandExpenseAbout() {

        DynamicObjectCollection entries = this.model.getEntryEntity("entry");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            DynamicObject material = entry.getDynamicObject("material");
            // Material defaults apply only to purchase bills ("PUR") and only to rows that have a
            // material.
            String bizType = (String) this.model.getValue("biztype");
            if (!EmptyUtils.isEmpty(material) && "PUR".equals(bizType)) {
                // Each default fills a field only when it is empty, so imported values are kept.
                if (EmptyUtils.isEmpty(entry.getString("e_invname"))) {
                    this.model.setValue("e_invname", material.getString("name"), i);
                }
                if (EmptyUtils.isEmpty(entry.getString("spectype"))) {
                    this.model.setValue("spectype", material.get("modelnum"), i);
                }
                if (EmptyUtils.isEmpty(entry.get("measureunit"))) {
                    this.model.setValue("measureunit", material.get("baseunit"), i);
                }
                /**
                 * 获取产品线
                 */
                DynamicObject productline = material.getDynamicObject("productline");
                if (productline != null) {
                    /**
                     * 若该分录行未填写产品线，引入主数据产品线
                     */
                    if (ObjectUtils.isEmpty(this.model.getValue("e_productline", i))) {
                        this.model.setValue("e_productline", productline.getPkValue(), i);
                    }
                }
            }

        }
    }

    private void setTaxRate() {

        //设置税率
        DynamicObjectCollection entries = model.getEntryEntity("entry");

        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
            // The row's tax rate is copied from its tax rate record when the record has a rate.
            if (!EmptyUtils.isEmpty(taxRateId) && !EmptyUtils.isEmpty(taxRateId.get("taxrate")) && taxRateId.get("taxrate") != entry.get("taxrate")) {
                model.setValue("taxrate", taxRateId.get("taxrate"), i);
            }
        }

    }

    private void setTaxDeduction() {

        String invoiceType = (String) model.getValue("invoicetype");
        if (EmptyUtils.isEmpty(invoiceType)) {
            return;
        }
        // The invoice type code is mapped to a type number for the invoicetypef7 lookup. If no
        // mapping exists, the code itself is used.
        String typeNo = InvoiceType.getTypeNo(invoiceType);
        if (EmptyUtils.isEmpty(typeNo)) {
            typeNo = invoiceType;
        }
        model.setValue("invoicetypef7", InvoiceTypeHelper.getInvoiceTypePK(typeNo));

        // Only types "SP" and "SE" are marked as tax deductible; every other type is set to false.
        if (!"SP".equals(invoiceType) && !"SE".equals(invoiceType)) {
            model.setValue("istaxdeduction", Boolean.FALSE);
        } else {
            model.setValue("istaxdeduction", Boolean.TRUE);
        }
    }

    private void setIsPresent() {
        DynamicObjectCollection entries = model.getEntryEntity("entry");
        for (int i = 0; i < entries.size(); i++) {

            // Gift rows get a discount that cancels their price. A nonzero price becomes a 100
            // percent discount, so a 50.00 row ends at 0; a zero price gets no discount.
            Boolean isPresent = (Boolean) model.getValue("ispresent", i);

            if (isPresent != null && isPresent) {
                BigDecimal price = (BigDecimal) model.getValue("price", i);
                if (BigDecimal.ZERO.compareTo(price) != 0) {
                    model.setValue("discountmode", "PERCENT", i);
                    model.setValue("discountrate", new BigDecimal(100), i);
                } else {
                    model.setValue("discountmode", "NULL", i);
                    model.setValue("discountrate", BigDecimal.ZERO, i);
                }
            }
        }
    }


    /**
     * 逐行计算分录金额
     */
    private void calculatePrice(Map sourceData) {
        DynamicObjectCollection entries = model.getEntryEntity("entry");
        int count = entries.size();
        // Each row is recalculated on its own, so calculateAmt is never given index -1 from here.
        for (int i = 0; i < count; i++) {
            this.calculateAmt(this.model, i);
        }
    }
    /**
     * 计算金额，index 为 -1 时计算全部分录行
     */
    private void calculateAmt(final IDataModel dataModel, final int index) {
        // Row and head values are written between beginInit and endInit, and the view fields are
        // refreshed only after endInit.
        dataModel.beginInit();
        if (index != -1) {
            this.calculatorEntryAmt(dataModel, index, false);
        } else {
            for (int i = 0; i < dataModel.getEntryRowCount("entry"); i++) {
                this.calculatorEntryAmt(dataModel, i, false);
            }
        }
        // Head totals are recomputed after every row, so after the last row they cover all rows.
        this.setHeadAmount();
        dataModel.endInit();
        IFormView formView = this.view;
        if (index != -1) {
            for (String key : ENTRY) {
                formView.updateView(key, index);
            }
        } else {
            for (int i = 0; i < dataModel.getEntryRowCount("entry"); i++) {
                for (String key : ENTRY) {
                    formView.updateView(key, i);
                }
            }
        }
        for (String headKey : HEAD) {
            formView.updateView(headKey);
        }
    }
    private void calculatorEntryAmt(final IDataModel dataModel, final int i, final boolean isbotpPush) {
        // isbotpPush is always false on this path.
        boolean includeTax = (Boolean) dataModel.getValue("isincludetax");
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        // An empty currency falls back to 2 decimal places for amounts; the base currency does the
        // same for local amounts.
        int precision = ObjectUtils.isEmpty(currency) ? 2 : currency.getInt("amtprecision");
        DynamicObject basecurrency = (DynamicObject) dataModel.getValue("basecurrency");
        int localprecision = ObjectUtils.isEmpty(basecurrency) ? 2 : basecurrency.getInt("amtprecision");
        BigDecimal rate = (BigDecimal) dataModel.getValue("exchangerate");
        String quotation = (String) dataModel.getValue("quotation");
        // Quotation "1" divides by the rate when converting, as resetEntryProp shows, so a zero
        // rate falls back to "0" (multiply) instead.
        if ("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        BigDecimal qty = (BigDecimal) dataModel.getValue("quantity", i);
        BigDecimal taxRate = (BigDecimal) dataModel.getValue("taxrate", i);
        String discountMode = (String) dataModel.getValue("discountmode", i);
        BigDecimal discountRate = (BigDecimal) dataModel.getValue("discountrate", i);
        BigDecimal discountAmt = (BigDecimal) dataModel.getValue("discountamt", i);
        BigDecimal unitPrice = (BigDecimal) dataModel.getValue("price", i);
        IPriceCalculate calculator = null;
        // The calculator starts from the row's price-tax total when tax is included, and from the
        // unit price otherwise. The discount inputs are passed through in both cases.
        if (includeTax) {
            BigDecimal pricetaxtotal = (BigDecimal) dataModel.getValue("e_pricetaxtotal", i);
            calculator = new PriceTaxTotalCalculator(isbotpPush, unitPrice, BigDecimal.ZERO, qty, pricetaxtotal, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        } else {
            calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, BigDecimal.ZERO, discountAmt);
        }
        // The calculator is wrapped so that local-currency amounts are derived with the exchange
        // rate, the local precision and the quotation mode.
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, rate, localprecision, quotation);
        localCalculator.calculate();
        this.resetEntryProp(dataModel, localCalculator, i);
    }

    /**
     * 单据头总金额
     */
    private void setHeadAmount() {
        // Each total is the plain sum of the matching row field, and the head starts from zero
        // each time.
        IDataModel model = this.model;
        int rowCount = model.getEntryRowCount("entry");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountbase = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal unrelatedamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;

        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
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
        // The head unmatched amount is set to the same sum as the unrelated amount.
        model.setValue("unmatchamt", unrelatedamt);
        model.setValue("pricetaxtotalbase", pricetaxtotalbase);
        model.setValue("tax", tax);
    }

    /**
     * 设置分录数据
     */
    private void resetEntryProp(IDataModel dataModel, PriceLocalCalculator localCalculator, int index) {
        // For isfx rows whose existing amount plus tax equals the price-tax total, those amounts
        // are kept and only the base amount is recomputed. Otherwise the calculator's tax, amount
        // and local amount replace them.
        boolean isFx = (boolean) dataModel.getValue("isfx");
        BigDecimal priceTaxTotal = localCalculator.getPricetaxtotal();
        dataModel.setValue("price", localCalculator.getUnitprice(), index);
        dataModel.setValue("actprice", localCalculator.getActunitprice(), index);
        dataModel.setValue("actpricetax", localCalculator.getActtaxunitprice(), index);
        BigDecimal e_amount = (BigDecimal) dataModel.getValue("e_amount", index);
        BigDecimal e_tax = (BigDecimal) dataModel.getValue("e_tax", index);
        BigDecimal e_pricetaxtotal = (BigDecimal) dataModel.getValue("e_pricetaxtotal", index);
        if (isFx && e_amount.add(e_tax).compareTo(e_pricetaxtotal) == 0) {
            DynamicObject baseCurrency = (DynamicObject) dataModel.getValue("basecurrency");
            int localPrecision = baseCurrency.getInt("amtprecision");
            BigDecimal exchangeRate = (BigDecimal) dataModel.getValue("exchangerate");
            BigDecimal amountbase = BigDecimal.ZERO;
            // Example with e_amount 100, rate 7.1 and precision 2: quotation "1" gives 100 / 7.1 =
            // 14.08, and any other quotation gives 100 × 7.1 = 710.00.
            if ("1".equals(dataModel.getValue("quotation"))) {
                amountbase = e_amount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
            } else {
                amountbase = e_amount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
            }
            dataModel.setValue("e_amountbase", amountbase, index);
        } else {
            dataModel.setValue("e_tax", localCalculator.getTax(), index);
            dataModel.setValue("e_amount", localCalculator.getAmount(), index);
            dataModel.setValue("e_amountbase", localCalculator.getAmountlocal(), index);
        }
        dataModel.setValue("discountamt", localCalculator.getDiscountamount(), index);
        dataModel.setValue("discountlocalamt", localCalculator.getDiscountamountlocal(), index);
        // The new price-tax total is also written as the unrelated and unmatched amounts, so an
        // imported row starts fully unrelated and unmatched.
        dataModel.setValue("e_pricetaxtotal", priceTaxTotal, index);
        dataModel.setValue("e_unrelatedamt", priceTaxTotal, index);
        dataModel.setValue("e_unmatchamt", priceTaxTotal, index);
        // The unmatched quantity is taken from the calculator's quantity.
        dataModel.setValue("e_unmatchqty", localCalculator.getQuantity(), index);
        dataModel.setValue("e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal(), index);
    }
}
