// Stand-in for the AR/AP module's invoice-cloud action that saves a collection bill with its invoices as an expense of the cloud.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

/** The cloud links the serial numbers to the expense "ap_invoice_<pk>"; an invoice used by another expense is refused. */
public class SaveAction extends CloudAction {

    private final InvoiceCloudCfg config;
    private final Object pk;
    private final String billNo;
    private final String[] serialNos;

    public SaveAction(InvoiceCloudCfg config, Object pk, String billNo, String[] serialNos) {
        this.config = config;
        this.pk = pk;
        this.billNo = billNo;
        this.serialNos = serialNos;
    }

    @Override
    public String desc() {
        return "发票云保存报销单" + billNo;
    }

    @Override
    protected String taxRegNum() {
        return config.getTaxRegnum();
    }

    @Override
    protected String path() {
        return "/expense/save";
    }

    @Override
    protected Object body() {
        JSONObject body = new JSONObject();
        body.put("expenseId", billKey("ap_invoice", pk));
        body.put("billNo", billNo);
        body.put("serialNos", serialNos == null ? null : Arrays.asList(serialNos));
        return body;
    }
}
