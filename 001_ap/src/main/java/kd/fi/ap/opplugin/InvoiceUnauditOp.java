/*
 * Unaudits payable invoices after its own and the base class validators pass. At transaction end
 * it deletes the financial payable bills generated from these invoices, but only for invoices
 * whose organization has parameter ap_001 enabled. Those bills are found by sourcebillid and
 * removed in one noprotocoldelete call.
 */
package kd.fi.ap.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.ap.validator.InvoiceSrcCollectValidator;
import kd.fi.ap.validator.InvoiceUnauditValidator;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;

/**
 * 应付发票反审核操作
 *
 */
public class InvoiceUnauditOp extends ArapBaseOp {


    public void onAddValidators(AddValidatorsEventArgs e) {
        //应付发票反审核校验
        InvoiceUnauditValidator v = new InvoiceUnauditValidator();
        v.setEntityKey("ap_invoice");
        e.addValidator(v);

        //校验是否处于待分配状态的发票存在多个的财务应付单的来源，不能进行反审核
        e.addValidator(new InvoiceSrcCollectValidator());

        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        //如果参数启用，物理删除下游生成的财务应付单
        deleteFinApBills(entities);

    }

    /**
     * 反审核删除下游生成的财务应付单
     */
    private void deleteFinApBills(DynamicObject[] entities) {
        //如果参数启用，物理删除下游生成的财务应付单

        Map<Long, Boolean> ap001Map = new HashMap<>(8);

        Set<Long> invoiceIds = new HashSet<>(64);

        for (DynamicObject entity : entities) {
            long orgId = entity.getLong("org.id");
            // ap001Map caches the parameter per organization. A batch of 50 invoices from 2
            // organizations therefore reads the parameter twice.
            Boolean ap001 = ap001Map.computeIfAbsent(orgId, t -> SystemParameterHelper.getParameterBoolean(orgId, "ap_001"));
            // Boolean.TRUE.equals treats a null parameter value as disabled.
            if (Boolean.TRUE.equals(ap001)) {
                invoiceIds.add(entity.getLong("id"));
            }
        }

        // When no organization in the batch has ap_001 enabled, no query or delete runs.
        if (invoiceIds.isEmpty()) {
            return;
        }

        QFilter qFilter = new QFilter("sourcebillid", "in", invoiceIds);
        // Only primary keys are fetched, because the delete operation takes ids.
        List<Object> finApIds = QueryServiceHelper.queryPrimaryKeys("ap_finapbill", new QFilter[]{qFilter}, "", -1);
        if (ObjectUtils.isEmpty(finApIds)) {
            return;
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");
        option.setVariableValue("ishasright", "true");

        // All matched bills are deleted in one operation call, with the options set just above.
        OperationResult result = OperationServiceHelper.executeOperate(
                "noprotocoldelete", "ap_finapbill", finApIds.toArray(), option);
        OperationHelper.assertResult(result);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("finbillno");
        e.getFieldKeys().add("unrelatedamt");
        e.getFieldKeys().add("pricetaxtotal");
        e.getFieldKeys().add("isreffin");
        //发票记录多个财务应付单信息
        e.getFieldKeys().add("finentry.finid");
    }
}
