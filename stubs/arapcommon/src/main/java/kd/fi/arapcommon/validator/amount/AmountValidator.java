// Stand-in for the AR/AP module's amount rules beyond plain equality that an amount check of a bill can name: each constant is one rule.
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A rule compares the source value of a row (or of the bill head) with its target values; the
 * plain rule, used when a check names none, is that the source equals the sum of the targets (is
 * zero without targets).
 */
public enum AmountValidator {

    /**
     * The source equals the sum of the targets, except on transfer bills ("istanspay"), whose open
     * amounts do not follow their amounts and so always pass.
     */
    NOTTANSPAY_AND_AMOUNT_EQUALS {
        @Override
        boolean isValid(DynamicObject bill, BigDecimal src, BigDecimal[] tars) {
            return bill.getBoolean("istanspay") || src.compareTo(sum(tars)) == 0;
        }
    },

    /**
     * Where the source amount is set (not zero), each target, its amount in the base currency, is
     * set too; a zero source passes.
     */
    NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO {
        @Override
        boolean isValid(DynamicObject bill, BigDecimal src, BigDecimal[] tars) {
            if (src.signum() == 0) {
                return true;
            }
            for (BigDecimal tar : tars) {
                if (tar.signum() == 0) {
                    return false;
                }
            }
            return true;
        }
    };

    /** The rule, as a check takes it. */
    public AmountValidator instance() {
        return this;
    }

    /** Whether the values of the bill (head values, or one row's) pass the rule. */
    abstract boolean isValid(DynamicObject bill, BigDecimal src, BigDecimal[] tars);

    static BigDecimal sum(BigDecimal[] values) {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal value : values) {
            total = total.add(value);
        }
        return total;
    }
}
