/*
 * Builds new payable bills that take over all or part of the amounts of existing payable bills,
 * and locks the moved amounts on those source bills. Both transfer entry points first call
 * initTransferArgs, which reads whether the organization settles by payment plan, picks the push
 * rule and, in plan mode, caches the source detail rows in finApEntryMap. transfer then pushes one
 * target bill, fills its header in createFinBill, rebuilds its detail rows, totals them in
 * calculate, and builds plan rows either from the transfer's plan rows or from a split scheme.
 * ruleId, isPlanSettle and finApEntryMap are instance state written by initTransferArgs, so each
 * transfer call must follow that setup on the same instance. dispose works separately on loaded
 * source bills: it raises the locked amount and lowers the unlocked amount on each matched row,
 * then passes each bill's total to a plan-row disposer.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.enums.DiscountModeEnum;
import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitService;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Instances hold per-request state (rule id, plan flag, cached source rows), and the class is
 * registered with prototype scope, so one instance should serve one transfer request.
 */
@KSObject
@Service(scope = Scope.Prototype)
public class PayTransfer {
    private final static Log logger = LogFactory.getLog(PayTransfer.class);
    /**
     * Conversion rule id passed to BOTPHelper.push. initTransferArgs replaces it only when plan
     * settlement is on, so once replaced it stays for later calls on the same instance unless
     * setRuleId sets it again.
     */
    private String ruleId = "707702118542230528";

    /**
     * Written by initTransferArgs from the organization's system parameter. It decides two things:
     * whether detail rows are matched from the pushed bill or built fresh from cached source rows,
     * and whether plan rows come from the transfer or from a split scheme.
     */
    private boolean isPlanSettle;

    /**
     * Source detail rows keyed by detail entry id. Only initTransferArgs fills it, and only in
     * plan mode; addDetailNewEntryRow reads it to copy the getCarryFieldByPlan fields. Nothing in
     * this class clears it, so rows from earlier calls on the same instance stay.
     */
    private Map<Long, DynamicObject> finApEntryMap = new HashMap<>(32);

    /**
     * 按行汇总转付
     * @param transferInfo
     */
    @KSMethod
    public DynamicObject transferSummly(DynamicObject transferInfo) {
        // Has to run before transfer, because transfer reads the plan flag, rule id and cached
        // rows that this call sets.
        initTransferArgs(transferInfo);
        DynamicObjectCollection transferDetailEntry = transferInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection transferPlanEntry = transferInfo.getDynamicObjectCollection("planentry");
        // Summary mode puts every detail row and plan row into one target bill. transfer pushes
        // all source bill ids found in the entry together.
        return transfer(transferInfo, transferDetailEntry, transferPlanEntry, Boolean.TRUE);
    }

    /**
     * 按行分散转付
     * @param transferInfo
     */
    @KSMethod
    public List<DynamicObject> transferDispersedly(DynamicObject transferInfo) {
        // Sets the same per-call state as in summary mode, once for all the groups below.
        initTransferArgs(transferInfo);
        DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entry");
        DynamicObjectCollection planEntry = transferInfo.getDynamicObjectCollection("planentry");
        // Rows are grouped by source bill id so that each source bill gives its own target bill.
        // For example, rows from bills 11, 11 and 12 make two groups and two pushed bills.
        Map<Long, List<DynamicObject>> groupByDetailEntry = entry.stream().collect(Collectors.groupingBy(row->Long.parseLong(row.getString("finbillid"))));
        // Plan rows are grouped by p_billid so that each source bill's group of detail rows is
        // paired with its own plan rows.
        Map<Long, List<DynamicObject>> groupByPlanEntry = planEntry.stream().collect(Collectors.groupingBy(row->row.getLong("p_billid")));
        List<DynamicObject> finBills = new ArrayList<>(32);
        // Iteration follows HashMap order, so the returned bills need not follow the order of the
        // entry rows.
        for (Map.Entry<Long, List<DynamicObject>> entrySet : groupByDetailEntry.entrySet()) {
            Long srcBillId = entrySet.getKey();
            // A source bill with no plan rows passes an empty list here.
            DynamicObject transferBill = transfer(transferInfo, entrySet.getValue(), groupByPlanEntry.getOrDefault(srcBillId, new ArrayList<>(0)), Boolean.FALSE);
            finBills.add(transferBill);
        }
        // Each bill is returned unsaved; saving is left to the caller.
        return finBills;
    }

