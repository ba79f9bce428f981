// Stand-in for the AR/AP module's invoice-cloud detail reply: error code, description and the invoices.
package kd.fi.arapcommon.business.piaozone.info;

import java.util.List;

/** The setters let fastjson fill it from the reply JSON; "0000" is the success code. */
public class InvoiceDetailRetrunVO {

    private String errcode;
    private String description;
    private List<InvoiceVO> data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<InvoiceVO> getData() {
        return data;
    }

    public void setData(List<InvoiceVO> data) {
        this.data = data;
    }
}
