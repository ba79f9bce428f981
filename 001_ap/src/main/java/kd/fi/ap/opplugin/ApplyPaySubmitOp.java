/*
 * Runs as the submit operation plugin for payment-apply bills. The amount validator is added only
 * when SystemParameterHelper.isForceValidateAmt is on, and its required fields are loaded only
 * then. Before the transaction, bills with a source bill type but no billsrctype are marked as
 * automatically generated. Inside the transaction the pay-apply data is repaired and then passed
 * to a payment-security control service. Afterwards, the appended-entry-rows cache entry is
 * removed for bills with more than 2000 entries.
 */
package kd.fi.ap.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.ap.validator.ApplyPaySubmit4RedRowValidator;
import kd.fi.ap.validator.ApplyPaySubmitAmountValidator;
import kd.fi.ap.validator.SupplierPayHoldValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.PayApplyExcessValidator;

public class ApplyPaySubmitOp extends ArapBaseOp {

    /**
     * Entry count above which a bill's "appendentryrows" cache entry is cleared after submit.
     */
    private static final int rowCountOneBatch = 2000;
    private static final Log logger = LogFactory.getLog(ApplyPaySubmitOp.class);

    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        logger.info("ApplyPaySubmitOp.onAddValidators start");
        if(SystemParameterHelper.isForceValidateAmt()){
            e.addValidator(new ApplyPaySubmitAmountValidator());
        }
        // These validators are added on every submit, whatever the parameter says.
        e.addValidator(new ApplyPaySubmit4RedRowValidator());
        e.addValidator(new SupplierPayHoldValidator());
        e.addValidator(new BaseDataEnableValidator());
        e.addValidator(new MustInputValidator());
        e.addValidator(new PayApplyExcessValidator());
        logger.info("ApplyPaySubmitOp.onAddValidators end");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        logger.info("ApplyPaySubmitOp.beforeExecuteOperationTransaction start");
        DynamicObject[] datas = args.getDataEntities();
        // 有源单类型但未填单据来源的，单据来源置为自动生成
        for (DynamicObject data : datas) {
            // A bill with sourcebilltype set and an empty billsrctype gets BillSrcTypeEnum.AUTO; a
            // bill whose billsrctype is already filled keeps it.
            if (StringUtils.isEmpty(data.getString("billsrctype")) && StringUtils.isNotEmpty(data.getString("sourcebilltype"))) {
                data.set("billsrctype", BillSrcTypeEnum.AUTO.getValue());
            }
        }
        logger.info("ApplyPaySubmitOp.beforeExecuteOperationTransaction end");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        logger.info("ApplyPaySubmitOp.beginOperationTransaction start");
        DynamicObject[] entities = e.getDataEntities();
        // Repair runs before the control service, so that service sees the repaired data.
        ArApDataRepairHelper.repairPayApplyDatas(entities);
        //调用支付安全风控控制服务
        try (TraceSpan ts = Tracer.create("paymentsecurity", "beginOperationTransaction")) {
            // The span covers only the control call and is closed by try-with-resources even when
            // the call throws; an exception is not caught here.
            ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0079", null, entities);
        }
        logger.info("ApplyPaySubmitOp.beginOperationTransaction end");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        logger.info("ApplyPaySubmitOp.afterExecuteOperationTransaction start");
        removeCache(args.getDataEntities());
        logger.info("ApplyPaySubmitOp.afterExecuteOperationTransaction end");
    }

    private void removeCache(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // The comparison is strict: a bill with exactly 2000 entries keeps its cache entry,
            // and one with 2001 has the entry keyed by its id removed.
            if(rowCountOneBatch < dataEntity.getDynamicObjectCollection("entry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("applyamount");
        lst.add("approvalamount");
        lst.add("paystatus");
        lst.add("billstatus");
        lst.add("e_paidamt");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("e_applyamount");
        lst.add("e_approvedseleamt");
        lst.add("imageno");
        lst.add("applyorg");
        lst.add("creator");
        lst.add("modifier");
        lst.add("createtime");
        lst.add("modifytime");
        lst.add("settleorg");
        lst.add("e_expaydate");
        lst.add("appseleamount");
        lst.add("aprseleamount");
        lst.add("e_payamount");
        lst.add("e_appseleamount");
        lst.add("e_approvedamt");

        lst.add("entry.seq");
        lst.add("entry_lk");
        lst.add("e_corebilltype");
        lst.add("e_corebillno");
        lst.add("e_corebillid");
        lst.add("e_corebillentryid");
        lst.add("e_corebillentryseq");
        lst.add("billsrctype");
        lst.add("e_costcenter");
        lst.add("exchangerate");
        lst.add("paycurrency");
        lst.add("settlecurrency");
        lst.add("exratetable");
        lst.add("e_asstacttype");
        lst.add("e_asstact");
        lst.add("entry_lk_sbillid");
        lst.add("entry_lk_sid");

        lst.add("entry.e_paymenttype");

        // Mirrors the check in onAddValidators, so the validator's fields are loaded exactly when
        // that validator is added.
        if(SystemParameterHelper.isForceValidateAmt()){
            lst.addAll(ApplyPaySubmitAmountValidator.getRequiredFields());
        }
    }
}
