package kd.fi.ap.vo;

import java.io.Serializable;

/**
 * Holds the parameters for an invoice match: invoice id, business type, match type and a view-mode
 * flag. The setters for id and both types return this, so calls can chain:
 * New().setInvoicePk(id).setBizType(t).setMatchType(m).
 */
public class InvoiceMatchParam implements Serializable {


    private static final long serialVersionUID = 4760871896621842445L;

    /**
     * 发票头id
     */
    private Long invoicePk;

    /**
     * 业务类型
     */
    private String bizType;

    /**
     * 匹配类型
     */
    private String matchType;

    /**
     * Defaults to false; setViewMode returns void, so it cannot sit inside a chain.
     */
    private boolean viewMode;

    public String getBizType() {
        return bizType;
    }

    public InvoiceMatchParam setBizType(String bizType) {
        this.bizType = bizType;
        return this;
    }

    public Long getInvoicePk() {
        return invoicePk;
    }

    public String getMatchType() {
        return matchType;
    }

    public InvoiceMatchParam setMatchType(String matchType) {
        this.matchType = matchType;
        return this;
    }

    public InvoiceMatchParam setInvoicePk(Long invoicePk) {
        this.invoicePk = invoicePk;
        return this;
    }

    /**
     * Static factory, the same as the no-arg constructor.
     */
    public static InvoiceMatchParam New() {
        return new InvoiceMatchParam();
    }

    public boolean isViewMode() {
        return viewMode;
    }

    public void setViewMode(boolean viewMode) {
        this.viewMode = viewMode;
    }
}
