// The host's operation runner: performs an operation's own action on the bills (save stores, delete
// removes, submit/audit/unsubmit/unaudit move billstatus A->B->C and back) and returns its result.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class Operations {

    public static DynamicObject[] load(String entityName, Object[] pks) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(entityName, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static OperationResult run(String operationKey, String entityName, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject bill : bills) {
            String error = act(operationKey, entityName, bill);
            if (error == null) {
                result.getSuccessPkIds().add(bill.getPkValue());
            } else {
                result.addErrorInfo(new OperateInfo(bill.getPkValue(), error));
            }
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    /** The operation's own action on one bill; the reason it can't be done, or null. */
    static String act(String operationKey, String entityName, DynamicObject bill) {
        String status = bill.getString("billstatus");
        switch (operationKey) {
            case "save":
                Store.save(bill);
                return null;
            case "delete":
                Store.delete(entityName, bill.getPkValue());
                Links.removeTarget(entityName, bill.getLong("id"));
                return null;
            case "submit":
                return move(bill, status, "A", "B");
            case "audit":
                return move(bill, status, "B", "C");
            case "unsubmit":
                return move(bill, status, "B", "A");
            case "unaudit":
                return move(bill, status, "C", "B");
            default:
                return null;
        }
    }

    private static String move(DynamicObject bill, String status, String from, String to) {
        if (!from.equals(status)) {
            return String.format("bill %s is in status %s, not %s", bill.getString("billno"), status, from);
        }
        bill.set("billstatus", to);
        Store.save(bill);
        return null;
    }
}
