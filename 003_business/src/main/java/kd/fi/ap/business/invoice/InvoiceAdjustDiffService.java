/*
 * Adjusts payable bills so their amounts match the totals of their linked invoices, reverses an
 * earlier adjustment, or reverses and then adjusts again. executeAdjustDiff first runs
 * preAdjustDiff, which loads per-organization parameters, filters the bills that may change and
 * computes one InvoiceAdjustDiffVO per bill. It then runs calculateFinApBill, which writes the new
 * values onto one chosen detail row and shifts the head totals by the same deltas. After that it
 * rebuilds the payment plan and reruns premium, allocation, farm-tax deduction and unallocated
 * amounts. The instance keeps the current InvoiceAdjustParam and an organization parameter cache
 * in fields, so init must run before any filtering or calculation.
 */
package kd.fi.ap.business.invoice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.vo.InvoiceAdjustDiffVO;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.log.ServiceInvokeLog;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.util.AllocationUtils;

/**
 * Holds state across calls: the parameter object of the latest preAdjustDiff call and the cached
 * organization parameters. Every private step reads these fields instead of taking them as
 * arguments.
 */
@SuppressWarnings("all")
public class InvoiceAdjustDiffService {
    private static final Log logger = LogFactory.getLog(InvoiceAdjustDiffService.class);

    /**
     * Set by init on every preAdjustDiff call; filterFinApBills, processAdjustDiffAmount,
     * getInvoiceAmount, getHasAdjustDetailRow and isNormalFinApBill all read the mode and invoices
     * from it.
     */
    private InvoiceAdjustParam invoiceAdjustParam;
    /**
     * Maps organization id to that organization's parameters ap_024, ap_022 and ap022_condition.
     * It is never cleared, so an organization queried once is served from here on later calls on
     * the same instance.
     */
    private final Map<Long, Map<String, Object>> appParameters = new HashMap<>(64);

    /**
     * 调差接口
     */
    @ServiceInvokeLog
    public void executeAdjustDiff(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        // A null or empty array leaves all bills untouched and skips both steps.
        if(ObjectUtils.isEmpty(finApBills)){
            return;
        }
        logger.info("InvoiceAdjustDiffService_executeAdjustDiff finApBills.size = " + finApBills.length);
        // 预处理(过滤,计算调差金额)
        List<InvoiceAdjustDiffVO> adjustDiffVOS = preAdjustDiff(finApBills, invoiceAdjustParam);
        // 重算应付单金额
        calculateFinApBill(finApBills, adjustDiffVOS);
    }

    /**
     * 预处理(过滤,计算调差金额)
     *
     * @param finApBills         关联应付单
     * @param invoiceAdjustParam 处理选项
     * @return 调差计算结果
     */
    public List<InvoiceAdjustDiffVO> preAdjustDiff(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        // Returns an empty list without calling init, so invoiceAdjustParam keeps whatever value
        // an earlier call left.
        if (ObjectUtils.isEmpty(finApBills)) {
            return(new ArrayList<>(2));
        }
        // 初始化
        init(finApBills, invoiceAdjustParam);
        // 过滤
        DynamicObject[] canAdjustDiffBills = filterFinApBills(finApBills,false);
        // When every bill is filtered out, no amounts are computed and calculateFinApBill later
        // returns at its empty check.
        if(ObjectUtils.isEmpty(canAdjustDiffBills)){
            logger.info("InvoiceAdjustDiffService_preAdjustDiff filtered is null.");
            return(new ArrayList<>(2));
        }
        // 计算调差金额
        List<InvoiceAdjustDiffVO> adjustDiffVOS = processAdjustDiffAmount(canAdjustDiffBills);
        logger.info("InvoiceAdjustDiffService_preAdjustDiff adjustDiffVOS : " + adjustDiffVOS);
        return(adjustDiffVOS);
    }

    /**
     * 初始化
     */
    private void init(DynamicObject[] finApBills, InvoiceAdjustParam invoiceAdjustParam) {
        // Collects only organizations with no cached parameters, so repeated calls for the same
        // organizations do not query again.
        List<Long> needQueryOrgIds = new ArrayList<>(64);
        for(DynamicObject finApBill : finApBills){
            long orgId = finApBill.getLong("org.id");
            if(ObjectUtils.isEmpty(appParameters.get(orgId))){
                needQueryOrgIds.add(orgId);
            }
        }
        if(!needQueryOrgIds.isEmpty()){
            appParameters.putAll(SystemParameterHelper.batchGetAppParameters(
                    Boolean.FALSE,
                    needQueryOrgIds,
                    new String[]{"ap_024", "ap_022", "ap022_condition"}
            ));
        }
        // Stored after the parameter load; everything after this point reads the mode and invoices
        // from this field.
        this.invoiceAdjustParam = invoiceAdjustParam;
    }

