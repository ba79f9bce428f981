// Stand-in for the AR/AP module's names of the payable invoice services that ArApServiceAPIFactory creates.
package kd.fi.arapcommon.enums;

public enum ApInvoiceServiceEnum {
    /** Assigning invoices to payable bills. */
    ASSGININVOICE("ap_invoiceassign"),
    /** Collecting invoices from the invoice cloud for payable bills. */
    FINAPCOLLECT("ap_finapcollect"),
    /** Collecting invoices from the invoice cloud without a source bill. */
    NOSRCCOLLECT("ap_nosrccollect"),
    /** Adjusting payable bills to the amounts of their invoices. */
    INVOCIEADJUST("ap_invoiceadjust"),
    /** Copying invoice images from the invoice cloud to a bill's attachments. */
    SYNATTACHMENT("ap_synattachment");

    private final String value;

    ApInvoiceServiceEnum(String value) {
        this.value = value;
    }

    /** The service name ArApServiceAPIFactory.getService takes. */
    public String getValue() {
        return value;
    }
}
