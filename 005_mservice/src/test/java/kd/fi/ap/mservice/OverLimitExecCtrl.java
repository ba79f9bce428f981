package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;

/** Test-only exec control of another application: a bill over 1000 with tax is refused. */
public class OverLimitExecCtrl implements IOthersExecCtrlService {

    @Override
    public List<String> preparePropertys() {
        return Arrays.asList("billno", "pricetaxtotal");
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] bills) {
        Map<Long, String> errors = new HashMap<>();
        for (DynamicObject bill : bills) {
            if (bill.getBigDecimal("pricetaxtotal").compareTo(new BigDecimal("1000")) > 0) {
                errors.put(bill.getLong("id"), bill.getString("billno") + " over limit");
            }
        }
        return errors;
    }
}
