// Stand-in for the AR/AP module's mapping of one balance field: the journal field it is built from, how (a dimension it is grouped by, or a sum) and a formula.
package kd.fi.arapcommon.balance;

public class BalJouMappingInfo {

    /** How a balance field is built from its journal field. */
    public enum CalculateType {
        /** The balances are grouped by the field's values. */
        DIMENSION,
        /** The field is the sum of the journal field. */
        SUM
    }

    private final String balanceField;
    private final String journalField;
    private final CalculateType calculateType;
    private final String formula;

    public BalJouMappingInfo(String balanceField, String journalField, CalculateType calculateType, String formula) {
        this.balanceField = balanceField;
        this.journalField = journalField;
        this.calculateType = calculateType;
        this.formula = formula;
    }

    public String getBalanceField() {
        return balanceField;
    }

    public String getJournalField() {
        return journalField;
    }

    public CalculateType getCalculateType() {
        return calculateType;
    }

    public String getFormula() {
        return formula;
    }
}
