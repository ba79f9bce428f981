// Stand-in for the AR/AP module's invoice-cloud action that deletes a bill's expense and so releases its invoices.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/** The org's configuration is looked up when the action runs; an expense the cloud does not hold counts as deleted. */
public class DeleteAction extends CloudAction {

    private final DynamicObject org;
    private final Object pk;
    private final String billNo;

    public DeleteAction(DynamicObject org, Object pk, String billNo) {
        this.org = org;
        this.pk = pk;
        this.billNo = billNo;
    }

    @Override
    public String desc() {
        return "发票云删除报销单" + billNo;
    }

    @Override
    protected String taxRegNum() {
        return KingdeeInvoiceCloudConfig.getConfig(org).getTaxRegnum();
    }

    @Override
    protected String path() {
        return "/expense/delete";
    }

    @Override
    protected Object body() {
        JSONObject body = new JSONObject();
        body.put("expenseId", billKey("ap_invoice", pk));
        body.put("billNo", billNo);
        return body;
    }
}
