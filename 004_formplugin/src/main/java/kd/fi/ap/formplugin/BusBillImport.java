/*
 * Validates and completes each imported payable bill before the platform saves it.
 * beforeImportData first checks the organization, remark, business date, currency, exchange rate,
 * counterparty and reference fields. It then walks the entry rows to fill defaults, computes line
 * amounts through sumEntryAmt and totals them into the header through sumHeadAmt. Several steps
 * rewrite the data map in place, so later checks read values that earlier steps normalized. Any
 * exception in the chain becomes an import log message, and the bill is rejected by returning
 * false.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.fi.ap.helper.BaseDataHelper;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;

public class BusBillImport extends ApAbstractImport {

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        super.beforeImportData(data, option, importlogs);

        try {
            // 检验是否是期初单
            boolean isPeriod = this.isPeriod(data);

            // 检查组织和备注
            this.checkOrgNew();
            this.checkText("remark", ResManager.loadKDString("备注", "BusBillImport_17", "fi-ap-formplugin"), false, 255, null);

            // 单据状态不应从外部导入
            data.remove("billstatus");
            // 校验业务日期
            if (isPeriod) {
                // Opening bills are refused once the org has finished initialization.
                if (init.isFinishInit()) {
                    throw new KDBizException(ResManager.loadKDString("已结束初始化不允许导入期初单据。", "BusBillImport_2", "fi-ap-formplugin"));
                }
                this.checkDate("bizdate", ResManager.loadKDString("业务日期", "BusBillImport_23", "fi-ap-formplugin"), true, null, this.init.getStartDate(), null);
            } else {
                // Regular bills are checked against the current period date, falling back to the
                // initialization start date when no current date is set.
                Date currentDate = init.getCurrentDate();
                if (ObjectUtils.isEmpty(currentDate)) {
                    currentDate = init.getStartDate();
                }
                this.checkDate("bizdate", ResManager.loadKDString("业务日期", "BusBillImport_23", "fi-ap-formplugin"), true, currentDate, null, null);
            }
            // 检查结算币别
            JSONObject currencyData = (JSONObject) data.get("currency");
            Optional<DynamicObject> currencyOptional = this.getDynamicObjectByNumberOrName("bd_currency", currencyData, "id,number,name,amtprecision,priceprecision");
            if (!currencyOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("结算币别信息不存在", "BusBillImport_22", "fi-ap-formplugin"));
            }

            // Precisions that sumEntryAmt uses when computing amounts for each row.
            int amtprecision = currencyOptional.get().getInt("amtprecision");
            int priceprecision = currencyOptional.get().getInt("priceprecision");
            // The resolved number replaces what the file held, so checkExchangeRate compares
            // canonical numbers even when the row named the currency by name.
            currencyData.put("number", currencyOptional.get().getString("number"));
            // 校验汇率
            this.checkExchangeRate(currencyOptional.get().getLong("id"));

            // 设置往来类型，默认供应商
            String asstacttype = (String) data.get("asstacttype");
            // Must be filled before checkAsstAct, which uses this value as the entity in which to
            // look up the counterparty.
            if (ObjectUtils.isEmpty(asstacttype)) {
                data.put("asstacttype", "bd_supplier");
            }
            // 检查往来主体
            this.checkNull("asstact", ResManager.loadKDString("往来户", "BusBillImport_4", "fi-ap-formplugin"));
            this.checkAsstAct();
            // 校验付款条件，结算方式，采购组织，采购组，采购员
            this.checkF7("paycond", ResManager.loadKDString("付款条件", "BusBillImport_5", "fi-ap-formplugin"), false, null);
            this.checkF7("settlementtype", ResManager.loadKDString("结算方式", "BusBillImport_6", "fi-ap-formplugin"), false, null);
            this.checkF7("purorg", ResManager.loadKDString("采购组织", "BusBillImport_7", "fi-ap-formplugin"), false, null);
            this.checkF7("purdept", ResManager.loadKDString("采购组", "BusBillImport_8", "fi-ap-formplugin"), false, null);
            this.checkF7("purchaser", ResManager.loadKDString("采购员", "BusBillImport_9", "fi-ap-formplugin"), false, null);

            // 校验分录数据
            boolean includeTax = this.includeTax(data);
            // Written back so a missing flag is saved as false, matching the pricing mode used for
            // the entries below.
            data.put("isincludetax", includeTax);
            JSONArray entryList = (JSONArray) data.get("entry");
            if (entryList != null) {
                for (int i = 0; i < entryList.size(); i++) {
                    JSONObject entry = (JSONObject) entryList.get(i);
                    // 校验费用项目和物料
                    String isMaterial = this.isMaterial();
                    if ("false".equals(isMaterial)) {
                        this.checkEntryNull("e_expenseitem", ResManager.loadKDString("费用项目", "BusBillImport_10", "fi-ap-formplugin"), entry, i);
                    } else if ("true".equals(isMaterial)) {
                        this.checkEntryNull("e_material", ResManager.loadKDString("物料", "BusBillImport_11", "fi-ap-formplugin"), entry, i);
                        this.checkEntryNull("e_measureunit", ResManager.loadKDString("计量单位", "BusBillImport_12", "fi-ap-formplugin"), entry, i);
                        this.checkEntryF7("e_measureunit", ResManager.loadKDString("计量单位", "BusBillImport_12", "fi-ap-formplugin"), entry, i, false, null);
                    }
                    // 填充数量和单价，校验折扣方式
                    if (entry.get("e_quantity") == null) {
                        entry.put("e_quantity", 0);
                    }
                    if (entry.get("e_unitprice") == null) {
                        entry.put("e_unitprice", 0);
                    }
                    this.checkEntryEnum("e_discountmode", ResManager.loadKDString("折扣方式", "BusBillImport_13", "fi-ap-formplugin"), entry, i, false, new String[]{"PERCENT", "PERUNIT", "NULL"}, "NULL");
                    // 如果是赠品，不需要录入含税单价/单价 如果不是，需要
                    // 不是赠品需要录入含税单价(含税单价开关打开)值大于0
                    // 或单价(含税单价开关关闭)值大于0
                    if (!this.ispresent(entry, "e_ispresent")) {
                        if (includeTax) {
                            this.checkEntryNullOrZero("e_taxunitprice", ResManager.loadKDString("录入含税单价开启时，含税单价", "BusBillImport_19", "fi-ap-formplugin"), entry, i);
                        } else {
                            this.checkEntryNullOrZero("e_unitprice", ResManager.loadKDString("录入含税单价关闭时，单价", "BusBillImport_20", "fi-ap-formplugin"), entry, i);
                        }
                        this.sumEntryAmt(entry, amtprecision, priceprecision, includeTax);
                    } else {
                        entry.put("e_unitprice", BigDecimal.ZERO);
                        entry.put("e_taxunitprice", BigDecimal.ZERO);
                    }
                }
                // Header totals are summed only after every row has been processed; with no entry
                // array, neither totals nor isperiod are written.
                this.sumHeadAmt();
                // 默认导入都为期初单据
                data.put("isperiod", isPeriod);
            }
            return true;
        } catch (Exception exc) {
            // Any validation or lookup failure, including a date parse error, ends up here as a
            // single log entry for the bill.
            importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
            return false;
        }
    }

    private void checkAsstAct() {
        // asstacttype has already been defaulted by beforeImportData when empty, so toString is
        // called on it directly.
        JSONObject value = (JSONObject) data.get("asstact");
        if (value == null) {
            return;
        }
        // Looks the counterparty up by number or name in the entity named by asstacttype and
        // writes its number back into the row.
        Optional<DynamicObject> assactTypeOptional = this.getDynamicObjectByNumberOrName(data.get("asstacttype").toString(), value, "id,number,name");

        if (!assactTypeOptional.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("供应商编码不存在！", "BusBillImport_15", "fi-ap-formplugin"));
        } else {
            value.put("number", assactTypeOptional.get().getString("number"));
        }
    }

    private void checkExchangeRate(long currencyId) throws ParseException {

        JSONObject currency = (JSONObject) data.get("currency");
        JSONObject baseCurrency = (JSONObject) data.get("basecurrency");
        // When settlement and base currency share a number, the rate becomes "1" and any rate in
        // the file is overwritten.
        if (currency.get("number").equals(baseCurrency.get("number"))) {
            data.put("exchangerate", "1");
            return;
        }
        BigDecimal value = this.parseBigDecimal(data.get("exchangerate"));
        // Only a zero rate is looked up; a non-zero rate from the file is kept. The lookup uses
        // the business date, parsed here as yyyy-MM-dd, together with the inherited base currency
        // and org ids.
        if (BigDecimal.ZERO.compareTo(value) == 0) {
            String strValue = (String) data.get("bizdate");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date bizDate = df.parse(strValue);
            BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currencyId, baseCurrencyId, orgId, bizDate);
            data.put("exchangerate", exchangeRate);
        }
    }

    /**
     * Adds the eight amount fields of every entry into the matching header fields. For example,
     * rows with e_pricetaxtotal 113 and 226 give a header pricetaxtotal of 339. e_localamt feeds
     * localamt and e_taxlocalamt feeds taxlocamt.
     */
    private void sumHeadAmt() {
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxloc = BigDecimal.ZERO;
        BigDecimal uninvoicedamt = BigDecimal.ZERO;
        BigDecimal uninvoicedlocamt = BigDecimal.ZERO;

        JSONArray entryList = (JSONArray) data.get("entry");
        for (int i = 0; i < entryList.size(); i++) {
            JSONObject row = (JSONObject) entryList.get(i);
            BigDecimal epricetaxtotal = this.parseBigDecimal(row.get("e_pricetaxtotal"));
            BigDecimal epricetaxtotalBase = this.parseBigDecimal(row.get("e_pricetaxtotalbase"));
            BigDecimal eamount = this.parseBigDecimal(row.get("e_amount"));
            BigDecimal eamountBase = this.parseBigDecimal(row.get("e_localamt"));
            BigDecimal etax = this.parseBigDecimal(row.get("e_tax"));
            BigDecimal etaxloc = this.parseBigDecimal(row.get("e_taxlocalamt"));
            BigDecimal euninvoicedamt = this.parseBigDecimal(row.get("e_uninvoicedamt"));
            BigDecimal euninvoicedlocamt = this.parseBigDecimal(row.get("e_uninvoicedlocamt"));

            pricetaxtotal = pricetaxtotal.add(epricetaxtotal);
            pricetaxtotalBase = pricetaxtotalBase.add(epricetaxtotalBase);
            amount = amount.add(eamount);
            amountBase = amountBase.add(eamountBase);
            tax = tax.add(etax);
            taxloc = taxloc.add(etaxloc);
            uninvoicedamt = uninvoicedamt.add(euninvoicedamt);
            uninvoicedlocamt = uninvoicedlocamt.add(euninvoicedlocamt);
        }
        data.put("pricetaxtotal", pricetaxtotal);
        data.put("pricetaxtotalbase", pricetaxtotalBase);
        data.put("amount", amount);
        data.put("localamt", amountBase);
        data.put("tax", tax);
        data.put("taxlocamt", taxloc);
        data.put("uninvoicedamt", uninvoicedamt);
        data.put("uninvoicedlocamt", uninvoicedlocamt);
    }

    protected void sumEntryAmt(JSONObject row, int amtprecision, int priceprecision, boolean includeTax) {
        // The header exchange rate, already settled by checkExchangeRate, converts this row's
        // amounts to base currency.
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        // 数量
        BigDecimal quantity = this.getEntryBigDecimal(row, "e_quantity");
        // A provisional string value, replaced by the numeric quantity at the end of the method.
        row.put("e_uninvoicedqty", quantity.toPlainString());
        // 税率
        JSONObject value = (JSONObject) row.get("taxrateid");
        BigDecimal taxRate = BigDecimal.ZERO;
        // A taxrateid reference takes priority: its rate is read from the looked-up tax rate
        // record, staying zero if that record has no rate. Only when no reference is given is the
        // raw taxrate entry value used.
        if (value != null) {
            DynamicObject taxRateInfo = this.getTaxRateByNameOrNumber(value.getString("name"), value.getString("number"));
            Object taxrate = taxRateInfo.get("taxrate");
            if (taxrate != null) {
                taxRate = (BigDecimal) taxrate;
            }
        } else {
            taxRate = this.getEntryBigDecimal(row, "taxrate");
        }

        PriceLocalCalculator localCalculator = null;

        String discountMode = (String) row.get("e_discountmode");
        BigDecimal discountRate = this.getEntryBigDecimal(row, "e_discountrate");

        IPriceCalculate calculator = null;
        // includeTax picks the starting price, either the tax-inclusive or the net unit price.
        // Both calculators take the same quantity, tax rate, discount and amount precision.
        if (includeTax) {
            BigDecimal taxunitprice = this.getEntryBigDecimal(row, "e_taxunitprice");
            calculator = new TaxUnitPriceCalculator(quantity, taxunitprice, taxRate, discountMode, discountRate, amtprecision);
        } else {
            BigDecimal unitprice = this.getEntryBigDecimal(row, "e_unitprice");
            calculator = new UnitPriceCalculator(quantity, unitprice, taxRate, discountMode, discountRate, amtprecision);
        }
        // Wraps the chosen calculator to add base-currency figures, using the exchange rate and
        // the base currency precision.
        localCalculator = new PriceLocalCalculator(calculator, exchangeRate, this.baseCurrencyPrecision);
        localCalculator.calculate();
        // Every price and amount field of the row is overwritten with calculated values, so
        // anything the file held for these fields is replaced.
        row.put("e_unitprice", localCalculator.getUnitprice());
        row.put("e_actunitprice", localCalculator.getActunitprice());
        row.put("e_acttaxunitprice", localCalculator.getActtaxunitprice());
        row.put("e_discountamount", localCalculator.getDiscountamount());
        row.put("e_taxunitprice", localCalculator.getTaxunitprice());
        row.put("e_tax", localCalculator.getTax());
        row.put("e_taxlocalamt", localCalculator.getTaxlocal());
        row.put("e_amount", localCalculator.getAmount());
        row.put("e_localamt", localCalculator.getAmountlocal());

        BigDecimal recamount = localCalculator.getPricetaxtotal();
        row.put("e_pricetaxtotal", recamount);
        BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
        row.put("e_pricetaxtotalbase", reclocalamt);
        // Uninvoiced quantity and amounts are set equal to the full quantity and price-tax totals;
        // a total of 113 leaves 113 uninvoiced.
        row.put("e_uninvoicedqty", quantity);
        row.put("e_uninvoicedamt", recamount);
        row.put("e_uninvoicedlocamt", reclocalamt);

    }

    /**
     * Defaults to true when isperiod is absent; a value that is present must be a Boolean.
     */
    protected boolean isPeriod(Map<String, Object> data) {
        if (data.get("isperiod") != null) {
            return (Boolean) data.get("isperiod");
        }
        return true;
    }

    /**
     * Defaults to false when isincludetax is absent, the opposite default to isPeriod.
     */
    protected boolean includeTax(Map<String, Object> data) {
        boolean include = false;
        if (data.get("isincludetax") != null) {
            include = (Boolean) data.get("isincludetax");
        }
        return include;
    }

}
