/*
 * Validates payable bills brought in by import. For bills whose source type is IMPORT, it checks
 * every detail row's material against its usable measure units, configured code and business type
 * flags, then runs dataCheck with the org's initialisation data. For GLIMPT bills it only rejects
 * one bill type. initMap caches InitHelper per org, and measureUnitIds is filled by
 * FormServiceHelper.checkMeasureUnitRange before the rows read it. Row problems go through
 * addMessage, while dataCheck's first failure is added through addErrorMessage.
 */
package kd.fi.ap.validator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Description FinApBill导入验证器
 */
public class FinApBillImportValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Both maps live for one validate call and are shared across all bills in the batch.
        ExtendedDataEntity[] datas = dataEntities;
        Map<Long, InitHelper> initMap = new HashMap<>();
        Map<Long, Set<Long>> measureUnitIds = new HashMap<>();
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            long orgPk = bill.getLong("org.id");
            String billSrctype = bill.getString("billsrctype");
            DynamicObject bizType = bill.getDynamicObject("biztype");
            // Bills of any other source type than IMPORT and GLIMPT pass without checks.
            if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("detailentry");
                //获取物料可用的计量单位范围
                FormServiceHelper.checkMeasureUnitRange(entries, "material", measureUnitIds);
                // The index is zero-based, while messages report i + 1, so the first row shows as
                // 1.
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject row = entries.get(i);
                    DynamicObject material = row.getDynamicObject("material");
                    DynamicObject measureUnit = row.getDynamicObject("measureunit");
                    if(material != null && measureUnit != null){
                        Long materialId = material.getLong("id");
                        // usableUnitIds comes from the map filled just above; contains is called
                        // on it directly, so the map must hold an entry for every material id met
                        // here.
                        Set<Long> usableUnitIds = measureUnitIds.get(materialId);
                        if(!usableUnitIds.contains(measureUnit.getLong("id"))){
                            this.addMessage(data, String.format(ResManager.loadKDString("第%s行分录，计价单位不在物料可用的计量单位范围内。", "FinApBillImportValidator_6", "fi-ap-opplugin"), i+1));
                        }

                    }
                    if (material != null) {
                        String configproperty = material.getString("configproperties");
                        DynamicObject configuredcode = row.getDynamicObject("configuredcode");
                        // For configproperties "2", the configured code is required and its
                        // material number must equal the row's material number. Any other value
                        // clears a configured code already on the row, so the import data is
                        // changed here, not only checked.
                        if ("2".equals(configproperty)) {
                            if (EmptyUtils.isNotEmpty(configuredcode)) {
                                if (!material.getString("number")
                                        .equals(configuredcode.getString("material.number"))) {
                                    this.addMessage(data, String.format(ResManager.loadKDString("【明细】第%s行,引入的【配置号】与物料不匹配。",
                                            "FinApBillImportValidator_8", "fi-ap-oppplugin"), i + 1));
                                }
                            } else {
                                this.addMessage(data, String.format(ResManager.loadKDString("【明细】第%s行【配置号】不能为空。",
                                        "FinApBillImportValidator_9", "fi-ap-oppplugin"), i + 1));
                            }
                        } else {
                            if (EmptyUtils.isNotEmpty(configuredcode)) {
                                row.set("configuredcode", null);
                            }
                        }
                        // The business type checks run only when a business type is set; they are
                        // reached only for rows that have a material.
                        if (EmptyUtils.isNotEmpty(bizType)) {
                            // 业务类型为工序委外或工序委外退货时，引入的物料必须为【可生产】物料。
                            if (("604".equals(bizType.getString("number")) || "6041"
                                    .equals(bizType.getString("number")))) {
                                if (!material.getBoolean("enableproduct")) {
                                    this.addMessage(data, String.format(ResManager.loadKDString("第%s行分录，业务类型为工序委外或工序委外退货时，引入的物料必须为【可生产】物料。",
                                            "FinApBillImportValidator_10", "fi-ap-opplugin"), i + 1));
                                }
                            }
                            // 业务类型为委外采购或委外采购退货时，引入的物料必须为【可委外】物料。
                            if (("115".equals(bizType.getString("number")) || "1151"
                                    .equals(bizType.getString("number")))) {
                                if (!material.getBoolean("enableoutsource")) {
                                    this.addMessage(data, String.format(ResManager.loadKDString("第%s行分录，业务类型为委外采购或委外采购退货时，引入的物料必须为【可委外】物料。",
                                            "FinApBillImportValidator_11", "fi-ap-opplugin"), i + 1));
                                }
                            }

                        }
                    }
                }

                // An InitHelper is built the first time an org is seen, but it is cached only when
                // getInitId is non-empty. So an org without an init id builds a new helper for
                // each of its bills, and that helper is still passed to dataCheck.
                InitHelper init = null;
                if (!initMap.containsKey(orgPk)) {
                    init = new InitHelper(orgPk, "ap_init");
                    if (!ObjectUtils.isEmpty(init.getInitId())) {
                        initMap.put(orgPk, init);
                    }
                } else {
                    init = initMap.get(orgPk);
                }
                // 核心业务基础校验
                String message = this.dataCheck(bill, init);
                // dataCheck returns null when every rule passes, otherwise the first failing
                // rule's message.
                if (!StringUtils.isEmpty(message)) {
                    this.addErrorMessage(data, message);
                }
            } else if (BillSrcTypeEnum.GLIMPT.getValue().equals(billSrctype)) {
                DynamicObject billtype = bill.getDynamicObject("billtypeid");
                if ("ApFin_borr_BT_S".equals(billtype.getString("number"))) {
                    addErrorMessage(data, ResManager.loadKDString("借贷项调整，不能导入期初单据。", "FinApBillImportValidator_0",
                            "fi-ap-opplugin"));
                }
            }
        }
    }

    /**
     * Each rule throws KDBizException and the catch at the end turns it into the return value.
     * Only the first failing rule is reported, so the order of the checks decides which message
     * the user sees.
     */
    private String dataCheck(DynamicObject bill, InitHelper init) {
        String message = null;
        try {
            Date bizDate = bill.getDate("bizdate");
            // Opening-period bills are rejected for bill type ApFin_borr_BT_S, or once
            // initialisation is finished, or when bizdate is on or after the start date. A bizdate
            // equal to the start date already fails, because compareTo returns 0.
            if (bill.getBoolean("isperiod")) {
                DynamicObject billtype = bill.getDynamicObject("billtypeid");
                if ("ApFin_borr_BT_S".equals(billtype.getString("number"))) {
                    throw new KDBizException(ResManager.loadKDString("借贷项调整，不能导入期初单据。", "FinApBillImportValidator_0",
                            "fi-ap-opplugin"));
                }
                // 已结束初始化时不允许导入期初单据
                if (init.isFinishInit()) {
                    throw new KDBizException(ResManager.loadKDString("已结束初始化不允许导入期初单据。",
                            "FinApBillImportValidator_1", "fi-ap-opplugin"));
                }

                if (bizDate.compareTo(init.getStartDate()) >= 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("业务日期不能大于等于启用日期(%s)！", "FinApBillImportValidator_2",
                                    "fi-ap-opplugin", init.getStartDate()));

                }
            } else {
                // Other bills are compared with the current date, falling back to the start date
                // when the current date is empty. A bizdate equal to that date passes; only
                // earlier dates fail.
                Date currentDate = init.getCurrentDate();
                if (ObjectUtils.isEmpty(currentDate)) {
                    currentDate = init.getStartDate();
                }

                if (bizDate.compareTo(currentDate) < 0) {
                    throw new KDBizException(
                            ResManager.loadKDString("单据日期不能小于当前日期(%s)！", "FinApBillImportValidator_3",
                                    "fi-ap-opplugin", currentDate));
                }
            }
            // 单据分录数据校验
            boolean isIncludeTax = bill.getBoolean("isincludetax");
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection("detailentry");
            for (int i = 0; i < detailEntries.size(); i++) {
                DynamicObject detailEntry = detailEntries.get(i);
                int seq = i + 1;
                String detailDiscountMode = detailEntry.getString("discountmode");
                // 折扣方式
                if (!StringUtils.isEmpty(detailDiscountMode) && detailDiscountMode.equals("PERCENT")) {
                    BigDecimal detailDiscountRate = detailEntry.getBigDecimal("discountrate");
                    if (detailDiscountRate.compareTo(BigDecimal.ZERO) < 0 || detailDiscountRate.compareTo(new BigDecimal("100")) > 0) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("“明细”第%s行，“折扣方式“为”折扣率”时，折扣率范围为[0,100]。", "FinArBillImportValidator_5",
                                        "fi-ar-opplugin"), seq));
                    }
                } else if (!StringUtils.isEmpty(detailDiscountMode) && detailDiscountMode.equals("PERUNIT")) {
                    // With PERUNIT, the discountrate field is treated as a per-unit discount
                    // amount, bounded by pricetax when the bill includes tax and by price
                    // otherwise. For example, price 50 with discount 50 passes, while 51 fails.
                    // Other discount modes, or an empty one, are not checked.
                    BigDecimal detailDiscountRate = detailEntry.getBigDecimal("discountrate");
                    if (isIncludeTax) {
                        BigDecimal detailTaxUnitPrice = detailEntry.getBigDecimal("pricetax");
                        if (detailDiscountRate.compareTo(detailTaxUnitPrice) > 0 || detailDiscountRate.compareTo(BigDecimal.ZERO) < 0) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("“明细”第%s行，录入含税单价=是时，单位折扣额需≤含税单价且≥0。", "FinArBillImportValidator_5",
                                            "fi-ar-opplugin"), seq));
                        }
                    } else {
                        BigDecimal detailUnitPrice = detailEntry.getBigDecimal("price");
                        if (detailDiscountRate.compareTo(detailUnitPrice) > 0 || detailDiscountRate.compareTo(BigDecimal.ZERO) < 0) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("“明细”第%s行，录入含税单价=否时，单位折扣额需≤单价且≥0。", "FinArBillImportValidator_5",
                                            "fi-ar-opplugin"), seq));
                        }
                    }
                }
            }
            // 付款计划合计等于单据金额 + 付款计划到期日必须小于等于单据到期日
            Date dueDate = bill.getDate("duedate");
            // Sum of the payment plan amounts, compared with the bill total after the loop.
            BigDecimal planPricetax = BigDecimal.ZERO;
            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
            for (int i = 0; i < planEntries.size(); i++) {
                DynamicObject planEntry = planEntries.get(i);
                int seq = i + 1;
                Date planDuedate = planEntry.getDate("planduedate");
                // Checked only when both the plan due date and the bill due date are set; an empty
                // date on either side skips the check for that row.
                if (!ObjectUtils.isEmpty(planDuedate) && !ObjectUtils.isEmpty(dueDate)
                        && DateUtils.compareTo(planDuedate, dueDate) > 0) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("“付款计划”第%s行，“付款计划”到期日不能大于到期日。", "FinApBillImportValidator_4",
                                    "fi-ap-opplugin"), seq));
                }
                planPricetax = planPricetax.add(planEntry.getBigDecimal("planpricetax"));
            }
            // compareTo ignores scale, so 100.00 equals 100. Plan rows of 60 and 30 against a
            // total of 100 fail. With no plan rows the sum stays zero, so any non-zero total
            // fails.
            if (planPricetax.compareTo((bill.getBigDecimal("pricetaxtotal"))) != 0) {
                throw new KDBizException(ResManager.loadKDString("“付款计划”应付金额合计与整单应付金额不一致！", "FinApBillImportValidator_5",
                        "fi-ap-opplugin"));
            }
        } catch (KDBizException e) {
            // The exception's message becomes the return value, so validate adds it as the bill's
            // error.
            message = e.getMessage();
        }

        return message;
    }
}
