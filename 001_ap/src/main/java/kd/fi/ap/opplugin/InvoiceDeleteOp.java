/*
 * Deletes invoices and releases their cloud copies. Validators are added first; they can stop the
 * delete when the collected-source check fails or when the two listed EC transaction kinds are
 * unfinished. The fields this plug-in and its validators read are loaded next. Inside the
 * operation transaction, the ids of all invoices that carry a serialno are sent to the invoice
 * cloud in one release call.
 */
package kd.fi.ap.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.arapcommon.enums.ECTxBizEnum;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.validator.UnFinishECValidator;

/**
 * 删除发票服务类
 * 删除带发票云流水号的发票时，释放发票云中的对应发票
 */
public class InvoiceDeleteOp extends AbstractOperationServicePlugIn {


    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new InvoiceSrcCollectValidator());

        // The list holds the transaction kinds that UnFinishECValidator is given. Adding a kind
        // here widens what that validator checks before a delete.
        List<ECTxBizEnum> needValidatorECTxs = new ArrayList<>(8);

        needValidatorECTxs.add(ECTxBizEnum.AP_PULLINVIMAGE);
        needValidatorECTxs.add(ECTxBizEnum.AP_UPDATETAXDEDUCTION);

        e.addValidator(new UnFinishECValidator(needValidatorECTxs));
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();

        // serialno is read in beginOperationTransaction to pick the invoices to release, so it has
        // to be among the loaded fields.
        list.add("org");
        list.add("billno");
        list.add("serialno");

        list.add("isreffin");

        list.add("buyertin");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        // Invoices with an empty serialno are skipped. For example, three invoices where only the
        // second has a serial number give a one-element id list.
        List<Long> needReleaseInvIds = Arrays.stream(dataEntities)
                .filter(inv -> !ObjectUtils.isEmpty(inv.getString("serialno")))
                .map(inv -> inv.getLong("id"))
                .collect(Collectors.toList());

        // An empty list returns early, so the cloud helper is never called without ids.
        if (ObjectUtils.isEmpty(needReleaseInvIds)) {
            return;
        }

        CallCloudHelper.releaseInvoice(needReleaseInvIds);
    }
}
