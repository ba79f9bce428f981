/*
 * Audits accounts-payable finance bills (ap_finapbill) as an operation plugin, adding validators
 * and the field list the later steps read. Before the transaction it changes the in-memory bills:
 * it sets the book date, updates history prepaid settle amounts, fills zero unit conversion rates,
 * and splits the plan rows of certain adjustment bills against their source bill's unlocked plan
 * amounts. At the end of the transaction it runs a fixed chain: automatic settlement, supply-chain
 * write-back, retention push, coordination, write-off, staged automatic verification against
 * upstream inbound or receipt bills, invoice tax-deduction sync and a prepaid coordination push.
 * After the transaction, bills sourced from er_publicreimbursebill that are no longer unsettled
 * are reloaded and passed to fee-bill handling. The steps pass data only through the bill array
 * and per-call maps; the one instance field is a per-org parameter cache.
 */
package kd.fi.ap.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.InitConvertHelper;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ap.mservice.ApAdjustAutoSettleService;
import kd.fi.ap.mservice.IAutoVerifyService;
import kd.fi.ap.mservice.PremAutoSettleService;
import kd.fi.ap.mservice.TranspayAutoSettleService;
import kd.fi.ap.mservice.api.service.ApSettleRecordService;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.ap.mservice.helper.VerifyServiceHelper;
import kd.fi.ap.mservice.verify.ApOminAutoVerifyService;
import kd.fi.ap.mservice.verify.ApPurAutoVerifyService;
import kd.fi.ap.mservice.verify.ApPurRecedAutoVerifyService;
import kd.fi.ap.validator.FinPaymentSecurityAuditValidator;
import kd.fi.ap.validator.FinanceApBillAuditValidator;
import kd.fi.ap.validator.SupplierPayHoldValidator;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.enums.APVerifyStatusEnum;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.factory.FinBillFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.PaySettle4ScmcHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.AsyncSupportiveOp;
import kd.fi.arapcommon.opplugin.FinBillPreInfoValidator;
import kd.fi.arapcommon.service.bus.ApWoffService;
import kd.fi.arapcommon.service.bus.WoffHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.fin.FinCoordinationService;
import kd.fi.arapcommon.service.fin.FinWoffService;
import kd.fi.arapcommon.service.helper.APremiumConvertServiceHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.FinApExitPremiumWBServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.SettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应付单审核
 *
 */
public class FinanceApBillAuditOp extends AsyncSupportiveOp {
    /**
     * Shared by every hook; the paired start and end messages around each step show how long each
     * audit phase took.
     */
    private static final Log logger = LogFactory.getLog(FinanceApBillAuditOp.class);

    /**
     * 添加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the validators the base class registers and adds four more, so each audited bill
        // is checked by all of them.
        super.onAddValidators(e);
        e.addValidator(new FinanceApBillAuditValidator());
        e.addValidator(new FinBillPreInfoValidator(false));
        e.addValidator(new SupplierPayHoldValidator());
        e.addValidator(new FinPaymentSecurityAuditValidator());
    }

    /**
     * 事务开始前处理单据数据
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Every step below works on this same array in place; updateUnitCoefficient and
        // setSrcIdAndEntryIdForAdjustBill set fields on the bills but save nothing themselves.
        DynamicObject[] finBills = e.getDataEntities();
        logger.info("FinanceApBillAuditOp.beginOperationTransaction start");
        // 设置记账日期
        logger.info("FinanceApBillAuditOp.beginOperationTransaction setbookdate start");
        BookDateHelper.setBookDate(finBills, false);
        logger.info("FinanceApBillAuditOp.beginOperationTransaction setbookdate end");
        // 更新历史预付分录结算金额
        logger.info("FinanceApBillAuditOp.beginOperationTransaction updateHistoryPreEntrySettleAmt start");
        ArApRecOrPayBillHelper.updateHistoryPreEntrySettleAmt(finBills);
        logger.info("FinanceApBillAuditOp.beginOperationTransaction updateHistoryPreEntrySettleAmt end");
        // 折算系数为0时重新计算折算系数
        logger.info("FinanceApBillAuditOp.beginOperationTransaction updateUnitCoefficient start");
        // Only rows whose e_unitconvertrate is zero get a new rate, looked up per material and
        // unit; rows with a non-zero rate keep theirs.
        updateUnitCoefficient(finBills);
        logger.info("FinanceApBillAuditOp.beginOperationTransaction updateUnitCoefficient end");
        // 处理暂估应付调整单源单和源单分录id
        logger.info("FinanceApBillAuditOp.beginOperationTransaction setSrcIdAndEntryIdForAdjustBill start");
        // Only bills whose bill type number is ApFin_borr_BT_S and whose source is another
        // ap_finapbill are touched; their plan rows are replaced by rows split across the source
        // bill's unlocked plan amounts.
        setSrcIdAndEntryIdForAdjustBill(finBills);
        logger.info("FinanceApBillAuditOp.beginOperationTransaction setSrcIdAndEntryIdForAdjustBill end");
        logger.info("FinanceApBillAuditOp.beginOperationTransaction end");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The steps run in this fixed order inside the transaction. A KDBizException from premium
        // push, write-off or prepaid-entry settlement propagates out of this method, and the steps
        // after it are not reached.
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinanceApBillAuditOp.endOperationTransaction start");
        // 自动结算
        logger.info("FinanceApBillAuditOp.endOperationTransaction settle start");
        // Runs first. Zero-amount bills are marked settled and saved here. Other bills are routed
        // to pay, adjustment, transfer-pay or retention settlement.
        autoSettle(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction settle end");
        // 回写供应链单据
        logger.info("FinanceApBillAuditOp.endOperationTransaction writeScmcBill start");
        ArApProcessParamsHelper.writeBackScmcBill(entities, true);
        logger.info("FinanceApBillAuditOp.endOperationTransaction writeScmcBill end");
        // 质保金下推，任一张下推失败都会抛出异常
        logger.info("FinanceApBillAuditOp.endOperationTransaction autoPushPrem start");
        // Only bills whose ispremium flag is false are pushed. They are pushed one by one in array
        // order.
        autoPushPremium(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction autoPushPrem end");
        // 协同处理
        logger.info("FinanceApBillAuditOp.endOperationTransaction coordination start");
        FinCoordinationService coordinationService = FinBillFactory.getCoordinationService(false);
        // The coordination service receives the whole batch in one call rather than bill by bill.
        coordinationService.kdtxCoordination(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction coordination end");
        // 暂估应付冲回
        logger.info("FinanceApBillAuditOp.endOperationTransaction woff start");
        // Write-off runs after coordination and before verification; it does nothing when no
        // source business bills are found for the batch.
        autoWoff(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction woff end");
        // 自动核销
        logger.info("FinanceApBillAuditOp.endOperationTransaction autoVerify start");
        // Bills kept by the common verify filter go through the staged upstream matching; the ones
        // it drops are handed to the outsourcing-only path at the end of autoVerify.
        autoVerify(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction autoVerify end");
        // 更新发票的抵扣勾选状态
        logger.info("FinanceApBillAuditOp.endOperationTransaction updateInvoiceTexDeduction start");
        // Copies each bill's header istaxdeduction flag onto its linked invoices wherever the two
        // differ.
        updateInvoiceTexDeduction(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction updateInvoiceTexDeduction end");
        logger.info("FinanceApBillAuditOp.endOperationTransaction pushToArBills start");
        // Registers a coordination push only for bills of the three bill type numbers checked
        // there that have prepaid rows and are not written off.
        pushToArBills(entities);
        logger.info("FinanceApBillAuditOp.endOperationTransaction pushToArBills end");
        logger.info("FinanceApBillAuditOp.endOperationTransaction end");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Start time for the elapsed milliseconds logged at the end of this hook.
        long begin = System.currentTimeMillis();
        logger.info("---audit.afterExecuteOperationTransaction.begin");
        DynamicObject[] entities = e.getDataEntities();
        List<Object> pks = new ArrayList<>(entities.length);
        // Only bills whose source bill type is er_publicreimbursebill are considered; for any
        // other batch nothing is loaded.
        for (DynamicObject entity : entities) {
            String sourceBillType = entity.getString("sourcebilltype");
            if ("er_publicreimbursebill".equals(sourceBillType)) {
                pks.add(entity.getPkValue());
            }
        }
        if (!pks.isEmpty()) {
            // Reloads from the database instead of reading the in-memory bills, so settlestatus is
            // the value stored after the transaction's settlement steps.
            DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill",
                    "sourcebilltype,e_sourcebillid,e_sourcebillentryid,settlestatus",
                    new QFilter[]{new QFilter("id", "in", pks)});
            List<DynamicObject> apBills = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                String settleStatus = bill.getString("settlestatus");
                // Bills still in status unsettle are left out; any other status value qualifies.
                if (!"unsettle".equals(settleStatus)) {
                    apBills.add(bill);
                }
            }
            // Fee-bill handling receives only the reloaded copies, not the operation's own bill
            // objects.
            if (!apBills.isEmpty()) {
                // 处理费用单
                PaySettle4ScmcHelper.disposeFeeBill(apBills, true);
            }
        }
        logger.info("---audit.afterExecuteOperationTransaction.end---" + (System.currentTimeMillis() - begin) + "ms");
    }

    // 自动生成冲回单
    private void autoWoff(DynamicObject[] entities) {
        // The helper's text value picks the path. "true" in any case uses ApWoffService. The
        // literal text "null" in any case skips generation. Any other value, including a Java
        // null, uses the older FinWoffService on the whole bill array.
        String newWoffService = WoffHelper.newWoffService();
        logger.info("audit.woff.newWoffService:" + newWoffService);
        ApWoffService woffService = new ApWoffService();
        // Called on every path, including the older one; it returns the source ap_busbill ids to
        // write off, and an empty result ends the method before any lock or bill generation.
        Set<Long> srcBusIds = woffService.initWoffDetailInfo(entities);
        if (ObjectUtils.isEmpty(srcBusIds)) {
            return;
        }
        // Registers concurrency control in the current transaction on those ap_busbill ids under
        // the woff key before any write-off bill is generated.
        ConcurrencyCtrlUtil.addCtrlInTX("ap_busbill", "woff", srcBusIds);
        if ("true".equalsIgnoreCase(newWoffService)) {
            try {
                woffService.genWoffBill();
            } catch (KDBizException e) {
                // Only KDBizException is wrapped: the original message gets a localized prefix,
                // the original exception is not attached as the cause, and other exception types
                // pass through unchanged.
                throw new KDBizException(String.format(ResManager.loadKDString("暂估应付整单冲回失败 : %s",
                        "FinanceApBillAuditOp_2", "fi-ap-opplugin", new Object[0]), e.getMessage()));
            }
        } else if (!"null".equalsIgnoreCase(newWoffService)) {
            // Older path: the factory's write-off service builds write-off bills from the full
            // bill array rather than from the detail info gathered above.
            FinWoffService oldWoffService = FinBillFactory.getWoffService(false);
            oldWoffService.genWoffBill(entities);
        }
    }

    // 质保金下推
    private void autoPushPremium(DynamicObject[] entities) {
        // Pushes run bill by bill in array order, so pushes already made for earlier bills in the
        // batch are not undone by this method when a later one fails.
        for (DynamicObject data : entities) {
            boolean isPremium = data.getBoolean("ispremium");
            if (!isPremium) {
                try {
                    APremiumConvertServiceHelper.pushAndSave(data);
                } catch (KDBizException e) {
                    // Same wrapping as in autoWoff: the message is kept, a localized prefix is
                    // added and the cause is dropped.
                    String message = e.getMessage();
                    throw new KDBizException(String.format(ResManager.loadKDString("财务应付单质保金下推失败 : %s",
                            "FinanceApBillAuditOp_3", "fi-ap-opplugin", new Object[0]), message));
                }
            }
        }
    }

    /**
     * 处理暂估应付调整单源单和源单分录id
     *
     * @param dataEntities
     */
    private void setSrcIdAndEntryIdForAdjustBill(DynamicObject[] dataEntities) {
        // Collects candidates whose bill type number is ApFin_borr_BT_S and whose source bill type
        // is ap_finapbill; with no candidates the method returns before loading anything.
        List<DynamicObject> adjustBills = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject billType = dataEntity.getDynamicObject("billtypeid");
            String sourceBillType = dataEntity.getString("sourcebilltype");
            if ("ApFin_borr_BT_S".equals(billType.getString("number")) && "ap_finapbill".equals(sourceBillType)) {
                adjustBills.add(dataEntity);
            }
        }
        if (adjustBills.size() == 0) {
            return;
        }

