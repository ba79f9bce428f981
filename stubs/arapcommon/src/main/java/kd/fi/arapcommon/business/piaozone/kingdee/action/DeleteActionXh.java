// Stand-in for the AR/AP module's invoice-cloud action (星瀚 flavour) that deletes a bill in the cloud and releases its invoice.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;

public class DeleteActionXh extends CloudAction {

    private final DynamicObject org;
    private final Object pk;
    private final DynamicObject bill;

    public DeleteActionXh(DynamicObject org, Object pk, DynamicObject bill) {
        this.org = org;
        this.pk = pk;
        this.bill = bill;
    }

    @Override
    public String desc() {
        return "发票云删除单据" + bill.getString("billno");
    }

    @Override
    protected String taxRegNum() {
        return KingdeeInvoiceCloudConfig.getConfig(org).getTaxRegnum();
    }

    @Override
    protected String path() {
        return "/xh/bill/delete";
    }

    @Override
    protected Object body() {
        JSONObject body = new JSONObject();
        body.put("billId", String.valueOf(pk));
        body.put("entityId", bill.getDataEntityType().getName());
        body.put("serialNos", Collections.singletonList(bill.getString("serialno")));
        return body;
    }
}
