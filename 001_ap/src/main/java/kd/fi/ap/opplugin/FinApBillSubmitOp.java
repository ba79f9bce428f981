/*
 * Handles the submit operation for financial payable bills. It registers the submit validators,
 * fills default header values before the transaction, repairs amounts and copies figures from
 * coordinated receivable bills when the transaction starts, and runs automatic settlement and
 * invoice tax-deduction sync when it ends. After the transaction it clears a large-bill cache and
 * records expense source links. The hooks pass data only through the bill DynamicObjects they
 * receive; the class holds just two static constants. Every field a private helper reads is
 * requested in onPreparePropertys, so a new field read needs a matching entry there.
 */
package kd.fi.ap.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.ap.mservice.api.service.ApSettleRecordService;
import kd.fi.ap.mservice.helper.SettleServiceHelper;
import kd.fi.ap.validator.FinApAdjustValidator;
import kd.fi.ap.validator.FinApBillSubmitAmountValidator;
import kd.fi.ap.validator.FinApBillSubmitValidator;
import kd.fi.ap.validator.FinApSubmitPremiumValidator;
import kd.fi.ap.validator.FinPaymentSecuritySubmitCtrlService;
import kd.fi.ap.validator.SupplierPayHoldValidator;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.settle.ISettleService;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ApFarmTaxAmtHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.BillAppStatusValidator;
import kd.fi.arapcommon.opplugin.FinBillCheckAmtValidator;
import kd.fi.arapcommon.opplugin.FinBillPreInfoValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitMappingServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.FinApExitPremiumWBServiceHelper;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.FarmTaxValidator;
import kd.fi.arapcommon.validator.MtoValidator;
import kd.fi.arapcommon.vo.SettleParam;

public class FinApBillSubmitOp extends ArapBaseOp {
    private final static Log logger = LogFactory.getLog(FinApBillSubmitOp.class);
    /**
     * Detail-row threshold used by removeCache; the check is strict, so a bill with exactly 2000
     * detail rows keeps its cache entry and one with 2001 rows has it removed.
     */
    private static final int rowCountOneBatch = 2000;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Base-class validators are registered first, then the payable-specific ones below.
        super.onAddValidators(e);
        e.addValidator(new FinApBillSubmitValidator());
        e.addValidator(new BillAppStatusValidator());
        e.addValidator(new MustInputValidator());
        e.addValidator(new FinBillCheckAmtValidator(false)); //财务应付单未核销金额校验校验器
        e.addValidator(new FinApSubmitPremiumValidator());   // 保费校验器
        // The amount validator is registered only when this system parameter is on.
        // onPreparePropertys checks the same parameter to load the validator's required fields, so
        // the two checks must stay in step.
        if (SystemParameterHelper.isForceValidateAmt()) {
            e.getValidators().add(new FinApBillSubmitAmountValidator());
        }
        e.addValidator(new BillPriceValidator());
        e.addValidator(new MtoValidator());
        e.addValidator(new FinApAdjustValidator());
        e.addValidator(new FarmTaxValidator());//农产品税校验
        e.addValidator(new FinBillPreInfoValidator(false));
        e.addValidator(new SupplierPayHoldValidator());// 供应商维度付款暂挂校验
        e.addValidator(new BaseDataEnableValidator());//校验基础资料是否禁用

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        // Header defaults are set here, before the transaction, so that validators and the later
        // in-transaction steps see sorted plan rows, cleaned prepayment rows and a filled book
        // date.
        ArApHelper.sortPlanDueDate(datas);	//对BOS付款计划根据到期日升序排序
        // Empty prepayment rows are removed before the rows are sorted by date, so blank rows
        // never hold a position in the sorted order.
        ArApRecOrPayBillHelper.removeEmptyPreEntry(datas);
        ArApRecOrPayBillHelper.sortPreEntryByDate(datas);	//为预付款排序
        BookDateHelper.setBookDate(datas, false);		//设置入账日期
        // setAdjustType reads pricetaxtotal and billtypeid, both of which are loaded through
        // onPreparePropertys.
        this.setAdjustType(datas);	//采购退款单调整单、销售退款单调整单设置调整类型

