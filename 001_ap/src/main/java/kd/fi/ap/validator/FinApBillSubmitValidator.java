/*
 * Checks payable bills on submit. For bills sourced from receivable bills, the source's
 * amount-basis flag is loaded in one query up front. Each bill then goes through inline checks on
 * bill type, on the retention (premium) amount against the price-tax total, and on plan due dates.
 * Four helpers follow: invoiced amounts on detail rows, mixed-sign rows when retention is entered,
 * plan amounts per split dimension, and the amount-basis flag against the source. Every check only
 * adds messages and the loop keeps going, so one bill can collect several errors.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitService;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 应付单提交校验
 */
public class FinApBillSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Maps each source receivable bill id to its pay property's amount-basis flag. It is
        // filled only for bills whose sourcebilltype is ar_finarbill and is read by
        // checkCoordinationPayProperty.
        Map<Long, Boolean> paramMap = new HashMap<>(8);
        List<Long> srcFinIds = Stream.of(dataEntities).filter(dataEntity ->
                "ar_finarbill".equals(dataEntity.getDataEntity().getString("sourcebilltype")))
                .map(dataEntity -> dataEntity.getDataEntity().getLong("sourcebillid")).collect(Collectors.toList());
        if (!srcFinIds.isEmpty()) {
            QFilter qf = new QFilter("id", "in", srcFinIds);
            DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "id,payproperty.isbasedonamt", new QFilter[]{qf});
            for (DynamicObject finArBill : finArBills) {
                paramMap.put(finArBill.getLong("id"), finArBill.getBoolean("payproperty.isbasedonamt"));
            }
        }
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject finApBill = data.getDataEntity();
            DynamicObject billType = finApBill.getDynamicObject("billtypeid");
            // A missing bill type adds an error, but the remaining checks for the bill still run.
            if(billType == null){
                addErrorMessage(data,ResManager.loadKDString("单据类型不能为空！", "FinApBillSubmitValidator_0", "fi-ap-opplugin"));
            }
            BigDecimal pricetaxtotal = finApBill.getBigDecimal("pricetaxtotal");

            BigDecimal premiumamt = finApBill.getBigDecimal("premiumamt");

            // 质保金与应付金额方向需一致
            if (premiumamt.multiply(pricetaxtotal).compareTo(BigDecimal.ZERO) < 0 ||
                    (pricetaxtotal.compareTo(BigDecimal.ZERO) == 0 && premiumamt.compareTo(BigDecimal.ZERO) != 0)) {
                addErrorMessage(data, ResManager.loadKDString("质保金金额方向与应付金额方向不一致，请检查。", "FinApBillSubmitValidator_5", "fi-ap-opplugin"));

            } else {
                // The signs agree here, so only the magnitudes are compared. Example: total -50
                // and retention -60 pass the sign check, but 50 < 60 raises the error.
                if (pricetaxtotal.abs().compareTo(premiumamt.abs()) < 0) {
                    addErrorMessage(data, ResManager.loadKDString("质保金金额需小于等于应付金额，请修改后提交。", "FinApBillSubmitValidator_4", "fi-ap-opplugin"));
                }
            }
            Date duedate = finApBill.getDate("duedate");
            if (duedate != null) {
                // The header date is converted by DateUtils.getDataFormat before plan dates are
                // compared with it. Plan rows without a due date are skipped, and the first later
                // one adds a single error.
                duedate = DateUtils.getDataFormat(duedate, false);
                DynamicObjectCollection planEntry = finApBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planRow : planEntry) {
                    Date planDuedate = planRow.getDate("planduedate");
                    if (planDuedate != null && DateUtils.compareTo(planDuedate, duedate) > 0) {
                        addErrorMessage(data, ResManager.loadKDString("计划行到期日不能大于表头到期日。", "FinApBillSubmitValidator_3", "fi-ap-opplugin"));
                        break;
                    }
                }

            }

            checkInvoiceAmt(data);
            this.premiumValidator(data);
            this.checkPlanAmtForSplitScheme(data);
            this.checkCoordinationPayProperty(data, paramMap);
        }
    }

    /**
     * Runs only when a split scheme is set. It re-splits the bill with PlanSplitService on the
     * scheme's dimensions and sums the expected price-tax total per dimension key. It then sums
     * the plan rows' planpricetax under keys built from the mapped plan fields and reports at most
     * one mismatch.
     */
    private void checkPlanAmtForSplitScheme(ExtendedDataEntity data) {
        DynamicObject dataEntity = data.getDataEntity();
        DynamicObject splitscheme = dataEntity.getDynamicObject("splitscheme");
        if (splitscheme == null) {
            return;
        }
        List<String> dimensions = PlanSplitSchemeServiceHelper.getDimensionsBySchemeId(splitscheme.getLong("id"), splitscheme.getDynamicObjectType());
        Map<String, String> dimensionMapping = PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(splitscheme.getLong("id"), splitscheme.getDynamicObjectType());
        PlanSplitService splitService = new PlanSplitService(dataEntity, dimensions);
        List<PlanRowData> planRowDatas = splitService.execute();
        Map<String, BigDecimal> dimensionExceptAmtMap = new HashMap<>();
        // 按拆分维度汇总拆分后的应付金额
        for (PlanRowData planRowData : planRowDatas) {
            // The key joins each dimension value in scheme order, using the id for a referenced
            // object. A null value appends the text null, in the same way on both sides.
            StringBuilder dimensionKeySb = new StringBuilder();
            DetailGroupData groupData = planRowData.getGroupData();
            Map<String, Object> dimensionMap = groupData.getDimensionMap();
            for (String dimension : dimensions) {
                Object dimensionValue = dimensionMap.get(dimension);
                if (dimensionValue instanceof DynamicObject) {
                    dimensionKeySb.append(((DynamicObject) dimensionValue).getLong("id"));
                } else {
                    dimensionKeySb.append(dimensionValue);
                }
            }
            String dimensionKey = dimensionKeySb.toString();
            dimensionExceptAmtMap.merge(dimensionKey, groupData.getPriceTaxTotal(), BigDecimal::add);
        }

        // 按拆分维度汇总计划行的应付金额
        Map<String, BigDecimal> dimensionActualAmtMap = new HashMap<>();
        DynamicObjectCollection planEntries = dataEntity.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            StringBuilder dimensionKeySb = new StringBuilder();
            for (String dimension : dimensions) {
                // dimensionMapping translates a scheme dimension into the plan entry field that
                // holds its value.
                Object dimensionValue = planEntry.get(dimensionMapping.get(dimension));
                if (dimensionValue instanceof DynamicObject) {
                    dimensionKeySb.append(((DynamicObject) dimensionValue).getLong("id"));
                } else {
                    dimensionKeySb.append(dimensionValue);
                }
            }
            String dimensionKey = dimensionKeySb.toString();
            dimensionActualAmtMap.merge(dimensionKey, planEntry.getBigDecimal("planpricetax"), BigDecimal::add);
        }
        Set<Map.Entry<String, BigDecimal>> entries = dimensionActualAmtMap.entrySet();

        // Only keys found in the plan rows are checked, and a key with no expected sum is skipped.
        // Example: an expected 300 for key 1001 with plan rows of 200 and 100 under that key
        // passes, while 200 and 50 fail.
        for (Map.Entry<String, BigDecimal> entry : entries) {
            String key = entry.getKey();
            BigDecimal value = entry.getValue();
            BigDecimal exceptValue = dimensionExceptAmtMap.get(key);
            if (exceptValue != null && exceptValue.compareTo(value) != 0) {
                addErrorMessage(data, ResManager.loadKDString("计划行按照拆分维度拆分后的应付金额汇总跟物料行汇总不一致,请修改。", "FinApBillSubmitValidator_9", "fi-ap-opplugin"));
                break;
            }
        }
    }

    /**
     * Each detail row must have invoiced plus uninvoiced equal to its price-tax total. Every
     * failing row adds its own message with its seq. Example: total 100, invoiced 30 and
     * uninvoiced 60 sum to 90, so the row fails.
     */
    private void checkInvoiceAmt(ExtendedDataEntity data) {
        DynamicObject bill = data.getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : entries) {
            BigDecimal priceTaxTotal = entry.getBigDecimal("e_pricetaxtotal");
            BigDecimal invoicedAmt = entry.getBigDecimal("e_invoicedamt");
            BigDecimal unInvoicedAmt = entry.getBigDecimal("e_uninvoicedamt");
            if (invoicedAmt.add(unInvoicedAmt).compareTo(priceTaxTotal) != 0) {

                addErrorMessage(data, ResManager.loadKDString("单据体第%s行未开票金额+已开票金额需等于应付金额，请修改后提交。", "FinApBillSubmitValidator_6", "fi-ap-opplugin", entry.getString("seq")));
            }
        }

    }


    /**
     * Rejects retention when the detail rows, or if those pass the plan rows, mix positive and
     * negative amounts. Bills with at most one row in both entries, or with zero retention, are
     * skipped.
     */
    private void premiumValidator(ExtendedDataEntity data) {
        DynamicObject finApBill = data.getDataEntity();
        DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
        DynamicObjectCollection planEntity = finApBill.getDynamicObjectCollection("planentity");
        if (detailEntry.size() <= 1 && planEntity.size() <= 1) {
            return;
        }
        if (BigDecimal.ZERO.compareTo(finApBill.getBigDecimal("premiumamt")) == 0) {
            return;
        }

        // count tallies positive rows and noZeroCount tallies all nonzero rows, and zero rows are
        // ignored. Example: rows 100, -20 and 0 give count 1 and noZeroCount 2, which is a mix, so
        // the error is added and the plan rows are not checked.
        long noZeroCount = 0;
        long count = 0;
        for (DynamicObject detail : detailEntry) {
            if (BigDecimal.ZERO.compareTo(detail.getBigDecimal("e_pricetaxtotal")) == 0) {
                continue;
            }
            if (BigDecimal.ZERO.compareTo(detail.getBigDecimal("e_pricetaxtotal")) < 0) {
                count++;
            }
            noZeroCount++;
        }
        if (count > 0 && count < noZeroCount) {
            addErrorMessage(data, ResManager.loadKDString("存在正负分录行的应付单不允许录入质保金，请修改。", "FinApBillSubmitValidator_7", "fi-ap-formplugin"));
            return;
        }
        noZeroCount = 0;
        count = 0;

        for (DynamicObject plan : planEntity) {
            if (BigDecimal.ZERO.compareTo(plan.getBigDecimal("planpricetax")) == 0) {
                continue;
            }
            if (BigDecimal.ZERO.compareTo(plan.getBigDecimal("planpricetax")) < 0) {
                count++;
            }
            noZeroCount++;
        }
        if (count > 0 && count < noZeroCount) {
            addErrorMessage(data, ResManager.loadKDString("存在正负分录行的应付单不允许录入质保金，请修改。", "FinApBillSubmitValidator_7", "fi-ap-formplugin"));
        }
    }

    /**
     * Skips bills not sourced from a receivable bill, and sources absent from the preloaded map.
     * Otherwise the bill's flag must equal the source's, with the Boolean unboxed for the
     * comparison.
     */
    private void checkCoordinationPayProperty(ExtendedDataEntity data, Map<Long, Boolean> paramMap) {
        DynamicObject finApBill = data.getDataEntity();
        if ("ar_finarbill".equals(finApBill.getString("sourcebilltype"))) {
            Boolean srcIsBasedonAmt = paramMap.get(finApBill.getLong("sourcebillid"));
            if (srcIsBasedonAmt == null) {
                return;
            }
            if (finApBill.getBoolean("payproperty.isbasedonamt") != srcIsBasedonAmt) {

                addErrorMessage(data, ResManager.loadKDString("款项性质“是否金额基准”与源单不一致，请修改。", "FinApBillSubmitValidator_2", "fi-ap-opplugin"));
            }
        }
    }
}
