// Stand-in for the AR/AP module's one amount check of a bill: a source field, its target fields, the rule between them, the message, and whether a mismatch is corrected.
package kd.fi.arapcommon.validator.amount;

/** Built by chaining: ValidateAndCorrectParam.New().setSrcKey(..).setTarKeys(..)...; each setter returns the check. */
public class ValidateAndCorrectParam {

    private String srcKey;
    private String[] tarKeys = new String[0];
    private AmountValidator validateStrategy;
    private String validateInfo;
    private boolean correctFlag;

    /** A new check without fields, rule or message. */
    public static ValidateAndCorrectParam New() {
        return new ValidateAndCorrectParam();
    }

    public String getSrcKey() {
        return srcKey;
    }

    /** The field whose value is checked. */
    public ValidateAndCorrectParam setSrcKey(String srcKey) {
        this.srcKey = srcKey;
        return this;
    }

    public String[] getTarKeys() {
        return tarKeys;
    }

    /** The fields the source is compared with; none means the source must be zero. */
    public ValidateAndCorrectParam setTarKeys(String[] tarKeys) {
        this.tarKeys = tarKeys == null ? new String[0] : tarKeys;
        return this;
    }

    public AmountValidator getValidateStrategy() {
        return validateStrategy;
    }

    /** The rule between source and targets; without one the source must equal the targets' sum. */
    public ValidateAndCorrectParam setValidateStrategy(AmountValidator validateStrategy) {
        this.validateStrategy = validateStrategy;
        return this;
    }

    public String getValidateInfo() {
        return validateInfo;
    }

    /** The message given when the check fails. */
    public ValidateAndCorrectParam setValidateInfo(String validateInfo) {
        this.validateInfo = validateInfo;
        return this;
    }

    public boolean isCorrectFlag() {
        return correctFlag;
    }

    /**
     * Whether a mismatch of a head total with the sum of its rows is corrected (the head takes the
     * sum) instead of failing the bill.
     */
    public ValidateAndCorrectParam setCorrectFlag(boolean correctFlag) {
        this.correctFlag = correctFlag;
        return this;
    }
}
