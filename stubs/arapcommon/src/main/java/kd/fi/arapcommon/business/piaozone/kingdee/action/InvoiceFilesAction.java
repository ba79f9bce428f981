// Stand-in for the AR/AP module's invoice-cloud action that lists the attachment files of invoices for a bill.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.ArrayList;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

/** The reply's data lists one entry per file, each with the URL (localUrl) to fetch it from. */
public class InvoiceFilesAction extends CloudAction {

    private final DynamicObject bill;
    private final Set<String> serialNos;

    public InvoiceFilesAction(DynamicObject bill, Set<String> serialNos) {
        this.bill = bill;
        this.serialNos = serialNos;
    }

    @Override
    public String desc() {
        return "发票云拉取发票附件";
    }

    @Override
    protected String taxRegNum() {
        return KingdeeInvoiceCloudConfig.getConfig(bill.getDynamicObject("org")).getTaxRegnum();
    }

    @Override
    protected String path() {
        return "/attachment/list";
    }

    @Override
    protected Object body() {
        JSONObject body = new JSONObject();
        body.put("billId", billKey(bill.getDataEntityType().getName(), bill.getPkValue()));
        body.put("serialNos", new ArrayList<>(serialNos));
        return body;
    }
}
