/*
 * Checks payable bills before operations that change their linked invoices, using a preview of how
 * each bill's amounts would shift once adjusted to those invoices. validate first asks
 * preAdjustDiff for the previews, which picks the adjustment mode and invoice set from the operate
 * key and option variables. It then loads the ap_021 and ap_016 parameters per organization. For
 * each bill it derives the adjusted header totals and checks them against invoice totals,
 * settlement state, row identities and prepayment settle amounts, adding at most one message per
 * bill. The isIgnoreSysParam flag is passed to the adjustment service, so it must be set before
 * validation runs.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoice.InvoiceAdjustDiffService;
import kd.fi.ap.enums.InvoiceAdjustEnum;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.vo.InvoiceAdjustDiffVO;
import kd.fi.ap.vo.InvoiceAdjustParam;
import kd.fi.arapcommon.enums.ApInvoiceServiceEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 应付单根据发票调差的校验器
 */
public class AdjustDiffValidator extends AbstractValidator {
    /**
     * 是否忽略调整差异的系统参数
     */
    private boolean isIgnoreSysParam = false;

    @Override
    public void validate() {
        // Save returns before the preview, so no adjustment service call is made for it.
        String operateKey = getOperateKey();
        if ("save".equals(operateKey)) {
            // 保存操作跳过调整差异
            return;
        }
        ExtendedDataEntity[] dataEntities = getDataEntities();
        DynamicObject[] entities = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);
        // The previews are built before parameters are read; an empty list means bills are checked
        // only by the ap_021 rule below.
        List<InvoiceAdjustDiffVO> adjustDiffVOS = this.preAdjustDiff(entities);
        // Parameters are fetched in one batch for the distinct organizations of the bills; a bill
        // whose organization has no parameter map is skipped at the empty check.
        List<Long> orgIds = Arrays.stream(entities).map(bill -> bill.getLong("org.id")).distinct().collect(Collectors.toList());
        Map<Long, Map<String, Object>> appParameters = SystemParameterHelper.batchGetAppParameters(
                Boolean.FALSE, orgIds, new String[]{"ap_021", "ap_016"});
        // Collectors.toMap throws on a duplicate key, so this relies on the service returning at
        // most one preview per bill id.
        Map<Long, InvoiceAdjustDiffVO> adjustDiffVOMap = adjustDiffVOS.stream().collect(Collectors.toMap(InvoiceAdjustDiffVO::getBillId, Function.identity()));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject finApBill = dataEntity.getDataEntity();
            long orgId = finApBill.getLong("org.id");
            Map<String, Object> appParameterMap = appParameters.get(orgId);
            if (ObjectUtils.isEmpty(appParameterMap)) {
                continue;
            }
            InvoiceAdjustDiffVO adjustDiffVO = adjustDiffVOMap.get(finApBill.getLong("id"));
            // Header totals start from the stored values and, when a preview exists, each gains
            // its new-minus-old delta, e.g. pricetaxtotal 1000 with old 500 and new 530 becomes
            // 1030.
            BigDecimal newHeadPriceTax = finApBill.getBigDecimal("pricetaxtotal");
            BigDecimal newHeadAmount = finApBill.getBigDecimal("amount");
            BigDecimal newHeadTax = finApBill.getBigDecimal("tax");
            if (adjustDiffVO != null) {
                newHeadPriceTax = finApBill.getBigDecimal("pricetaxtotal")
                        .add(adjustDiffVO.getNewPriceTax().subtract(adjustDiffVO.getOldPriceTax()));
                newHeadAmount = finApBill.getBigDecimal("amount")
                        .add(adjustDiffVO.getNewAmount().subtract(adjustDiffVO.getOldAmount()));
                newHeadTax = finApBill.getBigDecimal("tax")
                        .add(adjustDiffVO.getNewTax().subtract(adjustDiffVO.getOldTax()));
            }
            Object ap021 = appParameterMap.get("ap_021");
            // The invoice comparison runs only when ap_021 is on, the operation is submit and the
            // invoice entry has rows; an empty invoice entry passes.
            if (ap021 != null && (Boolean) ap021) {
                // 参数ap_021开启时，提交需校验本单与发票的价税合计、税额、金额是否相等
                if ("submit".equals(operateKey)) {
                    DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                    if (!invEntry.isEmpty()) {
                        BigDecimal invPriceTaxTotal = BigDecimal.ZERO;
                        BigDecimal invTaxToTal = BigDecimal.ZERO;
                        BigDecimal invAmountTotal = BigDecimal.ZERO;
                        for (DynamicObject invRow : invEntry) {
                            invPriceTaxTotal = invPriceTaxTotal.add(invRow.getBigDecimal("i_pricetaxtotal"));
                            invTaxToTal = invTaxToTal.add(invRow.getBigDecimal("i_tax"));
                            invAmountTotal = invAmountTotal.add(invRow.getBigDecimal("i_amount"));
                        }
                        // compareTo ignores scale, so 100.0 and 100.00 count as equal here.
                        if (newHeadPriceTax.compareTo(invPriceTaxTotal) != 0
                                || newHeadTax.compareTo(invTaxToTal) != 0
                                || newHeadAmount.compareTo(invAmountTotal) != 0) {
                            this.addMessage(dataEntity, ResManager.loadKDString("本单与发票的价税合计、税额、金额存在不相等项或发票已被其他的应付单占用，不允许提交。",
                                    "AdjustDiffValidator_6", "fi-ap-opplugin"));
                            continue;
                        }
                    }
                }
            }
            // All remaining checks apply only to bills the preview covered.
            if (adjustDiffVO != null) {
                // A settled bill blocks only deleteinventry and antiassign; other operations
                // continue to the row checks.
                if (finApBill.getBigDecimal("settleamount").signum() != 0) {
                    // 已指定的发票如果应付单已有结算记录，则不允许删除指定的发票
                    if ("deleteinventry".equals(operateKey)) {
                        this.addMessage(dataEntity, ResManager.loadKDString(
                                "应付单已根据发票调差且已结算，不允许删除发票。若发票错误，请先反结算再操作，或请撤销单据。",
                                "AdjustDiffValidator_0", "fi-ap-opplugin"));
                        continue;
                    } else if ("antiassign".equals(operateKey)) {
                        // 取消指定发票
                        this.addMessage(dataEntity, ResManager.loadKDString(
                                "应付单已根据发票调差且已结算，不允许取消指定发票。若发票错误，请先反结算再操作，或请撤销单据。",
                                "AdjustDiffValidator_1", "fi-ap-opplugin"));
                        continue;
                    }
                }
                // 校验明细行“金额+税额 = 应付金额”
                DynamicObject detailRow = adjustDiffVO.getDetailRow();
                // Row checks use the preview's new row-level values, not the amounts stored on the
                // bill.
                if (detailRow != null) {
                    BigDecimal newEAmount = adjustDiffVO.getNewAmount();
                    BigDecimal newETax = adjustDiffVO.getNewTax();
                    BigDecimal newEPriceTax = adjustDiffVO.getNewPriceTax();
                    // continue: a failing row check stops validation of this bill only; later
                    // bills in the batch are still checked.
                    if (newEAmount.add(newETax).compareTo(newEPriceTax) != 0) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                                "根据发票调整应付失败，调整后第%s行金额+税额将不等于应付金额。请检查应付单与对应收票单的数据是否满足以上恒等式。请按恒等式修改后再操作。",
                                "AdjustDiffValidator_2", "fi-ap-opplugin"), detailRow.get("seq")));
                        continue;
                    }
                    // 校验明细行“数量*税额、数量*金额、数量*应付金额”不能为负数
                    BigDecimal quantity = detailRow.getBigDecimal("quantity");
                    // Multiplying by quantity tests whether signs agree: quantity -2 with tax 5
                    // gives -10 and is rejected, while a zero quantity makes every product zero
                    // and passes.
                    if (newETax.multiply(quantity).compareTo(BigDecimal.ZERO) < 0
                            || newEAmount.multiply(quantity).compareTo(BigDecimal.ZERO) < 0
                            || newEPriceTax.multiply(quantity).compareTo(BigDecimal.ZERO) < 0) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                                "根据发票调整应付失败，调整后第%s行数量、税额、金额、应付金额的方向将不一致。操作失败。",
                                "AdjustDiffValidator_3", "fi-ap-opplugin"), detailRow.get("seq")));
                        continue;
                    }
                }
                Object submitSettle = appParameterMap.get("ap_016");
                DynamicObjectCollection preEntrys = finApBill.getDynamicObjectCollection("preentry");
                // Only prepayment rows with a non-zero y_settleamt count; if none exist, the
                // prepayment checks are skipped.
                List<DynamicObject> noZeroPreEntry = preEntrys.stream().filter(p -> p.getBigDecimal("y_settleamt").signum() != 0)
                        .collect(Collectors.toList());
                // The prepayment limit applies only on submit with ap_016 on.
                if (submitSettle == null || !((Boolean) submitSettle) || !"submit".equals(operateKey) || noZeroPreEntry.isEmpty()) {
                    continue;
                }
                BigDecimal settleAmtSum = BigDecimal.ZERO;
                for (DynamicObject preEntry : noZeroPreEntry) {
                    settleAmtSum = settleAmtSum.add(preEntry.getBigDecimal("y_settleamt"));
                }
                BigDecimal premiumRate = finApBill.getBigDecimal("premiumrate");
                if (premiumRate.signum() != 0) {
                    // Premium amount is adjusted price-tax times rate/100, e.g. 1030 at rate 5
                    // gives 51.5, so the prepayment settle sum may not exceed 978.5.
                    BigDecimal newPremiumAmt = newHeadPriceTax.multiply(premiumRate.divide(new BigDecimal(100)));
                    if (settleAmtSum.compareTo(newHeadPriceTax.subtract(newPremiumAmt)) > 0) {
                        this.addMessage(dataEntity, ResManager.loadKDString(
                                "单据将根据发票调差，调差后的可结算金额（应付金额减去质保金金额）将小于预付行的本次结算金额，提交失败。",
                                "AdjustDiffValidator_4", "fi-ap-opplugin"));
                        continue;
                    }
                }
                // This check also runs when the premium rate is zero, comparing against the full
                // adjusted price-tax total.
                if (newHeadPriceTax.compareTo(settleAmtSum) < 0) {
                    this.addMessage(dataEntity, ResManager.loadKDString(
                            "单据将根据发票调差，调差后的可结算金额（应付金额）将小于预付行的本次结算金额，提交失败。",
                            "AdjustDiffValidator_5", "fi-ap-opplugin"));
                }
            }
        }
    }

    /**
     * 预调差
     */
    private List<InvoiceAdjustDiffVO> preAdjustDiff(DynamicObject[] entities) {
        // Reads the invPks and invPk option variables, which callers of assign and deleteinventry
        // supply.
        Map<String, String> variableMap = this.getOption().getVariables();
        String invPks = variableMap.get("invPks");
        String operateKey = this.getOperateKey();
        // The service may come back null; the shared call at the end then returns an empty list.
        InvoiceAdjustDiffService adjustDiffService = (InvoiceAdjustDiffService) ArApServiceAPIFactory.getService(ApInvoiceServiceEnum.INVOCIEADJUST.getValue());
        InvoiceAdjustParam invoiceAdjustParam = null;
        // Invoice rows whose i_srctype is not one of these values are ignored in every branch.
        Set<String> srcTypeEnums = Arrays.stream(InvoiceSrcTypeEnum.values()).map(InvoiceSrcTypeEnum::getValue).collect(Collectors.toSet());
        // No invoices are set on the parameter for these keys, so the service works from what the
        // bill already holds.
        if ("submit".equals(operateKey)
                || "assignsave".equals(operateKey)
                || "invdiffadjust".equals(operateKey)) {
            // 提交时、指定发票后保存时、发票差异调整时，直接根据单据已指定的发票预调差
            invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
        } else if ("assign".equals(operateKey)) {
            // 指定发票时
            if (entities.length > 1) {
                // Assign on more than one bill yields no previews, so validate skips every
                // preview-based check for them.
                return new ArrayList<>(2);
            }
            invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ADJUST);
            // With invPks given as a JSON list, the invid of each recognized invoice row is
            // appended and the combined invoices are loaded; without it, ADJUST runs with no
            // invoices set.
            if (!ObjectUtils.isEmpty(invPks)) {
                List<Long> invPkList = JSONObject.parseObject(invPks, List.class);
                DynamicObject finApBill = entities[0];
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    if (!srcTypeEnums.contains(invRow.getString("i_srctype"))) {
                        continue;
                    }
                    invPkList.add(invRow.getLong("invid"));
                }
                DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                        "pricetaxtotal,amount,tax",
                        new QFilter[]{new QFilter("id", "in", invPkList)});
                invoiceAdjustParam.setInvoices(invoices);
            }
        } else if ("antiassign".equals(operateKey)) {
            // 取消指定发票
            invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACKTHENADJUST);
            // This branch builds the previews bill by bill and returns them directly, without
            // reaching the shared call at the end.
            List<InvoiceAdjustDiffVO> result = new ArrayList<>(8);
            List<Long> invoiceIds = new ArrayList<>(8);
            // 1.收集各单据中非指定来源的发票ID
            for (DynamicObject finApBill : entities) {
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    // Keeps only recognized rows that were not added by assigning, meaning the
                    // invoices left after the assignment is undone.
                    if (!srcTypeEnums.contains(invRow.getString("i_srctype"))
                            || InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                        continue;
                    }
                    invoiceIds.add(invRow.getLong("invid"));
                }
            }
            // If no bill keeps any such invoice, nothing is previewed.
            if (invoiceIds.isEmpty()) {
                return result;
            }
            // 2.按发票匹配对应单据的预调差
            DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                    "pricetaxtotal,amount,tax",
                    new QFilter[]{new QFilter("id", "in", invoiceIds)});
            Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoices)
                    .collect(Collectors.toMap(invoice -> invoice.getLong("id"), Function.identity()));
            // A single parameter object is reused; its invoices are replaced before each per-bill
            // call, and bills with no matching invoice get no preview.
            for (DynamicObject finApBill : entities) {
                List<DynamicObject> needAdjustInvoices = new ArrayList<>(8);
                DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
                for (DynamicObject invRow : invEntry) {
                    if (!srcTypeEnums.contains(invRow.getString("i_srctype"))
                            || InvoiceSrcTypeEnum.ASSIGNINVOICE.getValue().equals(invRow.getString("i_srctype"))) {
                        continue;
                    }
                    DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                    if (invoice != null) {
                        needAdjustInvoices.add(invoice);
                    }
                }
                if (!needAdjustInvoices.isEmpty()) {
                    invoiceAdjustParam.setInvoices(needAdjustInvoices.toArray(new DynamicObject[0]));
                    result.addAll(adjustDiffService.preAdjustDiff(new DynamicObject[]{finApBill}, invoiceAdjustParam));
                }
            }
            return result;
        } else if ("deleteinventry".equals(operateKey)) {
            // The invPk variable must hold a decimal id; otherwise parseLong throws.
            long invPk = Long.parseLong(variableMap.get("invPk"));
            // Only the first bill is examined.
            DynamicObjectCollection invEntry = entities[0].getDynamicObjectCollection("inventry");
            // 删除发票后剩余的发票PKS
            Set<Long> otherInvIds = new HashSet<>(64);
            for (DynamicObject invRow : invEntry) {
                if (!srcTypeEnums.contains(invRow.getString("i_srctype"))) {
                    continue;
                }
                otherInvIds.add(invRow.getLong("invid"));
            }
            // If removing the deleted invoice leaves no recognized invoices, the adjustment is
            // only rolled back; otherwise it is rolled back and then redone against the remaining
            // invoices.
            otherInvIds.remove(invPk);
            if (otherInvIds.isEmpty()) {
                invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACK);
            } else {
                invoiceAdjustParam = new InvoiceAdjustParam(InvoiceAdjustEnum.ROLLBACKTHENADJUST);
                DynamicObject[] invoices = BusinessDataServiceHelper.load("ap_invoice",
                        "pricetaxtotal,amount,tax",
                        new QFilter[]{new QFilter("id", "in", otherInvIds)});
                invoiceAdjustParam.setInvoices(invoices);
            }
            // 已暂存的单据不需要调差
            if ("A".equals(entities[0].getString("billstatus"))) {
                entities = new DynamicObject[0];
            }
        }
        // Reached for the ADJUST keys, assign and deleteinventry; any other key leaves the
        // parameter null and yields an empty list.
        if (adjustDiffService != null && invoiceAdjustParam != null) {
            invoiceAdjustParam.setIgnoreSysParam(isIgnoreSysParam);
            return adjustDiffService.preAdjustDiff(entities, invoiceAdjustParam);
        }
        return new ArrayList<>(2);
    }


    /**
     * Must be called before validate to take effect, since the flag is copied onto the parameter
     * only at preview time.
     */
    public void setIgnoreSysParam(boolean ignoreSysParam) {
        isIgnoreSysParam = ignoreSysParam;
    }
}
