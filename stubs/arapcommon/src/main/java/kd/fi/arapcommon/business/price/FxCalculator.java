// Stand-in for the AR/AP module's fine-tuning of a row's amounts: after one of tax, amount, amount with tax or adjustment was edited, the others are brought back to tax + amount = amount with tax.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class FxCalculator {

    private BigDecimal tax;
    private BigDecimal amount;
    private BigDecimal pricetaxtotal;
    private final BigDecimal adjustamt;

    /**
     * isFx keeps the amount with tax and moves the other of tax and amount; isFxPriceTaxTotal keeps
     * tax and amount and moves the amount with tax. The four flags name the field that was edited;
     * an edited adjustment (or no fine-tune switch) keeps tax and amount and sums them.
     */
    public FxCalculator(BigDecimal tax, BigDecimal amount, BigDecimal pricetaxtotal, BigDecimal adjustamt, boolean isFx,
                        boolean isFxPriceTaxTotal, boolean taxChanged, boolean amountChanged,
                        boolean pricetaxtotalChanged, boolean adjustChanged) {
        this.tax = nz(tax);
        this.amount = nz(amount);
        this.pricetaxtotal = nz(pricetaxtotal);
        this.adjustamt = nz(adjustamt);
        if (isFx && !adjustChanged) {
            if (amountChanged) {
                this.tax = this.pricetaxtotal.subtract(this.amount);
            } else if (taxChanged || pricetaxtotalChanged) {
                this.amount = this.pricetaxtotal.subtract(this.tax);
            }
        } else if (isFxPriceTaxTotal && pricetaxtotalChanged && !adjustChanged) {
            this.tax = this.pricetaxtotal.subtract(this.amount);
        } else {
            this.pricetaxtotal = this.amount.add(this.tax);
        }
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }
}