    /**
     * Pushes the chosen source bills into a new payable bill and then replaces its header values,
     * detail rows and plan rows with the transfer's figures. The result is returned without being
     * saved.
     */
    private DynamicObject transfer(DynamicObject transferInfo, List<DynamicObject> transferDetailEntry, List<DynamicObject> transferPlanEntry, Boolean isSummly) {
        // A set, so a source bill named on several rows is pushed only once.
        Set<Long> srcIds = new HashSet<>();
        if (Boolean.TRUE.equals(isSummly)) {
            // In summary mode the ids come from the whole entry collection on transferInfo, which
            // is the same collection passed in as transferDetailEntry.
            DynamicObjectCollection allTransferInfoEntry = transferInfo.getDynamicObjectCollection("entry");
            if (!ObjectUtils.isEmpty(allTransferInfoEntry)) {
                for (DynamicObject transferRow : allTransferInfoEntry) {
                    long srcbillId = transferRow.getLong("finbillid");
                    srcIds.add(srcbillId);
                }
            }
        } else {
            // In dispersed mode, each call handles one source bill, so the first row's bill id
            // stands for the whole group. Plan settlement takes it from the plan rows when there
            // are any, and otherwise it comes from the detail rows.
            if (isPlanSettle && !transferPlanEntry.isEmpty()) {
                srcIds.add(transferPlanEntry.get(0).getLong("p_billid"));
            } else {
                srcIds.add(transferDetailEntry.get(0).getLong("finbillid"));
            }
        }

        // Runs the conversion rule on the source bills. Only the first pushed bill is kept and
        // filled; any further results are ignored.
        List<DynamicObject> tarBills = BOTPHelper.push("ap_finapbill", "ap_finapbill", ruleId, new ArrayList<>(srcIds), ResManager.loadKDString("财务应付按行转付失败", "PayTransfer_1", "fi-ap-business", new Object[0]));
        DynamicObject finBill = tarBills.get(0);
        // 获取人为编辑过的基础资料扩展字段
        Map<String, Set<String>> extendFieldMap = ArApTransferHelper.getTransferExtendFields("transferpaybill");
        // The header is filled before the detail rows are replaced. Because of this, the supplier
        // fields that createFinBill writes to rows land on the rows the push produced.
        createFinBill(transferInfo, finBill, transferDetailEntry, extendFieldMap);
        // Only rows that addDetailNewEntryRow matches or builds are collected here. Once the
        // collection is set back on the bill, pushed rows with no transfer counterpart are
        // dropped.
        DynamicObjectCollection detailCollection = new DynamicObjectCollection();
        for (DynamicObject transferDetailRow : transferDetailEntry) {
            addDetailNewEntryRow(finBill, transferDetailRow, detailCollection,extendFieldMap);
        }
        // Replaces the pushed bill's detail rows with the collected rows.
        finBill.set("detailentry", detailCollection);
        // Must come before addPlanEntry. That method's fallback plan row reads the pricetaxtotal
        // and pricetaxtotalbase set here.
        this.calculate(finBill);
        // In plan mode, plan rows mirror the transfer's plan rows. Otherwise they are rebuilt from
        // the detail totals.
        if (isPlanSettle) {
            DynamicObjectCollection planCollection = new DynamicObjectCollection();
            for (DynamicObject transferPlan : transferPlanEntry) {
                addPlanNewEntryRow(finBill, transferPlan, planCollection,extendFieldMap);
            }
            // As with detail rows, pushed plan rows that match no transfer plan row are dropped.
            finBill.set("planentity", planCollection);
        } else {
            this.addPlanEntry(finBill);
        }
        return finBill;
    }

