// Stand-in for the AR/AP module's businesses of compensating transactions: the business name a compensating service is registered under.
package kd.fi.arapcommon.enums;

public enum ECTxBizEnum {
    /** Pulling the images of payable invoices from the invoice cloud. */
    AP_PULLINVIMAGE("ap_pullinvimage"),
    /** Passing the tax deduction flag of payable invoices to the invoice cloud. */
    AP_UPDATETAXDEDUCTION("ap_updatetaxdeduction");

    private final String value;

    ECTxBizEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