        // Org ids feed the batch settlement-parameter lookup. Source ids are gathered from every
        // detail row of every candidate, so one load fetches all source bills.
        Set<Long> orgIds = new HashSet<>(1);
        Set<Long> srcIds = new HashSet<>(1);
        for (DynamicObject adjustBill : adjustBills) {
            orgIds.add(adjustBill.getLong("org.id"));
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                srcIds.add(detailEntry.getLong("e_sourcebillid"));
            }
        }

        // String.join with a single argument returns that string unchanged. The selector includes
        // the plan-row amounts that are read from planentity below.
        DynamicObject[] srcFinBills = BusinessDataServiceHelper.load("ap_finapbill",
                String.join(",", "id,org,pricetaxtotal,unplanlockamt,planlockedamt,settleversion"),
                new QFilter[]{new QFilter("id", "in", srcIds)});
        // Keyed by id so each candidate can find its source. These loaded source objects are
        // shared by all candidates, so unlocked amounts used up for one adjustment bill are no
        // longer there for a later one with the same source.
        Map<Long, DynamicObject> srcFinBillMap = new HashMap<>(srcFinBills.length);
        for (DynamicObject srcFinBill : srcFinBills) {
            srcFinBillMap.put(srcFinBill.getLong("id"), srcFinBill);
        }
        // 如果源单已经删除了，那么也不用处理调整单了
        if (srcFinBills.length == 0) {
            // When none of the source bills can be loaded, no adjustment bill is processed.
            return;
        }

        // 只处理结算参数为2且源单非旧结算版本的调整单
        Map<Long, Integer> settleParamMap = ArApHelper.batchGetApSettleParam(orgIds);
        Iterator<DynamicObject> iterator = adjustBills.iterator();
        while (iterator.hasNext()) {
            DynamicObject adjustBill = iterator.next();
            long orgId = adjustBill.getLong("org.id");
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("detailentry");
            // Only the first detail row's source id decides which source bill's settle version is
            // checked.
            long sourceBillId = detailEntries.get(0).getLong("e_sourcebillid");
            if ((settleParamMap.get(orgId) != 2 || SettleVersionServiceHelper.isOldVersion(srcFinBillMap.get(sourceBillId)))) {
                iterator.remove();
            }
        }

        // Nothing is left after filtering, so every plan row stays as it was.
        if (adjustBills.size() == 0) {
            return;
        }

        for (DynamicObject adjustBill : adjustBills) {
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("detailentry");
            Set<Long> srcBillIds = new HashSet<>(1);
            // Ends as the source id of the last detail row, and that row's source bill is the one
            // the plan rows are split against; srcBillIds is only counted for the log.
            long srcBilllId = 0;
            for (DynamicObject detailEntry : detailEntries) {
                srcBillIds.add(detailEntry.getLong("e_sourcebillid"));
                srcBilllId = detailEntry.getLong("e_sourcebillid");
            }
            logger.info("adjust srcBillId size : " + srcBillIds.size());

            // Null when that source id was not among the loaded bills; such a bill keeps its plan
            // rows.
            DynamicObject sourceBill = srcFinBillMap.get(srcBilllId);
            BigDecimal adjustPriceTaxTotal = adjustBill.getBigDecimal("pricetaxtotal");
            // 蓝字调整单不分担
            if (sourceBill != null && adjustPriceTaxTotal.compareTo(BigDecimal.ZERO) <= 0) {
                BigDecimal sourcePriceTaxTotal = sourceBill.getBigDecimal("pricetaxtotal");
                DynamicObjectCollection sourcePlanEntries = sourceBill.getDynamicObjectCollection("planentity");
                // Sums planlockedamt over all plan rows of the source bill.
                BigDecimal planLockedAmt = BigDecimal.ZERO;
                for (DynamicObject planEntry : sourcePlanEntries) {
                    planLockedAmt = planLockedAmt.add(planEntry.getBigDecimal("planlockedamt"));
                }
                // The split goes ahead only if the adjustment's magnitude plus the locked amount
                // stays within the source total. Example: source total 1000 with 300 locked; an
                // adjustment of -800 gives 800 + 300 = 1100 > 1000, so it is skipped with its plan
                // rows unchanged, while -600 gives 900 and is split.
                if (adjustPriceTaxTotal.abs().add(planLockedAmt).compareTo(sourcePriceTaxTotal) > 0) {
                    continue;
                }

                // The base-currency amount precision, the quotation mode and the exchange rate are
                // used by getLocalAmt for every split row.
                int basePrecision = adjustBill.getInt("basecurrency.amtprecision");
                String quotation = adjustBill.getString("quotation");
                BigDecimal exchange = adjustBill.getBigDecimal("exchangerate");
                DynamicObjectCollection adjustPlanEntries = adjustBill.getDynamicObjectCollection("planentity");
                List<DynamicObject> newPlanEntries = new ArrayList<>(1);

                // Counts across all plan rows of this bill, so the new rows get seq 1, 2, 3 and so
                // on without restarting for each original plan row.
                int seqCount = 0;
                CloneUtils clone = new CloneUtils(true, true);
                for (DynamicObject adjustPlanEntry : adjustPlanEntries) {
                    BigDecimal planEntryPriceTaxTotal = adjustPlanEntry.getBigDecimal("planpricetax");
                    BigDecimal planEntryPriceTaxLocalTotal = adjustPlanEntry.getBigDecimal("planpricetaxloc");
                    // remainAmt keeps the sign of the plan amount and shrinks toward zero.
                    // remainLocalAmt adds up the local amounts already given to earlier split rows
                    // of the same plan row.
                    BigDecimal remainAmt = planEntryPriceTaxTotal;
                    BigDecimal remainLocalAmt = BigDecimal.ZERO;
                    // Sign of the plan amount as -1, 0 or 1, applied to every split amount so
                    // split rows keep the original direction. A zero plan amount gives one
                    // zero-amount row against the first source row with an unlocked amount, and
                    // then the loop stops.
                    BigDecimal amtDirection = new BigDecimal(planEntryPriceTaxTotal.signum());
                    // Source plan rows with a zero unlocked amount are passed over; each other row
                    // receives its own copy of the adjustment plan row.
                    for (DynamicObject sourcePlanEntry : sourcePlanEntries) {
                        BigDecimal planUnLockAmt = sourcePlanEntry.getBigDecimal("unplanlockamt");
                        if (planUnLockAmt.compareTo(BigDecimal.ZERO) != 0) {
                            // The copy, not the original adjustment plan row, is filled in and
                            // kept.
                            DynamicObject planEntry = (DynamicObject) clone.clone(adjustPlanEntry);
                            newPlanEntries.add(planEntry);

                            // Takes the smaller of the remaining and unlocked magnitudes and gives
                            // it the plan's sign. Example: a plan amount of -500 against source
                            // rows with 300 and 400 unlocked gives -300 first; the remainder of
                            // -200 then gives -200, and the loop stops.
                            BigDecimal curEntryAmt = amtDirection.multiply(remainAmt.abs().compareTo(planUnLockAmt.abs()) > 0 ? planUnLockAmt.abs() : remainAmt.abs());
                            // Each row's local amount is converted on its own here; the last row's
                            // value is overwritten below so the rows add up to the original local
                            // total.
                            BigDecimal curEntryLocalAmt = getLocalAmt(curEntryAmt, quotation, exchange, basePrecision);

                            seqCount++;
                            planEntry.set("seq", seqCount);
                            planEntry.set("planpricetax", curEntryAmt);
                            planEntry.set("planpricetaxloc", curEntryLocalAmt);
                            // The open settle amount and the open lock amount of the new row both
                            // start equal to its amount.
                            planEntry.set("unplansettleamt", curEntryAmt);
                            planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                            planEntry.set("unplanlockamt", curEntryAmt);
                            planEntry.set("planduedate", adjustPlanEntry.get("planduedate"));
                            // Settlement type comes from the adjustment bill header, the due date
                            // comes from the original plan row, and the freeze state is reset to
                            // unfreeze on every split row.
                            planEntry.set("plansettletype", adjustBill.get("settlementtype"));
                            planEntry.set("e_freezestate", "unfreeze");
                            // Links the new row to the source bill and to the exact source plan
                            // row it draws on.
                            planEntry.set("p_sourcebillid", srcBilllId);
                            planEntry.set("p_sourcebillentryid", sourcePlanEntry.getLong("id"));

                            remainAmt = remainAmt.subtract(curEntryAmt);
                            // Reduces the source row's unlocked amount toward zero by the amount
                            // used, whatever its sign: 300 unlocked with 300 used gives 0, and
                            // -300 unlocked gives -300 - 300 * -1 = 0. The change stays on the
                            // shared in-memory source bill.
                            sourcePlanEntry.set("unplanlockamt", planUnLockAmt.subtract(curEntryAmt.abs().multiply(new BigDecimal(planUnLockAmt.signum()))));
                            // Once the whole amount is placed, the last row takes the plan's local
                            // total minus the local amounts of the earlier rows, so any rounding
                            // difference lands on it. Example: a local total of 3500.00 whose
                            // first row converted to 2100.00 leaves 1400.00 for the second row.
                            if (remainAmt.compareTo(BigDecimal.ZERO) == 0) {
                                curEntryLocalAmt = planEntryPriceTaxLocalTotal.subtract(remainLocalAmt);
                                planEntry.set("planpricetaxloc", curEntryLocalAmt);
                                planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                                break;
                            } else {
                                // Not finished yet: records this row's local amount and moves on
                                // to the next source row.
                                remainLocalAmt = remainLocalAmt.add(curEntryLocalAmt);
                            }
                        }
                    }
                }
                // Replaces the original plan rows in one step, after every plan row of the bill
                // has been split; the originals are not kept.
                adjustPlanEntries.clear();
                adjustPlanEntries.addAll(newPlanEntries);
            }
        }
    }

    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        // Quotation "1" divides the amount by the rate, and any other value multiplies by it; both
        // results are rounded half-up to the given precision.
        if ("1".equals(quotation)) {
            // Example: 100 at rate 7 with precision 2 gives 14.29 when quotation is "1", and
            // 700.00 otherwise. With quotation "1", a zero rate makes BigDecimal.divide throw
            // ArithmeticException.
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }


    // 更新发票的抵扣勾选状态
    private void updateInvoiceTexDeduction(DynamicObject[] entities) {
        // Only bills with at least one invoice row are reloaded; if no bill has any, the method
        // returns before querying.
        List<Long> finApBillIds = Arrays.stream(entities)
                .filter(bill -> !bill.getDynamicObjectCollection("inventry").isEmpty())
                .map(bill -> bill.getLong("id"))
                .collect(Collectors.toList());
        if (finApBillIds.isEmpty()) {
            return;
        }
        // The reloaded copies carry only tax-deduction fields and invoice rows. These copies, not
        // the operation's bills, are changed and saved below.
        DynamicObject[] finApBills = BusinessDataServiceHelper
                .load("ap_finapbill", "istaxdeduction,inventry.invid,inventry.i_istaxdeduction,inventry.i_serialno",
                        new QFilter[]{new QFilter("id", "in", finApBillIds)});

        // Invoice ids come from the operation's in-memory bills while the compare loop walks the
        // reloaded copies; bills without invoice rows add no ids, so both sides cover the same
        // bills.
        List<Long> invoiceIds = new ArrayList<>(64);
        for (DynamicObject finApBill : entities) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                invoiceIds.add(invRow.getLong("invid"));
            }
        }
        DynamicObject[] invoiceBills = BusinessDataServiceHelper
                .load("ap_invoice", "id,istaxdeduction,serialno,invoiceno,invoicecode",
                        new QFilter[]{new QFilter("id", "in", invoiceIds)});
        // Indexes the loaded invoices by id for the row-by-row lookup.
        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoiceBills)
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

        List<DynamicObject> needUpdateInvoices = new ArrayList<>(64);
        for (DynamicObject finApBill : finApBills) {
            boolean isTaxDeduction = finApBill.getBoolean("istaxdeduction");
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow : invEntry) {
                DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                // The bill header flag wins: when an invoice disagrees, both the invoice and the
                // bill's invoice row take the header value, and the invoice is queued for update.
                if (isTaxDeduction != invoice.getBoolean("istaxdeduction")) {
                    invoice.set("istaxdeduction", isTaxDeduction);
                    needUpdateInvoices.add(invoice);
                    invRow.set("i_istaxdeduction", isTaxDeduction);
                }
            }
        }
        // Nothing is written unless at least one invoice changed. The invoices are updated first,
        // then the reloaded bills with their row flags. The kdtx service is then registered for
        // the changed invoices, and the operation result message is set to the literal shown.
        if (!needUpdateInvoices.isEmpty()) {
            SaveServiceHelper.update(needUpdateInvoices.toArray(new DynamicObject[0]));
            SaveServiceHelper.update(finApBills);
            updateTaxDeduction(needUpdateInvoices.toArray(new DynamicObject[0]));
            getOperationResult().setMessage("invoice_is_null");
        }
    }

    private void updateTaxDeduction(DynamicObject[] invoices) {
        // An empty array returns at once.
        if (ObjectUtils.isEmpty(invoices)) {
            return;
        }

        List<Object> invoiceIds = new ArrayList<>(64);
        List<Object> invNoAndCodes = new ArrayList<>(64);
        // Only invoices with a non-empty serialno take part. For each one, its id and an
        // invoiceno_invoicecode key are added at the same position in two parallel lists.
        for (DynamicObject invoice : invoices) {
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {
                invoiceIds.add(invoice.getPkValue());
                invNoAndCodes.add(invoice.getString("invoiceno") + "_" + invoice.getString("invoicecode"));
            }
        }
        logger.info("FinApBillAssignOp updateTaxDeduction invoiceIds : " + invoiceIds);
        // If no changed invoice has a serial number, no service is registered.
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return;
        }
        CommonParam param = new CommonParam();
        param.put("invoiceIds", invoiceIds);
        // A fresh global id for each call serves as the uniquekey of this registration.
        param.put("uniquekey", DB.genGlobalLongId());
        param.put("invNoAndCodes", invNoAndCodes);
        param.put("operate", "finapaudit");
        // Registers ApUpdateTaxDeductionECService under the ap_updatetaxdeduction key with the
        // invoice ids as business ids; the parameters built above go with it.
        ECServiceHelper.beginAndRegisterWithBusInfo("ap_updatetaxdeduction", null, "fi", "ap", "ApUpdateTaxDeductionECService", param, "", invoiceIds);
    }

    /**
     * 校验交易金额不为0需要结算的数据
     *
     * @param entity 单据行
     * @param orgMap 组织结算参数缓存
     * @return 是否不需结算
     */
    private boolean checkAmt4Settled(DynamicObject entity, Map<Long, Integer> orgMap) {
        // A non-zero header total means the bill needs settlement, so the method returns false
        // without reading the org parameter.
        if (BigDecimal.ZERO.compareTo(entity.getBigDecimal("pricetaxtotal")) != 0) {
            return false;
        }
        // 判断为0的是正常还是错数
        boolean isSettled = true;
        // A zero header total counts as truly zero only when every row is zero too; the org's
        // settlement parameter decides which rows are checked.
        Long orgPk = entity.getDynamicObject("org").getLong("id");
        // orgMap caches the parameter per org across the batch, so each org is looked up once.
        Integer param = orgMap.get(orgPk);
        if (ObjectUtils.isEmpty(param)) {
            param = ArApHelper.getApSettleParam(orgPk);
            orgMap.put(orgPk, param);
        }
        // Parameter 1 checks the detail rows' e_pricetaxtotal, and any other value checks the plan
        // rows' planpricetax. Example: a header of 0 with detail rows of +100 and -100 under
        // parameter 1 returns false, so the bill still goes to settlement.
        if (1 == param) {
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entries) {
                if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("e_pricetaxtotal")) != 0) {
                    isSettled = false;
                    break;
                }
            }
        } else {
            DynamicObjectCollection planEntries = entity.getDynamicObjectCollection("planentity");
            for (DynamicObject planEntry : planEntries) {
                // There is no break here, but the outcome is the same: one non-zero plan row makes
                // the result false.
                if (BigDecimal.ZERO.compareTo(planEntry.getBigDecimal("planpricetax")) != 0) {
                    isSettled = false;
                }
            }
        }
        return isSettled;
    }

    /**
     * Empty body, so the asynchronous hook of the base class leaves the bill unchanged for this
     * operation.
     */
    protected void asyncExecute(DynamicObject bill, String customParams) {

    }

    /**
     * 自动核销
     *
     * @param entities 单据
     */
    protected void autoVerify(DynamicObject[] entities) {
        // Pending sets keyed by bill id. apBillPks holds bills whose type has verification
        // enabled. apBillPksHasSour holds bills with any source type. apBillPksPurSour holds bills
        // sourced directly from im_purinbill. apBillPksOminSour holds bills sourced directly from
        // the configured outsourcing entity.
        Set<Long> apBillPks = new HashSet<>(entities.length);
        Set<Long> apBillPksHasSour = new HashSet<>(entities.length);
        Set<Long> apBillPksPurSour = new HashSet<>(entities.length);
        Set<Long> apBillPksOminSour = new HashSet<>(entities.length);
        // 启用核销的单据类型
        Set<String> verifyBillTypeNum = VerifyServiceHelper.getVerifyBillTypeNum();
        // 不启用核销的单据类型
        Set<String> excludeBillTypeNum = VerifyServiceHelper.getExcludeBillTypeNum();
        // 委外源单
        String omInbillkey = VerifyServiceHelper.getOmInBillKey();
        // 是否需要委外适配
        String oldOmInBillVerify = VerifyServiceHelper.getImominbillVerifyFlag();
        // Only bills kept by this filter go through the stages below; the ones it drops are
        // collected at the end and sent to apOminVerify.
        List<DynamicObject> finApBills = CommonVerifyServiceHelper.filterVerifyEntity(entities);

        // Lets the final step find the bills the filter dropped.
        Map<Long, DynamicObject> fiVerifyBillMap = finApBills.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        for (DynamicObject entity : finApBills) {
            String billTypeNum = entity.getString("billtypeid.number");
            String verifyStatus = entity.getString("verifystatus");
            String biztype = entity.getString("biztype.number");
            boolean isPremium = entity.getBoolean("ispremium");
            // Skips retention bills, ApFin_product_BT_S bills with business type 604 or 6041, bill
            // types in the exclude set, and bills already fully verified.
            if (isPremium
                    || ("ApFin_product_BT_S".equals(billTypeNum) && ("604".equals(biztype) || "6041".equals(biztype)))
                    || excludeBillTypeNum.contains(billTypeNum)
                    || APVerifyStatusEnum.VERIFIED.getValue().equals(verifyStatus)) {
                continue;
            }

            if (verifyBillTypeNum.contains(billTypeNum)) {
                apBillPks.add(entity.getLong("id"));
            }
            String sourceBillType = entity.getString("sourcebilltype");
            if (!StringUtils.isEmpty(sourceBillType)) {
                apBillPksHasSour.add(entity.getLong("id"));
            }

            if ("im_purinbill".equals(sourceBillType)) {
                apBillPksPurSour.add(entity.getLong("id"));
            }
            // A direct outsourcing source counts only when it matches the configured key and
            // either that key is im_mdc_ominbill with the flag "true", or the key is
            // im_mdc_omcmplinbill.
            if (omInbillkey.equals(sourceBillType) && (("im_mdc_ominbill".equals(omInbillkey) && "true".equals(oldOmInBillVerify)) || "im_mdc_omcmplinbill".equals(omInbillkey))) {
                apBillPksOminSour.add(entity.getLong("id"));
            }
        }
        logger.info("apautoverify:apBillPksHasSour-" + apBillPksHasSour);

        // Bills with a source go through direct-source matching first and upstream BOTP matching
        // after, so a bill verified against its direct source is not looked up again.
        if (apBillPksHasSour.size() > 0) {
            // 有源单的应付单
            // 采购入库直接源单回写或下推
            directSourPurVerify(apBillPksPurSour, entities);
            // Removed from both pending sets, so later stages skip bills just verified through
            // their direct im_purinbill source.
            apBillPks.removeAll(apBillPksPurSour);
            apBillPksHasSour.removeAll(apBillPksPurSour);
            // 委外入库直接源单回写或下推
            directSourOminVerify(apBillPksOminSour, entities, omInbillkey);
            apBillPks.removeAll(apBillPksOminSour);
            apBillPksHasSour.removeAll(apBillPksOminSour);

            // Bills that have a source but no direct inbound source of either kind are traced to
            // their nearest upstream im_purinbill through BOTP.
            if (apBillPksHasSour.size() > 0) {
                // 查询采购入库源单
                Map<Long, List<Long>> purinSrcMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", "im_purinbill", apBillPksHasSour.toArray(new Long[0]));
                Set<Long> indirectSrcPurIds = new HashSet<>(16);
                Set<Long> logisticBillIds = new HashSet<>(16);
                for (Map.Entry<Long, List<Long>> entry : purinSrcMap.entrySet()) {
                    indirectSrcPurIds.addAll(entry.getValue());
                }
                if (indirectSrcPurIds.size() > 0) {
                    // Finds which of those upstream bills have at least one entry flagged
                    // logisticsbill.
                    DynamicObjectCollection logisticBills = QueryServiceHelper.query("im_purinbill", "id", new QFilter[]{new QFilter("id", "in", indirectSrcPurIds), new QFilter("billentry.logisticsbill", "=", Boolean.TRUE)});
                    for (DynamicObject purBill : logisticBills) {
                        logisticBillIds.add(purBill.getLong("id"));
                    }
                }

                if (purinSrcMap.size() > 0) {
                    // key：应付单id，value：上游采购入库单id
                    logger.info("apautoverify:purinSrcMap-" + purinSrcMap);
                    Set<Long> apBillIds = new HashSet<>(purinSrcMap.size());
                    Set<Long> purInBillIds = new HashSet<>(apBillIds.size());
                    Set<Map.Entry<Long, List<Long>>> entrySet = purinSrcMap.entrySet();
                    for (Map.Entry<Long, List<Long>> entry : entrySet) {
                        // A bill is kept only when none of its upstream inbound bills is flagged.
                        // Example: bill 1 linked to inbound bills 10 and 11, with 11 flagged, is
                        // not verified here and stays pending for the later receipt-bill stage.
                        boolean partVerify = true;
                        List<Long> purBillIds = entry.getValue();
                        for (Long purId : purBillIds) {
                            if (logisticBillIds.contains(purId)) {
                                partVerify = false;
                                break;
                            }
                        }
                        if (partVerify) {
                            apBillIds.add(entry.getKey());
                            purInBillIds.addAll(entry.getValue());
                        }
                    }
                    // Matching is limited to BOTP links, and only the kept ap bills and their
                    // upstream bills are passed in.
                    SettleSchemeVO scheme = new SettleSchemeVO();
                    scheme.setOnlyByBotp(true);
                    IAutoVerifyService verifyService = new ApPurAutoVerifyService("im_purinbill", purInBillIds);
                    doAutoVerify("im_purinbill", purInBillIds, apBillIds, scheme, verifyService);
                    apBillPks.removeAll(apBillIds);
                    // Verified bills leave both pending sets, so the later stages do not see them
                    // again.
                    apBillPksHasSour.removeAll(apBillIds);
                }
            }

            // The upstream outsourcing match uses the same enable rule as the direct one.
            if ((apBillPksHasSour.size() > 0) && ((("im_mdc_ominbill".equals(omInbillkey) && "true".equals(oldOmInBillVerify)) || "im_mdc_omcmplinbill".equals(omInbillkey)))) {
                Map<Long, List<Long>> ominSrcMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", omInbillkey, apBillPksHasSour.toArray(new Long[0]));
                if (ominSrcMap != null && ominSrcMap.size() > 0) {
                    Set<Long> apBillIds = new HashSet<>(ominSrcMap.size());
                    Set<Long> ominBillIds = new HashSet<>(apBillIds.size());
                    Set<Map.Entry<Long, List<Long>>> entrySet = ominSrcMap.entrySet();
                    for (Map.Entry<Long, List<Long>> entry : entrySet) {
                        apBillIds.add(entry.getKey());
                        ominBillIds.addAll(entry.getValue());
                    }
                    SettleSchemeVO scheme = new SettleSchemeVO();
                    scheme.setOnlyByBotp(true);
                    IAutoVerifyService verifyService = new ApOminAutoVerifyService(omInbillkey, ominBillIds);
                    doAutoVerify(omInbillkey, ominBillIds, apBillIds, scheme, verifyService);
                    apBillPks.removeAll(apBillIds);
                    apBillPksHasSour.removeAll(apBillIds);
                }
            }
        }
        // Enabled-type bills still pending are matched to im_purinbill through shared core bill
        // numbers. This stage removes no ids, so the outsourcing core-bill stage below sees the
        // same set.
        if (apBillPks.size() > 0) {
            List<DynamicObject> purCoreVerifyBills = new ArrayList<>(apBillPks.size());
            for (DynamicObject entity : entities) {
                long pk = entity.getLong("id");
                if (apBillPks.contains(pk)) {
                    purCoreVerifyBills.add(entity);
                }
            }
            // 通过核心单据号核销采购入库单
            Set<Long> purInBillIds = VerifyServiceHelper.getMainBillIdsByCoreBill("im_purinbill", purCoreVerifyBills.toArray(new DynamicObject[0]));
            if (purInBillIds != null && purInBillIds.size() > 0) {
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setOnlyByCoreBill(true);
                IAutoVerifyService verifyService = new ApPurAutoVerifyService("im_purinbill", purInBillIds);
                doAutoVerify("im_purinbill", purInBillIds, apBillPks, scheme, verifyService);
            }
        }
        // Runs only for the im_mdc_ominbill key with the flag "true". A bill qualifies only when
        // its first detail row's corebilltype is pm_om_purorderbill.
        if ((apBillPks.size() > 0) && ("im_mdc_ominbill".equals(omInbillkey)) && "true".equals(oldOmInBillVerify)) {
            List<DynamicObject> ominCoreVerifyBills = new ArrayList<>(apBillPks.size());
            for (DynamicObject entity : entities) {
                long pk = entity.getLong("id");
                DynamicObject entry = entity.getDynamicObjectCollection("detailentry").get(0);
                if (apBillPks.contains(pk) && "pm_om_purorderbill".equals(entry.getString("corebilltype"))) {
                    ominCoreVerifyBills.add(entity);
                }
            }
            if (ominCoreVerifyBills.size() > 0) {
                // 通过核心单据号核销入库单或者采购入库单
                Set<Long> omInBillIds = VerifyServiceHelper.getMainBillIdsByCoreBill(omInbillkey, ominCoreVerifyBills.toArray(new DynamicObject[0]));
                if (omInBillIds != null && omInBillIds.size() > 0) {
                    SettleSchemeVO scheme = new SettleSchemeVO();
                    scheme.setOnlyByCoreBill(true);
                    IAutoVerifyService verifyService = new ApOminAutoVerifyService(omInbillkey, omInBillIds);
                    doAutoVerify(omInbillkey, omInBillIds, apBillPks, scheme, verifyService);
                }
            }
        }
        // Bills still pending with a source are traced to upstream im_purreceivebill. The ones
        // that also have an upstream im_ospurinbill are removed from the ap side before
        // verification.
        if (apBillPksHasSour.size() > 0) {
            Map<Long, List<Long>> purrecSrcMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", "im_purreceivebill", apBillPksHasSour.toArray(new Long[0]));
            if (purrecSrcMap != null && purrecSrcMap.size() > 0) {
                Set<Long> apBillIds = new HashSet<>(purrecSrcMap.size());
                Set<Long> purrecBillIds = new HashSet<>(apBillIds.size());
                Set<Map.Entry<Long, List<Long>>> entrySet = purrecSrcMap.entrySet();
                for (Map.Entry<Long, List<Long>> entry : entrySet) {
                    apBillIds.add(entry.getKey());
                    purrecBillIds.addAll(entry.getValue());
                }
                Map<Long, List<Long>> purrectrgMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", "im_ospurinbill", apBillIds.toArray(new Long[0]));
                Set<Long> hadSrcOsPurBillIds = new HashSet<>(16);
                // The keys of this map are ap bill ids, so the set holds the ap bills that have an
                // im_ospurinbill upstream.
                for (Map.Entry<Long, List<Long>> entry : purrectrgMap.entrySet()) {
                    hadSrcOsPurBillIds.add(entry.getKey());
                }
                Iterator<Long> iterator = apBillIds.iterator();
                while (iterator.hasNext()) {
                    if (hadSrcOsPurBillIds.contains(iterator.next())) {
                        iterator.remove();
                    }
                }
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setOnlyByBotp(true);
                IAutoVerifyService verifyService = new ApPurRecedAutoVerifyService("im_purreceivebill", purrecBillIds);
                doAutoVerify("im_purreceivebill", purrecBillIds, apBillIds, scheme, verifyService);
                // Removed from both sets after receipt-bill verification; this is the last stage
                // that reads them.
                apBillPks.removeAll(apBillIds);
                apBillPksHasSour.removeAll(apBillIds);
            }
        }
        // Bills that filterVerifyEntity dropped, found by their absence from the map, form the
        // batch for the outsourcing-only path.
        List<DynamicObject> apOmBills = new ArrayList<>(2);
        for (DynamicObject bill : entities) {
            Long billId = bill.getLong("id");
            if (fiVerifyBillMap.get(billId) == null) {
                apOmBills.add(bill);
            }
        }
        apOminVerify(apOmBills.toArray(new DynamicObject[0]));
    }

    private void apOminVerify(DynamicObject[] entities) {
        // An empty batch returns before any configuration is read.
        if (entities.length == 0) {
            return;
        }
        //启用核销单据类型
        String omInbillkey = VerifyServiceHelper.getOmInBillKey();
        Set<String> verifyBillTypeNum = VerifyServiceHelper.getVerifyBillTypeNum();
        Set<String> excludeBillTypeNum = VerifyServiceHelper.getExcludeBillTypeNum();
        Set<Long> apBillPks = new HashSet<>(entities.length);
        Set<Long> apBillPksHasSour = new HashSet<>(entities.length);
        Set<Long> apBillPksOminSour = new HashSet<>(entities.length);
        List<DynamicObject> finBills = null;
        // With the im_mdc_ominbill key, the whole path needs the flag "true" and then uses every
        // bill unfiltered. With any other key, the bills go through the common verify filter
        // again.
        if ("im_mdc_ominbill".equals(omInbillkey)) {
            String oldOmInBillVerify = VerifyServiceHelper.getImominbillVerifyFlag();
            if (!"true".equals(oldOmInBillVerify)) {
                return;
            }
            finBills = Arrays.stream(entities).collect(Collectors.toList());
        } else {
            finBills = CommonVerifyServiceHelper.filterVerifyEntity(entities);
        }
        // Same skip rules as in autoVerify, except that retention bills are not skipped here and a
        // direct outsourcing source only needs to match the key.
        for (DynamicObject entity : finBills) {
            String billTypeNum = entity.getString("billtypeid.number");
            String verifyStatus = entity.getString("verifystatus");
            String biztype = entity.getString("biztype.number");
            if (("ApFin_product_BT_S".equals(billTypeNum) && ("604".equals(biztype) || "6041".equals(biztype)))
                    || excludeBillTypeNum.contains(billTypeNum)
                    || APVerifyStatusEnum.VERIFIED.getValue().equals(verifyStatus)) {
                continue;
            }
            if (verifyBillTypeNum.contains(billTypeNum)) {
                apBillPks.add(entity.getLong("id"));
            }
            String sourceBillType = entity.getString("sourcebilltype");
            if (!StringUtils.isEmpty(sourceBillType)) {
                apBillPksHasSour.add(entity.getLong("id"));
            }
            if (omInbillkey.equals(sourceBillType)) {
                apBillPksOminSour.add(entity.getLong("id"));
            }
        }

        // Direct outsourcing sources are verified first and then removed from the pending sets.
        if (apBillPksOminSour.size() > 0) {
            directSourOminVerify(apBillPksOminSour, entities, omInbillkey);
            apBillPks.removeAll(apBillPksOminSour);
            apBillPksHasSour.removeAll(apBillPksOminSour);
        }

        if (apBillPksHasSour.size() > 0) {
            // Remaining bills with a source are matched to their nearest upstream outsourcing
            // bills through BOTP.
            Map<Long, List<Long>> ominSrcMap = BOTPHelper.loadNearUpBillIds("ap_finapbill", omInbillkey, apBillPksHasSour.toArray(new Long[0]));
            if (ominSrcMap.size() > 0) {
                Set<Long> apBillIds = new HashSet<>(ominSrcMap.size());
                Set<Long> ominBillIds = new HashSet<>(ominSrcMap.size());
                Set<Map.Entry<Long, List<Long>>> entrySet = ominSrcMap.entrySet();
                for (Map.Entry<Long, List<Long>> entry : entrySet) {
                    apBillIds.add(entry.getKey());
                    ominBillIds.addAll(entry.getValue());
                }
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setOnlyByBotp(true);
                IAutoVerifyService verifyService = new ApOminAutoVerifyService(omInbillkey, ominBillIds);
                doAutoVerify(omInbillkey, ominBillIds, apBillIds, scheme, verifyService);
                apBillPks.removeAll(apBillIds);
            }
        }

        // Core-bill matching of what is left runs only for the im_mdc_ominbill key; with any other
        // key, leftover bills get no further matching here.
        if (apBillPks.size() > 0) {
            logger.info("剩余的单据编号为：" + apBillPks);
            if (("im_mdc_ominbill".equals(omInbillkey))) {
                List<DynamicObject> ominCoreVerifyBills = new ArrayList<>(apBillPks.size());
                for (DynamicObject entity : finBills) {
                    long pk = entity.getLong("id");
                    DynamicObject entry = entity.getDynamicObjectCollection("detailentry").get(0);
                    if (apBillPks.contains(pk) && "pm_om_purorderbill".equals(entry.getString("corebilltype"))) {
                        ominCoreVerifyBills.add(entity);
                    }
                }
                if (ominCoreVerifyBills.size() > 0) {
                    // 通过核心单据号核销入库单或者采购入库单
                    Set<Long> omInBillIds = VerifyServiceHelper.getMainBillIdsByCoreBill(omInbillkey, ominCoreVerifyBills.toArray(new DynamicObject[0]));
                    if (omInBillIds != null && omInBillIds.size() > 0) {
                        logger.info("委外核心单据号核销委外单据id为：" + omInBillIds);
                        SettleSchemeVO scheme = new SettleSchemeVO();
                        scheme.setOnlyByCoreBill(true);
                        IAutoVerifyService verifyService = new ApOminAutoVerifyService(omInbillkey, omInBillIds);
                        doAutoVerify(omInbillkey, omInBillIds, apBillPks, scheme, verifyService);
                    }
                }
            }
        }
    }

    /**
     * 自动结算
     *
     * @param entities 单据
     */
    private void autoSettle(DynamicObject[] entities) {
        // 付款类
        List<DynamicObject> needApPaySettleBills = new ArrayList<>(entities.length);
        // 调整单
        List<DynamicObject> needApAdjustSettleBills = new ArrayList<>(1);
        // 转付类
        List<DynamicObject> needApTransPaySettleBills = new ArrayList<>(1);
        // 质保金
        List<DynamicObject> needApPremSettleBills = new ArrayList<>(1);
        // 更新结算状态类
        List<DynamicObject> needUpdateSettleStatusZeroBills = new ArrayList<>(entities.length);

        // Caches the org settlement parameter for checkAmt4Settled across this batch.
        Map<Long, Integer> orgMap = new HashMap<>(4);
        for (DynamicObject entity : entities) {
            // A zero-amount bill goes only to the zero list. Otherwise a non-adjustment bill goes
            // to the pay list and an adjustment bill to the adjustment list. The transfer-pay and
            // retention flags also add the bill to those lists, so one bill can be in two lists.
            if (checkAmt4Settled(entity, orgMap)) {
                needUpdateSettleStatusZeroBills.add(entity);
            } else {
                if (!entity.getBoolean("isadjust")) {
                    needApPaySettleBills.add(entity);
                }
                if (entity.getBoolean("isadjust")) {
                    needApAdjustSettleBills.add(entity);
                }
                if (entity.getBoolean("istanspay")) {
                    needApTransPaySettleBills.add(entity);
                }
                if (entity.getBoolean("ispremium")) {
                    needApPremSettleBills.add(entity);
                }
            }
        }

        // 金额为零的单据直接置为已结算
        if (!needUpdateSettleStatusZeroBills.isEmpty()) {
            // These bills are set to settled and saved in one call, and they take part in no other
            // settlement path.
            for (DynamicObject zeroBill : needUpdateSettleStatusZeroBills) {
                // 结算状态为已结算/结算金额为零
                zeroBill.set("settlestatus", APSettleStatusEnum.SETTLED.getValue());
            }
            // 更新结算状态为零的应付单
            SaveServiceHelper.save(needUpdateSettleStatusZeroBills.toArray(new DynamicObject[0]));
        }

        // 调整单根据源单是否参与结算
        if (!needApAdjustSettleBills.isEmpty()) {
            ApAdjustAutoSettleService apAdjustAutoSettleService = new ApAdjustAutoSettleService();
            for (DynamicObject adjustBill : needApAdjustSettleBills) {
                // Only adjustment bills sourced from ap_finapbill are settled; other source types
                // are passed over.
                String sourceBilltype = adjustBill.getString("sourcebilltype");
                if ("ap_finapbill".equals(sourceBilltype)) {
                    // 应付单
                    DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(adjustBill.getLong("sourcebillid"), "ap_finapbill");
                    // 原价税合计
                    BigDecimal sourcebillAmout = sourceBill.getBigDecimal("pricetaxtotal");
                    DynamicObjectCollection detailentrys = sourceBill.getDynamicObjectCollection("detailentry");
                    // 源单已锁定金额
                    BigDecimal lockedamt = BigDecimal.ZERO;
                    for (DynamicObject detailentry : detailentrys) {
                        lockedamt = lockedamt.add(detailentry.getBigDecimal("lockedamt"));
                    }
                    // 调整单价税合计
                    BigDecimal adjustAmout = adjustBill.getBigDecimal("pricetaxtotal").abs();
                    // Sums the source's detail lockedamt and settles only when the source total
                    // covers locked plus the adjustment's magnitude. Example: source 1000, locked
                    // 200, adjustment -500 gives 1000 >= 700, so it settles; with 600 locked it
                    // needs 1100 and is skipped.
                    if (sourcebillAmout.compareTo(lockedamt.add(adjustAmout)) >= 0) {
                        apAdjustAutoSettleService.autoSettle(adjustBill, false);
                    }
                }
            }
        }

        // 转付自动结算
        if (!needApTransPaySettleBills.isEmpty()) {
            // Each transfer-pay bill is settled separately through one shared service instance.
            TranspayAutoSettleService transpayAutoSettleService = new TranspayAutoSettleService();
            for (DynamicObject transferBill : needApTransPaySettleBills) {
                transpayAutoSettleService.autoSettle(transferBill, false);
            }
        }

        // 质保金自动结算
        if (!needApPremSettleBills.isEmpty()) {
            // Each retention bill is settled separately through one shared service instance.
            PremAutoSettleService premAutoSettleService = new PremAutoSettleService();
            for (DynamicObject premBill : needApPremSettleBills) {
                premAutoSettleService.autoSettle(premBill, false);
            }
        }

        // 非未结算的单据，审核已提交的结算记录
        if (!needApPaySettleBills.isEmpty()) {
            // For bills already past unsettle, settle records with billstatus B, relation
            // APPAYSETTLE and this bill as main bill are audited instead of being settled again.
            List<DynamicObject> settledBills = needApPaySettleBills.stream()
                    .filter(bill -> !"unsettle".equals(bill.getString("settlestatus")))
                    .collect(Collectors.toList());
            if (settledBills.size() > 0) {
                List<Long> entityIds = settledBills.stream().map(entity -> entity.getLong("id"))
                        .collect(Collectors.toList());
                QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.APPAYSETTLE.getValue());
                filter.and("mainbillid", "in", entityIds);
                filter.and("billstatus", "=", "B");
                List<Object> submitSettleRecordIds = QueryServiceHelper.queryPrimaryKeys("ap_settlerecord", filter.toArray(), "",
                        -1);
                DynamicObject[] submitSettleRecords = BusinessDataServiceHelper.load(submitSettleRecordIds.toArray(new Object[0]),
                        EntityMetadataCache.getDataEntityType("ap_settlerecord"));
                if (submitSettleRecords.length > 0) {
                    SettleRecordOpHelper.sumbitStatusSettleRecordAudit(Arrays.asList(submitSettleRecords), "ap_settlerecord");
                }
            }
        }

        //常规单据自动结算
        if (!needApPaySettleBills.isEmpty()) {
            // Only bills still unsettle are candidates for new settlement. Each one needs prepaid
            // rows or a detail row with a core bill number, and it may qualify both ways.
            List<DynamicObject> needSettleBills = needApPaySettleBills.stream()
                    .filter(bill -> "unsettle".equals(bill.getString("settlestatus")))
                    .collect(Collectors.toList());
            if (!needSettleBills.isEmpty()) {
                ApSettleRecordService apSettleRecordService = new ApSettleRecordService();
                List<DynamicObject> needSettleBillList = new ArrayList<>(needSettleBills.size());
                List<DynamicObject> settleByPreEntryBillList = new ArrayList<>(needSettleBills.size());
                List<DynamicObject> settleByCoreBillBillList = new ArrayList<>(needSettleBills.size());
                for (DynamicObject apPaySettleBill : needSettleBills) {
                    DynamicObjectCollection preEntries = apPaySettleBill.getDynamicObjectCollection("preentry");
                    boolean isNeedSettle = false;
                    if (!ObjectUtils.isEmpty(preEntries)) {
                        settleByPreEntryBillList.add(apPaySettleBill);
                        isNeedSettle = true;
                    }
                    DynamicObjectCollection detailEntries = apPaySettleBill.getDynamicObjectCollection("detailentry");
                    for (DynamicObject detailEntry : detailEntries) {
                        String corebillno = detailEntry.getString("corebillno");
                        if (StringUtils.isNotEmpty(corebillno)) {
                            settleByCoreBillBillList.add(apPaySettleBill);
                            isNeedSettle = true;
                            break;
                        }
                    }
                    if (isNeedSettle) {
                        // needSettleBillList is the union of both lists, with each bill added
                        // once.
                        needSettleBillList.add(apPaySettleBill);
                    }
                }

                //处理质保金占用
                if (!needSettleBillList.isEmpty()) {
                    // For candidates with a non-zero premiumamt, the bills are reloaded with the
                    // lock write-back fields, the amount is occupied and saved before any
                    // settlement below, and the same amount is released afterwards.
                    List<Long> existHasPremiumBillIds = new ArrayList<>(8);
                    for (DynamicObject finApBill : needSettleBillList) {
                        BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                        if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                            existHasPremiumBillIds.add(finApBill.getLong("id"));
                        }
                    }
                    if (existHasPremiumBillIds.size() > 0) {
                        DynamicObject[] existHasPremiumBills = BusinessDataServiceHelper.load("ap_finapbill",
                                String.join(",", FinApBillHandleHelper.getLockWBSelector()),
                                new QFilter[]{new QFilter("id", "in", existHasPremiumBillIds)});
                        for (DynamicObject finApBill : existHasPremiumBills) {
                            BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                            FinApExitPremiumWBServiceHelper.occupy(finApBill, disposeAmount);
                        }
                        SaveServiceHelper.save(existHasPremiumBills);
                    }
                }

                // 按预付分录结算
                if (!settleByPreEntryBillList.isEmpty()) {
                    // Each prepaid row is settled on its own. Rows with a zero y_settleamt are
                    // skipped, and a y_billtype of cas_paybill decides between a pay bill and a
                    // paid bill.
                    for (DynamicObject billWithPre : settleByPreEntryBillList) {
                        long mainId = billWithPre.getLong("id");
                        long mainOrgId = billWithPre.getLong("org.id");
                        String billno = billWithPre.getString("billno");
                        DynamicObjectCollection preEntry = billWithPre.getDynamicObjectCollection("preentry");
                        for (DynamicObject preRow : preEntry) {
                            long asstId = preRow.getLong("y_billid");
                            String asstBillno = preRow.getString("y_billno");
                            BigDecimal settleAmt = preRow.getBigDecimal("y_settleamt");
                            if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            doSettleByPreEntry(mainOrgId, billno, mainId, asstBillno, asstId, settleAmt, "cas_paybill".equals(preRow.getString("y_billtype")));
                        }
                    }
                }

                // 按核心单据结算
                if (!settleByCoreBillBillList.isEmpty()) {
                    // Bills flagged isperiod are left out of core-bill settlement, and the id set
                    // is built after this filter.
                    settleByCoreBillBillList = settleByCoreBillBillList.stream().filter(bill -> !bill.getBoolean("isperiod")).collect(Collectors.toList());
                    Set<Long> apBillIds = settleByCoreBillBillList.stream().map(apBill -> apBill.getLong("id")).collect(Collectors.toSet());

                    // Paid bills and pay bills sharing core bill numbers are settled in two
                    // separate calls, paid bills first; the second call names no asst entity.
                    Set<Long> paidBillIds = SettleServiceHelper.getPaidBillIdsByCoreBill(settleByCoreBillBillList.toArray(new DynamicObject[0]));
                    if (!paidBillIds.isEmpty()) {
                        SettleParam settleParam = new SettleParam();
                        settleParam.setMainBillIds(apBillIds).setAsstBillIds(paidBillIds).setAsstEntity("ap_paidbill").setOnlyByCoreBill(true).setMainOp(true);
                        apSettleRecordService.apPaySettle(settleParam);
                    }
                    Set<Long> payBillIds = SettleServiceHelper.getPayBillIdsByCoreBill(settleByCoreBillBillList.toArray(new DynamicObject[0]));
                    if (!payBillIds.isEmpty()) {
                        SettleParam settleParam = new SettleParam();
                        settleParam.setMainBillIds(apBillIds).setAsstBillIds(payBillIds).setOnlyByCoreBill(true).setMainOp(true);
                        apSettleRecordService.apPaySettle(settleParam);
                    }
                }
                // 结算完成后释放质保金占用
                if (!needSettleBillList.isEmpty()) {
                    // The release mirrors the occupation above and reloads the same bills, so the
                    // released amount is applied to their stored state after settlement.
                    List<Long> existHasPremiumBillIds = new ArrayList<>(8);
                    for (DynamicObject finApBill : needSettleBillList) {
                        BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                        if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                            existHasPremiumBillIds.add(finApBill.getLong("id"));
                        }
                    }
                    if (existHasPremiumBillIds.size() > 0) {
                        DynamicObject[] existHasPremiumBills = BusinessDataServiceHelper.load("ap_finapbill",
                                String.join(",", FinApBillHandleHelper.getLockWBSelector()),
                                new QFilter[]{new QFilter("id", "in", existHasPremiumBillIds)});
                        for (DynamicObject finApBill : existHasPremiumBills) {
                            BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                            FinApExitPremiumWBServiceHelper.release(finApBill, disposeAmount);
                        }
                        SaveServiceHelper.save(existHasPremiumBills);
                    }
                }
            }
        }
    }

    /**
     * Per-instance cache of the hihn_finapbill_check parameter by org; it lasts as long as this
     * plugin instance.
     */
    @Deprecated
    private final Map<Long, Boolean> checkAutoSettleMap = new HashMap<>();

    @Deprecated
    private boolean isCheckAutoSettle(long orgId) {
        Boolean checkAutoSettle = checkAutoSettleMap.get(orgId);
        if (checkAutoSettle == null) {
            checkAutoSettle = (Boolean) SystemParameterHelper.getAPAppParameter(orgId, "hihn_finapbill_check");
            // A missing parameter counts as true, and that default is cached as well.
            checkAutoSettle = (checkAutoSettle == null) ? Boolean.TRUE : checkAutoSettle;
            checkAutoSettleMap.put(orgId, checkAutoSettle);
        }
        return checkAutoSettle;
    }

    /**
     * 准备属性事件
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field the steps above read from the operation's bills is requested here, on the
        // header and on the detail, plan, prepaid and invoice rows. A step that starts reading
        // another field needs it added here. The set removes the repeated iswrittenoff.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        Set<String> lst = new HashSet<>(50);
        lst.add("org");
        lst.add("billno");
        lst.add("bizdate");
        lst.add("duedate");
        lst.add("asstacttype");
        lst.add("asstactname");
        lst.add("billtypeid");
        lst.add("amount");
        lst.add("pricetaxtotal");
        lst.add("currency");
        lst.add("isadjust");
        lst.add("pricetax");
        lst.add("material");
        lst.add("unsettleamt");
        lst.add("settledamt");
        lst.add("corebillno");
        lst.add("corebillentryseq");
        lst.add("payproperty");
        lst.add("payproperty.isbasedonamt");
        lst.add("asstact");
        lst.add("verifystatus");
        lst.add("settlestatus");
        lst.add("expenseitem");
        lst.add("measureunit");
        lst.add("e_unverifyamount");
        lst.add("verifyamount");
        lst.add("quantity");
        lst.add("unverifyquantity");
        lst.add("verifyquantity");
        lst.add("e_sourcebillentryid");
        lst.add("sourcebilltype");
        lst.add("sourcebillid");
        lst.add("istanspay");
        lst.add("iswrittenoff");
        lst.add("corebillid");
        lst.add("corebillentryid");
        lst.add("e_pricetaxtotal");
        lst.add("e_pricetaxtotalbase");
        lst.add("ispresent");
        lst.add("price");
        lst.add("actprice");
        lst.add("actpricetax");
        lst.add("exchangerate");
        lst.add("basecurrency");
        lst.add("paycond");
        lst.add("unsettleamount");
        lst.add("e_baseunit");
        lst.add("e_unitconvertrate");
        lst.add("e_baseunitqty");
        lst.add("e_prepayrate");
        lst.add("e_isallverify");
        lst.add("unlockamt");
        lst.add("lockedamt");
        lst.add("e_materialversion");
        lst.add("spectype");
        lst.add("e_assistantattr");
        lst.add("configuredcode");
        lst.add("tracknumber");
        lst.add("isperiod");
        lst.add("planduedate");
        lst.add("planpricetax");
        lst.add("plansettledamt");
        lst.add("unplansettleamt");
        lst.add("unplanlockamt");
        lst.add("planlockedamt");
        lst.add("e_amount");
        lst.add("e_amountbase");
        lst.add("e_tax");
        lst.add("e_sourcebillid");
        lst.add("ispremium");
        lst.add("premiumamt");
        lst.add("premiumrate");
        lst.add("corebilltype");
        lst.add("bookdate");
        lst.add("istaxdeduction");
        lst.add("preentry.seq");
        lst.add("y_billid");
        lst.add("y_billtype");
        lst.add("y_settleamt");
        lst.add("y_billno");
        lst.add("quotation");
        lst.add("e_conbillentity");
        lst.add("e_conbillid");
        lst.add("e_conbillentryid");
        lst.add("biztype");
        lst.add("receivingsupplierid");
        lst.add("inventry");
        lst.add("i_billno");
        lst.add("i_serialno");
        lst.add("invid");
        lst.add("e_prepaid");
        lst.add("detailentry.linetype");
        lst.add("iswrittenoff");
        lst.add("hadwrittenoff");
        lst.add("detailentry.seq");
        // Adds the selector fields defined by FinApBillHandleHelper on top of the list above.
        lst.addAll(FinApBillHandleHelper.getSelector());
        fieldKeys.addAll(lst);
    }

    /*
     * 采购入库直接源单核销（回写或下推）
     */
    private void directSourPurVerify(Set<Long> apBillPksPurSour, DynamicObject[] entities) {
        logger.info("apautoverify:apBillPksPurSour-"+apBillPksPurSour);
        // A null or empty set does nothing.
        if (apBillPksPurSour != null && apBillPksPurSour.size() > 0) {
            Set<Long> purInBillIds = new HashSet<>(apBillPksPurSour.size());
            for (DynamicObject entity : entities) {
                long pk = entity.getLong("id");
                if (apBillPksPurSour.contains(pk)) {
                    // Collects the source id of every detail row of the selected bills as the
                    // im_purinbill side of verification.
                    DynamicObjectCollection entries = entity.getDynamicObjectCollection("detailentry");
                    for (DynamicObject entry : entries) {
                        String sourcebillId = entry.getString("e_sourcebillid");
                        if (StringUtils.isNotEmpty(sourcebillId)) {
                            // e_sourcebillid is read as text and parsed; text that is not a number
                            // makes Long.parseLong throw NumberFormatException.
                            purInBillIds.add(Long.parseLong(sourcebillId));
                        }
                    }
                }
            }
            // Matching is restricted to BOTP links between these inbound bills and the selected ap
            // bills.
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setOnlyByBotp(true);
            IAutoVerifyService verifyService = new ApPurAutoVerifyService("im_purinbill", purInBillIds);
            doAutoVerify("im_purinbill", purInBillIds, apBillPksPurSour, scheme, verifyService);
        }
    }

    /**
     * 委外直接源单核销（回写或下推）
     */
    private void directSourOminVerify(Set<Long> apBillPksOminSour, DynamicObject[] entities, String entityKey) {
        logger.info("apautoverify:apBillPksOminSour-"+apBillPksOminSour);
        if (apBillPksOminSour != null && apBillPksOminSour.size() > 0) {
            Set<Long> omInBillIds = new HashSet<>(apBillPksOminSour.size());
            for (DynamicObject entity : entities) {
                long pk = entity.getLong("id");
                if (apBillPksOminSour.contains(pk)) {
                    DynamicObjectCollection entries = entity.getDynamicObjectCollection("detailentry");
                    for (DynamicObject entry : entries) {
                        String sourcebillId = entry.getString("e_sourcebillid");
                        if (StringUtils.isNotEmpty(sourcebillId)) {
                            omInBillIds.add(Long.parseLong(sourcebillId));
                        }
                    }
                }
            }
            // Same as directSourPurVerify, except that the upstream entity is the given
            // outsourcing key and ApOminAutoVerifyService does the matching.
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setOnlyByBotp(true);
            IAutoVerifyService verifyService = new ApOminAutoVerifyService(entityKey, omInBillIds);
            doAutoVerify(entityKey, omInBillIds, apBillPksOminSour, scheme, verifyService);
        }
    }

    /**
     * 执行自动核销
     */
    private void doAutoVerify(String mainEntity, Set<Long> mainIds, Set<Long> asstIds, SettleSchemeVO scheme, IAutoVerifyService verifyService) {
        // mainIds are the upstream bills and asstIds the ap bills. Mutual-exclusion control is
        // taken in the transaction for both sides, upstream ids under mainEntity and ap bill ids
        // under ap_finapbill, before any verification starts.
        CommonVerifyServiceHelper.verifyAddMutexCtrlInTX(mainIds, mainEntity, asstIds, "ap_finapbill", true);
        verifyService.autoVerify(mainIds, asstIds, scheme);
    }

    private void doSettleByPreEntry(long mainOrgId, String mainBillno, long mainId, String asstBillno, long asstId, BigDecimal asstSettleAmt, boolean isPay) {
        // Locks the prepaid bill first and loads it afterwards, so the unsettled-amount check
        // below runs after the lock is taken; settlement later runs with notNeedLock set.
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(new HashSet<>(Collections.singletonList(asstId)), isPay ? "cas_paybill" : "ap_paidbill", true);
        DynamicObject[] assts;
        QFilter idFilter = new QFilter("id", "=", asstId);
        if (isPay) {
            assts = PayBillHandleHelper.loadPay(new QFilter[]{idFilter});
        } else {
            assts = PayBillHandleHelper.loadPaid(new QFilter[]{idFilter});
        }
        // A prepaid bill that cannot be loaded stops the audit with a message naming both bill
        // numbers.
        if (ObjectUtils.isEmpty(assts)) {
            throw new KDBizException(ResManager.loadKDString(String.format("财务应付单%1$s没有可参与结算的预付款单%2$s，请检查。", mainBillno, asstBillno),
                    "FinanceApBillAuditOp_1", "fi-ap-opplugin", new Object[0]));
        }
        for (DynamicObject asst : assts) {
            BigDecimal unsettleAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            // For pay bills, only rows whose settlement org equals the ap bill's org count; for
            // paid bills, every row counts.
            for (DynamicObject row : entry) {
                if (isPay) {
                    long orgId = row.getLong("settleorg.id");
                    if (orgId != mainOrgId) {
                        continue;
                    }
                }
                unsettleAmt = unsettleAmt.add(row.getBigDecimal("e_unsettledamt"));
            }
            // Compares magnitudes. Example: a pay bill with 300 unsettled for the ap bill's org
            // and 500 for another org, settling 400: 300 < 400, so this throws.
            if (unsettleAmt.abs().compareTo(asstSettleAmt.abs()) < 0) {
                throw new KDBizException(ResManager.loadKDString(String.format("财务应付单%1$s关联的预付款单%2$s未结算金额不足，请修改。", mainBillno, asstBillno),
                        "FinanceApBillAuditOp_0", "fi-ap-opplugin", new Object[]{asst.getString("billno")}));
            }
        }

        ISettleService settleService = ArApServiceAPIFactory.getSettleService(ServiceNameEnum.APPAYSETTLE.getValue());
        // Automatic settlement by header, with one main detail for the ap bill and one asst detail
        // for the prepaid bill, both for the same amount.
        AssignSettleParam param = new AssignSettleParam(mainOrgId, SettleTypeEnum.AUTO.getValue(), SettleDetailTypeEnum.BYHEAD.getValue());
        param.setMainEntity("ap_finapbill");
        param.getMainDetailParamList().add(new SettleDetailParam(mainId, asstSettleAmt));
        param.setAsstEntity(isPay ? "cas_paybill" : "ap_paidbill");
        param.getAsstDetailParamList().add(new SettleDetailParam(asstId, asstSettleAmt));
        // The lock is already held from the start of this method.
        param.setNotNeedLock(true);

        settleService.assignSettle(param);
    }

    /**
     * 更新单据体计量单位折算系数
     *
     * @param finBills
     */
    private void updateUnitCoefficient(DynamicObject[] finBills) {
        // Cache of looked-up rates keyed by material, unit and base unit ids, shared by all bills
        // in the batch.
        Map<String, BigDecimal> covertRateCacheMap = new HashMap<>(2);
        for (DynamicObject finBill : finBills) {
            DynamicObjectCollection details = finBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailRow : details) {
                // Rows with a non-zero rate keep it.
                if (BigDecimal.ZERO.compareTo(detailRow.getBigDecimal("e_unitconvertrate")) != 0) {
                    continue;
                }
                DynamicObject material = detailRow.getDynamicObject("material");
                DynamicObject measureUnit = detailRow.getDynamicObject("measureunit");
                BigDecimal covertRate;
                if (!ObjectUtils.isEmpty(material)) {
                    DynamicObject baseUnit = material.getDynamicObject("baseunit");
                    // A row without a measurement unit uses the material's base unit, which gives
                    // a lookup of the base unit against itself.
                    measureUnit = (measureUnit == null) ? baseUnit : measureUnit;
                    // Example: material 5, unit 7 and base unit 9 give the key 5_7_9, so later
                    // rows with the same combination hit the cache.
                    String key = String.format("%s_%s_%s", material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));

                    covertRate = covertRateCacheMap.get(key);
                    if (covertRate == null) {
                        covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                        // A missing rate from the helper becomes 1, and that 1 is cached.
                        covertRate = (covertRate == null) ? BigDecimal.ONE : covertRate;
                        covertRateCacheMap.put(key, covertRate);
                    }
                } else {
                    // 物料为空时系数为1
                    covertRate = BigDecimal.ONE;
                }
                // The rate is set on the row only; nothing is saved here.
                detailRow.set("e_unitconvertrate", covertRate);
            }
        }
    }

    /**
     * 费用类及借款类单据含预付分录且未冲销时，注册预付协同下推服务
     *
     * @param apBusBills
     */
    private void pushToArBills(DynamicObject[] apBusBills) {
        Set<Long> pushArSet = new HashSet<>(8);
        for(DynamicObject apBill : apBusBills){
            // A bill qualifies when its type number is one of the three listed, it has at least
            // one row with e_prepaid set, and neither iswrittenoff nor hadwrittenoff is true.
            String billTypeNum = apBill.getString("billtypeid.number");
            boolean isWOff = apBill.getBoolean("hadwrittenoff");
            boolean isOff = apBill.getBoolean("iswrittenoff");

            DynamicObjectCollection apEntrys = apBill.getDynamicObjectCollection("detailentry");
            Set<DynamicObject> isPrepaidSet = apEntrys.stream().filter(t -> t.getBoolean("e_prepaid")).collect(Collectors.toSet());
            if( ("ApFin_purfee_BT_S".equals(billTypeNum) || "ApFin_salefee_BT_S".equals(billTypeNum) || "ApFin_borr_BT_S".equals(billTypeNum))
            && isPrepaidSet.size()>0 && !isOff && !isWOff) {
                pushArSet.add(apBill.getLong("id"));
            }
        }
        // All qualifying ids go into a single registration of CoordAndPrepaidECService under
        // ap_coordination_push and prepaid_push, with the same ids passed as business ids.
        if (pushArSet.size()>0) {
            CommonParam commonParam = new CommonParam();
            commonParam.put("prePaidPks", pushArSet);
            commonParam.put("entityKey", "ap_finapbill");

            ECServiceHelper.beginAndRegisterWithBusInfo("ap_coordination_push", "prepaid_push", "fi", "ap", "CoordAndPrepaidECService", commonParam, "", new ArrayList<>(pushArSet));
        }
    }
}
