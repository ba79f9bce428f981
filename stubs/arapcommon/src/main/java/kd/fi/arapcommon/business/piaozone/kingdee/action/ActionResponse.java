// Stand-in for the AR/AP module's invoice-cloud action reply: error code and description.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

/** Filled by fastjson from the reply JSON; "0000" is the success code. */
public class ActionResponse {

    private String errcode;
    private String description;

    public boolean success() {
        return "0000".equals(errcode);
    }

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
}
