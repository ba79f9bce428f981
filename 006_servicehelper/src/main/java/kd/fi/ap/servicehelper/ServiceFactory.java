/*
 * Maps short service keys to fully qualified implementation class names, and creates an instance
 * of the mapped class when a key is requested. The static initializer fills one private map once,
 * when the class is initialized, and getService only reads it afterwards. A lookup resolves the
 * key to a class-name string, throws a localized RuntimeException when no entry exists, and
 * otherwise hands the string to TypesContainer.createInstance. Callers receive a plain Object and
 * must cast it to the type they expect.
 */
package kd.fi.ap.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * <p>
 * 服务管理工厂
 * </p>
 * 
 */
public class ServiceFactory {

    /**
     * Key is the service name callers pass in, and value is the fully qualified class name given
     * to TypesContainer.createInstance. Matching is exact and case-sensitive, so
     * "ApPaySettleService" and "appaysettle" are separate keys. The map is written only inside the
     * static block, and class initialization completes before any getService call can read it.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>();

    static {
        // Each put binds one key. HashMap.put replaces an existing value, so repeating a key
        // further down would silently override the earlier class name without any error.
        serviceMap.put("appaysettle", "kd.fi.ap.mservice.ApPayAutoSettleService");
        serviceMap.put("apDisposer", "kd.fi.ap.mservice.FinApBillDisposer");
        serviceMap.put("ApPaySettleService", "kd.fi.ap.mservice.ApPaySettleService");
        serviceMap.put("apself", "kd.fi.ap.mservice.ApSelfSettleService");
        serviceMap.put("payself", "kd.fi.ap.mservice.PaySelfSettleService");
        serviceMap.put("purself", "kd.fi.ap.mservice.verify.PurSelfVerifyService");
        // "autoverify" and the later "apautoverify" both name the same ApPurAutoVerifyService
        // class, so either key works as an alias for that implementation.
        serviceMap.put("autoverify", "kd.fi.ap.mservice.verify.ApPurAutoVerifyService");
        serviceMap.put("paymentpay", "kd.fi.ap.mservice.ApplyPayService");
        serviceMap.put("payO2OService", "kd.fi.ap.mservice.ApplyOnlinePayService");
        serviceMap.put("getverifybill", "kd.fi.ap.mservice.GetVerifyRelationBillService");
        serviceMap.put("PayBillListener", "kd.fi.ap.mservice.PayBillListener");
        serviceMap.put("PayReturn", "kd.fi.ap.mservice.PayReturnProcessSettleService");
        serviceMap.put("apautoverify", "kd.fi.ap.mservice.verify.ApPurAutoVerifyService");
        // Implementations are not confined to kd.fi.ap.mservice. This entry points into
        // kd.fi.ap.report, and others point into kd.fi.arapcommon.service and kd.fi.ap.business,
        // so the full string must be kept exactly as written.
        serviceMap.put("Ap4BcmRptFormulaService", "kd.fi.ap.report.Ap4BcmRptFormulaService");
        serviceMap.put("apPaySettleApi", "kd.fi.ap.mservice.ApPaySettleApi");
        serviceMap.put("payRecSettleApi", "kd.fi.ap.mservice.PayRecSettleApi");
        serviceMap.put("apDisposeApi", "kd.fi.ap.mservice.ApDisposeApi");
        serviceMap.put("disposeValidateApi", "kd.fi.ap.mservice.DisposeValidateApi");
        // This key does not match its class name: "AutoUnSettleValidate" resolves to
        // AutoUnSettleValidateService in the shared arapcommon package. Callers must use the key,
        // not the class name.
        serviceMap.put("AutoUnSettleValidate", "kd.fi.arapcommon.service.AutoUnSettleValidateService");
        serviceMap.put("ApSettleRecordPayPropertyUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApSettleRecordPayPropertyUpgradePlugin");
        serviceMap.put("ApClosePeriodUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApClosePeriodUpgradePlugin");
        serviceMap.put("AssignDataUpgradePlugin", "kd.fi.ap.mservice.upgrade.AssignDataUpgradePlugin");
        serviceMap.put("apLqdDataUpgradePlugin", "kd.fi.ap.mservice.upgrade.LqdDataUpgradePlugin");
        serviceMap.put("ApSettleRecordBillTypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApSettleRecordBillTypeUpgradePlugin");
        serviceMap.put("ominself", "kd.fi.ap.mservice.verify.OminSelfVerifyService");
        serviceMap.put("ToleranceSchemeCatValidator", "kd.fi.ap.business.tolerance.ToleranceSchemeCatValidator");
        serviceMap.put("InitSettleModelUpgradePlugin", "kd.fi.ap.mservice.upgrade.InitSettleModelUpgradePlugin");
        serviceMap.put("BookDateUpgradePlugin", "kd.fi.ap.mservice.upgrade.BookDateUpgradePlugin");
        serviceMap.put("ApPayApplyCloseService", "kd.fi.ap.mservice.ApPayApplyCloseService");
        serviceMap.put("ApWoffAmtUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApWoffAmtUpgradePlugin");
        serviceMap.put("AiAmountTypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.AiAmountTypeUpgradePlugin");
        serviceMap.put("BillJournalMapperUpgradePlugin", "kd.fi.ap.mservice.upgrade.BillJournalMapperUpgradePlugin");
        serviceMap.put("BaseUnitQtyUpgrade", "kd.fi.ap.mservice.upgrade.BaseUnitQtyUpgrade");
        serviceMap.put("DapVoucherWriteBackFinApService", "kd.fi.ap.mservice.DapVoucherWriteBackFinApService");
        serviceMap.put("ApInvoiceSynchroUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApInvoiceSynchroUpgradePlugin");
        serviceMap.put("ApAdjustExchange", "kd.fi.ap.mservice.ApAdjustExchangeBillService");
        serviceMap.put("ApBusMostSrcFieldUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApBusMostSrcFieldUpgradePlugin");
        serviceMap.put("ApWrittenOffVerifyService", "kd.fi.ap.mservice.writtenoffverify.ApWrittenOffVerifyService");
        // The key "ITaxCodeService" maps to TaxCodeServiceImpl, so the key need not be the name of
        // the class that is created.
        serviceMap.put("ITaxCodeService", "kd.fi.ap.mservice.TaxCodeServiceImpl");
        serviceMap.put("ApVerifyInvokeCalEC", "kd.fi.ap.mservice.kdtx.ec.ApVerifyInvokeCalECService");
        serviceMap.put("ApVerifyWBPurEC", "kd.fi.ap.mservice.kdtx.ec.ApVerifyWBPurECService");
        serviceMap.put("ApUnVerifyWBPurEC", "kd.fi.ap.mservice.kdtx.ec.ApUnVerifyWBPurECService");
        serviceMap.put("ApVerifyBillTypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApVerifyBillTypeUpgradePlugin");
        serviceMap.put("BizDescriptionUpgradePlugin", "kd.fi.ap.mservice.upgrade.BizDescriptionUpgradePlugin");
        serviceMap.put("BillTypeParamUpgradePlugin", "kd.fi.ap.mservice.upgrade.BillTypeParamUpgradePlugin");
        serviceMap.put("SettleRecordJournalUpgradePlugin", "kd.fi.ap.mservice.upgrade.SettleRecordJournalUpgradePlugin");
        serviceMap.put("ApJournalAsstactUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApJournalAsstactUpgradePlugin");
        serviceMap.put("CheckVerifyResultService", "kd.fi.ap.mservice.CheckVerifyResultService");
        serviceMap.put("FinApBillTypeParamUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApBillTypeParamUpgradePlugin");

        // 获取单据相关信息
        serviceMap.put("ApGetBizBillInfoImpl", "kd.fi.arapcommon.service.ApGetBizBillInfoImpl");
        // Nothing here checks that a named class exists or loads. A mistyped class string goes
        // unnoticed until getService passes it to TypesContainer.createInstance for that key.
        serviceMap.put("ExecControlService", "kd.fi.ap.mservice.ExecControlService");
        // 升级
        serviceMap.put("ArApExecControlUpdatePlugin", "kd.fi.ap.mservice.upgrade.ArApExecControlUpdatePlugin");
        // ap抵扣管理数据升级
        serviceMap.put("FinApTaxDeductionUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApTaxDeductionUpgradePlugin");
        // ap初始化
        serviceMap.put("ApInitService", "kd.fi.ap.business.service.impl.ApInitService");
        // Entries under kd.fi.ap.mservice.kdtx.ec, such as this one, sit in the same flat
        // namespace as upgrade plugins and ordinary services. Lookup treats all of them alike.
        serviceMap.put("ApWrittenOffRedBuleVerifyECService", "kd.fi.ap.mservice.kdtx.ec.ApWrittenOffRedBuleVerifyECService");

        serviceMap.put("BiztypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.BiztypeUpgradePlugin");
        serviceMap.put("ExecControlRegisterServiceUpdatePlugin", "kd.fi.ap.mservice.upgrade.ExecControlRegisterServiceUpdatePlugin");
        serviceMap.put("FinApTaxLocUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApTaxLocUpgradePlugin");
        // 勾稽单据字段关联条件升级
        serviceMap.put("ApConcdataruleUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApConcdataruleUpgradePlugin");
        serviceMap.put("OpenNewWoffUpgradePlugin", "kd.fi.ap.mservice.upgrade.OpenNewWoffUpgradePlugin");
        // ap业务其他应付--来源业务日期字段数据生成
        serviceMap.put("BusApSrcBizDateUpgradePlugin", "kd.fi.ap.mservice.upgrade.BusApSrcBizDateUpgradePlugin");
        // api正式数据下推
        serviceMap.put("ApAPIPushECService", "kd.fi.ap.mservice.kdtx.ec.ApAPIPushECService");
        serviceMap.put("BusApUnwoffAmtUpgradePlugin", "kd.fi.ap.mservice.upgrade.BusApUnwoffAmtUpgradePlugin");
        serviceMap.put("BusApInvoicedAmtUpgradePlugin", "kd.fi.ap.mservice.upgrade.BusApInvoicedAmtUpgradePlugin");
        serviceMap.put("ApRimExpenseUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApRimExpenseUpgradePlugin");
        serviceMap.put("InvoiceCoordinationService", "kd.fi.ap.mservice.InvoiceCoordinationService");
        // 填充币别编码
        serviceMap.put("FinApBillCurrencyUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApBillCurrencyUpgradeHandle");
        // 具体结算方案支付处理
        serviceMap.put("ApSchemeSettleService", "kd.fi.ap.mservice.ApSchemeSettleService");
        serviceMap.put("BillVchSyncService", "kd.fi.ap.mservice.kdtx.ec.BillVchSyncServiceImpl");
        serviceMap.put("BillVchRollBackService", "kd.fi.ap.mservice.kdtx.ec.BillVchRollBackServiceImpl");

        // 单据删除注册服务
        serviceMap.put("BillDeleteProcessSRService", "kd.fi.arapcommon.service.BillDeleteProcessSRService");
        // 单据删除处理方式升级
        serviceMap.put("BillDeleteProcessSROpActionUpdate", "kd.fi.ap.mservice.upgrade.BillDeleteProcessSROpActionUpdatePlugin");
        serviceMap.put("ApInvoiceDownLoadTaskUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApInvoiceDownLoadTaskUpgradePlugin");
        // The key drops the "Plugin" suffix that the target class
        // ApCloseRecordandBalanceRepairPlugin carries, so the exact key text matters.
        serviceMap.put("ApCloseRecordandBalanceRepair", "kd.fi.ap.mservice.upgrade.ApCloseRecordandBalanceRepairPlugin");
        serviceMap.put("ApInvoiceUpdateCloudECService", "kd.fi.ap.mservice.kdtx.ec.ApInvoiceUpdateCloudECService");
        serviceMap.put("ApInvoicePullImageECService", "kd.fi.ap.mservice.kdtx.ec.ApInvoicePullImageECService");

        // The key ends in "UpgradePlugin", but the class created is ApInvoiceInvTypeUpgradeHandle.
        serviceMap.put("ApInvoiceInvTypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApInvoiceInvTypeUpgradeHandle");
        serviceMap.put("ApFinInvTypeUpgradePlugin", "kd.fi.ap.mservice.upgrade.ApFinInvTypeUpgradePlugin");
        serviceMap.put("ApUpdateTaxDeductionECService", "kd.fi.ap.mservice.kdtx.ec.ApUpdateTaxDeductionECService");

        // Unlike most upgrade entries, this class lives directly in kd.fi.ap.mservice rather than
        // in kd.fi.ap.mservice.upgrade. LiquidateByPlanUpgradePlugin below follows the same
        // layout.
        serviceMap.put("TransferByPlanUpgradePlugin", "kd.fi.ap.mservice.TransferByPlanUpgradePlugin");
        serviceMap.put("FinApBillSettleStatusUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApBillSettleStatusUpgradePlugin");

        serviceMap.put("ApViewInvoiceService", "kd.fi.ap.mservice.ApViewInvoiceService");

        // 付款单-保存时回写应付单
        serviceMap.put("PayBillWriteBackLockAmtService", "kd.fi.ap.mservice.PayBillWriteBackLockAmtService");

        serviceMap.put("BillTypeParamUpgrade4ProductPlugin", "kd.fi.ap.mservice.upgrade.BillTypeParamUpgrade4ProductPlugin");
        serviceMap.put("LiquidateByPlanUpgradePlugin", "kd.fi.ap.mservice.LiquidateByPlanUpgradePlugin");
        // A key differing only by "New" from ApGetBizBillInfoImpl above maps to a different class,
        // so the two keys give different implementations.
        serviceMap.put("ApGetBizBillInfoNewImpl", "kd.fi.arapcommon.service.ApGetBizBillInfoNewImpl");
        // The key ends in "Plugin" and the class in "Handle"; the entry below also changes
        // "Allocate" to "Allocated" between key and class name.
        serviceMap.put("FinApAllocatedFieldUpgradePlugin", "kd.fi.ap.mservice.upgrade.FinApAllocatedFieldUpgradeHandle");
        // AP业务其他应付单-是否费用分摊字段数据生成
        serviceMap.put("BusApAllocateFieldUpgradePlugin", "kd.fi.ap.mservice.upgrade.BusApAllocatedFieldUpgradeHandle");
        // 绩效费用分摊完成ec
        serviceMap.put("PerformanceCostsDisposeFeeShareECService", "kd.fi.arapcommon.service.expenses.PerformanceCostsDisposeFeeShareECService");
        serviceMap.put("CoordAndPrepaidECService", "kd.fi.ap.mservice.kdtx.ec.CoordAndPrepaidECService");
        serviceMap.put("ErExpenseitemeditRetentionUpgradePlugin", "kd.fi.ap.mservice.upgrade.ErExpenseitemeditRetentionUpgradePlugin");
    }

    /**
     * @param serviceName 服务名称
     */
    public static Object getService(String serviceName) {
        // HashMap.get returns null both for an unknown key and for a null serviceName, since no
        // null key is ever put. For example, getService(null) and getService("APPAYSETTLE") both
        // reach the exception below.
        String className = serviceMap.get(serviceName);

        if (className == null) {
            // ResManager.loadKDString fetches the localized message registered under resource key
            // "ServiceFactory_0" in project "fi-ap-servicehelper". String.format then puts the
            // requested name into the %s slot, so getService("foo") throws with "foo" inside the
            // message.
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "fi-ap-servicehelper", new Object[0]), serviceName));
        }
        // The returned object is typed as Object, so a caller casting it to the wrong interface
        // gets a ClassCastException at the call site rather than here.
        return TypesContainer.createInstance(className);
    }

}