        for (DynamicObject data : datas) {
            // Only bills that came from a source bill but carry no source-type value are defaulted
            // to AUTO. Manually created bills, which have no sourcebilltype, keep an empty
            // billsrctype.
            if (StringUtils.isEmpty(data.getString("billsrctype")) && StringUtils.isNotEmpty(data.getString("sourcebilltype"))) {// 单据来源为空，默认来源为自动
                data.set("billsrctype", BillSrcTypeEnum.AUTO.getValue());
            }
            /**
             * 往来类型为供应商且接收供应商为空时，取往来户作为接收供应商
             */
            String asstactType = data.getString("asstacttype");
            DynamicObject recAsstact = data.getDynamicObject("receivingsupplierid");
            // An explicitly chosen receiving supplier is kept; the counterparty is copied only
            // when none is set and the counterparty type is supplier.
            if (recAsstact == null && "bd_supplier".equals(asstactType)) {
                DynamicObject asstact = data.getDynamicObject("asstact");
                data.set("receivingsupplierid", asstact);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The order of these steps matters. Repair runs first so that allocation differences,
        // farm-tax deduction and unallocated amounts work on corrected base-currency values.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        logger.info("FinApBillSubmitOp.beginOperationTransaction start");

        //数据修复：基本单位、金额值、源单单据标准单据体ID
        repairFinApData(dataEntities);
        // Allocation differences are computed after the repair, so they use the repaired local
        // amounts.
        AllocationUtils.calculateAndSetAllocDifference(dataEntities);//计算并设置分摊差异值
        ArApRecOrPayBillHelper.updateHistoryPreEntrySettleAmt(dataEntities);//更新历史预付款分录结算金额
        // This step overwrites header and detail amounts on coordinated bills with the
        // receivable's figures. putUnallocatedAmt reads e_amountbase afterwards, so it must stay
        // after this call.
        this.coordinateFromFinAr(dataEntities);//协同单应付关联应收的数据带入
        ApFarmTaxAmtHelper.setFinDecuAmt(dataEntities);//设置农产品抵扣金额
        this.putUnallocatedAmt(dataEntities);//设置应付单据单据的分摊未完成金额的单据体的值
        // The try-with-resources block closes the trace span even if the payment-security control
        // throws, and that exception still aborts the operation.
        try (TraceSpan span = Tracer.create("paymentsecurity", "beginOperationTransaction")) {
            // 付款保函额度控制
            new FinPaymentSecuritySubmitCtrlService().execute(dataEntities);
        }
        logger.info("FinApBillSubmitOp.beginOperationTransaction end");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        logger.info("FinApBillSubmitOp.endOperationTransaction start");
        // Settlement runs before the invoice flag update, and both run inside the operation
        // transaction, so an exception in either rolls back the submit.
        submitAutoSettle(dataEntities);
        updateInvoiceTexDeduction(dataEntities);
        logger.info("FinApBillSubmitOp.endOperationTransaction end");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // The same bill array from the operation feeds all three post-transaction steps.
        TaxHelper.recordTaxLog(e.getDataEntities(), false);//记录报税日志
        removeCache(e.getDataEntities());//财务应付单大数据量特殊处理：缓存数据清理
        // The flag passed here is not read by setExpenseIds; selection depends only on bill type
        // and source type.
        setExpenseIds(e.getDataEntities(), false);
    }

    /**
     * Sets each detail row's unallocated amount from the intercompany cost amount when that amount
     * is non-zero, and otherwise from the base-currency amount. For example, intercostamt 30 gives
     * 30, while intercostamt 0.00 with e_amountbase 100 gives 100. compareTo is used so that zero
     * values with any scale count as zero.
     */
    private void putUnallocatedAmt(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection detailentries = dataEntity.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : detailentries) {
                BigDecimal interCostAmt = entry.getBigDecimal("intercostamt");
                if (BigDecimal.ZERO.compareTo(interCostAmt) == 0) {
                    entry.set("e_unallocatedamt", entry.getBigDecimal("e_amountbase"));
                }else {
                    entry.set("e_unallocatedamt", interCostAmt);
                }
            }
        }
    }

    /**
     * 数据修复
     *
     * @param dataEntities 要操作的单据数组
     */
    private void repairFinApData(DynamicObject[] dataEntities) {
        logger.info("FinApBillSubmitOp.repairFinApData start");
        // The base-unit quantity correction runs before the generic repair and the local-amount
        // copy; compensation of source ids is last and does not depend on amounts.
        ArApHelper.baseUnitQtyCorrection(dataEntities, "ap_finapbill");
        ArApDataRepairHelper.repairFinApBillDatas(dataEntities);
        locAmountFieldCorrection(dataEntities);
        compensateSrcBillIdField(dataEntities);  //根据源单单据id、源单单据体id补偿 e_srcbillid、e_srcbillentryid
        logger.info("FinApBillSubmitOp.repairFinApData end");
    }

    /**
     * Only bills with a source bill type are processed. Each detail row's string source ids are
     * parsed into the long fields e_srcbillid and e_srcbillentryid; for example, "1234" becomes
     * 1234L.
     */
    private void compensateSrcBillIdField(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if (!ObjectUtils.isEmpty(dataEntity.getString("sourcebilltype"))) {
                DynamicObjectCollection detailEntry = dataEntity.getDynamicObjectCollection("detailentry");
                for (DynamicObject detail : detailEntry) {
                    // 源单单据id
                    try {
                        detail.set("e_srcbillid", Long.parseLong(detail.getString("e_sourcebillid")));
                    } catch (Exception ignore) {
                    }
                    // 源单单据体id
                    try {
                        detail.set("e_srcbillentryid", Long.parseLong(detail.getString("e_sourcebillentryid")));
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    /**
     * Defaults the adjustment type only for bills whose bill type number is ApFin_borr_BT_S and
     * whose adjusttype is blank. billtypeid must be set on every bill, because its number is read
     * unconditionally.
     */
    private void setAdjustType(DynamicObject[] datas) {
        for (DynamicObject data : datas) {
            BigDecimal priceTaxToTAL = data.getBigDecimal("pricetaxtotal");
            DynamicObject billtye = data.getDynamicObject("billtypeid");
            String adjusttype = data.getString("adjusttype");

            if ("ApFin_borr_BT_S".equals(billtye.getString("number")) && StringUtils.isEmpty(adjusttype)) {
                // The sign of the price-tax total picks the type: positive gives overdue, negative
                // gives buckle, and zero gives adjustinv. For example, -50 gives buckle.
                if (priceTaxToTAL.compareTo(BigDecimal.ZERO) > 0) {
                    data.set("adjusttype", "overdue");
                } else if (priceTaxToTAL.compareTo(BigDecimal.ZERO) < 0) {
                    data.set("adjusttype", "buckle");
                } else {
                    data.set("adjusttype", "adjustinv");
                }
            }
        }
    }




    /**
     * Copies amounts from a linked receivable bill onto coordinated payable bills. These are bills
     * with relationpay set, source type ar_finarbill and a non-zero sourcebillid. Header and
     * detail amounts, the unsettled, unverified and unlocked balances, and the expense allocation
     * are recalculated, and then plan rows are split.
     */
    private void coordinateFromFinAr(DynamicObject[] dataEntities) {
        List<DynamicObject> coordinateFinAps = new ArrayList<>(2);
        Set<Long> srcFinArIds = new HashSet<>(2);
        for (DynamicObject finBill : dataEntities) {
            String srcType = finBill.getString("sourcebilltype");
            boolean isCoordinate = finBill.getBoolean("relationpay");
            if (isCoordinate && "ar_finarbill".equals(srcType)) {
                long sourceBillId = finBill.getLong("sourcebillid");
                // A zero source id means no receivable is linked, so such a bill is left out of
                // both the id set and the coordinated list.
                if (sourceBillId != 0) {
                    srcFinArIds.add(sourceBillId);
                    coordinateFinAps.add(finBill);
                }
            }
        }
        if (srcFinArIds.isEmpty()) {
            return;
        }
        // This query mixes header and entry fields, so it returns one row per receivable entry
        // with the header values repeated on each row.
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "id,amount,localamt,tax,taxlocamt,recamount,reclocalamt,entry.id,entry.e_amount,entry.e_localamt,entry.e_tax,entry.e_taxlocalamt,entry.e_recamount,entry.e_reclocalamt", new QFilter[]{new QFilter("id", "in", srcFinArIds)});
        // Grouping by header id turns the flat rows into a per-receivable list of entry rows. That
        // is why header values are read from get(0) and entries are matched by entry.id.
        Map<Long, List<DynamicObject>> srcFinArMap = finArBills.stream().collect(Collectors.groupingBy(v -> v.getLong("id")));
        for (DynamicObject finBill : coordinateFinAps) {
            Long sourceBillId = finBill.getLong("sourcebillid");
            List<DynamicObject> finArBillList = srcFinArMap.get(sourceBillId);
            // If the receivable is not found, the payable keeps its own amounts, but it is still
            // passed to the plan split at the end.
            if (finArBillList == null) {
                continue;
            }
            finBill.set("amount", finArBillList.get(0).getBigDecimal("amount"));
            finBill.set("amountbase", finArBillList.get(0).getBigDecimal("localamt"));
            finBill.set("tax", finArBillList.get(0).getBigDecimal("tax"));
            finBill.set("taxlocamt", finArBillList.get(0).getBigDecimal("taxlocamt"));
            // The receivable's price-tax total fills both pricetaxtotal and the unsettled balance;
            // its pre-tax amount fills the unverified balance. A freshly submitted bill therefore
            // starts with nothing settled or verified.
            finBill.set("pricetaxtotal", finArBillList.get(0).getBigDecimal("recamount"));
            finBill.set("pricetaxtotalbase", finArBillList.get(0).getBigDecimal("reclocalamt"));
            finBill.set("unsettleamount", finArBillList.get(0).getBigDecimal("recamount"));
            finBill.set("unverifyamount", finArBillList.get(0).getBigDecimal("amount"));
            finBill.set("unsettleamountbase", finArBillList.get(0).getBigDecimal("reclocalamt"));
            DynamicObjectCollection entrys = finBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entrys) {
                // Every detail row must carry a numeric e_sourcebillentryid; Long.valueOf throws
                // on a null or non-numeric value.
                Long srcEntryId = Long.valueOf(entry.getString("e_sourcebillentryid"));
                for (DynamicObject finArEntry : finArBillList) {
                    Long entryId = finArEntry.getLong("entry.id");
                    // Each payable row is compared against every receivable entry row. Rows with
                    // no matching receivable entry keep their values.
                    if (srcEntryId.equals(entryId)) {
                        entry.set("e_amount", finArEntry.getBigDecimal("entry.e_amount"));
                        entry.set("e_amountbase", finArEntry.getBigDecimal("entry.e_localamt"));
                        entry.set("e_tax", finArEntry.getBigDecimal("entry.e_tax"));
                        entry.set("e_taxlocalamt", finArEntry.getBigDecimal("entry.e_taxlocalamt"));
                        entry.set("e_pricetaxtotal", finArEntry.getBigDecimal("entry.e_recamount"));
                        entry.set("e_pricetaxtotalbase", finArEntry.getBigDecimal("entry.e_reclocalamt"));
                        entry.set("unsettleamt", finArEntry.getBigDecimal("entry.e_recamount"));
                        entry.set("e_unverifyamount", finArEntry.getBigDecimal("entry.e_amount"));
                        entry.set("unlockamt", finArEntry.getBigDecimal("entry.e_recamount"));
                        entry.set("unsettleamtbase", finArEntry.getBigDecimal("entry.e_reclocalamt"));
                    }
                }
            }
            boolean isexpensealloc = finBill.getBoolean("isexpensealloc");
            // For per-percentage allocation the receivable's pre-tax amount is the allocation
            // base; otherwise its price-tax total is used.
            if (isexpensealloc) {
                boolean allocatebyper = finBill.getBoolean("allocatebyper");
                if (allocatebyper) {
                    AllocationUtils.executeCalculation(finArBillList.get(0).getBigDecimal("amount"), finBill);
                } else {
                    AllocationUtils.executeCalculation(finArBillList.get(0).getBigDecimal("recamount"), finBill);
                }
            }
        }
        //添加计划到反写计划的拆分逻辑
        PlanSplitAndBuilder.splitAndBuild(coordinateFinAps.toArray(new DynamicObject[0]));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Fields added to this list are the ones loaded for the operation's bills, so helpers in
        // this class may read only what appears here or in the base-class list.
        List<String> fieldKeys = e.getFieldKeys();

        // Collecting into a Set removes keys listed more than once before they are appended to
        // fieldKeys.
        Set<String> props = new HashSet<>(50);
        props.add("e_srcbillentryid");
        props.add("e_srcbillid");
        props.add("billtypeid");
        props.add("sourcebilltype");
        props.add("sourcebillid");
        props.add("pricetaxtotal");
        props.add("isvoucher");
        props.add("detailentry.material");
        props.add("detailentry.measureunit");
        props.add("detailentry.expenseitem");
        props.add("detailentry.e_pricetaxtotal");
        props.add("planentity.planduedate");
        props.add("planentity.seq");
        props.add("planentity.planpricetax");
        props.add("bizdate");
        props.add("biztype");
        props.add("isperiod");
        props.add("duedate");
        props.add("imageno");
        props.add("creator");
        props.add("modifier");
        props.add("createtime");
        props.add("modifytime");
        props.add("isexpensealloc");
        props.add("iswholealloc");
        props.add("a_allocationper");
        props.add("a_allocationamt");
        props.add("a_localamt");
        props.add("allocationentry");
        props.add("allocatebyper");
        props.add("amount");
        props.add("basecurrency");
        props.add("currency");
        props.add("detailentry");
        props.add("billsrctype");
        props.add("isincludetax");
        props.add("price");
        props.add("actprice");
        props.add("pricetax");
        props.add("quantity");
        props.add("e_tax");
        props.add("e_amount");
        props.add("discountamount");
        props.add("ispresent");
        props.add("relationpay");
        props.add("asstacttype");
        props.add("asstact");
        props.add("amountbase");
        props.add("exratetable");
        props.add("e_costcenter");
        props.add("e_taxdiffamt");
        props.add("e_amountdiffamt");
        props.add("e_pricetaxdiffamt");
        props.add("e_pricetaxbase");
        props.add("e_unverifyamount");
        props.add("e_uninvoicedamt");
        props.add("e_invoicedamt");
        props.add("e_unallocatedamt");
        props.add("unverifyamount");
        props.add("uninvoicedamt");
        props.add("unlockamt");
        props.add("i_tax");
        props.add("i_amount");
        props.add("i_pricetaxtotal");
        props.add("unplanlockamt");
        props.add("e_sourcebillid");
        props.add("settlementtype");
        props.add("planentity.plansettletype");
        props.add("planentity.e_freezestate");
        props.add("preentry.seq");
        props.add("y_billid");
        props.add("y_settleamt");
        props.add("y_billtype");
        props.add("y_amount");
        props.add("y_billno");
        props.add("y_date");
        props.add("quotation");
        props.add("isadjust");
        props.add("e_unverifybaseqty");
        // Uses the same parameter check as onAddValidators, so the optional amount validator
        // always finds its fields loaded.
        if (SystemParameterHelper.isForceValidateAmt()) {
            List<String> requiredFields = FinApBillSubmitAmountValidator.getRequiredFields();
            props.addAll(requiredFields);
        }
        props.add("payproperty")    ;
        props.add("linetype");
        props.add("bookdate");  // 入账日期
        props.add("ispremium");//是否保费单
        props.add("premiumamt");//保费金额
        props.add("billno");//单据编码
        props.add("detailentry.seq");//分录序号
        props.add("adjusttype");//调整类型
        props.add("configuredcode");
        props.add("tracknumber");  // 批次
        props.add("corebillno");
        props.add("corebillid");
        props.add("corebillentryseq");
        props.add("corebillentryid");
        props.add("iswrittenoff");
        props.add("e_amountbase");
        props.add("basecurrency");
        props.add("istaxdeduction");
        props.add("e_pricetaxtotalbase");
        props.add("taxlocamt");
        props.add("tax");
        props.add("pricetaxtotalbase");
        props.add("unsettleamountbase");
        props.add("unsettleamount");
        props.add("adjustlocalamt");
        props.add("adjustamount");
        props.add("e_taxlocalamt");
        props.add("discountlocalamt");
        props.add("unsettleamtbase");
        props.add("unsettleamt");
        props.add("e_adjustlocalamt");
        props.add("e_adjustamount");
        props.add("planpricetaxloc");
        props.add("unplansettlelocamt");
        props.add("unplansettleamt");

        // 单位换算相关字段
        props.add("e_unitconvertrate");
        props.add("e_baseunitqty");
        props.add("e_baseunit");
        props.add("quantity");
        props.add("e_measureunit");

        props.add("curdeductibleamt");
        props.add("intercostamt");
        props.add("deductiblerate");
        props.add("istanspay");
        props.add("e_farmproducts");

        //付款条件
        props.add("paycond");

        //项目、合同
        props.add("project");
        props.add("e_contract");

        //拆分方案
        props.add("splitscheme");

        //计划维度字段
        props.add("planmaterial");
        props.add("planexpenseitem");
        props.add("plancorebillno");
        props.add("planproject");
        props.add("plancontract");
        props.add("plancostcenter");

        props.add("receivingsupplierid");

        props.add("exchangerate");
        props.add("taxrate");
        props.add("invoicebiztype");
        props.add("relationpay");//是否协同单
        props.add("e_sourcebillentryid");// 源单


        // These keys go straight into fieldKeys; the props set is appended after them.
        fieldKeys.add("lockedamt");
        fieldKeys.add("settledamt");
        fieldKeys.add("settleamount");
        fieldKeys.add("verifyquantity");
        fieldKeys.add("e_verifybaseqty");
        fieldKeys.add("verifyamount");
        fieldKeys.add("unverifyquantity");
        //计划锁定及结算金额
        fieldKeys.add("planlockedamt");
        fieldKeys.add("unplanlockamt");
        fieldKeys.add("plansettledamt");
        fieldKeys.add("unplansettleamt");
        fieldKeys.add("org");
        //获取是否冲预收款
        fieldKeys.add("iswrittenoff");

        fieldKeys.add("e_expensebillids");
        fieldKeys.add("e_expensebillids_tag");

        fieldKeys.add("inventry.invid");
        fieldKeys.add("corebilltype");//核心单据类型

        // Both the detail-side and plan-side key of each dimension mapping are loaded, so the plan
        // split can carry detail dimensions onto plan rows.
        List<DimensionMapping> dimensionMappings = PlanSplitMappingServiceHelper.getDimensionMappings(false);
        for (DimensionMapping dimensionMapping : dimensionMappings) {
            props.add(dimensionMapping.getDetailEntryKey());
            props.add(dimensionMapping.getPlanEntryKey());
        }
        props.addAll(FinApBillHandleHelper.getSelector());
        fieldKeys.addAll(props);
    }

    /**
     * When the exchange rate is exactly one (1.0000 also counts, because compareTo ignores scale),
     * each base-currency field is overwritten with its transaction-currency value on the header,
     * the detail rows and the plan rows. For example, amount 100 gives amountbase 100 whatever it
     * held before. Any other rate leaves the bill unchanged, and exchangerate must be set on every
     * bill.
     */
    private void locAmountFieldCorrection(DynamicObject[] entities) {
        for (DynamicObject bill: entities) {
            BigDecimal rate = bill.getBigDecimal("exchangerate");
            if (rate.compareTo(BigDecimal.ONE) == 0) {
                bill.set("amountbase", bill.getBigDecimal("amount"));
                bill.set("taxlocamt", bill.getBigDecimal("tax"));
                bill.set("pricetaxtotalbase", bill.getBigDecimal("pricetaxtotal"));
                bill.set("unsettleamountbase", bill.getBigDecimal("unsettleamount"));
                bill.set("adjustlocalamt", bill.getBigDecimal("adjustamount"));
                for (DynamicObject entry : bill.getDynamicObjectCollection("detailentry")) {
                    entry.set("e_taxlocalamt", entry.getBigDecimal("e_tax"));
                    entry.set("discountlocalamt", entry.getBigDecimal("discountamount"));
                    entry.set("e_amountbase", entry.getBigDecimal("e_amount"));
                    entry.set("e_pricetaxtotalbase", entry.getBigDecimal("e_pricetaxtotal"));
                    entry.set("unsettleamtbase", entry.getBigDecimal("unsettleamt"));
                    entry.set("e_adjustlocalamt", entry.getBigDecimal("e_adjustamount"));
                }
                for (DynamicObject entry : bill.getDynamicObjectCollection("planentity")) {
                    entry.set("planpricetaxloc", entry.getBigDecimal("planpricetax"));
                    entry.set("unplansettlelocamt", entry.getBigDecimal("unplansettleamt"));
                }
            }
        }
    }

    /**
     * 分录行数超过单批行数的单据，清理 appendentryrows 缓存数据
     *
     * @param dataEntities
     */
    private void removeCache(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("detailentry").size()) {
                // The cache entry is keyed by the bill id as a string.
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }

    /**
     * 自动核销
     *
     * @param dataEntities
     */
    private void submitAutoSettle(DynamicObject[] dataEntities) {
        // Bills are grouped by organization because the auto-settle-on-submit parameter ap_016 is
        // read per organization.
        Map<Long, List<DynamicObject>> dataMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(data -> data.getLong("org.id")));
        // The list stays null until some organization has the parameter enabled, so the null check
        // below covers the case where none has.
        List<DynamicObject> submitSettleDatas = null;
        for (Map.Entry<Long, List<DynamicObject>> entry : dataMap.entrySet()) {
            long orgId = entry.getKey();
            boolean submitSettle = SystemParameterHelper.getAPBooleanParam(orgId, "ap_016");
            if (submitSettle) {
                List<DynamicObject> value = entry.getValue();
                if (submitSettleDatas == null) {
                    submitSettleDatas = new ArrayList<>(value.size());
                }
                submitSettleDatas.addAll(value);
            }
        }
        if (submitSettleDatas == null || submitSettleDatas.isEmpty()) {
            return;
        }

        // 是否可以走预付款，还是走核心单据
        List<DynamicObject> needSettleBillList = new ArrayList<>(submitSettleDatas.size());
        List<DynamicObject> settleByPreEntryBillList = new ArrayList<>(submitSettleDatas.size());
        List<DynamicObject> settleByCoreBillBillList = new ArrayList<>(submitSettleDatas.size());
        // 分类
        for (DynamicObject submitSettleData : submitSettleDatas) {
            DynamicObjectCollection preEntries = submitSettleData.getDynamicObjectCollection("preentry");
            boolean isNeedSettle = false;
            if (!ObjectUtils.isEmpty(preEntries)) {
                settleByPreEntryBillList.add(submitSettleData);
                isNeedSettle = true;
            }
            DynamicObjectCollection detailEntries = submitSettleData.getDynamicObjectCollection("detailentry");
            for (DynamicObject detailEntry : detailEntries) {
                String corebillno = detailEntry.getString("corebillno");
                if (StringUtils.isNotEmpty(corebillno)) {
                    settleByCoreBillBillList.add(submitSettleData);
                    isNeedSettle = true;
                    // One detail row with a core bill number is enough; break keeps the bill from
                    // being added once per row.
                    break;
                }
            }
            if (isNeedSettle) {
                needSettleBillList.add(submitSettleData);
            }
        }

        if (!needSettleBillList.isEmpty()) {

            // Before settlement, bills with a non-zero premium amount are reloaded with the lock
            // write-back fields, and their premium is occupied and saved. The matching release
            // after both settlement steps reverses it.
            List<Long> existHasPremiumBillIds = new ArrayList<>(8);
            for (DynamicObject finApBill: needSettleBillList) {
                BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                    existHasPremiumBillIds.add(finApBill.getLong("id"));
                }
            }
            if (existHasPremiumBillIds.size() > 0) {//存在保费单保费额度不为0的 进行真实加减额度
                // The bills are reloaded rather than taken from the in-memory entities, so occupy
                // and save work on the field set returned by getLockWBSelector.
                DynamicObject[] existHasPremiumBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",",FinApBillHandleHelper.getLockWBSelector()), new QFilter[]{new QFilter("id", "in", existHasPremiumBillIds)});
                for (DynamicObject finApBill: existHasPremiumBills) {
                    // 获取已落实保费/保费金额
                    BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                    FinApExitPremiumWBServiceHelper.occupy(finApBill, disposeAmount);
                }
                SaveServiceHelper.save(existHasPremiumBills);
            }
        }
        // 预付款-自动核销
        if (!settleByPreEntryBillList.isEmpty()) {
            for (DynamicObject billWithPre: settleByPreEntryBillList) {
                long mainId = billWithPre.getLong("id");
                long mainOrgId = billWithPre.getLong("org.id");
                String billno = billWithPre.getString("billno");
                DynamicObjectCollection preEntry = billWithPre.getDynamicObjectCollection("preentry");
                for (DynamicObject preRow: preEntry) {
                    long asstId = preRow.getLong("y_billid");
                    String asstBillno = preRow.getString("y_billno");
                    BigDecimal settleAmt = preRow.getBigDecimal("y_settleamt");
                    // A prepayment row with a zero settle amount creates no settlement record.
                    if (settleAmt.compareTo(BigDecimal.ZERO) == 0) { //结算金额为0的跳过
                        continue;
                    }
                    // The row's source bill type chooses the counterpart: cas_paybill settles
                    // against a payment bill, and any other value settles against a paid bill.
                    doSettleByPreEntry(mainOrgId, billno, mainId, asstBillno, asstId, settleAmt, "cas_paybill".equals(preRow.getString("y_billtype"))
                    );
                }
            }
        }
        // 核心单据-自动核销
        if (!settleByCoreBillBillList.isEmpty()) {
            ApSettleRecordService apSettleRecordService = new ApSettleRecordService();
            // Period bills (isperiod) are left out of core-bill settlement, and the id set below
            // is built after this filter.
            settleByCoreBillBillList = settleByCoreBillBillList.stream().filter(bill -> !bill.getBoolean("isperiod")).collect(Collectors.toList());
            Set<Long> apBillIds = settleByCoreBillBillList.stream().map(apBill -> apBill.getLong("id")).collect(Collectors.toSet());
            Set<Long> paidBillIds = SettleServiceHelper.getPaidBillIdsByCoreBill(settleByCoreBillBillList.toArray(new DynamicObject[0]));
            Set<Long> payBillIds = SettleServiceHelper.getPayBillIdsByCoreBill(settleByCoreBillBillList.toArray(new DynamicObject[0]));
            if (!paidBillIds.isEmpty()) {
                SettleParam settleParam = new SettleParam();
                // Paid bills and payment bills linked through the same core bills are settled in
                // two separate calls, both restricted to matching by core bill.
                settleParam.setMainBillIds(apBillIds).setAsstBillIds(paidBillIds).setAsstEntity("ap_paidbill").setOnlyByCoreBill(true);
                apSettleRecordService.apPaySettle(settleParam);
            }
            if (!payBillIds.isEmpty()) {
                SettleParam settleParam = new SettleParam();
                // No assistant entity is set for the payment-bill call, so it uses the SettleParam
                // default.
                settleParam.setMainBillIds(apBillIds).setAsstBillIds(payBillIds).setOnlyByCoreBill(true);
                apSettleRecordService.apPaySettle(settleParam);
            }
        }
        // Releases the premium occupied before settlement. The bills are selected again from
        // needSettleBillList by the same non-zero premium test.
        if (!needSettleBillList.isEmpty()) {
            List<Long> existHasPremiumBillIds = new ArrayList<>(8);
            for (DynamicObject finApBill: needSettleBillList) {
                BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                    existHasPremiumBillIds.add(finApBill.getLong("id"));
                }
            }
            if (existHasPremiumBillIds.size() > 0) {//存在保费单保费额度不为0的 进行真实加减额度
                DynamicObject[] existHasPremiumBills = BusinessDataServiceHelper.load("ap_finapbill", String.join(",",FinApBillHandleHelper.getLockWBSelector()), new QFilter[]{new QFilter("id", "in", existHasPremiumBillIds)});
                for (DynamicObject finApBill: existHasPremiumBills) {
                    // 获取已落实保费/保费金额
                    BigDecimal disposeAmount = finApBill.getBigDecimal("premiumamt");
                    FinApExitPremiumWBServiceHelper.release(finApBill, disposeAmount);
                }
                SaveServiceHelper.save(existHasPremiumBills);
            }
        }
    }

    /**
     * 预付款-自动核销
     * @param mainOrgId 应付单组织
     * @param mainBillno 应付单号
     * @param mainId 应付单id
     * @param asstBillno 预付单号
     * @param asstId 预付单id
     * @param asstSettleAmt 结算金额
     */
    private void doSettleByPreEntry(long mainOrgId, String mainBillno, long mainId, String asstBillno, long asstId, BigDecimal asstSettleAmt, boolean isPay) {
        // The mutex is taken before the bill is loaded, so the unsettled balance read below
        // reflects the state once the lock is held.
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(new HashSet<>(Collections.singletonList(asstId)), isPay ? "cas_paybill" : "ap_paidbill", true);
        QFilter idFilter = new QFilter("id", "=", asstId);
        DynamicObject[] assts;
        if (isPay) {
            assts = PayBillHandleHelper.loadPay(new QFilter[]{idFilter});
        } else {
            assts = PayBillHandleHelper.loadPaid(new QFilter[]{idFilter});
        }
        // A missing prepayment bill aborts the whole submit with a business exception.
        if (ObjectUtils.isEmpty(assts)) {
            throw new KDBizException(ResManager.loadKDString(String.format("财务应付单%1$s没有可参与结算的预付款单%2$s，请检查。", mainBillno, asstBillno), "FinApBillSubmitOp_1", "fi-ap-opplugin"));
        }
        for (DynamicObject asst: assts) {
            BigDecimal unsettleAmt = BigDecimal.ZERO;
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            for (DynamicObject row: entry) {
                if (isPay) {
                     long orgId = row.getLong("settleorg.id");
                     if (orgId != mainOrgId) {
                         continue;
                     }
                }
                // Rows are summed by signed value, and only the total is compared by absolute
                // value. This lets negative prepayments be checked the same way as positive ones.
                unsettleAmt = unsettleAmt.add(row.getBigDecimal("e_unsettledamt"));
            }
            if (unsettleAmt.abs().compareTo(asstSettleAmt.abs()) < 0) {
                throw new KDBizException(ResManager.loadKDString(String.format("财务应付单%1$s关联的预付款单%2$s未结算金额不足，请修改。", mainBillno, asstBillno), "FinApBillSubmitOp_0", "fi-ap-opplugin"));
            }
        }
        ISettleService settleService = ArApServiceAPIFactory.getSettleService(ServiceNameEnum.APPAYSETTLE.getValue());
        // The settlement is automatic and by header, so mainId and asstId refer to bill headers,
        // not rows.
        AssignSettleParam param = new AssignSettleParam(mainOrgId, SettleTypeEnum.AUTO.getValue(), SettleDetailTypeEnum.BYHEAD.getValue());
        param.setMainEntity("ap_finapbill");
        param.getMainDetailParamList().add(new SettleDetailParam(mainId, asstSettleAmt));
        param.setAsstEntity(isPay ? "cas_paybill" : "ap_paidbill");
        param.getAsstDetailParamList().add(new SettleDetailParam(asstId, asstSettleAmt));
        // setNotNeedLock(true) is paired with the mutex taken at the start of this method.
        param.setNotNeedLock(true);
        settleService.assignSettle(param);
    }

    /**
     * 更新是否抵扣税
     * @param entities 应付单
     */
    private void updateInvoiceTexDeduction(DynamicObject[] entities) {
        List<Long> finApBillIds = Arrays.stream(entities).filter(bill -> !bill.getDynamicObjectCollection("inventry").isEmpty()).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        if (finApBillIds.isEmpty()) {
            return;
        }
        // The bills are reloaded with only the deduction fields, so the later update writes these
        // fields rather than the whole submitted bill.
        DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill", "istaxdeduction,inventry.invid,inventry.i_istaxdeduction,inventry.i_serialno", new QFilter[]{new QFilter("id", "in",finApBillIds)});
        List<Long> invoiceIds = new ArrayList<>(64);
        for (DynamicObject finApBill: entities) {
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow: invEntry) {
                long invid = invRow.getLong("invid");
                // Rows with invoice id 0 have no linked invoice and are skipped.
                if (invid != 0) {
                    invoiceIds.add(invid);
                }
            }
        }
        if (invoiceIds.isEmpty()) {
            return;
        }
        DynamicObject[] invoiceBills = BusinessDataServiceHelper.load("ap_invoice", "id,istaxdeduction,serialno,invoiceno,invoicecode", new QFilter[]{new QFilter("id", "in", invoiceIds)});
        // Invoice ids come from a database load, so each id appears once and toMap does not meet
        // duplicate keys.
        Map<Long, DynamicObject> invoiceMap = Arrays.stream(invoiceBills).collect(Collectors.toMap(e->e.getLong("id"), e->e));
        List<DynamicObject> needUpdateInvoices = new ArrayList<>(64);
        for (DynamicObject finApBill: finApBills) {
            boolean isTaxDeduction = finApBill.getBoolean("istaxdeduction");
            DynamicObjectCollection invEntry = finApBill.getDynamicObjectCollection("inventry");
            for (DynamicObject invRow: invEntry) {
                DynamicObject invoice = invoiceMap.get(invRow.getLong("invid"));
                // Only invoices whose flag differs are changed. The payable's invoice row gets the
                // same value, so both sides agree after the save.
                if (invoice != null && isTaxDeduction != invoice.getBoolean("istaxdeduction")) {
                    invoice.set("istaxdeduction", isTaxDeduction);
                    needUpdateInvoices.add(invoice);
                    invRow.set("i_istaxdeduction", isTaxDeduction);
                }
            }
        }
        if (!needUpdateInvoices.isEmpty()) {
            // Invoices are saved first, then the reloaded payables, and only after that is the
            // external update registered, using the invoices' new state.
            SaveServiceHelper.update(needUpdateInvoices.toArray(new DynamicObject[0]));
            // 更新财务应付单"进项发票"分录的"增值税抵扣"字段
            SaveServiceHelper.update(finApBills);
            updateTaxDeduction(needUpdateInvoices.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新发票抵扣状态
     * @param invoices
     */
    private void updateTaxDeduction(DynamicObject[] invoices) {
        if (ObjectUtils.isEmpty(invoices)) {
            return;
        }
        List<Object> invoiceIds = new ArrayList<>(64);
        List<Object> invNoAndCodes = new ArrayList<>(64);
        for (DynamicObject invoice : invoices) {
            if (!ObjectUtils.isEmpty(invoice.getString("serialno"))) {//有流水号的发票才更新
                invoiceIds.add(invoice.getPkValue());
                // Each key joins invoice number and invoice code with an underscore; for example,
                // number 0001 and code A1 give "0001_A1".
                invNoAndCodes.add(invoice.getString("invoiceno")+"_"+invoice.getString("invoicecode"));
            }
        }
        logger.info("updateTaxDeduction updateTaxDeduction invoiceIds : "+invoiceIds);
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return;
        }
        // 调用ecservice更新发票抵扣状态
        CommonParam param = new CommonParam();
        param.put("invoiceIds", invoiceIds);
        // A fresh global id is used as the unique key for each registration.
        param.put("uniquekey", DB.genGlobalLongId());
        param.put("invNoAndCodes", invNoAndCodes);
        param.put("operate", "finapsubmit");
        ECServiceHelper.beginAndRegisterWithBusInfo("ap_updatetaxdeduction", null, "fi", "ap",
                "ApUpdateTaxDeductionECService", param, "", invoiceIds);
    }

    private void setExpenseIds(DynamicObject[] dataEntities, boolean isBySrc) {
        Set<DynamicObject> expenseBills = new HashSet<>(8);
        for (DynamicObject apBill: dataEntities) {
            String billTypeNum = apBill.getString("billtypeid.number");
            String srcBillType = apBill.getString("sourcebilltype");
            // Only purchase-fee and sales-fee payable types that came from a source bill get
            // expense source links.
            if (StringUtils.isNotEmpty(srcBillType) && ("ApFin_purfee_BT_S".equals(billTypeNum) || "ApFin_salefee_BT_S".equals(billTypeNum))) {
                expenseBills.add(apBill);
            }
        }
        if (expenseBills.size() > 0) {
            setExpenseIdsBySrcBotp(expenseBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Records, on each detail row, the ids of its direct source bills and source rows as a JSON
     * tag in e_expensebillids_tag, using the bill tracking links. Bills are queried only if at
     * least one of their detail rows has no tag yet.
     */
    private void setExpenseIdsBySrcBotp(DynamicObject[] entities) {
        Set<Long> headIds = new HashSet<>(16);
        Map<Long, Map<String, Set<Long>>> srcEntryMap = new HashMap<>(16);
        for (DynamicObject bill: entities) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry: entrys) {
                String expenseTag = entry.getString("e_expensebillids_tag");
                if (StringUtils.isNotEmpty(expenseTag)) { //已经维护过了
                    continue;
                }
                headIds.add(bill.getLong("id"));
            }
        }
        if (headIds.size() > 0) {
            // 根据应付单id,查询所有与之相关的源单
            Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper.findDirtSourceBills("ap_finapbill", headIds.toArray(new Long[0]));
            for (Map.Entry<Long, List<BFRow>> entry: dirtSourceBills.entrySet()) {
                List<BFRow> bfRows = entry.getValue();
                for (BFRow bfRow: bfRows) {
                    BFRowId SrcRowId = bfRow.getSId();
                    BFRowId rowId = bfRow.getId();
                    Long apEntryId = rowId.getEntryId();
                    // The map is keyed by the payable detail row id. Several source rows feeding
                    // one detail row are merged into the same id and entryid sets.
                    Map<String, Set<Long>> srcJsonMap = srcEntryMap.get(apEntryId);
                    Long srcBillId = SrcRowId.getBillId();
                    Long srcEntryId = SrcRowId.getEntryId();
                    if (srcJsonMap == null) {
                        // 源单json串
                        srcJsonMap = new HashMap<>(8);
                        Set<Long> srcIdSet = new HashSet<>(1);
                        Set<Long> srcEntryIdSet = new HashSet<>(1);
                        srcIdSet.add(srcBillId);
                        srcEntryIdSet.add(srcEntryId);
                        srcJsonMap.put("id", srcIdSet);
                        srcJsonMap.put("entryid", srcEntryIdSet);
                    } else {
                        srcJsonMap.get("id").add(srcBillId);
                        srcJsonMap.get("entryid").add(srcEntryId);
                    }
                    srcEntryMap.put(apEntryId, srcJsonMap);
                }
            }
        }
        for (DynamicObject apBill: entities) {
            DynamicObjectCollection entrys = apBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry: entrys) {
                // Every detail row with a tracked source gets the tag written here, including rows
                // that already had one when their bill was queried.
                Map<String, Set<Long>> entryMap = srcEntryMap.get(entry.getLong("id"));
                if (entryMap != null) {
                    DynamicObject material = entry.getDynamicObject("material");
                    if (material == null) {
                        // Without a material, only the source bill ids are kept. A row linked to
                        // bill 101 and row 201 then yields {"id":[101]} instead of
                        // {"id":[101],"entryid":[201]}.
                        entryMap.remove("entryid"); //没有物料的，不建立源单关系
                    }
                    entry.set("e_expensebillids_tag", JSON.toJSONString(entryMap));
                }
            }
        }
        // All passed bills are saved, including any for which no tracking rows were found.
        SaveServiceHelper.save(entities);
    }
}
