// Stand-in for the AR/AP module's head totals of a pushed bill: the sums of its rows' amounts in the bill and base currencies.
package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;

public class BillHeadAmtParam {

    private final BigDecimal amount;
    private final BigDecimal tax;
    private final BigDecimal priceTaxTotal;
    private final BigDecimal amountLocal;
    private final BigDecimal taxLocal;
    private final BigDecimal priceTaxTotalLocal;
    private final BigDecimal adjustAmt;
    private final BigDecimal adjustAmtLocal;

    public BillHeadAmtParam(BigDecimal amount, BigDecimal tax, BigDecimal priceTaxTotal, BigDecimal amountLocal,
                            BigDecimal taxLocal, BigDecimal priceTaxTotalLocal, BigDecimal adjustAmt,
                            BigDecimal adjustAmtLocal) {
        this.amount = amount;
        this.tax = tax;
        this.priceTaxTotal = priceTaxTotal;
        this.amountLocal = amountLocal;
        this.taxLocal = taxLocal;
        this.priceTaxTotalLocal = priceTaxTotalLocal;
        this.adjustAmt = adjustAmt;
        this.adjustAmtLocal = adjustAmtLocal;
    }

    /** Amount without tax. */
    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    /** Amount with tax. */
    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public BigDecimal getAmountLocal() {
        return amountLocal;
    }

    public BigDecimal getTaxLocal() {
        return taxLocal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public BigDecimal getAdjustAmtLocal() {
        return adjustAmtLocal;
    }
}
