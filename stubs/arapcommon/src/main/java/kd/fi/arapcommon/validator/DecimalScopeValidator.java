// Stand-in for the AR/AP module's check that a bill's numbers fit the decimal fields they are stored in: at most 13 digits before the point and 10 after.
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class DecimalScopeValidator extends AbstractValidator {

    /** Digits a stored decimal keeps before the point. */
    private static final int INTEGER_DIGITS = 13;
    /** Digits a stored decimal keeps after the point. */
    private static final int FRACTION_DIGITS = 10;

    /**
     * Every decimal value on the bill head and on its entry rows with more than 13 digits before
     * the point, or more than 10 significant digits after it, gives one message naming the field.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            for (String name : new ArrayList<>(bill.valueNames())) {
                Object value = bill.get(name);
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    for (int i = 0; i < rows.size(); i++) {
                        DynamicObject row = rows.get(i);
                        for (String field : new ArrayList<>(row.valueNames())) {
                            if (outOfScope(row.get(field))) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "%1$s第%2$s行：“%3$s”的值超出了允许的范围。", "DecimalScopeValidator_1", "fi-arapcommon"),
                                    name, i + 1, field));
                            }
                        }
                    }
                } else if (outOfScope(value)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%s”的值超出了允许的范围。",
                        "DecimalScopeValidator_0", "fi-arapcommon"), name));
                }
            }
        }
    }

    private static boolean outOfScope(Object value) {
        if (!(value instanceof BigDecimal)) {
            return false;
        }
        BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
        return number.precision() - number.scale() > INTEGER_DIGITS || number.scale() > FRACTION_DIGITS;
    }
}
