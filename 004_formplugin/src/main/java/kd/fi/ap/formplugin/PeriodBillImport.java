/*
 * Prepares imported payable rows that are flagged as period bills. beforeImportData fixes the bill
 * type, supplier type, purchase mode and isperiod flag. It checks the org, business date, supplier
 * and currency, and fills the exchange rate. It then validates each entry and derives the entry's
 * prices, amounts and tax, and the header totals are summed while the last entry is handled. Any
 * exception on the way is caught and its message is added to the import log, and returning false
 * rejects the row. The InitHelper for the current org is kept in fields and shared across rows.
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
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.fi.ap.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;

public class PeriodBillImport extends ApAbstractImport{
    /**
     * Together with initOrgId, holds the InitHelper of the last org seen; it stays null until the
     * first row.
     */
    private InitHelper init = null;
    private long initOrgId = 0L;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
            List<ImportLogger.ImportLog> importlogs) {
        super.beforeImportData(data, option, importlogs);

        try {
            super.checkOrg();
            data.put("billtype", "Standardpay");
            data.remove("billstatus");
            // InitHelper is built for the row's org and reused for later rows of the same org.
            if (this.init == null || this.initOrgId != this.orgId) {
                this.init = new InitHelper(this.orgId, "ap_init");
                this.initOrgId = this.orgId;
            }
            // The business date is checked against the start date from the org's ap_init data, so
            // the helper must be ready before this call.
            this.checkDate("bizdate", ResManager.loadKDString("付款日期", "PeriodBillImport_0", "fi-ap-formplugin", new Object[0]), true, null, this.init.getStartDate(), null);
            data.put("asstacttype", "bd_supplier");
            this.checkAsstAct();
            data.put("purmode", "credit");
            this.checkF7("currency", ResManager.loadKDString("结算币别", "PeriodBillImport_1", "fi-ap-formplugin", new Object[0]), false, "CNY");
            JSONObject currencyData = (JSONObject)data.get("currency");
            // The currency given by number or name is looked up and its stored number written
            // back. The exchange-rate check then compares stored numbers rather than the raw sheet
            // text.
            Optional<DynamicObject> currencyOptional = this.getDynamicObjectByNumberOrName("bd_currency", currencyData, "id,number,name");
            if (!currencyOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("结算币别信息不存在", "PeriodBillImport_7", "fi-ap-formplugin", new Object[0]));
            }
            currencyData.put("number", currencyOptional.get().getString("number"));
            this.checkExchangeRate(currencyOptional.get().getLong("id"));
            data.put("isperiod", "1");
            JSONArray entryList = (JSONArray)data.get("entry");

            // Entries are handled in index order, which the totals rely on. The header sums are
            // taken while the last entry is checked, when every earlier entry already holds its
            // derived values.
            for(int i = 0; i < entryList.size(); ++i) {
                JSONObject entry = (JSONObject)entryList.get(i);
                this.checkEntryNull("quantity", ResManager.loadKDString("数量", "PeriodBillImport_2", "fi-ap-formplugin", new Object[0]), entry, i);
                this.checkEntryNull("price", ResManager.loadKDString("单价", "PeriodBillImport_3", "fi-ap-formplugin", new Object[0]), entry, i);
                this.checkEntryEnum("discountmode", ResManager.loadKDString("折扣方式", "PeriodBillImport_4", "fi-ap-formplugin", new Object[0]), entry, i, false, new String[]{"PERCENT", "PERUNIT", "NULL"}, "NULL");
                this.checkEntryPriceTaxTotal(entry, i);
                this.checkEntryEnum("corebilltype", ResManager.loadKDString("核心单据类型", "PeriodBillImport_5", "fi-ap-formplugin", new Object[0]), entry, i, false, new String[]{"PO"}, "PO");
            }

            return true;
        } catch (Exception exc) {
            importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
            return false;
        }
    }
    /**
     * Derives an entry's amounts from price, quantity, discount and tax rate. Each value is
     * recomputed only when its base is positive; otherwise the imported value stays. For example,
     * price 100 with a PERCENT discount of 10, a tax rate of 13 and quantity 2 gives actprice 90,
     * actpricetax 101.7, e_amount 180, e_pricetaxtotal 203.4 and e_tax 23.4, trailing zeros aside.
     */
    private void checkEntryPriceTaxTotal(JSONObject entry, int seq) {
        BigDecimal unitPrice = this.parseBigDecimal(entry.get("price"));
        BigDecimal quantity = this.parseBigDecimal(entry.get("quantity"));
        String discountType = (String)entry.get("discountmode");
        BigDecimal discountRate = this.parseBigDecimal(entry.get("discountrate"));
        BigDecimal taxRate = this.parseBigDecimal(entry.get("taxrate"));
        BigDecimal realPrice = this.parseBigDecimal(entry.get("actprice"));
        if (unitPrice.compareTo(new BigDecimal(0)) > 0) {
            if ("PERCENT".equals(discountType)) {
                // The rates are divided to scale 4, rounded half up.
                realPrice = unitPrice.multiply(new BigDecimal(1).subtract(discountRate.divide(new BigDecimal(100), 4, java.math.RoundingMode.HALF_UP)));
            } else if ("PERUNIT".equals(discountType)) {
                // PERUNIT takes discountrate as an amount per unit, so price 100 with discount 5
                // gives 95. Any other mode leaves the price undiscounted.
                realPrice = unitPrice.subtract(discountRate);
            } else {
                realPrice = unitPrice;
            }

            entry.put("actprice", realPrice.toPlainString());
        }

        BigDecimal actualPrice = this.parseBigDecimal(entry.get("actpricetax"));
        if (realPrice.compareTo(new BigDecimal(0)) > 0) {
            actualPrice = realPrice.multiply(new BigDecimal(1).add(taxRate.divide(new BigDecimal(100), 4, java.math.RoundingMode.HALF_UP)));
            entry.put("actpricetax", actualPrice.toPlainString());
        }

        BigDecimal price = this.parseBigDecimal(entry.get("e_amount"));
        if (realPrice.compareTo(new BigDecimal(0)) > 0) {
            price = realPrice.multiply(quantity);
            entry.put("e_amount", price.toPlainString());
        }

        BigDecimal priceTax = this.parseBigDecimal(entry.get("e_pricetaxtotal"));
        if (actualPrice.compareTo(new BigDecimal(0)) > 0) {
            priceTax = actualPrice.multiply(quantity);
            entry.put("e_pricetaxtotal", priceTax.toPlainString());
        }

        BigDecimal tax = this.parseBigDecimal(entry.get("e_tax"));
        if (realPrice.compareTo(new BigDecimal(0)) > 0) {
            tax = realPrice.multiply(quantity).multiply(taxRate.divide(new BigDecimal(100), 4, java.math.RoundingMode.HALF_UP));
            // e_tax is stored as a BigDecimal, while the other derived fields are stored as plain
            // strings.
            entry.put("e_tax", tax);
        }

        // e_noninvamount always takes the tax-inclusive total, whether derived above or kept as
        // imported.
        entry.put("e_noninvamount", priceTax.toPlainString());
        BigDecimal priceTotal = BigDecimal.ZERO;
        BigDecimal taxTotal = BigDecimal.ZERO;
        BigDecimal noticketTotal = BigDecimal.ZERO;
        // Only the last entry's call sums the entry values into the header pricetaxtotal, tax and
        // noninvamount; earlier calls leave the header as it is.
        if (seq == ((JSONArray)this.data.get("entry")).size() - 1) {
            JSONArray entryList = (JSONArray)this.data.get("entry");

            for(int i = 0; i < entryList.size(); ++i) {
                JSONObject row = (JSONObject)entryList.get(i);
                BigDecimal ePriceTax = this.parseBigDecimal(row.get("e_pricetaxtotal"));
                BigDecimal eTax = this.parseBigDecimal(row.get("e_tax"));
                BigDecimal eNoticket = this.parseBigDecimal(row.get("e_noninvamount"));
                priceTotal = priceTotal.add(ePriceTax);
                taxTotal = taxTotal.add(eTax);
                noticketTotal = noticketTotal.add(eNoticket);
            }

            this.data.put("pricetaxtotal", priceTotal.toPlainString());
            this.data.put("tax", taxTotal.toPlainString());
            this.data.put("noninvamount", noticketTotal.toPlainString());
        }

    }
    /**
     * Looks up the supplier by number or name in the entity named by asstacttype and writes back
     * its stored number. It then copies the supplier's name from the bd_supplier part of cachedF7
     * into asstactname. A row without asstact is not checked.
     */
    private void checkAsstAct() {
        JSONObject value = (JSONObject)this.data.get("asstact");
        if (value == null) {
            return;
        }

        Optional<DynamicObject> assactTypeOptional = this.getDynamicObjectByNumberOrName(this.data.get("asstacttype").toString(), value, "id,number,name");
        if (!assactTypeOptional.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("供应商编码不存在！", "PeriodBillImport_6", "fi-ap-formplugin", new Object[0]));
        }
        value.put("number", assactTypeOptional.get().getString("number"));
        String number = (String)value.get("number");
        data.put("asstactname", cachedF7.get("bd_supplier").get(number).get("name"));
    }
    /**
     * A currency with the same number as the base currency gets a rate of 1. Otherwise a zero rate
     * in the row is replaced by BaseDataHelper's rate for the currency, base currency and org on
     * bizdate. bizdate must read as yyyy-MM-dd, or ParseException is thrown and beforeImportData
     * logs it.
     */
    private void checkExchangeRate(long currencyId) throws ParseException {
        JSONObject currency = (JSONObject)this.data.get("currency");
        JSONObject baseCurrency = (JSONObject)this.data.get("basecurrency");
        if (currency.get("number").equals(baseCurrency.get("number"))) {
            this.data.put("exchangerate", "1");
        } else {
            BigDecimal value = this.parseBigDecimal(this.data.get("exchangerate"));
           if (BigDecimal.ZERO.compareTo(value) == 0) {
                String strValue = (String)this.data.get("bizdate");
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                Date bizDate = df.parse(strValue);
                BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currencyId, this.baseCurrencyId, this.orgId, bizDate);
                this.data.put("exchangerate", exchangeRate);
            }
        }

    }
}
