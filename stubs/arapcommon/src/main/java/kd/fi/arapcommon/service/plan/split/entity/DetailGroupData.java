// Stand-in for the AR/AP module's group of detail rows in a plan split: the group's dimension values and its amounts with tax.
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Map;

public class DetailGroupData {

    private final Map<String, Object> dimensionMap;
    private final BigDecimal priceTaxTotal;
    private final BigDecimal priceTaxTotalLocal;

    public DetailGroupData(Map<String, Object> dimensionMap, BigDecimal priceTaxTotal, BigDecimal priceTaxTotalLocal) {
        this.dimensionMap = dimensionMap;
        this.priceTaxTotal = priceTaxTotal;
        this.priceTaxTotalLocal = priceTaxTotalLocal;
    }

    /** The value of each dimension (a detail field) the group's rows share, by field name. */
    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    /** The amount with tax the plan row takes, in the bill's currency. */
    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    /** The same amount in the base currency. */
    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }
}
