/*
 * Inside the transaction, each transfer record gets a PayTransfer bean that builds the transferred
 * payables, and these are saved. The source payables the record names are then loaded, passed to
 * dispose with the record, and saved. The new bills are saved before the sources are loaded and
 * changed.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.business.fin.PayTransfer;
import kd.fi.arapcommon.dev.BeanFactory;

/**
 * 应付转付界面（transferpaybill）--转付：按转付信息生成转付后的财务应付单，并锁定源单的转付金额。
 * 多币种（或多单据类型）的转付按源单分别生成，否则汇总生成一张。
 */
public class TransferPayOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject transferInfo : e.getDataEntities()) {
            PayTransfer payTransfer = BeanFactory.getBean(PayTransfer.class);
            // isdfcurrency picks transferDispersedly, which returns a list. Otherwise
            // transferSummly's single bill is wrapped in a one-item list, so both paths are saved
            // the same way.
            List<DynamicObject> transferBills = transferInfo.getBoolean("isdfcurrency")
                ? payTransfer.transferDispersedly(transferInfo)
                : Collections.singletonList(payTransfer.transferSummly(transferInfo));
            SaveServiceHelper.save(transferBills.toArray(new DynamicObject[0]));

            // LinkedHashSet keeps one id when several rows point at the same source payable, in
            // first-seen order.
            Set<Long> srcIds = new LinkedHashSet<>();
            for (DynamicObject row : transferInfo.getDynamicObjectCollection("entry")) {
                srcIds.add(row.getLong("finbillid"));
            }
            // Only the id and the lock fields of detail and plan rows are loaded for dispose to
            // work on.
            DynamicObject[] srcBills = BusinessDataServiceHelper.load("ap_finapbill",
                "id,detailentry.lockedamt,detailentry.unlockamt,planentity.planlockedamt,planentity.unplanlockamt",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(srcIds))});
            payTransfer.dispose(transferInfo, srcBills);
            SaveServiceHelper.save(srcBills);
        }
    }
}
