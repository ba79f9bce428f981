// Stand-in for the AR/AP module's invoice-cloud configuration of an org: tax number, company name and the client credentials.
package kd.fi.arapcommon.business.piaozone.info;

/**
 * In group mode taxRegnum and firmname hold parallel lists joined with "=", e.g. "T1=T2" and
 * "Firm 1=Firm 2". The setters serve the JSON round trip of the configuration cache.
 */
public class InvoiceCloudCfg {

    private String taxRegnum;
    private String firmname;
    private String clientId;
    private String clientSecret;

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
