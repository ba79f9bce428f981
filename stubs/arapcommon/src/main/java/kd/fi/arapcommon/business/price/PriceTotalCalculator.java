// Stand-in for the AR/AP module's price calculator that starts from the row's amount without tax.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * The amount without tax is taken as already discounted, so the discount inputs do not change the
 * row's amounts here.
 */
public class PriceTotalCalculator extends AbstractPriceCalculator {

    private final BigDecimal givenAmount;

    public PriceTotalCalculator(BigDecimal qty, BigDecimal amount, BigDecimal taxRate, String discountMode,
                                BigDecimal discountRate, int precision, BigDecimal adjustAmt, BigDecimal discountAmt) {
        super(qty, taxRate, discountMode, discountRate, precision, adjustAmt, discountAmt);
        this.givenAmount = nz(amount);
    }

    /**
     * tax = amount x rate, total = amount + tax; the unit prices are the amount and the total per
     * unit. Example: 100.00 for 4 at 13% gives 13.00, 113.00, 25 and 28.25.
     */
    @Override
    public void calculate() {
        amount = round(givenAmount);
        tax = round(amount.multiply(taxFactor().subtract(BigDecimal.ONE)));
        pricetaxtotal = amount.add(tax);
        actunitprice = perUnit(amount);
        acttaxunitprice = perUnit(pricetaxtotal);
        unitprice = actunitprice;
        taxunitprice = acttaxunitprice;
    }
}
