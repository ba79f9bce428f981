/*
 * Creates whole-bill transfers of financial payable bills (ap_finapbill) by filling the hooks of
 * TransferAllService with this entity's field keys and amount rules. fillDetailEntry prices each
 * detail line in original and local currency. fillHead then sums those lines' local amounts into
 * the header, so the detail entries must already be filled when it runs. fillPlanEntry seeds one
 * plan entry from the totals. postProcessTransferBill later fills supplier roles and, when
 * settlement is not by material, splits plan entries against the source bills' lockable plan
 * amounts, while disposeSrcBills writes the transfer back to the loaded sources.
 */
package kd.fi.ap.business.fin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApTransferHelper;
import kd.fi.arapcommon.helper.PushApSetSupplierFiledHelper;
import kd.fi.arapcommon.service.fin.TransferAllService;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.writeback.helper.ApTransferWBFinBillServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 财务应付单 整单转账
 */
public class PayTransferAll extends TransferAllService {

    /**
     * Keeps the transfer page data as transferInfo; initParams reads its org.id to choose between
     * material and plan settlement, so that field must be present.
     */
    public PayTransferAll(DynamicObject transferInfo) {
        super(transferInfo);
    }

    @Override
    protected void initParams() {
        // 财务应付单
        super.finBillKey = "ap_finapbill";
        // 业务规则
        super.ruleId = "1352921980365449216";
        // Entry and field keys the base service uses to find detail lines, plan lines and the
        // detail unlock amount on the payable bill.
        super.finDetailEntryKey = "detailentry";
        super.finPlanEntryKey = "planentity";
        super.finDetailEntryUnLockKey = "unlockamt";

        super.finHeadPriceTaxTotalLocalKey = "pricetaxtotalbase";

        super.finHeadDueDate = "duedate";
        // The returned map is read by key "head" and "detailentry" in fillHead, where each named
        // field is copied onto the new bill when it has a value.
        super.extendFields = ArApTransferHelper.getTransferExtendFields("ap_transferall");
        // 是否按物料结算
        super.isMaterialSettle = ArApHelper.getApSettleParam(Long.valueOf(transferInfo.getLong("org.id"))) == 1;
    }

