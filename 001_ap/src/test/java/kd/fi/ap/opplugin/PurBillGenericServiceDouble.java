package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The purchase application's generic bill service for the tests: collaboration is on, pushes are recorded. */
public class PurBillGenericServiceDouble {

    static final List<Map<String, Object>> PUSHED = new ArrayList<>();

    public Boolean isCQConfig() {
        return Boolean.TRUE;
    }

    public void pushBillToPurPayApply(Map<String, Object> param) {
        PUSHED.add(param);
    }
}
