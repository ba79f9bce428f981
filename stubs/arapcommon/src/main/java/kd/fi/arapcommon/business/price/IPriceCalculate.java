// Stand-in for the AR/AP module's price calculation of one entry row: from quantity, a price or total, tax rate and discount to the row's amounts.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public interface IPriceCalculate {

    /** Works out the row's amounts from the calculator's inputs. */
    void calculate();

    /** Amount without tax. */
    BigDecimal getAmount();

    BigDecimal getTax();

    /** Amount with tax. */
    BigDecimal getPricetaxtotal();

    /** Unit price without tax after the discount. */
    BigDecimal getActunitprice();

    /** Unit price with tax after the discount. */
    BigDecimal getActtaxunitprice();

    /** Unit price without tax before the discount. */
    BigDecimal getUnitprice();

    /** Unit price with tax before the discount. */
    BigDecimal getTaxunitprice();

    /** The row's discount amount. */
    BigDecimal getDiscountamount();

    BigDecimal getQuantity();

    /** The manual adjustment of the row, carried beside its amounts. */
    BigDecimal getAdjustamt();
}
