// Stand-in for the AR/AP module's invoice-cloud action that asks the cloud to pull a bill's scanned image for its invoice.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

/** Sends the bill's image number (imageno) and serial number, and the payable bill number when given. */
public class PullImageAction extends CloudAction {

    private final DynamicObject bill;
    private final InvoiceCloudCfg config;
    private final String finBillNo;

    public PullImageAction(DynamicObject bill, InvoiceCloudCfg config) {
        this(bill, config, null);
    }

    public PullImageAction(DynamicObject bill, InvoiceCloudCfg config, String finBillNo) {
        this.bill = bill;
        this.config = config;
        this.finBillNo = finBillNo;
    }

    @Override
    public String desc() {
        return "通知发票云拉取影像" + bill.getString("billno");
    }

    @Override
    protected String taxRegNum() {
        return config.getTaxRegnum();
    }

    @Override
    protected String path() {
        return "/image/pull";
    }

    @Override
    protected Object body() {
        JSONObject body = new JSONObject();
        body.put("expenseId", billKey(bill.getDataEntityType().getName(), bill.getPkValue()));
        body.put("billNo", bill.getString("billno"));
        body.put("imageNo", bill.getString("imageno"));
        body.put("serialNos", Collections.singletonList(bill.getString("serialno")));
        body.put("finBillNo", finBillNo);
        return body;
    }
}
