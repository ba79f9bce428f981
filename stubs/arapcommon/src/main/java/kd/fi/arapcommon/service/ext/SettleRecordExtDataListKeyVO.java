// Stand-in for the AR/AP module's extension field a settle record carries over from a bill: the bill's field key.
package kd.fi.arapcommon.service.ext;

public class SettleRecordExtDataListKeyVO {

    private final String billKey;

    public SettleRecordExtDataListKeyVO(String billKey) {
        this.billKey = billKey;
    }

    /** The key of the bill field whose value the settle record keeps. */
    public String getBillKey() {
        return billKey;
    }
}
