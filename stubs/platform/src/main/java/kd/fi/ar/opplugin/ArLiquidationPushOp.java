// Stand-in for the receivables application's operation "pushandsaveliqu" on its financial receivables (ar_finarbill): pushes each to a liquidation (ar_liquidation) and saves it in the host's store.
package kd.fi.ar.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each receivable gets one liquidation of its org, currency and counterparty with one row for its
 * unsettled amount; "isauto" says whether the system started it (the option "isauto" is "true").
 */
public class ArLiquidationPushOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        DynamicObject[] liquidations = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject liquidation = BusinessDataServiceHelper.newDynamicObject("ar_liquidation");
            liquidation.set("billstatus", "A");
            liquidation.set("isauto", "true".equals(getOption().getVariableValue("isauto", "")));
            for (String field : new String[] {"org", "currency", "asstacttype", "asstact"}) {
                liquidation.set(field, bills[i].get(field));
            }
            DynamicObject row = liquidation.getDynamicObjectCollection("entryentity").addNew();
            row.set("sourcebillid", bills[i].getLong("id"));
            row.set("sourcebillno", bills[i].getString("billno"));
            row.set("unsettleamt", bills[i].getBigDecimal("unsettleamount"));
            liquidations[i] = liquidation;
        }
        SaveServiceHelper.save(liquidations);
    }
}