    /**
     * Finds the pushed plan rows whose p_sourcebillentryid equals the transfer plan row's
     * p_entryid. It overwrites their amounts with the transferred amount, copies edited extension
     * fields onto them and collects them.
     */
    private void addPlanNewEntryRow(DynamicObject finApBill, DynamicObject transferPlan, DynamicObjectCollection planCollection,Map<String, Set<String>> extendFieldMap) {
        DynamicObjectCollection newPlanEntity = finApBill.getDynamicObjectCollection("planentity");
        // The plan row's parent is the transfer header, which holds the exchange rate, quotation
        // mode and due date.
        DynamicObject transferInfo = (DynamicObject) transferPlan.getParent();
        // Falls back to 2 decimals when the bill has no base currency.
        int precision = 2;
        DynamicObject currency = finApBill.getDynamicObject("basecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        BigDecimal exchangeRate = transferInfo.getBigDecimal("head_exchangerate");
        String quotation = transferInfo.getString("quotation");
        Date dueDate = transferInfo.getDate("duedate");
        // A zero rate forces the multiplying branch, so the code never divides by zero and the
        // local amounts come out as 0.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        Set<String> planExtendFields = extendFieldMap.get("planentity");
        for (DynamicObject transPlanNewRow : newPlanEntity) {
            long pSrcBillPlanId = transPlanNewRow.getLong("p_sourcebillentryid");
            if (transferPlan.getLong("p_entryid") != pSrcBillPlanId) {
                continue;
            }
            BigDecimal pPriceTaxTotal = transferPlan.getBigDecimal("p_transpricetaxtotal");
            BigDecimal pPriceTaxTotalBase = BigDecimal.ZERO;
            // With quotation "1" the local amount is the transferred amount divided by the rate;
            // otherwise it is multiplied. For example, with 100 and rate 7.2 at 2 decimals, the
            // first gives 13.89 and the second gives 720.00.
            if ("1".equals(quotation)) {
                pPriceTaxTotalBase = pPriceTaxTotal.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            } else {
                pPriceTaxTotalBase = pPriceTaxTotal.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            }
            // Total, unlocked and unsettled amounts all start at the transferred amount, so the
            // new plan row begins with nothing locked or settled.
            transPlanNewRow.set("planpricetax", pPriceTaxTotal);
            transPlanNewRow.set("planpricetaxloc", pPriceTaxTotalBase);
            transPlanNewRow.set("unplanlockamt", pPriceTaxTotal);
            transPlanNewRow.set("unplansettleamt", pPriceTaxTotal);
            transPlanNewRow.set("unplansettlelocamt", pPriceTaxTotalBase);
            for (String planExtendField : planExtendFields) {
                // These two fields were just set from the transferred amount, so an edited value
                // on the transfer row must not replace them.
                if ("planpricetax".equals(planExtendField) || "unplanlockamt".equals(planExtendField)) {
                    continue;
                }
                Object planExtendValue = transferPlan.get(planExtendField);
                // The header due date wins over the plan row's own due date whenever the header
                // has one.
                if ("planduedate".equals(planExtendField)) {
                    transPlanNewRow.set("planduedate", dueDate == null ? planExtendValue : dueDate);
                } else {
                    // Empty extension values are skipped, so they leave the pushed row's values in
                    // place.
                    if (!ObjectUtils.isEmpty(planExtendValue)) {
                        transPlanNewRow.set(planExtendField, planExtendValue);
                    }
                }
            }
            planCollection.add(transPlanNewRow);
        }
    }

    /**
     * Finds or builds the target detail row for one transfer row and fills its quantity, prices,
     * tax, base-unit quantity and local-currency amounts. Rows are added to
     * dynamicObjectCollection only when they are fully filled.
     */
    private void addDetailNewEntryRow(DynamicObject finapbill, DynamicObject transferEntryRow, DynamicObjectCollection dynamicObjectCollection, Map<String, Set<String>> extendFieldMap) {
        DynamicObject transferBillNewEntryRow = null;
        DynamicObjectCollection newFinBillEntry = finapbill.getDynamicObjectCollection("detailentry");
        // Without plan settlement, the target row is the pushed row whose first link record points
        // at this transfer row's source entry id.
        if (!isPlanSettle) {
            for (DynamicObject detailRow : newFinBillEntry) {
                DynamicObjectCollection entryLk = detailRow.getDynamicObjectCollection("detailentry_lk");
                // Rows with no link record cannot be matched and are passed over.
                if (!entryLk.isEmpty()) {
                    String sBillEntryId = entryLk.get(0).getString("detailentry_lk_sid");
                    if (sBillEntryId.equals(transferEntryRow.getString("finentryid"))) {
                        transferBillNewEntryRow = detailRow;
                        break;
                    }
                }
            }
        } else {
            // In plan mode a new row is appended to the pushed bill's detail collection. Its
            // fields are then copied from the cached source row.
            transferBillNewEntryRow = newFinBillEntry.addNew();
            Long srcEntryId = Long.valueOf(transferEntryRow.getString("finentryid"));
            DynamicObject srcDetail = finApEntryMap.get(srcEntryId);
            // With no cached source row, the method returns before the row is collected. The
            // appended row is later discarded when transfer sets the collected rows on the bill.
            if (srcDetail == null) {
                return;
            }
            Set<String> carryFieldByPlan = getCarryFieldByPlan();
            for (String fieldName : carryFieldByPlan) {
                transferBillNewEntryRow.set(fieldName, srcDetail.get(fieldName));
            }
            // Base quantity is the source quantity times the source conversion rate. For example,
            // 10 × 12 gives 120. Later steps may overwrite it.
            transferBillNewEntryRow.set("e_baseunitqty", srcDetail.getBigDecimal("quantity").multiply(srcDetail.getBigDecimal("e_unitconvertrate")));
            transferBillNewEntryRow.set("e_sourcebillid", transferEntryRow.getLong("finbillid"));
            transferBillNewEntryRow.set("e_sourcebillentryid", srcEntryId);
        }

        // In non-plan mode with no linked row, this transfer row adds nothing to the bill.
        if (transferBillNewEntryRow == null) {
            return;
        }
        // The detail row's parent is the transfer header, which holds the exchange rate and
        // quotation mode used below.
        DynamicObject transferInfo = (DynamicObject) transferEntryRow.getParent();
        int precision = 2;
        DynamicObject currency = finapbill.getDynamicObject("basecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        Set<String> materialExtendFields = extendFieldMap.get("detailentry");
        BigDecimal priceTaxTotal = transferEntryRow.getBigDecimal("transpricetaxtotal");
        BigDecimal quantity = transferEntryRow.getBigDecimal("transqty");
        BigDecimal apAmount = transferEntryRow.getBigDecimal("transamount");
        // The tax-inclusive unit price is kept at 10 decimal places so that price times quantity
        // reproduces the transferred total closely; a zero or null "transqty" gives a zero price.
        BigDecimal taxUnitPrice = (quantity == null || quantity.signum() == 0) ? BigDecimal.ZERO : priceTaxTotal.divide(quantity, 10, RoundingMode.HALF_UP);
        // Discount is reset to none and zero, so the prices below are taken straight from the
        // transferred amounts.
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_tax", transferEntryRow.get("transtax"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountmode", DiscountModeEnum.NULL.getValue());
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountrate", BigDecimal.ZERO);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_sourcebillentryid", transferEntryRow.get("finentryid"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_sourcebillid", transferEntryRow.get("finbillid"));
        ArApHelper.setFieldValue(transferBillNewEntryRow, "quantity", quantity);
        DynamicObject taxrate = transferEntryRow.getDynamicObject("taxrateid");
        if(!ObjectUtils.isEmpty(taxrate)){
            // Reloads the tax rate through its own entity type, so that its rate value can be read
            // and the full object stored on the row.
            taxrate = BusinessDataServiceHelper.loadSingleFromCache(taxrate.getPkValue(), taxrate.getDynamicObjectType().getName(), "taxrate");
            ArApHelper.setFieldValue(transferBillNewEntryRow, "taxrate", taxrate.get("taxrate"));
            transferBillNewEntryRow.set("taxrateid", taxrate);
        }
        // A null quantity is treated as zero so that the price and base-quantity steps below can
        // use it.
        if (quantity == null ) {
            quantity = BigDecimal.ZERO;
        }
        // The rate already on the row is used when it is non-zero.
        BigDecimal covertRate = transferBillNewEntryRow.getBigDecimal("e_unitconvertrate");
        DynamicObject material = transferBillNewEntryRow.getDynamicObject("material");
        DynamicObject measureUnit = transferBillNewEntryRow.getDynamicObject("measureunit");
        DynamicObject baseUnit = null;
        if (!ObjectUtils.isEmpty(material)) {
            baseUnit = material.getDynamicObject("baseunit");
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_baseunit", baseUnit);
            // When the row has no measure unit, the material's base unit takes its place, so the
            // rate lookup has both units.
            if (measureUnit == null) {
                measureUnit = baseUnit;
            }
            // Looks up the material's conversion rate from measure unit to base unit, and uses 1
            // when the lookup returns null.
            if (null == covertRate || 0 == covertRate.compareTo(BigDecimal.ZERO)) {
                covertRate = UnitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                covertRate = null == covertRate ? BigDecimal.ONE : covertRate;
            }
        } else {
            if (null == covertRate || 0 == covertRate.compareTo(BigDecimal.ZERO)) {
                covertRate = BigDecimal.ONE;
            }
        }
        // An existing rate on the row is kept; the computed rate is written only when the field is
        // empty.
        if(EmptyUtils.isEmpty(transferBillNewEntryRow.getBigDecimal("e_unitconvertrate"))){
            ArApHelper.setFieldValue(transferBillNewEntryRow, "e_unitconvertrate", covertRate);
        }
        // Base quantity is recomputed from the final quantity and rate, with the base unit passed
        // into the helper.
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
        // 计算转付金额
        ArApHelper.setFieldValue(transferBillNewEntryRow, "unlockamt", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "unsettleamt", priceTaxTotal);
        // Both tax-inclusive price fields get the same 10-decimal unit price.
        ArApHelper.setFieldValue(transferBillNewEntryRow, "pricetax", taxUnitPrice);
        // Unit price without tax is the transferred amount divided by quantity at 10 decimals. For
        // example, 900 / 3 gives 300.0000000000; a zero quantity gives 0.
        BigDecimal price = quantity.signum() == 0 ? BigDecimal.ZERO : apAmount.divide(quantity, 10, RoundingMode.HALF_UP);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "price", price);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "actprice", price);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "actpricetax", taxUnitPrice);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_pricetaxtotal", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_uninvoicedamt", priceTaxTotal);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountamount", BigDecimal.ZERO);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_amount", apAmount);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "discountlocalamt", BigDecimal.ZERO);

        // The same quotation rule as for plan rows: "1" divides by the rate, anything else
        // multiplies, and a zero rate forces the multiplying branch.
        BigDecimal exchangeRate = transferInfo.getBigDecimal("head_exchangerate");
        String quotation = transferInfo.getString("quotation");
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        BigDecimal e_pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal e_amountbase = BigDecimal.ZERO;
        BigDecimal unsettleamtbase = BigDecimal.ZERO;
        BigDecimal e_taxlocalamt = BigDecimal.ZERO;
        if ("1".equals(quotation)) {  // 间接
            e_amountbase = apAmount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            e_pricetaxtotalbase = transferBillNewEntryRow.getBigDecimal("e_pricetaxtotal").divide(exchangeRate, precision, RoundingMode.HALF_UP);
            unsettleamtbase = transferBillNewEntryRow.getBigDecimal("unsettleamt").divide(exchangeRate, precision, RoundingMode.HALF_UP);
        } else {  // 直接
            e_amountbase = apAmount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            e_pricetaxtotalbase = transferBillNewEntryRow.getBigDecimal("e_pricetaxtotal").multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            unsettleamtbase = transferBillNewEntryRow.getBigDecimal("unsettleamt").multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
        }
        // Local tax is the local total minus the local amount, each rounded on its own. For
        // example, at direct rate 7: 113 × 7 = 791.00 and 100 × 7 = 700.00, so the tax is 91.00.
        e_taxlocalamt = e_pricetaxtotalbase.subtract(e_amountbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_amountbase", e_amountbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_pricetaxtotalbase", e_pricetaxtotalbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "unsettleamtbase", unsettleamtbase);
        ArApHelper.setFieldValue(transferBillNewEntryRow, "e_taxlocalamt", e_taxlocalamt);

        // Edited extension fields are copied last, so any non-empty value replaces the computed or
        // pushed value.
        for (String materialExtendField : materialExtendFields) {
            Object materialExtendValue = transferEntryRow.get(materialExtendField);
            if (!ObjectUtils.isEmpty(materialExtendValue)) {
                transferBillNewEntryRow.set(materialExtendField, materialExtendValue);
            }
        }
        // Only rows that reach this point end up on the target bill.
        dynamicObjectCollection.add(transferBillNewEntryRow);
    }

    /**
     * Writes the transfer header's dates, currency, exchange settings, counterparty, bank and
     * status values onto the pushed bill. It also assigns a bill number, trims the source number
     * and fills the supplier-derived fields.
     */
    private void createFinBill(DynamicObject transpayInfo, DynamicObject finapbill, List<DynamicObject> transferEntry, Map<String, Set<String>> extendFieldMap) {
        finapbill.set("sourcebilltype", "ap_finapbill");
        ArApHelper.setFieldValue(finapbill, "istanspay", Boolean.TRUE);
        ArApHelper.setFieldValue(finapbill, "bizdate", transpayInfo.getDate("transdate"));
        ArApHelper.setFieldValue(finapbill, "duedate", transpayInfo.getDate("duedate"));
        finapbill.set("exratetable", transpayInfo.getDynamicObject("exratetable"));
        ArApHelper.setFieldValue(finapbill, "exratedate", transpayInfo.get("exratedate"));
        ArApHelper.setFieldValue(finapbill, "quotation", transpayInfo.getString("quotation"));
        ArApHelper.setFieldValue(finapbill, "exchangerate", transpayInfo.getBigDecimal("head_exchangerate"));
        ArApHelper.setFieldValue(finapbill, "settlestatus", "unsettle");
        ArApHelper.setFieldValue(finapbill, "verifystatus", "10");
        ArApHelper.setFieldValue(finapbill, "asstacttype", transpayInfo.get("asstacttype"));
        finapbill.set("asstact", transpayInfo.getDynamicObject("asstact"));
        finapbill.set("currency", transpayInfo.getDynamicObject("fincurrency"));
        // The counterparty is used without a null check, so a transfer without one fails here.
        ArApHelper.setFieldValue(finapbill, "asstactname", transpayInfo.getDynamicObject("asstact").get("name"));
        ArApHelper.setFieldValue(finapbill, "sourcebilltype", "ap_finapbill");
        ArApHelper.setFieldValue(finapbill, "payeebanknum", transpayInfo.get("payeebanknum"));
        finapbill.set("bebank", transpayInfo.getDynamicObject("bebank"));
        // Payment condition and settlement type are overwritten only when the transfer supplies
        // them; otherwise the pushed values stay.
        if (!ObjectUtils.isEmpty(transpayInfo.get("paycond"))) {
            finapbill.set("paycond", transpayInfo.get("paycond"));
        }
        if (!ObjectUtils.isEmpty(transpayInfo.get("settlementtype"))) {
            finapbill.set("settlementtype", transpayInfo.get("settlementtype"));
        }
        //修改人修改时间
        Long userId = RequestContext.get().getCurrUserId();
        // The modifier is the current request user, loaded from cache.
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        finapbill.set("modifier", user);
        finapbill.set("modifytime", new Date());
        // The numbering rule is evaluated against the transfer's organization. A blank result
        // stops the transfer with a business exception.
        String billNo = ArApHelper.getNumberRule(finapbill, String.valueOf(transpayInfo.getDynamicObject("org").getPkValue()));
        if (StringUtils.isNotBlank(billNo)) {
            ArApHelper.setFieldValue(finapbill, "billNo", billNo);
        } else {
            throw new KDBizException(ResManager.loadKDString("财务应付单没有编码规则，不允许转付。", "PayTransfer_0", "fi-ap-business", new Object[0]));
        }

        // Only the first row's source bill is recorded. In summary mode with several source bills,
        // the others are not named here.
        if (transferEntry.size() > 0) {
            finapbill.set("sourcebillid", transferEntry.get(0).get("finbillid"));
        }

        // 处理源单号长度
        String sourcebillno = finapbill.getString("sourcebillno");
        // Keeps the source number at 255 characters: the first 252 characters plus "..." make 255.
        if (sourcebillno.length() > 255) {
            sourcebillno = sourcebillno.substring(0, 252) + "...";
            finapbill.set("sourcebillno", sourcebillno);
        }

        // 处理供应商相关字段
        if ("bd_supplier".equals(transpayInfo.get("asstacttype"))) {
            // Loads only the supplier fields that are copied to the bill and its rows.
            DynamicObject asstact = (DynamicObject) transpayInfo.get("asstact");
            Object asstactPk = asstact.getPkValue();
            Map<Object, DynamicObject> asstactFieldMap = BusinessDataServiceHelper.loadFromCache("bd_supplier",
                    "paymentcurrency,invoicesupplierid,deliversupplierid,receivingsupplierid,bizfunction",
                    new QFilter[]{new QFilter("id", "=", asstactPk)});
            DynamicObject asstactFieldValue = asstactFieldMap.get(asstactPk);
            DynamicObject paymentCurrencyId = asstactFieldValue.getDynamicObject("paymentcurrency");
            if (paymentCurrencyId != null) {
                ArApHelper.setFieldValue(finapbill, "paymentcurrency", paymentCurrencyId);
            }
            // 收款供应商
            finapbill.set("receivingsupplierid", asstactFieldValue.get("receivingsupplierid"));
            // These are the pushed bill's rows, before transfer replaces them. Matched rows in
            // non-plan mode keep these values, while rows built later in plan mode do not get
            // them.
            DynamicObjectCollection entryColls = finapbill.getDynamicObjectCollection("detailentry");
            if (entryColls != null && entryColls.size() > 0) {
                String bizFunction = asstactFieldValue.getString("bizfunction");
                for (DynamicObject entry : entryColls) {
                    // The invoice supplier is set only when the supplier's bizfunction contains
                    // the character 1. The delivery supplier is set on every row.
                    if (bizFunction.contains("1")) {
                        entry.set("e_invoicesupplierid", asstactFieldValue.get("invoicesupplierid"));
                    }
                    entry.set("e_deliversupplierid", asstactFieldValue.get("deliversupplierid"));
                }
            }
        }

        // 设置单头人为编辑过的基础资料扩展字段
        Set<String> headExtendFields = extendFieldMap.get("head");
        // Header extension fields overwrite the pushed values only when the transfer value is not
        // null.
        for (String headExtendField : headExtendFields) {
            Object headExtendValue = transpayInfo.get(headExtendField);
            if(headExtendValue != null){
                ArApHelper.setFieldValue(finapbill,headExtendField,headExtendValue);
            }
        }
    }

    /**
     * Rebuilds the plan rows when plan settlement is off. It uses the split scheme that matches
     * the bill, or, when no scheme matches, a single row covering the bill total.
     */
    private void addPlanEntry(DynamicObject finapbill) {
        DynamicObjectCollection newPlanEntry = finapbill.getDynamicObjectCollection("planentity");
        // Pushed plan rows are discarded so that the plan matches the rebuilt detail rows.
        newPlanEntry.clear();
        DynamicObject splitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finapbill);
        if (splitScheme != null) {
            finapbill.set("splitscheme", splitScheme);
            Map<String, String> dimensionMappings = PlanSplitSchemeServiceHelper.getDimensionMapByScheme(splitScheme);
            PlanSplitService splitService = new PlanSplitService(finapbill, splitScheme);
            // The split service works on the bill's current detail rows and returns one plan row
            // per group with its own amounts and due date.
            List<PlanRowData> planRowDatas = splitService.execute();
            // Sequence numbers start at 1 in split-result order.
            for (int i = 0; i < planRowDatas.size(); i++) {
                PlanRowData planRowData = planRowDatas.get(i);
                DetailGroupData groupData = planRowData.getGroupData();
                Map<String, Object> dimensionMap = groupData.getDimensionMap();
                DynamicObject planEntry = new DynamicObject(newPlanEntry.getDynamicObjectType());
                planEntry.set("seq", i + 1);
                // Each scheme mapping copies one grouping dimension from the detail side to its
                // plan field. A dimension missing from the group is stored as null.
                for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                    String detailKey = dimensionMapping.getKey();
                    String planKey = dimensionMapping.getValue();
                    Object dimensionValue = dimensionMap.get(detailKey);
                    planEntry.set(planKey, dimensionValue);
                }
                planEntry.set("planpricetax", groupData.getPriceTaxTotal());
                planEntry.set("planpricetaxloc", groupData.getPriceTaxTotalLocal());
                planEntry.set("unplansettleamt", groupData.getPriceTaxTotal());
                planEntry.set("unplansettlelocamt", groupData.getPriceTaxTotalLocal());
                planEntry.set("unplanlockamt", groupData.getPriceTaxTotal());
                planEntry.set("planduedate", planRowData.getDueDate());
                // Every plan row takes its settlement type from the header.
                planEntry.set("plansettletype", finapbill.get("settlementtype"));
                planEntry.set("e_freezestate", "unfreeze");
                newPlanEntry.add(planEntry);
            }
        } else {
            // With no matching scheme, one row carries the header total and due date. This depends
            // on calculate having already set pricetaxtotal and pricetaxtotalbase.
            DynamicObject newplanentry = new DynamicObject(newPlanEntry.getDynamicObjectType());
            newplanentry.set("seq", 1);
            newplanentry.set("planduedate", finapbill.getDate("duedate"));
            newplanentry.set("plansettletype", finapbill.get("settlementtype"));
            newplanentry.set("planpricetax", finapbill.getBigDecimal("pricetaxtotal"));
            newplanentry.set("planpricetaxloc", finapbill.getBigDecimal("pricetaxtotalbase"));
            newplanentry.set("unplansettleamt", finapbill.getBigDecimal("pricetaxtotal"));
            newplanentry.set("unplansettlelocamt", finapbill.getBigDecimal("pricetaxtotalbase"));
            newplanentry.set("unplanlockamt", finapbill.getBigDecimal("pricetaxtotal"));
            newplanentry.set("e_freezestate", "unfreeze");
            newPlanEntry.add(newplanentry);
        }
    }

    /**
     * Sums the detail rows into the header's amount, tax and total fields, and converts the header
     * amount to local currency.
     */
    private void calculate(DynamicObject finBill) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        DynamicObjectCollection entry = finBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject row : entry) {
            amount = amount.add(row.getBigDecimal("e_amount"));
            tax = tax.add(row.getBigDecimal("e_tax"));
            taxlocamt = taxlocamt.add(row.getBigDecimal("e_taxlocalamt"));
            BigDecimal e_pricetaxtotal = row.getBigDecimal("e_pricetaxtotal");
            pricetaxtotal = pricetaxtotal.add(e_pricetaxtotal);
            BigDecimal e_pricetaxtotalbase = row.getBigDecimal("e_pricetaxtotalbase");
            logger.info("PayTransfer calculate---e_pricetaxtotalbase:" + e_pricetaxtotalbase);
            pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);
        }
        finBill.set("amount", amount);
        finBill.set("tax", tax);
        finBill.set("taxlocamt", taxlocamt);
        finBill.set("pricetaxtotal", pricetaxtotal);
        // The uninvoiced and unsettled amounts start at the full total.
        finBill.set("uninvoicedamt", pricetaxtotal);
        finBill.set("unsettleamount", pricetaxtotal);
        BigDecimal rate = finBill.getBigDecimal("exchangerate");
        String quotation = finBill.getString("quotation");
        int precision = 2;
        DynamicObject currency = finBill.getDynamicObject("basecurrency");
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        // The local total is the sum of the rows' rounded local totals, not a conversion of the
        // header total, so it agrees with the rows. For example, rows of 100 and 100 at indirect
        // rate 3 give 33.33 + 33.33 = 66.66, while 200 / 3 would give 66.67.
        BigDecimal locpricetaxtotal = pricetaxtotalbase;
        logger.info("PayTransfer calculate---locpricetaxtotal:" + locpricetaxtotal);
        // Indirect quotation divides only when the rate is non-zero. Otherwise the amount is
        // multiplied, so a zero rate gives 0.
        if("1".equals(quotation) && rate.compareTo(BigDecimal.ZERO) != 0){  // 间接
            finBill.set("amountbase",amount.divide(rate, precision, RoundingMode.HALF_UP));
        }else{
            finBill.set("amountbase",amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP));
        }
        finBill.set("pricetaxtotalbase", locpricetaxtotal);
        finBill.set("unsettleamountbase", locpricetaxtotal);
    }



    /**
     * 锁定源单金额
     * @param transferInfo 单据
     * @param sourceFinBills 源单数组
     */
    @KSMethod
    public void dispose(DynamicObject transferInfo, DynamicObject[] sourceFinBills) {
        // Works on the source bills passed in and changes them in memory only.
        DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entry");
        // 按照源单分组, exp:[{originBillId : [entry1, entry2, ...]}]
        Map<Long, List<DynamicObject>> billGroupedEntry = entry.stream().collect(Collectors.groupingBy(row->row.getLong("finbillid")));
        // One disposer serves all source bills in this call.
        PlanEntryDisposer planEntryDisposer = new PlanEntryDisposer();
        // 遍历源单
        for (Map.Entry<Long, List<DynamicObject>> groupedTransferEntry : billGroupedEntry.entrySet()) {
            // 获取源单id
            Long billId = groupedTransferEntry.getKey();
            // 匹配源单
            DynamicObject sourceFinBill = this.matchSourceFinBill(billId, sourceFinBills);
            // Groups whose bill is not among sourceFinBills are skipped and left unchanged.
            if (sourceFinBill == null) {
                continue;
            }
            // The per-bill sum of transferred amounts, passed on to the plan-row disposer.
            BigDecimal totalDisposeAmount = BigDecimal.ZERO;    // 总处理金额
            DynamicObjectCollection sourceEntry = sourceFinBill.getDynamicObjectCollection("detailentry");
            // 获取当前源单的所有转付单体单据体
            List<DynamicObject> transferEntry = groupedTransferEntry.getValue();
            for (DynamicObject transferRow : transferEntry) {
                // 获取转付单单据体来源单据体id
                long sourceEntryId = transferRow.getLong("finentryid");
                // 根据id匹配源单单据体
                DynamicObject sourceEntryRow = matchSourceEntryRow(sourceEntryId, sourceEntry);
                // Transfer rows whose source entry is not on the bill add nothing to the lock or
                // the total.
                if (sourceEntryRow == null) {
                    continue;
                }
                // 获取转换金额
                BigDecimal rowDisposeAmount = transferRow.getBigDecimal("transpricetaxtotal");
                // 记录源单已处理金额 = 原金额 + 转换金额
                this.increaseAmount(sourceEntryRow, "lockedamt", rowDisposeAmount);
                // 记录源单未处理金额 = 原金额 - 转换金额
                this.reduceAmount(sourceEntryRow, "unlockamt", rowDisposeAmount);
                // 总处理金额累加
                totalDisposeAmount = totalDisposeAmount.add(rowDisposeAmount);
            }
            // 处理源单付款计划行
            planEntryDisposer.saveDispose(sourceFinBill, totalDisposeAmount);
        }
    }

    /**
     * Returns the first bill whose id equals billId, or null when none matches.
     */
    private DynamicObject matchSourceFinBill(Long billId, DynamicObject[] sourceFinBills) {
        List<DynamicObject> matchedBills = Arrays.stream(sourceFinBills).filter(
                finBill -> finBill.getLong("id") == billId).collect(Collectors.toList());
        if (matchedBills.isEmpty()) {
            return null;
        }
        return matchedBills.get(0);
    }

    /**
     * Linear scan over the rows passed in; returns the first row whose id matches, or null.
     */
    private DynamicObject matchSourceEntryRow(Long entryId, DynamicObjectCollection transferEntry) {
        for (DynamicObject row : transferEntry) {
            if (row.getLong("id") == entryId) {
                return row;
            }
        }
        return null;
    }

    /**
     * Adds amount to the row's current value in amountKey and writes the sum back.
     */
    private void increaseAmount(DynamicObject row, String amountKey, BigDecimal amount) {
        BigDecimal originalAmount = row.getBigDecimal(amountKey);
        BigDecimal result = originalAmount.add(amount);
        row.set(amountKey, result);
    }

    /**
     * Subtracts amount from the row's current value; nothing stops the result from going below
     * zero.
     */
    private void reduceAmount(DynamicObject row, String amountKey, BigDecimal amount) {
        BigDecimal originalAmount = row.getBigDecimal(amountKey);
        BigDecimal result = originalAmount.subtract(amount);
        row.set(amountKey, result);
    }


    /**
     * @param asstacts 往来户（客户、供应商、人员）动态对象
     * @return map asstcatInfo 存放每个往来户id对应的付款条件、结算方式、银行账户信息
     */
    protected Map<Long, Map<String, Object>> getAsstactInfo(List<DynamicObject> asstacts) {
        // An empty list is rejected, because the entity type is read from its first element.
        if (asstacts.size() == 0) {
            throw new KDBizException("asstacts size is 0");
        }
        Map<Long, Map<String, Object>> asstactInfo = new HashMap<>(asstacts.size());

        // The whole list is treated as the first element's entity type.
        String asstactType = asstacts.get(0).getDataEntityType().getName();
        Set<Long> asstactIds = asstacts.stream().map(asstact -> asstact.getLong("id")).collect(Collectors.toSet());

        //load entity
        if ("bd_customer".equals(asstactType) || "bd_supplier".equals(asstactType)) {
            Map<Object, DynamicObject> asstactDOs = BusinessDataServiceHelper.loadFromCache(asstactIds.toArray(), asstactType);
            asstactDOs.forEach((key, asstact) -> {
                Map<String, Object> infoMap = new HashMap<>(4);
                DynamicObjectCollection bankColls = asstact.getDynamicObjectCollection("entry_bank");
                String accountOb = null;
                DynamicObject bebankOb = null;
                // The default bank entry wins. Without one, the first entry is used. For example,
                // [A, B default] picks B, and [A, C] with no default picks A.
                for (int i = 0; i < bankColls.size(); i++) {
                    DynamicObject bankInfo = bankColls.get(i);
                    if (bankInfo.getBoolean("isdefault_bank")) {
                        accountOb = bankInfo.getString("bankaccount");
                        bebankOb = bankInfo.getDynamicObject("bank");
                        break;
                    } else {
                        if (i == 0) {
                            accountOb = bankInfo.getString("bankaccount");
                            bebankOb = bankInfo.getDynamicObject("bank");
                        }
                    }
                }
                infoMap.put("accountOb", accountOb);
                infoMap.put("bebankOb", bebankOb);
                // Only suppliers supply a payment condition; customers get null.
                if ("bd_supplier".equals(asstactType)) {
                    infoMap.put("paycond", asstact.getDynamicObject("paycond"));
                } else {
                    infoMap.put("paycond", null);
                }
                infoMap.put("settlementtypeid", asstact.getDynamicObject("settlementtypeid"));
                asstactInfo.put((Long) key, infoMap);
            });
        } else if ("bos_user".equals(asstactType)) {
            // Payee records are sorted with the default first. When a person has several payee
            // records, the first one loaded for that person is kept.
            Map<Object, DynamicObject> asstactDOs = BusinessDataServiceHelper.loadFromCache("er_payeer", "id,payer,payerbank,payeraccount", new QFilter[]{new QFilter("payer", "in", asstactIds)}, "isdefault desc");
            // Keyed by person id, so only one payee record is kept per person.
            Map<Long, DynamicObject> asstactMap = new HashMap<>(asstactDOs.size());
            asstactDOs.forEach((key, value) -> {
                DynamicObject object = asstactMap.putIfAbsent(value.getLong("payer.id"), value);
            });
            // People have no payment condition or settlement type here, only an account and a
            // bank.
            asstactMap.forEach((key, value) -> {
                Map<String, Object> infoMap = new HashMap<>(4);
                String accountOb = value.getString("payeraccount");
                DynamicObject bebankOb = value.getDynamicObject("payerbank");
                infoMap.put("accountOb", accountOb);
                infoMap.put("bebankOb", bebankOb);
                infoMap.put("paycond", null);
                infoMap.put("settlementtypeid", null);
                asstactInfo.put(key, infoMap);
            });
        }
        return asstactInfo;
    }

    private void initTransferArgs(DynamicObject transferInfo) {
        // Reads the organization's plan-settlement parameter, with false as the default passed in.
        this.isPlanSettle = SystemParameterHelper.isPlanSettle(transferInfo.getLong("org.id"),false);
        if (isPlanSettle) {
            // Plan mode uses a different conversion rule id.
            ruleId = "1626919231126078464";
            DynamicObjectCollection entry = transferInfo.getDynamicObjectCollection("entry");
            Set<Long> billIds = new HashSet<>(32);
            Set<Long> billEntryIds = new HashSet<>(32);
            for (DynamicObject row : entry) {
                // Ids are read as strings and parsed, so a value that is not a number throws
                // NumberFormatException.
                billIds.add(Long.valueOf(row.getString("finbillid")));
                billEntryIds.add(Long.valueOf(row.getString("finentryid")));
            }
            // Restricts loading to the source bills and detail rows named in the transfer.
            QFilter filter = new QFilter("id", "in", billIds);
            filter.and(new QFilter("detailentry.id", "in", billEntryIds));
            Set<String> selectors = new HashSet<>(32);
            // Loads only the fields that addDetailNewEntryRow copies onto newly built rows.
            for (String fieldName : this.getCarryFieldByPlan()) {
                selectors.add("detailentry." + fieldName);
            }
            DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",", selectors), new QFilter[]{filter});
            for (DynamicObject finApBill : finApBills) {
                DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detail : detailEntry) {
                    // Each loaded detail row is cached by its entry id for addDetailNewEntryRow to
                    // find.
                    finApEntryMap.put(detail.getLong("id"),detail);
                }
            }
        }
    }

    /**
     * Field names copied from a cached source row to a new detail row in plan mode. A new set is
     * built on each call.
     */
    private Set<String> getCarryFieldByPlan() {
        Set<String> materialFields = new HashSet<>(32);
        materialFields.add("expenseitem");
        materialFields.add("taxrate");
        materialFields.add("corebillno");
        materialFields.add("corebillentryseq");
        materialFields.add("corebilltype");
        materialFields.add("measureunit");
        materialFields.add("quantity");
        materialFields.add("material");
        materialFields.add("price");
        materialFields.add("ispresent");
        materialFields.add("actprice");
        materialFields.add("actpricetax");
        materialFields.add("spectype");
        materialFields.add("e_remark");
        materialFields.add("pricetax");
        materialFields.add("e_baseunit");
        materialFields.add("e_unitconvertrate");
        materialFields.add("taxrateid");
        materialFields.add("e_premiumrate");
        materialFields.add("e_assistantattr");
        materialFields.add("e_materialversion");
        materialFields.add("linetype");
        materialFields.add("materialname");
        materialFields.add("configuredcode");
        materialFields.add("tracknumber");
        materialFields.add("e_conbillentity");
        materialFields.add("e_conbillnumber");
        materialFields.add("e_conbillrownum");
        materialFields.add("e_conbillid");
        materialFields.add("e_conbillentryid");
        materialFields.add("e_costcenter");
        materialFields.add("e_productline");
        return materialFields;
    }


    /**
     * Returns the rule id that the next push will use, including any value set by
     * initTransferArgs.
     */
    public String getRuleId() {
        return ruleId;
    }

    /**
     * Overrides the push rule. A later initTransferArgs call in plan mode replaces it again.
     */
    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