    /**
     * Copies counterparty, bank, dates, currency and purchase data onto the new bill.
     * Original-currency totals come from the parameters, but local-currency totals are summed from
     * the detail entries so the header matches its lines exactly.
     */
    @Override
    protected void fillHead(DynamicObject transferBill, DynamicObject transferTagInfo, BigDecimal priceTaxTotal, BigDecimal amount) {
        DynamicObject transferPageInfo = super.transferInfo;
        // 核心-参与方类型
        transferBill.set("asstacttype", transferPageInfo.getString("head_asstacttype"));
        // 核心-转入参与方
        transferBill.set("asstact", transferTagInfo.getDynamicObject("t_asstact"));
        transferBill.set("asstactname", transferTagInfo.getString("t_asstact.name"));
        // 核心-转入银行账号
        transferBill.set("payeebanknum", transferTagInfo.getString("t_payeebanknum"));
        transferBill.set("bebank", transferTagInfo.getDynamicObject("t_bebank"));

        // 基础-单据日期
        transferBill.set("bizdate", transferPageInfo.getDate("transdate"));
        // 基础-到期日
        transferBill.set("duedate", transferPageInfo.getDate("duedate"));
        // 基础-原币
        transferBill.set("currency", transferPageInfo.getDynamicObject("fincurrency"));
        // 基础-本币
        transferBill.set("basecurrency", transferPageInfo.getDynamicObject("basecurrency"));
        // 基础-汇率表
        transferBill.set("exratetable", transferPageInfo.getDynamicObject("exratetable"));
        // 基础-汇率日期
        transferBill.set("exratedate", transferPageInfo.getDate("exratedate"));
        // 基础-本位币汇率
        transferBill.set("exchangerate", transferPageInfo.getBigDecimal("head_exchangerate"));
        // 基础-报价方式
        transferBill.set("quotation", transferPageInfo.getString("quotation"));

        // 结算-付款属性
        transferBill.set("payproperty", transferTagInfo.getDynamicObject("t_payproperty"));
        // 基础-备注
        transferBill.set("remark", transferTagInfo.getString("remark"));
        // 标记为转账生成
        transferBill.set("istanspay", Boolean.TRUE);

        // 付款条件
        DynamicObject payCond = transferTagInfo.getDynamicObject("paycond");
        // The pay condition on the target info is replaced by the full bd_paycondition record
        // loaded from cache by its id; without a condition the field is left untouched.
        if (!ObjectUtils.isEmpty(payCond)) {
            Long payCondId = payCond.getLong("id");
            payCond = BusinessDataServiceHelper.loadSingleFromCache(payCondId, "bd_paycondition");
            transferBill.set("paycond", payCond);
        }
        // 核心-结算方式
        if (!ObjectUtils.isEmpty(transferTagInfo.getDynamicObject("settlementtype"))) {
            // Settlement type, purchase org, purchaser and department are written only when the
            // target info has them, so an empty target keeps what the bill already holds.
            transferBill.set("settlementtype", transferTagInfo.getDynamicObject("settlementtype"));
        }
        // 核心-采购组织
        if (!ObjectUtils.isEmpty(transferTagInfo.getDynamicObject("purorg"))) {
            transferBill.set("purorg", transferTagInfo.getDynamicObject("purorg"));
        }
        // 基础-采购员
        if (!ObjectUtils.isEmpty(transferTagInfo.getDynamicObject("purchaser"))) {
            transferBill.set("purchaser", transferTagInfo.getDynamicObject("purchaser"));
        }
        // 基础-采购部门
        if (!ObjectUtils.isEmpty(transferTagInfo.getDynamicObject("purdept"))) {
            transferBill.set("purdept", transferTagInfo.getDynamicObject("purdept"));
        }

        //财务应付单-汇总金额
        BigDecimal priceTaxTotal_new = priceTaxTotal;//价税合计
        // Tax is derived rather than passed in, e.g. price-tax total 113 and amount 100 with
        // currency precision 2 give tax 13.00.
        BigDecimal amount_new = amount;//金额

        // 计算税额、价税合计（原币）、金额（原币）
        BigDecimal transferTax = priceTaxTotal_new.subtract(amount_new).setScale(currencyPrecison, RoundingMode.HALF_UP);
        //汇总本位币金额
        BigDecimal transferBillPriceTaxTotalBase = BigDecimal.ZERO;//价税合计
        // Local totals start at zero and stay zero if the bill has no detail entries.
        BigDecimal transferBillAmountBase = BigDecimal.ZERO;//金额
        BigDecimal transferBillTaxLocAmt = BigDecimal.ZERO;//税额
        DynamicObjectCollection detailEntries = transferBill.getDynamicObjectCollection(finDetailEntryKey);
        // Reads e_pricetaxtotalbase, e_amountbase and e_taxlocalamt, which fillDetailEntry sets on
        // each line.
        for (DynamicObject detailEntry : detailEntries) {
            //汇总单据体本位币金额
            transferBillPriceTaxTotalBase = transferBillPriceTaxTotalBase.add(detailEntry.getBigDecimal("e_pricetaxtotalbase"));//价税合计本位币
            transferBillAmountBase = transferBillAmountBase.add(detailEntry.getBigDecimal("e_amountbase"));//金额本位币
            transferBillTaxLocAmt = transferBillTaxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));//税额本位币
        }

        //汇总其他信息
        transferBill.set("tax", transferTax);
        transferBill.set("taxlocamt", transferBillTaxLocAmt);
        transferBill.set("amount", amount_new);
        transferBill.set("amountbase", transferBillAmountBase);
        transferBill.set("pricetaxtotal", priceTaxTotal_new);
        transferBill.set("pricetaxtotalbase", transferBillPriceTaxTotalBase);
        //未结算金额、未开票金额
        transferBill.set("unsettleamount", priceTaxTotal_new);
        transferBill.set("unsettleamountbase", transferBillPriceTaxTotalBase);
        transferBill.set("uninvoicedamt", priceTaxTotal_new);

        //配置维护的扩展字段
        Set<String> headExtendFields = extendFields.get("head");
        // Header extension values come from the page info; null values are skipped so defaults on
        // the bill are kept.
        for(String headExtendField:headExtendFields) {
            Object headExtendValue = transferInfo.get(headExtendField);
            if(headExtendValue!=null) {
                transferBill.set(headExtendField,headExtendValue);
            }
        }
        //单据体配置维护的扩展字段
        Set<String> detailExtendFields = extendFields.get("detailentry");
        // These values are read from the target info and set by name on the bill object itself.
        for(String detailExtendField:detailExtendFields) {
            Object headExtendValue = transferTagInfo.get(detailExtendField);
            if(headExtendValue!=null) {
                transferBill.set(detailExtendField,headExtendValue);
            }
        }

    }

    /**
     * Prices one detail line from its original-currency price-tax total and amount. Local totals
     * are converted with the shared exchange rate, and local tax is their difference, so local
     * amount plus local tax always equals the local total. For example, with rate 7, 113 and 100
     * become 791 and 700, giving local tax 91.
     */
    @Override
    protected void fillDetailEntry(DynamicObject detailEntry, BigDecimal detailEntryPriceTaxTotal, BigDecimal detailEntryAmount) {
        // 计算税额、价税合计（原币）、金额（原币）
        BigDecimal detailEntryTax = detailEntryPriceTaxTotal.subtract(detailEntryAmount).setScale(currencyPrecison, RoundingMode.HALF_UP);

        BigDecimal detailEntryPriceTaxTotalBase = getLocalAmt(detailEntryPriceTaxTotal, exchange, localCurrencyPrecison);
        BigDecimal detailEntryAmountBase = getLocalAmt(detailEntryAmount, exchange, localCurrencyPrecison);
        BigDecimal detailEntryTaxLocAmt = detailEntryPriceTaxTotalBase.subtract(detailEntryAmountBase);

        // 单据体单价、含税单价、实际单价、实际含税单价
        // 数量为0时按1计算单价
        BigDecimal qty = detailEntry.getBigDecimal("quantity");
        // A zero quantity is treated as 1 so the divisions below never fail; amount 100 at
        // quantity 0 gives unit price 100.
        if (BigDecimal.ZERO.compareTo(qty) == 0) {
            qty = BigDecimal.ONE;
        }
        // Unit prices keep ten decimals with half-up rounding, independent of the currency
        // precision.
        BigDecimal price = detailEntryAmount.divide(qty, 10, RoundingMode.HALF_UP);
        BigDecimal pricetax = detailEntryPriceTaxTotal.divide(qty, 10, RoundingMode.HALF_UP);
        // Actual prices equal list prices because the discount fields below are reset to none and
        // zero.
        detailEntry.set("price", price);
        detailEntry.set("pricetax", pricetax);
        detailEntry.set("actprice", price);
        detailEntry.set("actpricetax", pricetax);

        // 折扣-折扣类型
        detailEntry.set("discountmode", "NULL");
        // 折扣-折扣率
        detailEntry.set("discountrate", BigDecimal.ZERO);
        // 折扣-折扣金额
        detailEntry.set("discountamount", BigDecimal.ZERO);
        // 折扣-本位币折扣金额
        detailEntry.set("discountlocalamt", BigDecimal.ZERO);
        // 核心-未核销数量
        detailEntry.set("unverifyquantity", BigDecimal.ZERO);
        // 核销-已核销数量
        detailEntry.set("verifyquantity", BigDecimal.ZERO);
        // 核心-未核销金额(原币)
        detailEntry.set("e_unverifyamount", BigDecimal.ZERO);
        // 核销-已核销金额
        detailEntry.set("verifyamount", BigDecimal.ZERO);

        // 核心-税额
        detailEntry.set("e_tax", detailEntryTax);
        // 核心-本位币税额
        detailEntry.set("e_taxlocalamt", detailEntryTaxLocAmt);
        // 核心-金额
        detailEntry.set("e_amount", detailEntryAmount);
        // 金额-本位币金额
        detailEntry.set("e_amountbase", detailEntryAmountBase);
        // 核心-价税合计
        detailEntry.set("e_pricetaxtotal", detailEntryPriceTaxTotal);
        // 价税合计-本位币金额
        detailEntry.set("e_pricetaxtotalbase", detailEntryPriceTaxTotalBase);
        // 核心-未结算金额
        detailEntry.set("unsettleamt", detailEntryPriceTaxTotal);
        // 结算-未结算金额本位币
        detailEntry.set("unsettleamtbase", detailEntryPriceTaxTotalBase);
        // 核心-未开票金额
        detailEntry.set("e_uninvoicedamt", detailEntryPriceTaxTotal);
        // 未锁定金额
        detailEntry.set("unlockamt", detailEntryPriceTaxTotal);

    }

    /**
     * Builds the single plan line from the bill's totals. Its settlement type is read from the
     * bill header, so fillHead must have set it first. Open and unlocked amounts start at the full
     * total, and the line starts unfrozen.
     */
    @Override
    protected void fillPlanEntry(DynamicObject transferBill, DynamicObject planEntry, BigDecimal transferBillPriceTaxTotal, BigDecimal transferBillPriceTaxTotalLocal, Date dueDate) {

        // 结算-计划到期日
        planEntry.set("planduedate", dueDate);
        // 结算-结算方式
        planEntry.set("plansettletype", transferBill.get("settlementtype"));
        // 价税合计
        planEntry.set("planpricetax", transferBillPriceTaxTotal);
        // 本位币价税合计
        planEntry.set("planpricetaxloc", transferBillPriceTaxTotalLocal);
        // 未结算金额
        planEntry.set("unplansettleamt", transferBillPriceTaxTotal);
        // 未结算本位币金额
        planEntry.set("unplansettlelocamt", transferBillPriceTaxTotalLocal);
        // 结算-未锁定金额
        planEntry.set("unplanlockamt",transferBillPriceTaxTotal);
        // 结算冻结状态
        planEntry.set("e_freezestate", "unfreeze");
    }

    //转换后处理
    @Override
    protected void postProcessTransferBill(List<Long> transferFromIds, List<DynamicObject> transferBills) {
        //1、提前找到对应的收付款单位在转入档案上的开票方、收货方
        List<DynamicObject> asstacts = transferBills.stream().map(transferBill -> transferBill.getDynamicObject("asstact")).collect(Collectors.toList());
        // Loads the counterparty supplier data once for all bills and keys it by counterparty id,
        // so the loop below does no per-bill lookups.
        Map<Long, Map<String, Object>> asstactInfoMap = getAsstactInfo(asstacts);
        for (DynamicObject transferBill : transferBills) {
            //2、根据参与方匹配开票方、收货方信息，没有就不更新信息
            long asstactId = transferBill.getLong("asstact.id");
            // A counterparty with no entry in the map leaves the bill unchanged.
            Map<String, Object> asstactInfo = asstactInfoMap.get(asstactId);
            if (asstactInfo != null) {
                Object recSupplierid = asstactInfo.get("receivingsupplierid");
                // Without a receiving supplier the whole bill is skipped, including the invoice
                // and delivery suppliers on its lines.
                if (EmptyUtils.isEmpty(recSupplierid)) {
                    continue;
                }
                //3、收货方赋值
                transferBill.set("receivingsupplierid", recSupplierid);
                //4、开票方、收货方赋值
                DynamicObjectCollection entryColls = transferBill.getDynamicObjectCollection("detailentry");
                if (entryColls != null && entryColls.size() > 0) {
                    // bizfunction is read as a string and must be non-null once a receiving
                    // supplier exists.
                    String bizFunction = asstactInfo.get("bizfunction").toString();
                    for (DynamicObject entry : entryColls) {
                        // The invoice supplier is set only when the business function string
                        // contains "1"; the delivery supplier is set on every line regardless.
                        if (bizFunction.contains("1")) {
                            entry.set("e_invoicesupplierid", asstactInfo.get("e_invoicesupplierid"));
                        }
                        entry.set("e_deliversupplierid", asstactInfo.get("e_deliversupplierid"));
                    }
                }
            }
        }
        //冗余开发票方，收票方，来源类型字段
        PushApSetSupplierFiledHelper.setInvoiceType(transferBills.toArray(new DynamicObject[0]), true);
        //计划结算查询源单计划结算信息
        if (!isMaterialSettle) {
            // Under material settlement the single plan entry from fillPlanEntry is kept;
            // otherwise it is split per source plan entry.
            setSrcIdAndEntryIdForPlanSettle(transferFromIds, transferBills);
        }
    }

    //来源单据处理
    @Override
    protected void disposeSrcBills(List<Long> transferFromIds, List<DynamicObject> transferBills) {
        //源单参与回写
        String selectors = String.join(",", FinApBillHandleHelper.getLockWBSelector());
        // Loads the source bills with only the fields the lock write-back needs, then passes them
        // with the new bills to the write-back helper.
        DynamicObject[] srcFinBills = BusinessDataServiceHelper.load(this.finBillKey, String.join(",", selectors), new QFilter[]{new QFilter("id", "in", transferFromIds)});
        ApTransferWBFinBillServiceHelper.directWriteBack(srcFinBills, transferBills);
    }

    /**
     * 设置来源单据体id 来源单据分录 id
     */
    private void setSrcIdAndEntryIdForPlanSettle(List<Long> transferFromIds, List<DynamicObject> transferBills) {
        // Splits each plan entry of a transfer bill across its source bill's plan entries, in
        // source order. Each piece is capped by the source entry's lockable amount
        // (unplanlockamt), and that amount is reduced in memory. The ids are de-duplicated before
        // the query, and only id, unplanlockamt and planduedate are loaded.
        DynamicObject[] srcFinBills = BusinessDataServiceHelper.load(this.finBillKey, String.join(",", "id,unplanlockamt,planduedate"), new QFilter[]{new QFilter("id", "in", new HashSet<>(transferFromIds))});
        // Sharing this map across all bills means a later transfer plan entry for the same source
        // sees amounts already reduced by earlier ones.
        Map<Long, DynamicObject> srcFinBillMap = new HashMap<>(srcFinBills.length);
        for (DynamicObject srcFinBill : srcFinBills) {
            srcFinBillMap.put(srcFinBill.getLong("id"), srcFinBill);
        }

        for (DynamicObject transferBill : transferBills) {
            DynamicObjectCollection transferPlanEntries = transferBill.getDynamicObjectCollection("planentity");
            // Collects the replacement plan entries; seqCount is per bill, so sequence numbers run
            // 1, 2, 3 across all split pieces of that bill.
            List<DynamicObject> newPlanEntries = new ArrayList<>(1);
            //序号
            int seqCount = 0;

            // Each piece is a clone of the transfer plan entry, so any field not reset below
            // carries over from it.
            CloneUtils clone = new CloneUtils(true, true);
            for (DynamicObject transferPlanEntry : transferPlanEntries) {
                //本次计划结算的订单价税合计金额,原币
                BigDecimal planEntryPriceTaxTotal = transferPlanEntry.getBigDecimal("planpricetax");
                //本次计划结算的订单价税合计金额,本位币
                BigDecimal planEntryPriceTaxLocalTotal = transferPlanEntry.getBigDecimal("planpricetaxloc");
                //待处理金额，原币、本位币
                BigDecimal remainAmt = planEntryPriceTaxTotal;
                // Holds the local-currency amount already given to earlier pieces; the last piece
                // takes the rest of the local total.
                BigDecimal remainLocalAmt = BigDecimal.ZERO;
                // 来源单据id
                long srcBillId = transferPlanEntry.getLong("p_sourcebillid");
                // The source bill must be among those loaded for the ids in transferFromIds.
                DynamicObject sourceBill = srcFinBillMap.get(srcBillId);
                DynamicObjectCollection sourcePlanEntries = sourceBill.getDynamicObjectCollection("planentity");
                // 按来源单据的计划结算分录去判断
                for (DynamicObject sourcePlanEntry : sourcePlanEntries) {
                    //计划可锁定金额， 如果为0则不再处理
                    BigDecimal planUnLockAmt = sourcePlanEntry.getBigDecimal("unplanlockamt");
                    // Source entries with nothing left to lock produce no piece.
                    if (planUnLockAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    DynamicObject planEntry = (DynamicObject) clone.clone(transferPlanEntry);
                    //更新本次计划结算原币、本位币金额
                    BigDecimal curEntryAmt = remainAmt.abs().compareTo(planUnLockAmt.abs()) > 0 ? planUnLockAmt : remainAmt;
                    // A provisional local amount; on the last piece it is replaced so rounding
                    // differences do not accumulate.
                    BigDecimal curEntryLocalAmt = getLocalAmt(curEntryAmt, exchange, localCurrencyPrecison);
                    seqCount++;
                    planEntry.set("seq", seqCount);
                    planEntry.set("planpricetax", curEntryAmt);
                    planEntry.set("planpricetaxloc", curEntryLocalAmt);
                    planEntry.set("unplansettleamt", curEntryAmt);
                    planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                    // 结算-未锁定金额
                    planEntry.set("unplanlockamt", curEntryAmt);
                    //取转入时选择的到期日，为空时取来源单的计划到期日
                    planEntry.set("planduedate", this.transferInfo.getDate("duedate") == null ? sourcePlanEntry.get("planduedate") : this.transferInfo.getDate("duedate"));
                    planEntry.set("plansettletype", transferBill.get("settlementtype"));
                    planEntry.set("e_freezestate", "unfreeze");
                    planEntry.set("p_sourcebillid", srcBillId);
                    // Links the piece to both the source bill and the exact source plan entry it
                    // consumed.
                    planEntry.set("p_sourcebillentryid", sourcePlanEntry.getLong("id"));

                    //计划结算为0,不生成分录
                    if (curEntryAmt.signum() != 0) {
                        newPlanEntries.add(planEntry);
                    }
                    // 未处理金额
                    remainAmt = remainAmt.subtract(curEntryAmt);
                    // 回写源单计划可锁定金额
                    sourcePlanEntry.set("unplanlockamt", planUnLockAmt.subtract(curEntryAmt));

                    //该计划结算的订单价税已处理完全，退出
                    if (remainAmt.compareTo(BigDecimal.ZERO) == 0) {
                        // 更新未处理本位币金额
                        //  防止过程本位币金额与原币金额×oriRate 不相等，故处理最后一条记录减法运算
                        curEntryLocalAmt = planEntryPriceTaxLocalTotal.subtract(remainLocalAmt);
                        // The last piece gets the local total minus the earlier pieces, so the
                        // local pieces add up exactly to planpricetaxloc.
                        planEntry.set("planpricetaxloc", curEntryLocalAmt);
                        planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                        break;
                    }
                    // Reached only while amount remains; if the source entries run out first, the
                    // uncovered amount gets no piece.
                    remainLocalAmt = remainLocalAmt.add(curEntryLocalAmt);
                }
            }

            // The original plan entries are replaced by the split pieces, and a bill whose source
            // has nothing lockable ends with no plan entries.
            transferPlanEntries.clear();
            transferPlanEntries.addAll(newPlanEntries);
        }

    }

}
