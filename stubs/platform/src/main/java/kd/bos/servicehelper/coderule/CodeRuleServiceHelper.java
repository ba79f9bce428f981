// Stand-in for the platform's numbering rules: a "bos_coderule" object (bizobject, prefix, serial) numbers an entity's bills.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    /**
     * Ignores bill and orgId, unlike the platform, whose rules can hold per org.
     */
    public static boolean isExist(String entityName, DynamicObject bill, String orgId) {
        return QueryServiceHelper.exists("bos_coderule", new QFilter[] {new QFilter("bizobject", "=", entityName)});
    }

    /** Gives each bill without a number the rule's prefix and next serial number. */
    public static void injectNumbers(String entityName, java.util.List<DynamicObject> bills) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "bizobject,prefix,serial",
            new QFilter[] {new QFilter("bizobject", "=", entityName)});
        if (rule == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            if (bill.getString("billno").isEmpty()) {
                int serial = rule.getInt("serial") + 1;
                rule.set("serial", serial);
                bill.set("billno", rule.getString("prefix") + String.format("%06d", serial));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});
    }
}
