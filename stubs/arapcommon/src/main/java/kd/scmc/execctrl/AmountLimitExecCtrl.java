// Stand-in for another application's in-process control of bills (an IOthersExecCtrlService named by an "arap_execcontrol" setting): the supply chain's limit on a bill's amount with tax, read from its "scmc_amountlimit" objects in the host's store.
package kd.scmc.execctrl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

/** A limit is an object with "entity" (the bills' entity) and "amount"; a bill above the lowest limit of its entity is refused. */
public class AmountLimitExecCtrl implements IOthersExecCtrlService {

    @Override
    public List<String> preparePropertys() {
        return Arrays.asList("billno", "pricetaxtotal");
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] bills) {
        Map<Long, String> errors = new HashMap<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject limit : QueryServiceHelper.query("scmc_amountlimit", "amount",
                new QFilter[] {new QFilter("entity", "=", bill.getDataEntityType().getName())}, "amount")) {
                BigDecimal amount = bill.getBigDecimal("pricetaxtotal");
                if (amount.compareTo(limit.getBigDecimal("amount")) > 0) {
                    errors.put(bill.getLong("id"), String.format(ResManager.loadKDString("%1$s：价税合计%2$s超过限额%3$s。",
                        "AmountLimitExecCtrl_0", "scmc-execctrl"), bill.getString("billno"), amount.toPlainString(),
                        limit.getBigDecimal("amount").toPlainString()));
                    break;
                }
            }
        }
        return errors;
    }
}
