// Stand-in for the AR/AP module's finding of a journal check: the bill (or journal) concerned, the kind of fault (NoJournal, RepetitiveJournals, NoSourceBill) and a note.
package kd.fi.arapcommon.journal;

public class JournalCheckResult {

    private final String billType;
    private final String billNo;
    private final String errorType;
    private final String supplement;

    public JournalCheckResult(String billType, String billNo, String errorType, String supplement) {
        this.billType = billType;
        this.billNo = billNo;
        this.errorType = errorType;
        this.supplement = supplement;
    }

    /** The bill's entity; the journal entity for NoSourceBill. */
    public String getBillType() {
        return billType;
    }

    /** The bill's number; the journal's id for NoSourceBill. */
    public String getBillNo() {
        return billNo;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getSupplement() {
        return supplement;
    }
}