    /**
     * 重算应付单金额
     * @param finApBills
     * @param adjustDiffVOS
     */
    private void calculateFinApBill(DynamicObject[] finApBills, List<InvoiceAdjustDiffVO> adjustDiffVOS) {
        if(ObjectUtils.isEmpty(finApBills) || ObjectUtils.isEmpty(adjustDiffVOS)){
            return;
        }
        // Bill ids in the list must be unique, because Collectors.toMap throws
        // IllegalStateException on a duplicate key; processAdjustDiffAmount adds at most one
        // result per bill.
        final Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap = adjustDiffVOS.stream().
                collect(Collectors.toMap(InvoiceAdjustDiffVO::getBillId, Function.identity()));
        List<DynamicObject> hasAdjustBills = new ArrayList<>(64);
        for (DynamicObject finApBill : finApBills){
            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            // Bills that were filtered out or had no matching detail row have no result and stay
            // unchanged.
            if(adjustDiffVO == null || adjustDiffVO.getDetailRow() == null){
                continue;
            }
            DynamicObject detailRow = adjustDiffVO.getDetailRow();
            // The derived open amounts below all start from these new values, so these fields are
            // written first on the same row.
            detailRow.set("e_amount", adjustDiffVO.getNewAmount());
            detailRow.set("e_tax", adjustDiffVO.getNewTax());
            detailRow.set("e_pricetaxtotal", adjustDiffVO.getNewPriceTax());
            detailRow.set("e_taxdiffamt", adjustDiffVO.getTaxDiffAmt());
            detailRow.set("e_amountdiffamt", adjustDiffVO.getAmountDiffAmt());
            detailRow.set("e_pricetaxdiffamt", adjustDiffVO.getPriceTaxDiffAmt());
            detailRow.set("e_amountbase", adjustDiffVO.getNewLocalAmount());
            detailRow.set("e_taxlocalamt", adjustDiffVO.getNewLocalTax());
            detailRow.set("e_pricetaxtotalbase", adjustDiffVO.getNewLocalPriceTax());
            // Open amounts are recomputed as new total minus the part already consumed; for
            // example, a new amount of 1000.02 with verifyamount 300 gives e_unverifyamount
            // 700.02.
            detailRow.set("e_unverifyamount", adjustDiffVO.getNewAmount().subtract(detailRow.getBigDecimal("verifyamount")));
            detailRow.set("unlockamt", adjustDiffVO.getNewPriceTax().subtract(detailRow.getBigDecimal("lockedamt")));
            detailRow.set("unsettleamt", adjustDiffVO.getNewPriceTax().subtract(detailRow.getBigDecimal("settledamt")));
            detailRow.set("unsettleamtbase", adjustDiffVO.getNewLocalPriceTax().subtract(detailRow.getBigDecimal("settledamtbase")));
            detailRow.set("e_uninvoicedamt", adjustDiffVO.getNewPriceTax().subtract(detailRow.getBigDecimal("e_invoicedamt")));
            hasAdjustBills.add(finApBill);
        }
        logger.info("InvoiceAdjustDiffService_calculateFinApBill hasAdjustBills.size = " + hasAdjustBills.size());
        // Only bills whose detail row changed go on to head, plan and follow-up recalculation.
        if(hasAdjustBills.isEmpty()){
            return;
        }
        // 头、行
        calculateHeadAndPlanEntry(hasAdjustBills, adjustDiffVOMap);
        // 调差后处理
        afterAdjustDiff(hasAdjustBills);
    }

