// Stand-in for the AR/AP module's invoice-cloud action (星瀚 flavour) that saves a bill with its invoice and marks it reimbursed in one call.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;

public class UpdateActionXh extends CloudAction {

    private final InvoiceCloudCfg config;
    private final Object pk;
    private final String billNo;
    private final DynamicObject bill;

    public UpdateActionXh(InvoiceCloudCfg config, Object pk, String billNo, DynamicObject bill) {
        this.config = config;
        this.pk = pk;
        this.billNo = billNo;
        this.bill = bill;
    }

    @Override
    public String desc() {
        return "发票云保存单据" + billNo;
    }

    @Override
    protected String taxRegNum() {
        return config.getTaxRegnum();
    }

    @Override
    protected String path() {
        return "/xh/bill/save";
    }

    @Override
    protected Object body() {
        JSONObject body = new JSONObject();
        body.put("billId", String.valueOf(pk));
        body.put("entityId", bill.getDataEntityType().getName());
        body.put("billNo", billNo);
        body.put("serialNos", Collections.singletonList(bill.getString("serialno")));
        return body;
    }
}
