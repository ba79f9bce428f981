// Stand-in for the AR/AP module's base of payable bill screens that allocate expenses: the "allocationentry" rows (a_allocationper percent, a_allocationamt, a_localamt) kept in step with the bill's amount without tax ("amount") while the bill allocates expenses ("isexpensealloc"), by percent ("allocatebyper") or by amount.
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class ArApBaseAllocationPlugin extends AbstractBillPlugIn {

    private static final BigDecimal HUNDRED = new BigDecimal(100);
    private static final String ENTRY = "allocationentry";

    /**
     * A row's percent gives its amount, a row's amount gives its percent; a change of the bill's
     * amount, rate or allocation mode works all rows out again; turning expense allocation off
     * clears the rows.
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
            default:
                break;
        }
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