    /**
     * 计算调差金额
     * @return List<InvoiceAdjustDiffVO>
     */
    private List<InvoiceAdjustDiffVO> processAdjustDiffAmount(DynamicObject[] finApBills) {
        List<InvoiceAdjustDiffVO> adjustDiffVOS = new ArrayList<>(64);
        // Three modes shape the result: ADJUST moves the chosen row toward the invoice totals,
        // ROLLBACK removes the stored differences, and ROLLBACKTHENADJUST removes them and may
        // adjust again.
        final InvoiceAdjustEnum invoiceAdjustEnum = invoiceAdjustParam.getInvoiceAdjustEnum();
        // 遍历应付单
        for(DynamicObject finApBill : finApBills){
            // 反冲并重新调差，需要判断能否正向调差
            boolean isCanForwardAdjust = false;
            // Runs the filter a second time with isSecond true, so ap_024 and the other gating
            // checks decide whether the forward half of a reverse-then-adjust may happen for this
            // bill.
            if(InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum){
                DynamicObject[] canForwardAdjust = filterFinApBills(new DynamicObject[]{finApBill},true);
                isCanForwardAdjust = !ObjectUtils.isEmpty(canForwardAdjust);
            }
            // 指定明细,优先处理已调差那条
            DynamicObject needAdjustDetail = getHasAdjustDetailRow(finApBill);
            if(needAdjustDetail == null){
                needAdjustDetail = findNeedAdjustDetail(finApBill);
            }
            // A bill with no row of the head's sign produces no result and is not adjusted.
            if(needAdjustDetail != null){
                // 获取发票合计金额
                InvoiceAdjustDiffVO adjustDiffVO = getInvoiceAmount(finApBill);

                // 折算方式
                String quotation = finApBill.getString("quotation");
                // 汇率
                BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
                // 本位币精度
                int basePrecision = finApBill.getInt("basecurrency.amtprecision");
                // A precision of 0 read from the currency is treated as 2 decimal places.
                if(basePrecision == 0){
                    basePrecision = 2;
                }

                adjustDiffVO.setBillId(finApBill.getLong("id"));
                adjustDiffVO.setDetailRow(needAdjustDetail);
                // 当前表头
                BigDecimal newHeadAmount = finApBill.getBigDecimal("amount");
                BigDecimal newHeadTax = finApBill.getBigDecimal("tax");
                BigDecimal newHeadPriceTax = finApBill.getBigDecimal("pricetaxtotal");
                // 当前表体
                BigDecimal newEAmount = needAdjustDetail.getBigDecimal("e_amount");
                BigDecimal newETax = needAdjustDetail.getBigDecimal("e_tax");
                BigDecimal newEPriceTax = needAdjustDetail.getBigDecimal("e_pricetaxtotal");

                // 计算需要调差的金额
                BigDecimal taxDiffAmt = BigDecimal.ZERO;
                BigDecimal amountDiffAmt = BigDecimal.ZERO;
                BigDecimal priceTaxDiffAmt = BigDecimal.ZERO;

                // Both detail and head values are reverted by the stored differences; for example,
                // head amount 1000.02 and e_amountdiffamt 0.02 give 1000.00, and a row e_amount of
                // 500.02 becomes 500.00.
                if(InvoiceAdjustEnum.ROLLBACK == invoiceAdjustEnum
                        || InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum){
                    // 反冲:扣除已调差金额
                    newEAmount = newEAmount.subtract(needAdjustDetail.getBigDecimal("e_amountdiffamt"));
                    newETax = newETax.subtract(needAdjustDetail.getBigDecimal("e_taxdiffamt"));
                    newEPriceTax = newEPriceTax.subtract(needAdjustDetail.getBigDecimal("e_pricetaxdiffamt"));

                    newHeadAmount = newHeadAmount.subtract(needAdjustDetail.getBigDecimal("e_amountdiffamt"));
                    newHeadTax = newHeadTax.subtract(needAdjustDetail.getBigDecimal("e_taxdiffamt"));
                    newHeadPriceTax = newHeadPriceTax.subtract(needAdjustDetail.getBigDecimal("e_pricetaxdiffamt"));
                }
                // 重新调差时，反冲后金额与发票差额须在参数ap022_condition范围内
                if(isCanForwardAdjust && !isInAdjustDiffRange(finApBill.getLong("org.id"), adjustDiffVO,
                        newHeadAmount, newHeadTax, newHeadPriceTax)){
                    isCanForwardAdjust = false;
                }

                // 正向调差或可重新调差时，按发票合计调差
                if(InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum || isCanForwardAdjust){
                    // 发票合计全为0时不调差
                    if(adjustDiffVO.getInvTax().signum() != 0
                            || adjustDiffVO.getInvAmount().signum() != 0
                                || adjustDiffVO.getInvPriceTax().signum() != 0){
                        taxDiffAmt = adjustDiffVO.getInvTax().subtract(newHeadTax);
                        amountDiffAmt = adjustDiffVO.getInvAmount().subtract(newHeadAmount);
                        priceTaxDiffAmt = adjustDiffVO.getInvPriceTax().subtract(newHeadPriceTax);
                        // 调差后金额
                        newETax = newETax.add(taxDiffAmt);
                        newEAmount = newEAmount.add(amountDiffAmt);
                        newEPriceTax = newEPriceTax.add(priceTaxDiffAmt);
                    }
                }
                // These replace the row's stored differences in calculateFinApBill; in ROLLBACK
                // mode they are zero, which clears them.
                adjustDiffVO.setTaxDiffAmt(taxDiffAmt);
                adjustDiffVO.setAmountDiffAmt(amountDiffAmt);
                adjustDiffVO.setPriceTaxDiffAmt(priceTaxDiffAmt);
                // 调差前
                adjustDiffVO.setOldAmount(needAdjustDetail.getBigDecimal("e_amount"));
                adjustDiffVO.setOldTax(needAdjustDetail.getBigDecimal("e_tax"));
                adjustDiffVO.setOldPriceTax(needAdjustDetail.getBigDecimal("e_pricetaxtotal"));
                // 调差后
                adjustDiffVO.setNewAmount(newEAmount);
                adjustDiffVO.setNewTax(newETax);
                adjustDiffVO.setNewPriceTax(newEPriceTax);

                // 本位币金额
                BigDecimal eLocalAmount = BigDecimal.ZERO;
                BigDecimal eLocalTax = BigDecimal.ZERO;
                BigDecimal eLocalPriceTax = BigDecimal.ZERO;
                // The value "0" multiplies by the rate and any other value divides; rate 7.1 on
                // 100 gives 710.00 or 14.08 at precision 2. A zero rate on the divide branch
                // throws ArithmeticException.
                if("0".equals(quotation)){
                    eLocalAmount = adjustDiffVO.getNewAmount().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                    eLocalTax = adjustDiffVO.getNewTax().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                    eLocalPriceTax = adjustDiffVO.getNewPriceTax().multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
                }else{
                    eLocalAmount = adjustDiffVO.getNewAmount().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                    eLocalTax = adjustDiffVO.getNewTax().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                    eLocalPriceTax = adjustDiffVO.getNewPriceTax().divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
                }
                // Old local amounts feed the local head deltas in calculateHeadAndPlanEntry.
                adjustDiffVO.setOldLocalAmount(needAdjustDetail.getBigDecimal("e_amountbase"));
                adjustDiffVO.setOldLocalTax(needAdjustDetail.getBigDecimal("e_taxlocalamt"));
                adjustDiffVO.setOldLocalPriceTax(needAdjustDetail.getBigDecimal("e_pricetaxtotalbase"));
                adjustDiffVO.setNewLocalAmount(eLocalAmount);
                adjustDiffVO.setNewLocalTax(eLocalTax);
                adjustDiffVO.setNewLocalPriceTax(eLocalPriceTax);
                adjustDiffVOS.add(adjustDiffVO);
            }
        }
        return(adjustDiffVOS);
    }

