// Stand-in for the AR/AP module's key of an initial balance row: the counterparty type, the counterparty and the currency the amounts are summed by.
package kd.fi.arapcommon.init.info;

import java.util.Objects;

public class MergeKey {

    private final String asstActType;
    private final Object asst;
    private final Object currency;

    /** The counterparty type (e.g. "bd_supplier"), the counterparty's id and the currency's id. */
    public MergeKey(String asstActType, Object asst, Object currency) {
        this.asstActType = asstActType;
        this.asst = asst;
        this.currency = currency;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public Object getAsst() {
        return asst;
    }

    public Object getCurrency() {
        return currency;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MergeKey)) {
            return false;
        }
        MergeKey other = (MergeKey) o;
        return Objects.equals(asstActType, other.asstActType) && Objects.equals(String.valueOf(asst), String.valueOf(other.asst))
            && Objects.equals(String.valueOf(currency), String.valueOf(other.currency));
    }

    @Override
    public int hashCode() {
        return Objects.hash(asstActType, String.valueOf(asst), String.valueOf(currency));
    }
}
