// Stand-in for the AR/AP module's base of payable bill screens that allocate expenses: the "allocationentry" rows (a_allocationper percent, a_allocationamt, a_localamt) kept in step with the bill's amount without tax ("amount") while the bill allocates expenses ("isexpensealloc"), by percent ("allocatebyper") or by amount; the bill's exchange rate and quotation looked up when its currency, rate table or rate date changes, the rate editable only for a foreign currency; the international tax hooks.
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.intertax.InterTaxGTEHelper;

public class ArApBaseAllocationPlugin extends AbstractBillPlugIn {

    private static final BigDecimal HUNDRED = new BigDecimal(100);
    private static final String ENTRY = "allocationentry";

    /**
     * A row's percent gives its amount, a row's amount gives its percent; a change of the bill's
     * amount, rate or allocation mode works all rows out again; turning expense allocation off
     * clears the rows. A new currency, rate table or rate date (not the first one) looks the rate up; a change of
     * a row's tax figures rebuilds the international tax rows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "a_allocationper":
            case "a_allocationamt":
                DynamicObject bill = getModel().getDataEntity(true);
                int row = e.getChangeSet()[0].getRowIndex();
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
                if (bill.getBoolean("isexpensealloc") && row >= 0 && row < rows.size()) {
                    allocate(bill, rows.get(row), "a_allocationper".equals(key));
                    getView().updateView(ENTRY);
                }
                break;
            case "amount":
            case "exchangerate":
            case "allocatebyper":
                calculateAllocationDetail();
                break;
            case "isexpensealloc":
                if (!Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())) {
                    getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY).clear();
                    getView().updateView(ENTRY);
                }
                break;
            case "currency":
            case "exratetable":
            case "exratedate":
                Object oldValue = e.getChangeSet()[0].getOldValue();
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (oldValue != null && newValue != null && !newValue.equals(oldValue)) {
                    setExchangeRate();
                }
                break;
            default:
                break;
        }
        new InterTaxGTEHelper(getView(), e).propertyChanged_taxentry();
    }

    /** The rate is editable only for a foreign currency. */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        enableExchangeRate();
    }

    /** A save or submit rebuilds the international tax rows. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        new InterTaxGTEHelper(getView(), e.getOperateKey()).afterDoOperation();
    }

    /**
     * The quotation and rate from the bill's currency to its base currency in its rate table on its rate date
     * (else its business date); the rate is emptied where the table keeps none.
     */
    private void setExchangeRate() {
        DynamicObject bill = getModel().getDataEntity(true);
        DynamicObject table = bill.getDynamicObject("exratetable");
        if (!enableExchangeRate() || table == null) {
            return;
        }
        long source = bill.getDynamicObject("currency").getLong("id");
        long target = bill.getDynamicObject("basecurrency").getLong("id");
        Date date = bill.getDate("exratedate") != null ? bill.getDate("exratedate") : bill.getDate("bizdate");
        String quotation = BaseDataServiceHelper.getRateConversionConfig(source, target, date) ? "1" : "0";
        getModel().setValue("quotation", quotation);
        getModel().setValue("exchangerate", BaseDataHelper.getExchangeRate(table.getLong("id"), source, target, quotation, date));
    }

    /** Enables the rate for a currency other than the base currency; false where either is missing. */
    private boolean enableExchangeRate() {
        DynamicObject bill = getModel().getDataEntity(true);
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        if (currency == null || baseCurrency == null) {
            return false;
        }
        getView().setEnable(currency.getLong("id") != baseCurrency.getLong("id"), "exchangerate");
        return true;
    }

    /**
     * Works every allocation row out from the bill's amount: by percent each row's amount follows
     * its percent, otherwise each row's percent follows its amount (zero while the bill's amount is
     * zero); local amounts follow by the rate. Nothing happens while the bill allocates no expenses.
     */
    protected void calculateAllocationDetail() {
        DynamicObject bill = getModel().getDataEntity(true);
        if (!bill.getBoolean("isexpensealloc")) {
            return;
        }
        boolean byPercent = bill.getBoolean("allocatebyper");
        for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
            allocate(bill, row, byPercent);
        }
        getView().updateView(ENTRY);
    }

    private static void allocate(DynamicObject bill, DynamicObject row, boolean fromPercent) {
        BigDecimal amount = bill.getBigDecimal("amount");
        int precision = precision(bill.getDynamicObject("currency"));
        int localPrecision = precision(bill.getDynamicObject("basecurrency"));
        BigDecimal rowAmount;
        if (fromPercent) {
            rowAmount = amount.multiply(row.getBigDecimal("a_allocationper")).divide(HUNDRED, precision,
                RoundingMode.HALF_UP);
            row.set("a_allocationamt", rowAmount);
        } else {
            rowAmount = row.getBigDecimal("a_allocationamt");
            row.set("a_allocationper", amount.signum() == 0 ? BigDecimal.ZERO
                : rowAmount.multiply(HUNDRED).divide(amount, localPrecision, RoundingMode.HALF_UP));
        }
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        BigDecimal local = "1".equals(bill.getString("quotation")) && rate.signum() != 0
            ? rowAmount.divide(rate, MathContext.DECIMAL128) : rowAmount.multiply(rate);
        row.set("a_localamt", local.setScale(localPrecision, RoundingMode.HALF_UP));
    }

    private static int precision(DynamicObject currency) {
        return currency == null || !currency.containsProperty("amtprecision") ? 2 : currency.getInt("amtprecision");
    }
}
