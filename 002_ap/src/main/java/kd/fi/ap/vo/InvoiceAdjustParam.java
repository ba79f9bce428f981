package kd.fi.ap.vo;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.enums.InvoiceAdjustEnum;

/**
 * Holds the adjust type for an invoice adjustment, a flag to skip the system parameter and the
 * invoices to adjust.
 */
public class InvoiceAdjustParam implements Serializable {
    private static final long serialVersionUID = -8333148419362640110L;


    /**
     * Final and set only by the only constructor, so each instance keeps the adjust type it was
     * built with.
     */
    private final InvoiceAdjustEnum invoiceAdjustEnum;

    /**
     * Starts false.
     */
    private boolean isIgnoreSysParam = false;

    /**
     * Starts null; the array is stored and returned as the same reference, and toString leaves it
     * out.
     */
    private DynamicObject[] invoices = null;

    public InvoiceAdjustParam(InvoiceAdjustEnum invoiceAdjustEnum) {
        this.invoiceAdjustEnum = invoiceAdjustEnum;
    }

    public boolean isIgnoreSysParam() {
        return isIgnoreSysParam;
    }

    public void setIgnoreSysParam(boolean ignoreSysParam) {
        isIgnoreSysParam = ignoreSysParam;
    }

    public DynamicObject[] getInvoices() {
        return invoices;
    }

    public void setInvoices(DynamicObject[] invoices) {
        this.invoices = invoices;
    }

    public InvoiceAdjustEnum getInvoiceAdjustEnum() {
        return invoiceAdjustEnum;
    }

    @Override
    public String toString() {
        return "InvoiceAdjustParam{" +
                "invoiceAdjustEnum=" + invoiceAdjustEnum +
                ", isIgnoreSysParam=" + isIgnoreSysParam +
                '}';
    }
}
