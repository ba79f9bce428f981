// Stand-in for the AR/AP module's common part of the invoice-cloud actions: fetch a token for the tax number and post the body.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;

abstract class CloudAction implements IAction {

    /** A token set by the caller; when null one is fetched for taxRegNum() on each call. */
    protected String token;

    /** Key of a bill in the cloud: entity name, "_", id, e.g. "ap_invoice_123". */
    protected static String billKey(String entityName, Object pk) {
        return entityName + "_" + pk;
    }

    protected abstract String taxRegNum();

    protected abstract String path();

    protected abstract Object body();

    @Override
    public String execute() {
        String accessToken = token != null ? token : APIHelper.getToken(taxRegNum());
        return APIHelper.post(path(), accessToken, body());
    }
}
