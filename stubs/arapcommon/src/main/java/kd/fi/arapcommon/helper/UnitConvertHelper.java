// Stand-in for the AR/AP module's unit conversion of quantities: the material's unit conversion rate, the quantity in the base unit and a base quantity back in a unit.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.convert.InitConvertHelper;

public class UnitConvertHelper {

    /**
     * How many units of toUnit one unit of fromUnit is for the material: 1 for the same unit,
     * numerator / denominator of the material's unit conversion otherwise, null when there is
     * none.
     */
    public static BigDecimal getUnitRateConv(long materialId, long fromUnitId, long toUnitId) {
        return InitConvertHelper.getUnitRateConv(materialId, fromUnitId, toUnitId);
    }

    /**
     * quantity x rate in the base unit, rounded to the unit's precision by its rounding rule;
     * unrounded without a unit.
     */
    public static BigDecimal getBaseunitqty(BigDecimal quantity, BigDecimal rate, DynamicObject baseUnit) {
        return InitConvertHelper.getBaseunitqty(quantity, rate, baseUnit);
    }

    /**
     * A base unit quantity in the unit: baseQty / rate, rounded to the unit's precision half up;
     * unrounded without a unit, and the base quantity itself without a rate.
     */
    public static BigDecimal getUnitQty(BigDecimal baseQty, BigDecimal rate, DynamicObject unit) {
        BigDecimal qty = baseQty == null ? BigDecimal.ZERO : baseQty;
        if (rate == null || rate.signum() == 0) {
            return qty;
        }
        int scale = unit == null ? Math.max(10, qty.scale()) : unit.getInt("precision");
        return qty.divide(rate, scale, RoundingMode.HALF_UP);
    }
}
