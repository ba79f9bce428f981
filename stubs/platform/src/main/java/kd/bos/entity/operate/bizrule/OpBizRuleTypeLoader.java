// Stand-in for the platform's loader of operation business rule types: plain "bos_opbizruletype" objects in the store
// (number as the id, name), in number order.
package kd.bos.entity.operate.bizrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpBizRuleTypeLoader {

    public static OpBizRuleTypes load() {
        List<OpBizRuleType> types = new ArrayList<>();
        for (DynamicObject type : QueryServiceHelper.query("bos_opbizruletype", "number,name", null, "number")) {
            types.add(new OpBizRuleType(type.getString("number"), new LocaleString(type.getString("name"))));
        }
        return new OpBizRuleTypes(types);
    }
}
