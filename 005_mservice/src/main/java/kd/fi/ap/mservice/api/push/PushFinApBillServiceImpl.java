/*
 * Builds AP financial payable bills ("ap_finapbill") from source bills by extending the generic
 * push service. The base class drives the conversion and calls the overrides here. The calculator
 * param also carries the adjust amount, and the computed amounts are copied onto the entry and
 * head open-amount fields. After the base push, afterPush runs fixed steps over the target bills:
 * invoiced amounts for AP-invoice sources, base quantities when a quantity was mapped, rebuilt
 * payment plan rows, then invoice rows fetched by serial number. The shared finApBillModel
 * supplies the field keys that every step reads and writes.
 */
package kd.fi.ap.mservice.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.plugin.ArApConvert.InitConvertHelper;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ApPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanSplitSchemeServiceHelper;
import kd.bos.script.annotations.KSObject;
import kd.fi.ap.enums.InvoiceSrcTypeEnum;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.push.AbstractPushBillService;
import kd.fi.arapcommon.business.piaozone.info.InvoiceItemVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.kingdee.APIHelper;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.model.FinApBillModel;
import kd.fi.arapcommon.service.plan.split.PlanSplitService;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.util.StringUtils;

/**
 *	转换规则生成应付单插件
 *
 */
@KSObject
public class PushFinApBillServiceImpl extends AbstractPushBillService {

	/**
	 * Holds the field-key constants that every override and helper below reads and writes, so keys
	 * stay consistent between entry, head and plan updates.
	 */
	protected FinApBillModel finApBillModel = new FinApBillModel();

    @Override
    protected CalculatorParam genCalculatorParam(DynamicObject targetBill, DynamicObject targetBillEntry) {
        // The base class builds the standard param first; the entry's adjust amount is added so
        // the local calculator includes it in the amounts it returns.
        CalculatorParam calculatorParam = super.genCalculatorParam(targetBill, targetBillEntry);
        calculatorParam.setAdjustAmt(targetBillEntry.getBigDecimal(finApBillModel.E_ADJUSTAMOUNT));
        return calculatorParam;
    }

    @Override
    protected void resetEntryAmtField(PriceLocalCalculator localCalculator, DynamicObject targetBillEntry, List<AssignBillPushParam> paramList) {
        // The base class fills the standard amounts first, then each open balance starts at its
        // full total because nothing is verified, invoiced, locked or settled yet; e.g. amount 100
        // and price-tax total 113 give unverified 100 and uninvoiced, unlocked and unsettled 113.
        super.resetEntryAmtField(localCalculator, targetBillEntry, paramList);

        targetBillEntry.set(finApBillModel.E_ADJUSTAMOUNT, localCalculator.getAdjustamt());
        targetBillEntry.set(finApBillModel.E_ADJUSTLOCALAMT, localCalculator.getAdjustamtlocal());
        targetBillEntry.set(finApBillModel.E_UNVERIFYAMT, localCalculator.getAmount());
        targetBillEntry.set(finApBillModel.E_UNINVOICEDAMT, localCalculator.getPricetaxtotal());
        targetBillEntry.set(finApBillModel.E_UNLOCKAMT, localCalculator.getPricetaxtotal());
        targetBillEntry.set(finApBillModel.E_UNSETTLEAMT, localCalculator.getPricetaxtotal());
        targetBillEntry.set(finApBillModel.E_UNSETTLELOCALAMT, localCalculator.getPricetaxtotallocal());
    }

    @Override
    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        // Mirrors the entry reset at head level, taking the totals the base class summed into
        // billHeadAmtParam; unverified uses the amount while the unsettled fields use the
        // price-tax total.
        super.resetHeadAmtField(targetBill, billHeadAmtParam);