    /**
     * 获取发票合计金额
     * @param finApBill 当前应付单
     * @return
     */
    private InvoiceAdjustDiffVO getInvoiceAmount(DynamicObject finApBill) {
        InvoiceAdjustDiffVO adjustDiffVO = new InvoiceAdjustDiffVO();

        BigDecimal totalInvAmount = BigDecimal.ZERO;
        BigDecimal totalInvTax = BigDecimal.ZERO;
        BigDecimal totalInvPriceTaxAmt = BigDecimal.ZERO;
        // Invoices passed in the parameter take priority and are summed as a whole, whatever bill
        // is being processed; otherwise the bill's own invoice entry rows are summed.
        DynamicObject[] invoices = invoiceAdjustParam.getInvoices();
        if(invoices != null){
            for (DynamicObject invoice : invoices){
                totalInvAmount = totalInvAmount.add(invoice.getBigDecimal("amount"));
                totalInvTax = totalInvTax.add(invoice.getBigDecimal("tax"));
                totalInvPriceTaxAmt = totalInvPriceTaxAmt.add(invoice.getBigDecimal("pricetaxtotal"));
            }
        }else{
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            if(!invEntry.isEmpty()){
                // Only invoice rows whose i_srctype equals one of the InvoiceSrcTypeEnum values
                // count toward the totals; other rows are skipped.
                Set<String> srcTypeEnums = Arrays.stream(InvoiceSrcTypeEnum.values()).map(InvoiceSrcTypeEnum::getValue).collect(Collectors.toSet());
                for(DynamicObject invRow : invEntry){
                    if(!srcTypeEnums.contains(invRow.getString("i_srctype"))){
                        continue;
                    }
                    totalInvAmount = totalInvAmount.add(invRow.getBigDecimal("i_amount"));
                    totalInvTax = totalInvTax.add(invRow.getBigDecimal("i_tax"));
                    totalInvPriceTaxAmt = totalInvPriceTaxAmt.add(invRow.getBigDecimal("i_pricetaxtotal"));
                }
            }
        }

        // A bill with no counted invoice rows yields all-zero totals, which
        // processAdjustDiffAmount treats as nothing to adjust.
        adjustDiffVO.setInvAmount(totalInvAmount);
        adjustDiffVO.setInvTax(totalInvTax);
        adjustDiffVO.setInvPriceTax(totalInvPriceTaxAmt);
        return(adjustDiffVO);
    }

