/*
 * Checks and completes one imported payable bill before it is saved. Any failed check throws, and
 * the hook then returns false with the exception message in the import log. The header is checked
 * first: opening versus ongoing bill, business date, currency and exchange rate, counterparty, and
 * optional reference fields. Each detail row is then checked and priced by sumEntryAmt, sumHeadAmt
 * rolls the row amounts into the header totals, and payment plan rows are filled in and must add
 * up to the bill total. The helpers work on inherited state: the data field, init, cachedF7,
 * baseCurrencyId, orgId and baseCurrencyPrecision.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

/**
 * Relies on ApAbstractImport for the shared import state and for the check helpers such as
 * checkDate, checkF7, checkEntryNull and parseBigDecimal.
 */
public class FinBillImport extends ApAbstractImport {

    /**
     * Returns true to let the row import. Every check below throws, so the first failure stops all
     * later checks and is reported only through the exception message added to importlogs.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        super.beforeImportData(data, option, importlogs);
        try {
            // When the isperiod flag is absent, isPeriod returns true, so the row is handled as an
            // opening bill.
            boolean isPeriod = isPeriod(data);
            checkOrgNew();
            // 去除单据状态
            data.remove("billstatus");
            if (isPeriod) {
                JSONObject billtype = (JSONObject)data.get("billtypeid");
                if (billtype != null) {
                    String billtypenumber = billtype.getString("number");
                    // For opening imports, the bill type numbered ApFin_borr_BT_S is rejected
                    // outright.
                    if ("ApFin_borr_BT_S".equals(billtypenumber)) {
                        throw new KDBizException(ResManager.loadKDString("借贷项调整，不能导入期初单据。", "FinBillImport_1", "fi-ap-formplugin", new Object[0]));
                    }
                }
                if (init.isFinishInit()) {
                    throw new KDBizException(ResManager.loadKDString("已结束初始化不允许导入期初单据。", "FinBillImport_3", "fi-ap-formplugin", new Object[0]));
                }
                // Opening bills pass init's start date to checkDate, and ongoing bills pass the
                // current date; each goes in a different argument position, so the two kinds of
                // bill are bounded differently.
                checkDate("bizdate", ResManager.loadKDString("业务日期", "FinBillImport_25", "fi-ap-formplugin", new Object[0]), true, null,
                    init.getStartDate(), null);
            } else {
                Date currentDate = init.getCurrentDate();
                // When init has no current date yet, the start date is used in its place.
                if (ObjectUtils.isEmpty(currentDate)) {
                    currentDate = init.getStartDate();
                }
                checkDate("bizdate", ResManager.loadKDString("业务日期", "FinBillImport_25", "fi-ap-formplugin", new Object[0]), true,
                    currentDate, null, null);
            }
            checkText("remark", ResManager.loadKDString("备注", "FinBillImport_19", "fi-ap-formplugin", new Object[0]), false, 255, null);
            JSONObject currencyData = (JSONObject)data.get("currency");
            // The precisions loaded here set the rounding for every later row and plan amount.
            Optional<DynamicObject> currencyOptional =
                getDynamicObjectByNumberOrName("bd_currency", currencyData, "id,number,name,amtprecision,priceprecision");
            if (!currencyOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("结算币别信息不存在", "FinBillImport_23", "fi-ap-formplugin", new Object[0]));
            }
            int amtprecision = currencyOptional.get().getInt("amtprecision");
            int priceprecision = currencyOptional.get().getInt("priceprecision");
            // Writes the stored number back, so a currency given only by name now carries a number
            // that checkExchangeRate can compare.
            currencyData.put("number", currencyOptional.get().getString("number"));
            checkExchangeRate(currencyOptional.get().getLong("id"));
            String asstacttype = (String)data.get("asstacttype");
            // A missing counterparty type defaults to bd_supplier, which checkAsstAct then uses as
            // the lookup table.
            if (asstacttype == null) {
                data.put("asstacttype", "bd_supplier");
            }
            checkNull("asstact", ResManager.loadKDString("往来户", "FinBillImport_5", "fi-ap-formplugin", new Object[0]));
            checkAsstAct();
            checkF7("paycond", ResManager.loadKDString("付款条件", "FinBillImport_6", "fi-ap-formplugin", new Object[0]), false, null);
            checkF7("settlementtype", ResManager.loadKDString("结算方式", "FinBillImport_7", "fi-ap-formplugin", new Object[0]), false, null);
            checkF7("purorg", ResManager.loadKDString("采购组织", "FinBillImport_8", "fi-ap-formplugin", new Object[0]), false, null);
            checkF7("purdept", ResManager.loadKDString("采购组", "FinBillImport_9", "fi-ap-formplugin", new Object[0]), false, null);
            checkF7("purchaser", ResManager.loadKDString("采购员", "FinBillImport_10", "fi-ap-formplugin", new Object[0]), false, null);
            // The flag is written back as an explicit boolean, false when absent, and it decides
            // which unit price each row must supply.
            boolean includeTax = includeTax(data);
            data.put("isincludetax", includeTax);
            JSONArray entryList = (JSONArray)data.get("detailentry");
            if (entryList != null) {
                String isMaterial;
                for (int i = 0; i < entryList.size(); i++) {
                    JSONObject entry = (JSONObject)entryList.get(i);
                    // If isMaterial() returns neither "true" nor "false", the row skips both the
                    // expense item checks and the material checks.
                    isMaterial = isMaterial();
                    if ("false".equals(isMaterial)) {
                        checkEntryNull("expenseitem", ResManager.loadKDString("费用项目", "FinBillImport_11", "fi-ap-formplugin", new Object[0]),
                            entry, i);
                    } else if ("true".equals(isMaterial)) {
                        checkEntryNull("material", ResManager.loadKDString("物料", "FinBillImport_12", "fi-ap-formplugin", new Object[0]), entry,
                            i);
                        checkEntryNull("measureunit", ResManager.loadKDString("计量单位", "FinBillImport_13", "fi-ap-formplugin", new Object[0]),
                            entry, i);
                        checkEntryF7("measureunit", ResManager.loadKDString("计量单位", "FinBillImport_13", "fi-ap-formplugin", new Object[0]),
                            entry, i, false, null);
                    }
                    // Missing quantity and price default to 0 so the price calculators below
                    // always get a number.
                    if (entry.get("quantity") == null) {
                        entry.put("quantity", 0);
                    }
                    if (entry.get("price") == null) {
                        entry.put("price", 0);
                    }
                    // Only PERCENT, PERUNIT or NULL are accepted, and NULL is the default.
                    checkEntryEnum("discountmode", ResManager.loadKDString("折扣方式", "FinBillImport_14", "fi-ap-formplugin", new Object[0]),
                        entry, i, false,
                        new String[] {"PERCENT", "PERUNIT", "NULL"}, "NULL");
                    // A row where ispresent is false must have a nonzero unit price, the
                    // tax-inclusive one when includeTax is set, and has its amounts calculated.
                    // Any other row gets both prices set to zero and keeps whatever e_ amounts it
                    // was imported with.
                    if (!ispresent(entry, "ispresent")) {
                        if (includeTax) {
                            checkEntryNullOrZero("pricetax",
                                ResManager.loadKDString("录入含税单价开启时，含税单价", "FinBillImport_21", "fi-ap-formplugin", new Object[0]), entry,
                                i);
                        } else {
                            checkEntryNullOrZero("price",
                                ResManager.loadKDString("录入含税单价关闭时，单价", "FinBillImport_22", "fi-ap-formplugin", new Object[0]), entry, i);
                        }
                        // Reads the rate after checkExchangeRate has run, so it may already be 1
                        // or a looked-up rate rather than the imported value.
                        BigDecimal exchangerate = getBigDecimal("exchangerate");
                        sumEntryAmt(entry, exchangerate, amtprecision, priceprecision, includeTax);
                    } else {
                        entry.put("price", BigDecimal.ZERO);
                        entry.put("pricetax", BigDecimal.ZERO);
                    }
                }
                // Overwrites the header totals with the row sums, so the pricetaxtotal used in the
                // plan check below is this computed value.
                sumHeadAmt(amtprecision);

                JSONArray planEntryList = (JSONArray)data.get("planentity");
                if (planEntryList != null && planEntryList.size() > 0) {
                    // Worked example with amtprecision 2 and base precision 2: planpricetax 100 at
                    // rate 7.1 gives planpricetaxloc 710.00 and unplanlockamt 100.00. Locked and
                    // settled amounts start at "0".
                    BigDecimal exchanegRate = parseBigDecimal(data.get("exchangerate"));
                    BigDecimal sumpricetax = BigDecimal.ZERO;
                    for (int seq = 0; seq < planEntryList.size(); seq++) {
                        JSONObject row = (JSONObject)planEntryList.get(seq);
                        // 应付款
                        BigDecimal planRowAmt = parseBigDecimal(row.get("planpricetax"));
                        sumpricetax = sumpricetax.add(planRowAmt);

                        row.put("planpricetaxloc", planRowAmt.multiply(exchanegRate).setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));
                        row.put("planlockedamt", "0");
                        row.put("unplanlockamt", planRowAmt.setScale(amtprecision, RoundingMode.HALF_UP));
                        row.put("plansettledamt", "0");
                        row.put("plansettledlocamt", "0");
                        row.put("unplansettleamt", planRowAmt.setScale(amtprecision, RoundingMode.HALF_UP));
                        row.put("unplansettlelocamt", planRowAmt.multiply(exchanegRate).setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));

                        // 计划付款日不能晚于到期日；未填写时取到期日
                        String strValue = (String)row.get("planduedate");
                        Object dudateObject = data.get("duedate");
                        if (strValue != null && dudateObject != null) {
                            String duedateValue = dudateObject.toString();
                            // Both dates must be in yyyy-MM-dd form. A ParseException is caught by
                            // the outer handler and becomes an import log entry.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            Date planduedate = df.parse(strValue);
                            Date duedate = df.parse(duedateValue);
                            if (duedate != null && planduedate.compareTo(duedate) > 0) {
                                throw new KDBizException("");
                            }
                        } else if (strValue == null) {
                            row.put("planduedate", (String)data.get("duedate"));
                        }
                    }
                    // Example: plan rows of 60.004 and 39.996 sum to 100.000, which rounds to
                    // 100.00. compareTo ignores scale, so this equals a header total of 100; any
                    // other total rejects the row.
                    if (sumpricetax.setScale(amtprecision, RoundingMode.HALF_UP)
                        .compareTo(parseBigDecimal(data.get("pricetaxtotal"))) != 0) {
                        throw new KDBizException(ResManager.loadKDString("付款计划应付金额合计与整单应付金额一致才能保存，请修改后重试。", "FinBillImport_15", "fi-ap-formplugin", new Object[0]));
                    }
                }

                // The isperiod flag is written back only when the row has a detailentry array.
                data.put("isperiod", isPeriod);
            }
            return true;
        } catch (Exception exc) {
            importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
            return false;

        }
    }

    /**
     * Looks up the counterparty in the table named by asstacttype. It returns quietly when asstact
     * is absent, because the checkNull call earlier already enforces presence. It writes back the
     * stored number and copies the name from cachedF7, stored under that type and number.
     */
    private void checkAsstAct() {
        JSONObject value = (JSONObject)data.get("asstact");
        if (value == null) {
            return;
        }
        Optional<DynamicObject> assactTypeOptional =
            getDynamicObjectByNumberOrName(data.get("asstacttype").toString(), value, "id,number,name");
        if (!assactTypeOptional.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("供应商编码不存在！", "FinBillImport_16", "fi-ap-formplugin", new Object[] {}));
        }
        value.put("number", assactTypeOptional.get().getString("number"));
        String number = (String)value.get("number");
        data.put("asstactname", cachedF7.get(data.get("asstacttype").toString()).get(number).get("name"));
    }

    /**
     * When the bill currency number equals the base currency number, the rate is forced to "1".
     * Otherwise an imported rate that parses to zero is replaced by a rate looked up for the
     * currency pair, org and the business date parsed as yyyy-MM-dd.
     */
    private void checkExchangeRate(long currencyId) throws ParseException {
        JSONObject currency = (JSONObject)data.get("currency");
        JSONObject baseCurrency = (JSONObject)data.get("basecurrency");
        if (currency.get("number").equals(baseCurrency.get("number"))) {
            data.put("exchangerate", "1");
            return;
        }
        BigDecimal value = parseBigDecimal(data.get("exchangerate"));
        if (BigDecimal.ZERO.compareTo(value) == 0) {
            String strValue = (String)data.get("bizdate");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date bizDate = df.parse(strValue);
            BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currencyId, baseCurrencyId, orgId, bizDate);
            data.put("exchangerate", exchangeRate);
        }

    }

    /**
     * Adds eight row amounts into the matching header fields without rounding, so the header keeps
     * the scale of the row values. The header unsettleamount and unsettleamountbase come from the
     * rows' unsettleamt and unsettleamtbase.
     */
    private void sumHeadAmt(int amtprecision) {
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal unverifyamount = BigDecimal.ZERO;
        BigDecimal unsettleamount = BigDecimal.ZERO;
        BigDecimal unsettleamountBase = BigDecimal.ZERO;

        JSONArray entryList = (JSONArray)data.get("detailentry");
        for (int i = 0; i < entryList.size(); i++) {
            JSONObject row = (JSONObject)entryList.get(i);
            BigDecimal epricetaxtotal = parseBigDecimal(row.get("e_pricetaxtotal"));
            BigDecimal epricetaxtotalBase = parseBigDecimal(row.get("e_pricetaxtotalbase"));
            BigDecimal eamount = parseBigDecimal(row.get("e_amount"));
            BigDecimal eamountBase = parseBigDecimal(row.get("e_amountbase"));
            BigDecimal etax = parseBigDecimal(row.get("e_tax"));
            BigDecimal eunverifyamount = parseBigDecimal(row.get("e_unverifyamount"));
            BigDecimal eunsettleamount = parseBigDecimal(row.get("unsettleamt"));
            BigDecimal eunsettleamountBase = parseBigDecimal(row.get("unsettleamtbase"));
            pricetaxtotal = pricetaxtotal.add(epricetaxtotal);
            pricetaxtotalBase = pricetaxtotalBase.add(epricetaxtotalBase);
            amount = amount.add(eamount);
            amountBase = amountBase.add(eamountBase);
            tax = tax.add(etax);
            unverifyamount = unverifyamount.add(eunverifyamount);
            unsettleamount = unsettleamount.add(eunsettleamount);
            unsettleamountBase = unsettleamountBase.add(eunsettleamountBase);
        }
        data.put("pricetaxtotal", pricetaxtotal);
        data.put("pricetaxtotalbase", pricetaxtotalBase);
        data.put("amount", amount);
        data.put("amountbase", amountBase);
        data.put("tax", tax);
        data.put("unverifyamount", unverifyamount);
        data.put("unsettleamount", unsettleamount);
        data.put("unsettleamountbase", unsettleamountBase);
    }

    /**
     * The tax rate comes from the taxrateid object's taxrate when that key holds an object. When
     * the key is missing or null, the row's taxrate field is used instead. A tax-inclusive or
     * plain unit price calculator is chosen by includeTax, then wrapped in PriceLocalCalculator so
     * base currency amounts use the exchange rate and baseCurrencyPrecision.
     */
    protected void sumEntryAmt(JSONObject row, BigDecimal exchangerate, int amtprecision, int priceprecision, boolean includeTax) {
        BigDecimal taxRate = BigDecimal.ZERO;
        if (row.containsKey("taxrateid")) {
            JSONObject value = (JSONObject)row.get("taxrateid");
            if (value != null) {
                // 根据 name 和 number 获取税率对象
                DynamicObject taxRateInfo =
                    getTaxRateByNameOrNumber(value.getString("name"), value.getString("number"));
                // When the looked-up tax rate record has no taxrate, the rate stays zero.
                Object taxrate = taxRateInfo.get("taxrate");
                if (taxrate != null) {
                    taxRate = (BigDecimal)taxrate;
                }
            } else {
                taxRate = getEntryBigDecimal(row, "taxrate");
            }
        } else {
            taxRate = getEntryBigDecimal(row, "taxrate");
        }
        BigDecimal quantity = getEntryBigDecimal(row, "quantity");

        PriceLocalCalculator localCalculator = null;

        String discountMode = row.getString("discountmode");
        BigDecimal discountRate = getEntryBigDecimal(row, "discountrate");

        IPriceCalculate calculator = null;
        Object priceCalculator;

        // 含税单价

        if (includeTax) {

            BigDecimal taxunitprice = getEntryBigDecimal(row, "pricetax");
            priceCalculator =
                new TaxUnitPriceCalculator(quantity, taxunitprice, taxRate, discountMode, discountRate, amtprecision);

        } else {
            priceCalculator = new UnitPriceCalculator(quantity, getEntryBigDecimal(row, "price"), taxRate, discountMode, discountRate, amtprecision);
        }
        localCalculator = new PriceLocalCalculator((IPriceCalculate)priceCalculator, exchangerate, baseCurrencyPrecision);
        localCalculator.calculate();
        row.put("price", localCalculator.getUnitprice());
        row.put("pricetax", localCalculator.getTaxunitprice());
        row.put("actprice", localCalculator.getActunitprice());
        row.put("actpricetax", localCalculator.getActtaxunitprice());
        row.put("quantity", localCalculator.getQuantity());
        row.put("e_amount", localCalculator.getAmount());
        row.put("e_amountbase", localCalculator.getAmountlocal());
        row.put("e_tax", localCalculator.getTax());
        row.put("discountamount", localCalculator.getDiscountamount());
        BigDecimal recamount = localCalculator.getPricetaxtotal();
        row.put("e_pricetaxtotal", recamount);
        BigDecimal reclocalamt = localCalculator.getPricetaxtotallocal();
        row.put("e_pricetaxtotalbase", reclocalamt);
        // Uses the quantity read before calculation, not the calculator's value. The unlock and
        // unsettle amounts start at the full price-and-tax total, because nothing has been matched
        // or settled yet.
        row.put("unverifyquantity", quantity);
        row.put("e_unverifyamount", localCalculator.getAmount());
        row.put("unlockamt", recamount);
        row.put("unsettleamt", recamount);
        row.put("unsettleamtbase", reclocalamt);
    }

    /**
     * A non-Boolean isperiod value throws ClassCastException, which beforeImportData catches and
     * logs.
     */
    protected boolean isPeriod(Map<String, Object> data) {
        if (data.get("isperiod") != null) {
            return (boolean)data.get("isperiod");
        }
        return true;

    }

    /**
     * Returns false unless isincludetax is present; a non-Boolean value throws ClassCastException.
     */
    protected boolean includeTax(Map<String, Object> data) {
        boolean include = false;
        if (data.get("isincludetax") != null) {
            include = (boolean)data.get("isincludetax");
        }
        return include;
    }

}
