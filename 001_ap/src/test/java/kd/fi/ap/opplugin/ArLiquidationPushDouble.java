package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** The receivable's push to its own liquidation for the tests: records each bill it gets with the option's "isauto". */
public class ArLiquidationPushDouble extends AbstractOperationServicePlugIn {

    static final List<String> PUSHED = new ArrayList<>();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            PUSHED.add(bill.getString("billno") + " isauto=" + getOption().getVariableValue("isauto", ""));
        }
    }
}