    /**
     * 取已调差的明细行(正向调差时不取)
     * @return
     */
    private DynamicObject getHasAdjustDetailRow(DynamicObject finApBill) {
        // Forward adjustment always chooses a row by size, never by earlier differences.
        if(InvoiceAdjustEnum.ADJUST == invoiceAdjustParam.getInvoiceAdjustEnum()){
            return null;
        }
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
        // Returns the first row in entry order with any non-zero difference, or null when none has
        // one.
        for(DynamicObject detailRow : detailEntry){
            if(detailRow.getBigDecimal("e_taxdiffamt").signum() != 0
                    || detailRow.getBigDecimal("e_amountdiffamt").signum() != 0
                    || detailRow.getBigDecimal("e_pricetaxdiffamt").signum() != 0){
                return detailRow;
            }
        }
        return null;
    }

    /**
     * 重算应付单表头及付款计划
     * @param finApBills
     * @param adjustDiffVOMap
     */
    private void calculateHeadAndPlanEntry(List<DynamicObject> finApBills, Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap) {
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }
        for(DynamicObject finApBill : finApBills){
            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            if(adjustDiffVO == null){
                continue;
            }
            // 应付单-金额差额
            BigDecimal amountDiff = adjustDiffVO.getNewAmount().subtract(adjustDiffVO.getOldAmount());
            BigDecimal amountLocalDiff = adjustDiffVO.getNewLocalAmount().subtract(adjustDiffVO.getOldLocalAmount());
            // 应付单-税额差额
            BigDecimal taxDiff = adjustDiffVO.getNewTax().subtract(adjustDiffVO.getOldTax());
            BigDecimal taxLocalDiff = adjustDiffVO.getNewLocalTax().subtract(adjustDiffVO.getOldLocalTax());
            // 应付单-价税差额
            BigDecimal priceTaxDiff = adjustDiffVO.getNewPriceTax().subtract(adjustDiffVO.getOldPriceTax());
            BigDecimal priceTaxLocalDiff = adjustDiffVO.getNewLocalPriceTax().subtract(adjustDiffVO.getOldLocalPriceTax());
            // 应付单
            finApBill.set("amount", finApBill.getBigDecimal("amount").add(amountDiff));
            finApBill.set("amountbase", finApBill.getBigDecimal("amountbase").add(amountLocalDiff));
            finApBill.set("tax", finApBill.getBigDecimal("tax").add(taxDiff));
            finApBill.set("taxlocamt", finApBill.getBigDecimal("taxlocamt").add(taxLocalDiff));
            finApBill.set("pricetaxtotal", finApBill.getBigDecimal("pricetaxtotal").add(priceTaxDiff));
            finApBill.set("pricetaxtotalbase", finApBill.getBigDecimal("pricetaxtotalbase").add(priceTaxLocalDiff));
            // Open head amounts move by the same delta as their totals, so amounts already
            // settled, verified or invoiced are kept.
            finApBill.set("unsettleamount", finApBill.getBigDecimal("unsettleamount").add(priceTaxDiff));
            finApBill.set("unsettleamountbase", finApBill.getBigDecimal("unsettleamountbase").add(priceTaxLocalDiff));
            finApBill.set("unverifyamount", finApBill.getBigDecimal("unverifyamount").add(amountDiff));
            finApBill.set("uninvoicedamt", finApBill.getBigDecimal("uninvoicedamt").add(priceTaxDiff));
        }
        // 按新金额重新生成付款计划
        PlanSplitAndBuilder.splitAndBuild(finApBills.toArray(new DynamicObject[0]));
    }

    /**
     * 调差后处理
     * @param finApBills
     */
    private void afterAdjustDiff(List<DynamicObject> finApBills) {
        if (ObjectUtils.isEmpty(finApBills)) {
            return;
        }
        for (DynamicObject finApBill : finApBills){
            // 溢价金额
            final BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
            final BigDecimal amount = finApBill.getBigDecimal("amount");
            final BigDecimal premiumRate = finApBill.getBigDecimal("premiumrate");
            finApBill.set("premiumamt",
                    priceTaxTotal.multiply(premiumRate.divide(new BigDecimal(100))));

            // 按需重算分摊
            boolean isInTax = finApBill.getBoolean("isintax"); // 是否含税
            // Allocation is based on price-tax when the bill includes tax, otherwise on amount,
            // and is rerun only when AllocationUtils reports it is needed.
            BigDecimal billAmt = isInTax ? priceTaxTotal : amount;
            boolean needRecalculate = AllocationUtils.isNeedRecalculate(billAmt, finApBill);
            if (needRecalculate) {
                AllocationUtils.executeCalculation(billAmt, finApBill);
            }
        }
        // 农产品抵扣金额
        ApFarmTaxAmtHelper.setFinDecuAmt(finApBills.toArray(new DynamicObject[0]));
        // 未分摊金额重赋值
        putUnallocatedAmt(finApBills.toArray(new DynamicObject[0]));
    }

    /**
     * 过滤不可调差的应付单
     */
    private DynamicObject[] filterFinApBills(DynamicObject[] finApBills, boolean isSecond) {
        // The isSecond flag is true only when processAdjustDiffAmount rechecks one bill for the
        // forward half of a reverse-then-adjust.
        List<DynamicObject> canAdjustDiffBills = new ArrayList<>(64);
        final InvoiceAdjustEnum invoiceAdjustEnum = invoiceAdjustParam.getInvoiceAdjustEnum();
        final DynamicObject[] invoices = invoiceAdjustParam.getInvoices();

        // 同一发票关联多个应付单不调差
        Set<Long> invHasMoreFinApIds = getInvoiceAssignOthers(finApBills);

        for(DynamicObject finApBill : finApBills){
            // 组织
            long orgId = finApBill.getLong("org.id");
            // 单据状态
            String billStatus = finApBill.getString("billstatus");
            // 来源单据类型
            String sourceBillType = finApBill.getString("sourcebilltype");
            // 本组织系统参数
            Map<String, Object> parameterMap = appParameters.get(orgId);

            // Java binds && before ||, so the gate reads: ignore parameters, or not a forward
            // adjust (ROLLBACK, or the first pass of ROLLBACKTHENADJUST), or ap_024 set for the
            // organization. Reversal is therefore never blocked by ap_024; forward adjustment
            // needs it or the ignore flag.
            if(invoiceAdjustParam.isIgnoreSysParam() || // 忽略系统参数
                    !(InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum // 正向调差
                            || InvoiceAdjustEnum.ROLLBACKTHENADJUST == invoiceAdjustEnum && isSecond) // 反冲后重新调差
                    || (parameterMap != null && (boolean)parameterMap.get("ap_024"))){ // 参数ap_024
                // Any one failed condition drops the bill, for example a billstatus of C, a
                // non-zero settleamount, or an empty detail entry.
                if(!"C".equals(billStatus) // 已审核不调差
                        // 明细分录没数据不调差
                        && !finApBill.getDynamicObjectCollection("detailentry").isEmpty()
                        // 正向调差时须有发票
                        && (InvoiceAdjustEnum.ADJUST != invoiceAdjustEnum
                            || invoices != null && invoices.length != 0
                            || !finApBill.getDynamicObjectCollection("inventry").isEmpty())
                        && finApBill.getBigDecimal("settleamount").signum() == 0 // 已结算不调差
                        && !finApBill.getBoolean("istanspay")
                        && !finApBill.getBoolean("iswrittenoff")
                        && !finApBill.getBoolean("ispremium")
                        && !finApBill.getBoolean("isvoucher") // 已生成凭证不调差
                        // 关联付款且来源为应收单时不调差
                        && !(finApBill.getBoolean("relationpay") && "ar_finarbill".equals(sourceBillType))
                ){
                    // 无需调差的单据跳过
                    boolean isNormalFinApBill = isNormalFinApBill(finApBill);
                    // ROLLBACK skips bills with no stored differences; ADJUST skips bills whose
                    // head already equals the invoice totals; ROLLBACKTHENADJUST never skips here.
                    if(isNormalFinApBill){
                        continue;
                    }
                    if(InvoiceAdjustEnum.ADJUST == invoiceAdjustEnum){
                        // Recursion into the amount calculation for a single bill; it has no
                        // filter call for ADJUST, so it does not loop. If no detail row shares the
                        // head's sign, the list is empty and the bill is skipped.
                        List<InvoiceAdjustDiffVO> singleDiffVOS = processAdjustDiffAmount(new DynamicObject[]{finApBill});
                        if(singleDiffVOS.isEmpty()){
                            continue;
                        }
                        InvoiceAdjustDiffVO adjustDiffVO = singleDiffVOS.get(0);
                        BigDecimal amount = finApBill.getBigDecimal("amount");
                        BigDecimal tax = finApBill.getBigDecimal("tax");
                        BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
                        // Forward adjustment of a bill also requires its current head to lie
                        // within ap022_condition of the invoice totals for all three amounts.
                        if(!isInAdjustDiffRange(orgId, adjustDiffVO, amount, tax, priceTaxTotal)){
                            continue;
                        }
                    }

                    // Checked last, so a bill sharing an invoice with another bill is excluded
                    // even when all amount checks pass.
                    if(!invHasMoreFinApIds.contains(finApBill.getLong("id"))){
                        canAdjustDiffBills.add(finApBill);
                    }
                }
            }
        }
        return canAdjustDiffBills.toArray(new DynamicObject[0]);
    }

    /**
     * 同一发票关联多个应付单
     * @return
     */
    private Set<Long> getInvoiceAssignOthers(DynamicObject[] finApBills) {
        // Invoice ids come from each bill's invoice entry only when no invoices are passed; passed
        // invoices replace that list.
        List<Long> invoiceIds = new ArrayList<>(64);
        Set<Long> orgIds = new HashSet<>(64);
        final DynamicObject[] invoices = invoiceAdjustParam.getInvoices();
        for(DynamicObject finApBill : finApBills){
            orgIds.add(finApBill.getLong("org.id"));
            if(invoices == null){
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for(DynamicObject invRow : invEntry){
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
        }
        if(invoices != null){
            invoiceIds = Arrays.stream(invoices).map(inv -> inv.getLong("id")).collect(Collectors.toList());
        }

        // 查询以上组织、发票关联的应付单
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("inventry.invid", "in", invoiceIds);
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(
                "getInvoiceAssignOthers",
                "ap_finapbill",
                "id,inventry.invid",
                new QFilter[]{filter},
                "");

        // 按发票整理关联的应付单
        Map<Long, Set<Long>> invoiceToFinMap = new HashMap<>(64);
        // The dataset is closed in finally, so it is released even when reading a row fails.
        try {
            for(Row row : queryDataSet){
                Long invId = row.getLong("inventry.invid");
                Set<Long> finApBillIds = invoiceToFinMap.getOrDefault(invId, new HashSet<>(64));
                finApBillIds.add(row.getLong("id"));
                invoiceToFinMap.put(invId, finApBillIds);
            }
        } finally {
            queryDataSet.close();
        }
        // Passed invoices are counted as linked to the first bill of the array only, which is the
        // one bill when called from processAdjustDiffAmount or for a single-bill batch.
        if(invoices != null){
            long finApBillId = finApBills[0].getLong("id");
            for(DynamicObject invoice : invoices){
                Long invId = invoice.getLong("id");
                Set<Long> finApBillIds = invoiceToFinMap.getOrDefault(invId, new HashSet<>(64));
                finApBillIds.add(finApBillId);
                invoiceToFinMap.put(invId, finApBillIds);
            }
        }
        Set<Long> invHasMoreFinApIds = new HashSet<>(64);
        // 发票关联多于一张应付单时，这些应付单都不调差
        for(Map.Entry<Long, Set<Long>> entrySet : invoiceToFinMap.entrySet() ){
            if(entrySet.getValue().size() > 1){
                invHasMoreFinApIds.addAll(entrySet.getValue());
            }
        }
        return(invHasMoreFinApIds);
    }

    /**
     * 判断是否在调差范围
     * @return
     */
    private boolean isInAdjustDiffRange(long orgId, InvoiceAdjustDiffVO adjustDiffVO,
                                        BigDecimal eAmount, BigDecimal eTax, BigDecimal ePriceTaxAmt) {
        // 本组织系统参数
        Map<String, Object> parameterMap = appParameters.getOrDefault(orgId, new HashMap<>(2));
        // 参数ap022_condition：调差范围
        BigDecimal diffRang = ArApHelper.getBigDecimal(parameterMap.get("ap022_condition"));

        BigDecimal invAmount = adjustDiffVO.getInvAmount();
        BigDecimal invTax = adjustDiffVO.getInvTax();
        BigDecimal invPriceTaxAmt = adjustDiffVO.getInvPriceTax();

        // 各差额均在参数范围内
        return(invAmount.subtract(eAmount).abs().compareTo(diffRang) <= 0
                && invTax.subtract(eTax).abs().compareTo(diffRang) <= 0
                && invPriceTaxAmt.subtract(ePriceTaxAmt).abs().compareTo(diffRang) <= 0);
    }

    /**
     * 查找要调差的明细行
     * @param finApBill 应付单
     * @return
     */
    private DynamicObject findNeedAdjustDetail(DynamicObject finApBill) {
        // Rows must share the sign of the head price-tax total; with a zero head only zero rows
        // qualify, and with none qualifying the result is null.
        BigDecimal priceTaxTotal = finApBill.getBigDecimal("pricetaxtotal");
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
        List<DynamicObject> sameDirectionDetailRows = detailEntry.stream().filter(
                row -> row.getBigDecimal("e_pricetaxtotal").signum() == priceTaxTotal.signum())
                .collect(Collectors.toList());

        // 税额最大
        List<DynamicObject> maxTaxRows = new ArrayList<>(64);
        // Keeps every row tied at the largest absolute tax; for example, taxes 10, 30 and 30 keep
        // the last two.
        for(DynamicObject sameDirectionDetailRow : sameDirectionDetailRows){
            if(maxTaxRows.isEmpty()){
                maxTaxRows.add(sameDirectionDetailRow);
                continue;
            }

            // 比较已缓存的税额
            BigDecimal maxTax = maxTaxRows.get(0).getBigDecimal("e_tax").abs();
            BigDecimal eTax = sameDirectionDetailRow.getBigDecimal("e_tax").abs();
            if(eTax.compareTo(maxTax) > 0){
                maxTaxRows.clear();
                maxTaxRows.add(sameDirectionDetailRow);
            }else if(eTax.compareTo(maxTax) == 0){
                maxTaxRows.add(sameDirectionDetailRow);
            }
        }
        // A single largest-tax row wins outright; ties go on to the price-tax comparison.
        if(maxTaxRows.size() == 1){
            return maxTaxRows.get(0);
        }

        // 价税合计最大
        List<DynamicObject> maxPriceTaxRows = new ArrayList<>(64);
        // Among tax ties, the largest absolute price-tax total wins; for example, 300 against 350
        // picks 350, and a remaining tie takes the first row in entry order.
        for(DynamicObject maxTaxRow : maxTaxRows){
            if(maxPriceTaxRows.isEmpty()){
                maxPriceTaxRows.add(maxTaxRow);
                continue;
            }

            // 比较已缓存的价税合计
            BigDecimal maxPriceTax = maxPriceTaxRows.get(0).getBigDecimal("e_pricetaxtotal").abs();
            BigDecimal ePriceTax = maxTaxRow.getBigDecimal("e_pricetaxtotal").abs();
            if(ePriceTax.compareTo(maxPriceTax) > 0){
                maxPriceTaxRows.clear();
                maxPriceTaxRows.add(maxTaxRow);
            }else if(ePriceTax.compareTo(maxPriceTax) == 0){
                maxPriceTaxRows.add(maxTaxRow);
            }
        }
        if(!maxPriceTaxRows.isEmpty()){
            return maxPriceTaxRows.get(0);
        }
        return null;
    }

    /**
     * 判断是否无需调差：反冲时明细无调差金额，调差时发票合计与单据金额一致
     * @param finApBill
     * @return
     */
    private boolean isNormalFinApBill(DynamicObject finApBill){
        // In ROLLBACK mode, the bill counts as needing no work only when every detail row has all
        // three difference fields at zero.
        if (InvoiceAdjustEnum.ROLLBACK == invoiceAdjustParam.getInvoiceAdjustEnum()){
            //明细行调差字段都为0时无需反冲
            boolean isDiffAmtAllZero = true;
            DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
            for(DynamicObject detailRow : detailEntry){
                if (detailRow.getBigDecimal("e_taxdiffamt").signum() != 0
                        || detailRow.getBigDecimal("e_amountdiffamt").signum() != 0
                        || detailRow.getBigDecimal("e_pricetaxdiffamt").signum() != 0) {
                    isDiffAmtAllZero = false;
                    break;
                }
            }
            return isDiffAmtAllZero;
        }else if ( InvoiceAdjustEnum.ADJUST == invoiceAdjustParam.getInvoiceAdjustEnum()){
            InvoiceAdjustDiffVO adjustDiffVO = getInvoiceAmount(finApBill);
            BigDecimal invAmount = adjustDiffVO.getInvAmount();
            BigDecimal invTax = adjustDiffVO.getInvTax();
            BigDecimal invPriceTaxAmt = adjustDiffVO.getInvPriceTax();
            // compareTo ignores scale, so 1000.0 and 1000.00 count as equal; any one mismatch
            // means the bill still needs adjusting.
            return invAmount.compareTo(finApBill.getBigDecimal("amount"))==0 && invTax.compareTo(finApBill.getBigDecimal("tax"))==0 && invPriceTaxAmt.compareTo(finApBill.getBigDecimal("pricetaxtotal"))==0;
        }
        // ROLLBACKTHENADJUST always returns false here, so such bills are never skipped at this
        // step.
        return false;
    }

    /**
     *  初始化未分摊金额e_unallocatedamt
     *  intercostamt不为零时取intercostamt，否则取e_amountbase
     */
    private void putUnallocatedAmt(DynamicObject[] dataEntities){
        // Runs on every detail row of each adjusted bill, not only the adjusted row, and reads the
        // e_amountbase already written in calculateFinApBill.
        for(DynamicObject dataEntity : dataEntities){
            DynamicObjectCollection detailentries = dataEntity.getDynamicObjectCollection("detailentry");
            for(DynamicObject entry : detailentries){
                BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
                if(BigDecimal.ZERO.compareTo(interCostAmt)==0){
                    entry.set("e_unallocatedamt",entry.getBigDecimal("e_amountbase"));
                }else{
                    entry.set("e_unallocatedamt",interCostAmt);
                }
            }
        }
    }
}
