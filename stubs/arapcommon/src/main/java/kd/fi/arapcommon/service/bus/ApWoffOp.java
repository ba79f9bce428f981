// Stand-in for the AR/AP module's own write-off operations of estimated payables ("ap_busbill"): the check "woff", "pushwoff" and "batchwoff" that make the red estimates through ApWoffService, and the red-blue reversal "matchverify".
package kd.fi.arapcommon.service.bus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * A plain stand-in: each operation takes only audited estimates with a row not written off yet
 * ("e_unwoffamt"); "woff" does no more. "pushwoff" and "batchwoff" write off all that is open on
 * them with one red estimate each, "batchwoff" dated as its option "bizdate" says (a list of
 * "id", "bizdate", "bookdate"). "matchverify" has the payables application's
 * ApWrittenOffVerifyService offset the blue estimates against the red ones.
 */
public class ApWoffOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity data : getDataEntities()) {
                    DynamicObject bill = data.getDataEntity();
                    boolean open = bill.getDynamicObjectCollection("entry").stream()
                        .anyMatch(row -> row.getBigDecimal("e_unwoffamt").signum() != 0);
                    if (!"C".equals(bill.getString("billstatus")) || !open) {
                        addErrorMessage(data, String.format(ResManager.loadKDString("%s未审核或没有未冲回金额，不能冲回。",
                            "ApWoffOp_0", "fi-arapcommon"), bill.getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if ("woff".equals(getOperateKey()) || e.getDataEntities().length == 0) {
            return;
        }
        if ("matchverify".equals(getOperateKey())) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject bill : e.getDataEntities()) {
                ids.add(bill.getPkValue());
            }
            DispatchServiceHelper.invokeBizService("fi", "ap", "ApWrittenOffVerifyService", "verify", ids);
            return;
        }
        Map<Long, Date[]> dates = new HashMap<>();
        String bizDate = getOption().getVariableValue("bizdate", "");
        if ("batchwoff".equals(getOperateKey()) && bizDate.startsWith("[")) {
            JSONArray rows = JSON.parseArray(bizDate);
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                dates.put(row.getLong("id"), new Date[] {row.getDate("bizdate"), row.getDate("bookdate")});
            }
        }
        ApWoffService woffService = new ApWoffService();
        woffService.initSelfWoffInfo(e.getDataEntities(), dates);
        woffService.genWoffBill();
    }
}
