// Stand-in for the AR/AP module's invoice-cloud action that marks a saved expense, and so its invoices, as reimbursed.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

/** Refused by the cloud when the expense "ap_invoice_<pk>" was never saved. */
public class UpdateAction extends CloudAction {

    private final InvoiceCloudCfg config;
    private final Object pk;
    private final String billNo;

    public UpdateAction(InvoiceCloudCfg config, Object pk, String billNo) {
        this.config = config;
        this.pk = pk;
        this.billNo = billNo;
    }

    @Override
    public String desc() {
        return "发票云更新报销状态" + billNo;
    }

    @Override
    protected String taxRegNum() {
        return config.getTaxRegnum();
    }

    @Override
    protected String path() {
        return "/expense/update";
    }

    @Override
    protected Object body() {
        JSONObject body = new JSONObject();
        body.put("expenseId", billKey("ap_invoice", pk));
        body.put("billNo", billNo);
        return body;
    }
}