        targetBill.set(finApBillModel.HEAD_ADJUSTAMOUNT, billHeadAmtParam.getAdjustAmt());
        targetBill.set(finApBillModel.HEAD_ADJUSTLOCALAMT, billHeadAmtParam.getAdjustAmtLocal());
        targetBill.set(finApBillModel.HEAD_UNVERIFYAMOUNT, billHeadAmtParam.getAmount());
        // The head uninvoiced amount is set from the price-tax total, matching the entry-level
        // uninvoiced amount.
        targetBill.set(finApBillModel.HEAD_UNINVOICEDAMT, billHeadAmtParam.getPriceTaxTotal());
        targetBill.set(finApBillModel.HEAD_UNSETTLEAMOUNT, billHeadAmtParam.getPriceTaxTotal());
        targetBill.set(finApBillModel.HEAD_UNSETTLELOCALAMT, billHeadAmtParam.getPriceTaxTotalLocal());
    }

    @Override
    protected void afterPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId, List<DynamicObject> targetBills) {
        // The base push must finish first, because every step below reads the amounts, entries and
        // org it has filled on the target bills.
        super.afterPush(sourEntity, sourEntryEntity, paramList, ruleId, targetBills);

        // When the source is an AP invoice, the payable counts as fully invoiced. This runs after
        // the superclass has filled the amounts, so it overrides the uninvoiced amounts set in
        // resetEntryAmtField and resetHeadAmtField.
        if ("ap_invoice".equals(sourEntity)) {
            reSetEntryInvoicedAmt(targetBills);
        }

        // 重新设置单据行数量
        Optional<AssignBillPushParam> entryPushParamOptional = paramList.stream().filter(entryPushParam -> entryPushParam.getTarFieldValueMap().get("quantity") != null).findAny();
        if (entryPushParamOptional.isPresent()) {
            reSetEntryQty(targetBills);
        }

        // Runs after the amount and quantity resets so the plan rows are split from each bill's
        // final price-tax totals.
        reSetPlanEntry(targetBills);

        // Runs last; it only appends invoice rows and recalculates tax deduction, so it does not
        // disturb the amounts set above.
        this.setInvoiceEntry(paramList, targetBills);
    }

    /**
     * Target entity key; setInvoiceEntry also uses it to look up the invoice entry metadata.
     */
    protected String getTargetEntity() {
        return "ap_finapbill";
    }


    /**
     * 设置发票行
     *
     * @param paramList 参数列表
     */
    private void setInvoiceEntry(List<AssignBillPushParam> paramList, List<DynamicObject> targetBills) {
        // Keeps only params that carry target invoice rows; with none, the method returns before
        // any remote query or tax-deduction update.
        List<AssignBillPushParam> invoiceParamList = paramList.stream().
                filter(pushParam -> !pushParam.getTarInvEntrys().isEmpty()).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(invoiceParamList)) {
            return;
        }
        // Loaded once and shared by all bills; it maps an invoice type code to the primary key
        // stored in the i_invoicetypef7 field.
        final Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection targetBillEntries = targetBill.getDynamicObjectCollection(this.getTargetEntryEntity());
            Set<Long> srcBillIds = new HashSet<>(4);
            for (DynamicObject targetBillEntry : targetBillEntries) {
                // Each entry's source id is parsed through toString, so an entry with a null
                // source id would throw a NullPointerException here.
                Object sourIdObj = targetBillEntry.get(getTargetSourIdKey());
                srcBillIds.add(Long.parseLong(sourIdObj.toString()));
            }

            Set<String> invSerial = new HashSet<>(8);
            for (AssignBillPushParam pushParam : invoiceParamList) {
                // Skips params whose source bill does not feed any entry of this target bill, so
                // invoices are attached only to the bill built from them.
                if (!srcBillIds.contains(pushParam.getSourBillId())) {
                    continue;
                }
                List<Map<String, Object>> invEntryValues = pushParam.getTarInvEntrys();
                for (Map<String, Object> invRowValue : invEntryValues) {
                    // Only rows from the invoice cloud contribute serial numbers; the set drops
                    // duplicates, so a serial shared by several params is queried once.
                    if ("invcloud".equals(invRowValue.get("i_srctype"))) {
                        invSerial.add((String) invRowValue.get("i_serialno"));
                    }
                }
            }
            // Bills with no invoice-cloud serials skip the remote query entirely.
            if (invSerial.isEmpty()) {
                continue;
            }

            DynamicObject org = targetBill.getDynamicObject("org");
            // All serials go into one query scoped to the bill's org, joined by commas; e.g.
            // serials A and B become "A,B" in HashSet iteration order.
            QueryInvoiceDetailInfo queryInvoiceDetail = InvoiceCollectHelper.buildQueryInvoiceDetail(org,
                    String.join(",", invSerial));
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetail);
            if (!ObjectUtils.isEmpty(invoiceVOs)) {
                // The row type comes from the entity metadata of "inventry", so each new row has
                // exactly the fields of the bill's invoice entry.
                EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(getTargetEntity()).findProperty("inventry");
                DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
                for (InvoiceVO invoiceVO : invoiceVOs) {
                    DynamicObject invoiceEntry = new DynamicObject(dt);
                    String invoiceType = invoiceVO.getInvoiceType();
                    invoiceEntry.set("i_invoicetype", InvoiceType.getValue(invoiceType));
                    // A type code missing from the map falls back to 0 as the stored primary key.
                    invoiceEntry.set("i_invoicetypef7", invoiceTypePKMap.computeIfAbsent(
                            invoiceType, v -> 0L));
                    invoiceEntry.set("i_invoicecode", invoiceVO.getInvoiceCode());
                    invoiceEntry.set("i_invoiceno", invoiceVO.getInvoiceNo());
                    invoiceEntry.set("i_invoicedate", invoiceVO.getInvoiceDate());
                    invoiceEntry.set("i_pricetaxtotal", invoiceVO.getTotalAmount());
                    // The usable amount starts at the invoice's full total, since none of it has
                    // been used yet.
                    invoiceEntry.set("i_canuseamt", invoiceVO.getTotalAmount());
                    invoiceEntry.set("i_currency", 1L);
                    invoiceEntry.set("i_tax", invoiceVO.getTaxAmount());
                    invoiceEntry.set("i_amount", invoiceVO.getInvoiceAmount());
                    invoiceEntry.set("i_serialno", invoiceVO.getSerialNo());
                    invoiceEntry.set("i_asstactname", invoiceVO.getSalerName());
                    invoiceEntry.set("i_buyername", invoiceVO.getBuyerName());
                    // Deductible only when the flag is exactly "1"; any other value, null
                    // included, stores false.
                    invoiceEntry.set("i_istaxdeduction", "1".equals(invoiceVO.getCanBeDeduction()) ? Boolean.TRUE : Boolean.FALSE);
                    invoiceEntry.set("i_remark", StringUtils.trim(invoiceVO.getRemark()));
                    invoiceEntry.set("i_srctype", InvoiceSrcTypeEnum.SUPPLIERCOORDINATE.getValue());
                    invoiceEntry.set("i_issupplement", "0");
                    List<InvoiceItemVO> items = invoiceVO.getItems();
                    if (!ObjectUtils.isEmpty(items)) {
                        // The tax rate is filled only when all items share one rate; items at 13%
                        // and 13% set 13%, while 13% and 6% leave the field untouched.
                        Set<BigDecimal> taxRateSet = items.stream().map(InvoiceItemVO::getTaxRate).collect(Collectors.toSet());
                        if (taxRateSet.size() == 1) {
                            invoiceEntry.set("i_taxrate", items.get(0).getTaxRate());
                        }
                    }

                    targetBill.getDynamicObjectCollection("inventry").add(invoiceEntry);
                }
            }
        }
        // Called with every target bill, including those that received no invoice rows, once any
        // param carried invoice rows.
        InvoiceHelper.updateFinTaxDeductionLogic(targetBills.toArray(new DynamicObject[]{}), false);
    }

    /**
     * 重新设置计划行，先删除再重新计算
     *
     * @param targetBills 目标单
     */
    private void reSetPlanEntry(List<DynamicObject> targetBills) {
        // 缓存下方案
        DynamicObject[] needMatchSplitSchemes = new DynamicObject[0];
        // The candidate schemes are loaded for the first bill's org and loaded again whenever a
        // later bill's org differs from the org they were loaded for.
        boolean isNeedLoadSplitScheme = true;
        long loadedOrgId = 0L;

        for (DynamicObject targetBill : targetBills) {
            // The org id is read through the "org.id" property path and decides whether the cached
            // scheme list can be reused.
            long orgId = targetBill.getLong("org.id");

            if (isNeedLoadSplitScheme || orgId != loadedOrgId) {
                // Runs for the first bill and whenever the org changes. An empty result means no
                // bill of that org matches a scheme, so it takes the default split in the else branch.
                needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ap_finapbill", orgId);
                loadedOrgId = orgId;
                isNeedLoadSplitScheme = false;
            }

            // 尝试匹配拆分方案
            DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(targetBill, needMatchSplitSchemes);
            if (matchSplitScheme != null) {
                // The matched scheme is stored on the bill before the builder rebuilds the plan
                // rows from that scheme.
                targetBill.set("splitscheme", matchSplitScheme);

                ApPlanSplitAndBuilder.splitAndBuild(targetBill, matchSplitScheme);
            } else {
                DynamicObjectCollection newPlanEntry = targetBill.getDynamicObjectCollection("planentity");
                // Old plan rows are cleared first so the default split replaces them rather than
                // appending to them.
                newPlanEntry.clear();
                // The split service runs over the bill with an empty list as its second argument;
                // each returned row carries its grouped amounts and due date.
                PlanSplitService splitService = new PlanSplitService(targetBill, new ArrayList<>(2));
                List<PlanRowData> planRowDatas = splitService.execute();
                for (int i = 0; i < planRowDatas.size(); i++) {
                    PlanRowData planRowData = planRowDatas.get(i);
                    DetailGroupData groupData = planRowData.getGroupData();
                    DynamicObject planEntry = new DynamicObject(newPlanEntry.getDynamicObjectType());
                    // Sequence numbers are 1-based in split order; three plan rows get 1, 2 and 3.
                    planEntry.set("seq", i + 1);
                    planEntry.set("planpricetax", groupData.getPriceTaxTotal());
                    planEntry.set("planpricetaxloc", groupData.getPriceTaxTotalLocal());
                    // Unsettled and unlocked plan amounts start equal to the planned total;
                    // settlement type is copied from the head and each row starts unfrozen.
                    planEntry.set("unplansettleamt", groupData.getPriceTaxTotal());
                    planEntry.set("unplansettlelocamt", groupData.getPriceTaxTotalLocal());
                    planEntry.set("unplanlockamt", groupData.getPriceTaxTotal());
                    planEntry.set("planduedate", planRowData.getDueDate());
                    planEntry.set("plansettletype", targetBill.get("settlementtype"));
                    planEntry.set("e_freezestate", "unfreeze");
                    newPlanEntry.add(planEntry);
                }
            }
        }
    }

    /**
     * 重新设置已开票金额
     *
     * @param targetBills 目标数据
     */
    private void reSetEntryInvoicedAmt(List<DynamicObject> targetBills) {
        for (DynamicObject targetBill : targetBills) {
            // For AP-invoice sources, head uninvoiced becomes zero and each entry's invoiced
            // amount equals its price-tax total; an entry totalling 113 ends with invoiced 113 and
            // uninvoiced 0.
            targetBill.set(finApBillModel.HEAD_UNINVOICEDAMT, BigDecimal.ZERO);
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject entry : entries) {
                entry.set(finApBillModel.E_UNINVOICEDAMT, BigDecimal.ZERO);
                entry.set(finApBillModel.E_INVOICEDAMT, entry.getBigDecimal(finApBillModel.E_PRICETAXTOTAL));
            }
        }
    }

    /**
     * For every entry, the base-unit quantity is derived by InitConvertHelper from quantity, unit
     * coefficient and base unit, and the unverified quantity restarts at the full quantity.
     */
    private void reSetEntryQty(List<DynamicObject> targetBills) {
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject entry : entries) {
                DynamicObject baseunit = entry.getDynamicObject(finApBillModel.E_BASEUNIT);
                BigDecimal quantity = entry.getBigDecimal(finApBillModel.E_QUANTITY);
                BigDecimal covertRate = entry.getBigDecimal(finApBillModel.E_UNITCOEFFICIENT);
                BigDecimal baseQty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseunit);
                entry.set(finApBillModel.E_BASEUNITQTY, baseQty);
                entry.set(finApBillModel.E_UNVERIFYQTY, quantity);
            }
        }
    }

    /**
     * The name comes from the PUSHFINAP enum value and identifies this push service.
     */
    public String getServiceName() {
        return ServiceNameEnum.PUSHFINAP.getValue();
    }
}
