/*
 * Turns purchase invoices (and other sources mapped to the same target) into AP finance bills
 * after the conversion framework has copied the fields. afterConvert walks each target bill and
 * fills its missing data: organisations, supplier-based defaults, per-row local-currency amounts
 * and base-unit quantities, header totals, invoice-row tax rates, the payment plan, payment
 * currency, payee bank and default business and line types. Supplier data, upstream business-bill
 * links, invoice records, split schemes and the line-type parameter are loaded once or cached
 * across bills. Book dates and tax-deduction logic are then applied to all bills together. The
 * payment plan comes either from a matching split scheme or from calculatePlanRow followed by
 * updateFin, which puts any rounding difference on the last plan row.
 */
package kd.fi.ap.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.piaozone.InvoiceCollectHelper;
import kd.fi.ap.piaozone.InvoiceHelper;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * @description 收票转应付
 */
public class InvoiceToFinApConvertPlugin extends AbstractConvertPlugIn {

    protected static final Log logger = LogFactory.getLog(InvoiceToFinApConvertPlugin.class);

    /**
     * Left empty, so no conversion variables are prepared before the field mapping runs.
     */
    @Override
    public void initVariable(InitVariableEventArgs e) {
    }

    /**
     * Runs after the framework has built the target ap_finapbill objects and edits them in place.
     * Header totals are rebuilt from the detail rows, so the order matters: rows are processed
     * first, then header totals are written, then the plan is built from pricetaxtotal. Supplier,
     * plan and type defaults follow after that.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // A pull ("Draw") from the target side is rejected with a message pointing users to
        // confirm payables from the invoice itself; only push conversions reach the code below.
        if ("Draw".equals(getOpType().name())) {
            throw new KDBizException(ResManager.loadKDString("不支持上拉收票单。若需根据收票单下推应付，请从收票单确认应付。", "InvoiceToFinApConvertPlugin_0", "fi-ap-common", new Object[0]));
        }

        BillEntityType srcMainType = getSrcMainType();
        String srcMainTypeName = srcMainType.getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("ap_finapbill");
        Set<DynamicObject> finApBills = new HashSet<>(entities.length);
        Map<Long, DynamicObject> invoiceBillArgs = initInvoiceBillArgs(entities);
        Map<Long, Map<DynamicObject, DynamicObject>> billTypeF7Map = new HashMap<>(16);
        Map<Long, Boolean> paramCache = new HashMap<>(8);
        // 获取部分字段值
        Set<Long> asstactIdSet = Arrays.stream(entities).map(t -> t.getDataEntity().getLong("asstact.id")).collect(Collectors.toSet());
        // Loads all suppliers referenced by the bills in one cached query, with only the three
        // supplier-routing fields, keyed by id for lookup in the main loop.
        Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(
                "bd_supplier",
                "deliversupplierid,invoicesupplierid,receivingsupplierid",
                new QFilter[]{new QFilter("id", "in", asstactIdSet)});

        // 拆分方案只按第一张单据的组织加载一次
        DynamicObject[] needMatchSplitSchemes = new DynamicObject[0];
        boolean isNeedLoadSplitScheme = true;
        // 查找收票单的上游暂估应付单
        Set<Object> srcInvSet = new HashSet<>(10);
        // Collects the ids of source invoices only; bills from other source types add nothing
        // here, so they never get an entry in invoiceMap.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject finAPBill = entity.getDataEntity();
            String srcBillType = finAPBill.getString("sourcebilltype");
            if ("ap_invoice".equals(srcBillType)) {
                Object srcbillId = finAPBill.getLong("sourcebillid");
                srcInvSet.add(srcbillId);
            }
        }
        // Maps each source invoice id to the ids of its directly upstream ap_busbill records. An
        // invoice with no such record has no key, which is how isOnlyFromInv is detected below.
        Map<Long, List<Long>> invoiceMap = BOTPHelper.loadNearUpBillIds("ap_invoice", "ap_busbill", srcInvSet.toArray(new Long[0]));
        for (ExtendedDataEntity entity : entities) {
            DynamicObject finAPBill = entity.getDataEntity();
            Object asstactId = finAPBill.get("asstact.id");
            DynamicObject supplier = null;
            if (asstactMap != null) {
                supplier = asstactMap.get(asstactId);
            }
            // The set is filled as bills are visited, so a bill reached after an early return is
            // not included in the closing book-date and tax calls.
            finApBills.add(finAPBill);
            DynamicObject org = finAPBill.getDynamicObject("org");
            // 单据付款组织与资金组织共享，资金组织isbankroll为false的时候将付款组织置为空
            DynamicObject payorg = finAPBill.getDynamicObject("payorg");
            // A non-empty pay organisation is kept only when it is flagged as a fund organisation;
            // otherwise the field is cleared.
            if (!ObjectUtils.isEmpty(payorg) && !payorg.getBoolean("fisbankroll")) {
                finAPBill.set("payorg", null);
            }
            if (ObjectUtils.isEmpty(org)) {
                // A bill without an org ends afterConvert at once. The remaining bills keep their
                // mapped values, and the book-date and tax-deduction calls at the end do not run.
                return;
            }

            // Split schemes are fetched with the org of the first bill that gets this far. Later
            // bills reuse that array even if their org differs.
            if (isNeedLoadSplitScheme) {
                needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ap_finapbill", org.getLong("id"));
                isNeedLoadSplitScheme = false;
            }
            // The helper is built only for its effect on the bill, using the org, the ap_init
            // entity and the source type name; the instance is not kept.
            new InitConvertHelper(org, "ap_init", finAPBill, srcMainTypeName);
            // 应付仅由收票单生成（无上游暂估应付）时带出供应商的收款供应商
            Object invId = finAPBill.get("sourcebillid");
            List<Long> busIds = invoiceMap.get(invId);
            // True only when the source is an invoice with no upstream ap_busbill. In that case
            // the supplier's receiving supplier is copied to the header here, and its invoice and
            // delivery suppliers are copied to each calculated row below.
            boolean isOnlyFromInv = busIds == null && "ap_invoice".equals(finAPBill.getString("sourcebilltype"));
            if (supplier != null && isOnlyFromInv) {
                DynamicObject recSupplierId = supplier.getDynamicObject("receivingsupplierid");
                finAPBill.set("receivingsupplierid", recSupplierId);
            }

            String quotation = finAPBill.getString("quotation");
            boolean includeTax = finAPBill.getBoolean("isincludetax");
            DynamicObject bascur = finAPBill.getDynamicObject("basecurrency");
            // Two scales are in use: baseprecision for local-currency amounts and precision for
            // transaction-currency amounts. Both are passed to the calculators and to updateFin.
            int baseprecision = bascur.getInt("amtprecision");
            int precision = finAPBill.getInt("currency.amtprecision");

            BigDecimal exchangeRate = (BigDecimal) finAPBill.get("exchangerate");

            // With a zero rate, quotation "1" would make updateFin divide by the rate. Switching
            // the local copy to "0" makes it multiply instead, so every local amount becomes zero
            // rather than failing. The bill's own quotation field is not changed.
            if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
                quotation = "0";
            }

            // Today is used as the due date only when neither a due date nor a payment condition
            // is present; a payment condition is left for the plan logic to derive dates.
            if (finAPBill.getDate("duedate") == null && finAPBill.getDynamicObject("paycond") == null) {
                finAPBill.set("duedate", new Date());
            }
            DynamicObjectCollection entries = finAPBill.getDynamicObjectCollection("detailentry");
            // Header accumulators, summed only over rows that take the calculated branch below.
            BigDecimal payableAmount = BigDecimal.ZERO;
            BigDecimal amountbase = BigDecimal.ZERO;
            BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal taxlocamt = BigDecimal.ZERO;
            BigDecimal unVerifyAmount = BigDecimal.ZERO;
            BigDecimal unSettleAmount = BigDecimal.ZERO;
            BigDecimal adjustamt = BigDecimal.ZERO;
            BigDecimal adjustamtlocal = BigDecimal.ZERO;
            BigDecimal uninvoicedamt = BigDecimal.ZERO;

            // Each row takes one of two branches. A gift row on a bill priced by tax-inclusive
            // total that still carries a non-zero price or tax price only gets base-unit
            // quantities and adds nothing to the totals. Every other row has its local amounts
            // recomputed and adds to the header totals.
            for (DynamicObject entry : entries) {
                // 赠品处理
                boolean isPresent = entry.getBoolean("ispresent");
                BigDecimal price = entry.getBigDecimal("price");
                BigDecimal priceTax = entry.getBigDecimal("pricetax");
                boolean isPriceTotal = finAPBill.getBoolean("ispricetotal");
                // Example: ispricetotal true, ispresent true, price 0, pricetax 5 gives the gift
                // branch; the same row with both prices 0 goes to the calculated branch.
                if (isPriceTotal && isPresent && (BigDecimal.ZERO.compareTo(price) != 0 || BigDecimal.ZERO.compareTo(priceTax) != 0)) {
                    BigDecimal quantity = entry.getBigDecimal("quantity");
                    if (quantity == null) {
                        quantity = BigDecimal.ZERO;
                    }
                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject measureUnit = entry.getDynamicObject("measureunit");
                    DynamicObject baseUnit = null;
                    BigDecimal covertRate;
                    if (!ObjectUtils.isEmpty(material)) {
                        baseUnit = material.getDynamicObject("baseunit");
                        // 使用基本单位转换率计算
                        entry.set("e_baseunit", baseUnit);
                        // With no measure unit the base unit stands in, so the conversion rate
                        // lookup compares the base unit with itself.
                        if (measureUnit == null) {
                            measureUnit = baseUnit;
                        }
                        covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                        // A missing conversion rate falls back to 1, so quantity and base quantity
                        // match.
                        covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
                    } else {
                        covertRate = BigDecimal.ONE;
                    }
                    BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitconvertrate");
                    // A conversion rate already on the row is kept; only a null or zero rate is
                    // replaced.
                    if (e_unitcoefficient == null || e_unitcoefficient.compareTo(BigDecimal.ZERO) == 0) {
                        entry.set("e_unitconvertrate", covertRate);
                    }
                    BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                    if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                        // A base quantity already on the row is kept; it is derived from quantity,
                        // rate and base unit only when null or zero.
                        e_baseunitqty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit);
                        entry.set("e_baseunitqty", e_baseunitqty);
                    }
                    // Unverified quantities start equal to the full quantity and base quantity.
                    entry.set("unverifyquantity", quantity);
                    entry.set("e_unverifybaseqty", e_baseunitqty);
                } else {
                    BigDecimal qty = (BigDecimal) entry.get("quantity");
                    BigDecimal taxRate = (BigDecimal) entry.get("taxrate");
                    String discountMode = (String) entry.get("discountmode");
                    BigDecimal discountRate = (BigDecimal) entry.get("discountrate");
                    BigDecimal e_adjustamount = entry.getBigDecimal("e_adjustamount");
                    BigDecimal discountAmt = entry.getBigDecimal("discountamount");
                    BigDecimal e_pricetaxtotal = (BigDecimal) entry.get("e_pricetaxtotal");
                    BigDecimal e_amount = (BigDecimal) entry.get("e_amount");
                    BigDecimal e_tax = (BigDecimal) entry.get("e_tax");
                    Object calculator;
                    // Tax-inclusive bills start from the row's price-tax total; others start from
                    // the unit price. Both get the same tax, discount, precision and adjustment
                    // inputs.
                    if (includeTax) {
                        calculator = new PriceTaxTotalCalculator(qty, e_pricetaxtotal, taxRate, discountMode, discountRate, precision, e_adjustamount, discountAmt);
                    } else {
                        BigDecimal unitPrice = (BigDecimal) entry.get("price");
                        calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision, e_adjustamount, discountAmt);
                    }
                    ((AbstractPriceCalculator) calculator).setPricetaxtotal(e_pricetaxtotal);
                    ((AbstractPriceCalculator) calculator).setAmount(e_amount);
                    ((AbstractPriceCalculator) calculator).setTax(e_tax);

                    // Either price or total being zero marks the row as a gift. This only changes
                    // the stored flag; the row has already entered this branch and still counts in
                    // the totals.
                    if (entry.getBigDecimal("price").compareTo(BigDecimal.ZERO) == 0 || entry.getBigDecimal("e_pricetaxtotal").compareTo(BigDecimal.ZERO) == 0) {
                        entry.set("ispresent", Boolean.TRUE);
                    }
                    // Derives local-currency amounts, local tax and adjustment amounts from the
                    // transaction-currency figures using the rate, the base precision and the
                    // possibly adjusted quotation.
                    PriceLocalCalculator localCalculator = new PriceLocalCalculator((IPriceCalculate) calculator, exchangeRate, baseprecision, false, quotation);
                    localCalculator.calculate();
                    BigDecimal e_taxlocamt = localCalculator.getTaxlocal();
                    // Transaction-currency totals take the row values as mapped, unchanged; only
                    // local and adjustment figures come from the calculator.
                    payableAmount = payableAmount.add(e_pricetaxtotal);
                    amount = amount.add(e_amount);
                    tax = tax.add(e_tax);
                    taxlocamt = taxlocamt.add(e_taxlocamt);
                    // Unverified amounts accumulate the amount without tax, while unsettled
                    // amounts accumulate the price-tax total.
                    unVerifyAmount = unVerifyAmount.add(e_amount);
                    unSettleAmount = unSettleAmount.add(e_pricetaxtotal);
                    adjustamt = adjustamt.add(localCalculator.getAdjustamt());
                    adjustamtlocal = adjustamtlocal.add(localCalculator.getAdjustamtlocal());
                    BigDecimal e_amountbase = localCalculator.getAmountlocal();
                    BigDecimal e_pricetaxtotalbase = localCalculator.getPricetaxtotallocal();
                    amountbase = amountbase.add(e_amountbase);
                    pricetaxtotalbase = pricetaxtotalbase.add(e_pricetaxtotalbase);
                    //统一收票供应商和AP供应商都有值，且应付由收票单生成
                    if (supplier != null && isOnlyFromInv) {
                        DynamicObject invSupplierid = supplier.getDynamicObject("invoicesupplierid");
                        DynamicObject delSupplierid = supplier.getDynamicObject("deliversupplierid");
                        entry.set("e_invoicesupplierid", invSupplierid);
                        entry.set("e_deliversupplierid", delSupplierid);
                    }
                    // Each running balance on the row (unlocked, unsettled, invoiced) starts at
                    // the full price-tax total, and unverified starts at the amount without tax,
                    // so nothing is settled or verified yet.
                    entry.set("e_amountbase", e_amountbase);
                    entry.set("e_taxlocalamt", e_taxlocamt);
                    entry.set("unlockamt", e_pricetaxtotal);
                    entry.set("unsettleamt", e_pricetaxtotal);
                    entry.set("e_invoicedamt", e_pricetaxtotal);
                    entry.set("e_unverifyamount", e_amount);
                    entry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
                    entry.set("unsettleamtbase", e_pricetaxtotalbase);
                    entry.set("e_adjustamount", localCalculator.getAdjustamt());
                    // The adjustment is set to the transaction-currency value and its local
                    // counterpart to getAdjustamtlocal, matching the header adjustlocalamt.
                    entry.set("e_adjustlocalamt", localCalculator.getAdjustamtlocal());
                    // The expense bill ids are moved into the tag field and the original field is
                    // emptied.
                    entry.set("e_expensebillids_tag", entry.getString("e_expensebillids"));
                    entry.set("e_expensebillids", "");

                    //设置基本单位
                    BigDecimal quantity = entry.getBigDecimal("quantity");
                    if (quantity == null) {
                        quantity = BigDecimal.ZERO;
                    }
                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject measureUnit = entry.getDynamicObject("measureunit");
                    DynamicObject baseUnit = null;
                    BigDecimal covertRate;
                    if (!ObjectUtils.isEmpty(material)) {
                        baseUnit = material.getDynamicObject("baseunit");
                        // 使用基本单位转换率计算
                        entry.set("e_baseunit", baseUnit);
                        if (measureUnit == null) {
                            measureUnit = baseUnit;
                        }
                        covertRate = InitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                        covertRate = covertRate == null ? BigDecimal.ONE : covertRate;
                    } else {
                        covertRate = BigDecimal.ONE;
                    }
                    BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitconvertrate");
                    if (e_unitcoefficient == null || e_unitcoefficient.compareTo(BigDecimal.ZERO) == 0) {
                        entry.set("e_unitconvertrate", covertRate);
                    }
                    BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");
                    if (e_baseunitqty == null || e_baseunitqty.compareTo(BigDecimal.ZERO) == 0) {
                        e_baseunitqty = InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit);
                        entry.set("e_baseunitqty", e_baseunitqty);
                    }
                    entry.set("unverifyquantity", quantity);
                    entry.set("e_unverifybaseqty", e_baseunitqty);

                    //累计未开票金额
                    BigDecimal e_uninvoicedamt = entry.getBigDecimal("e_uninvoicedamt");
                    // Uninvoiced amounts are summed from the row values as mapped, for the header
                    // uninvoicedamt.
                    uninvoicedamt = uninvoicedamt.add(e_uninvoicedamt);
                }

            }

            //按发票计算发票分录税率
            for (DynamicObject invRow : finAPBill.getDynamicObjectCollection("inventry")) {
                // Each invoice row is matched by invid to the invoice loaded in
                // initInvoiceBillArgs, and its tax rate is computed from that invoice record.
                DynamicObject invoice = invoiceBillArgs.get(invRow.getLong("invid"));
                invRow.set("i_taxrate", InvoiceCollectHelper.calculateTaxRate(invoice));
            }
            // Header totals are written only after all rows, because the plan logic that follows
            // reads pricetaxtotal and pricetaxtotalbase from the header.
            finAPBill.set("pricetaxtotal", payableAmount);
            finAPBill.set("pricetaxtotalbase", pricetaxtotalbase);
            finAPBill.set("amount", amount);
            finAPBill.set("amountbase", amountbase);
            finAPBill.set("tax", tax);
            finAPBill.set("taxlocamt", taxlocamt);
            finAPBill.set("unverifyamount", unVerifyAmount);
            finAPBill.set("unsettleamount", unSettleAmount);
            // The unsettled local amount starts equal to the full local price-tax total.
            finAPBill.set("unsettleamountbase", pricetaxtotalbase);
            finAPBill.set("adjustamount", adjustamt);
            finAPBill.set("adjustlocalamt", adjustamtlocal);
            finAPBill.set("uninvoicedamt", uninvoicedamt);
            // A matching split scheme is stored on the bill and builds the payment plan itself.
            // Without one, plan rows come from the payment terms and updateFin writes them and the
            // due date.
            DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper
                    .matchSingleScheme(finAPBill, needMatchSplitSchemes);
            if (matchSplitScheme != null) {
                finAPBill.set("splitscheme", matchSplitScheme);
                PlanSplitAndBuilder.splitAndBuild(finAPBill, matchSplitScheme);
            } else {
                List<PlanRow> planList = calculatePlanRow(finAPBill);
                updateFin(planList, finAPBill, baseprecision, precision, quotation);
            }

            //往来户为空且源单为采购订单时，取采购订单的供应商
            DynamicObject asstact = finAPBill.getDynamicObject("asstact");
            // With no contact supplier, a bill pushed from a purchase order takes the supplier of
            // that order, when it exists.
            if (asstact == null) {
                String sourcebillName = finAPBill.getString("sourcebilltype");
                if ("pm_purorderbill".equals(sourcebillName)) {
                    DynamicObject purorderbill = BusinessDataServiceHelper
                            .loadSingleFromCache(sourcebillName, new QFilter[]{new QFilter("id", "=", finAPBill.getString("sourcebillid"))});
                    if (!ObjectUtils.isEmpty(purorderbill)) {
                        asstact = purorderbill.getDynamicObject("supplier");
                        finAPBill.set("asstact", asstact);
                    }
                }
            }
            String asstactType = null;
            if (asstact != null) {
                asstactType = asstact.getDataEntityType().getName();
            }
            // The bill currency becomes the payment currency when none is set and the contact is
            // not a supplier. A missing contact also takes this path, since its type is null.
            if (ObjectUtils.isEmpty(finAPBill.get("paymentcurrency"))
                    && !"bd_supplier".equals(asstactType)) {
                // 付款币别
                finAPBill.set("paymentcurrency", finAPBill.getDynamicObject("currency"));
            } else {
                // A missing contact is looked up with id 0.
                Long asstactPk = asstact != null ? asstact.getLong("id") : 0L;
                DynamicObject asstactFieldValue = BusinessDataServiceHelper.loadSingle("bd_supplier",
                        "paymentcurrency, entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank",
                        new QFilter[]{
                                new QFilter("id", "=", asstactPk)});
                // 收款人账号
                if (ObjectUtils.isEmpty(finAPBill.get("payeebanknum"))) {
                    // The payee account and bank are filled from the contact only when the account
                    // number is empty.
                    AsstactHelper.setAccountBankField(asstact, finAPBill, "payeebanknum", "bebank");
                }
                // An empty payment currency takes the supplier's payment currency, or the bill
                // currency when the supplier has none.
                if (ObjectUtils.isEmpty(finAPBill.get("paymentcurrency"))) {
                    DynamicObject paymentCurrency = asstactFieldValue.getDynamicObject("paymentcurrency");
                    if (ObjectUtils.isEmpty(paymentCurrency)) {
                        finAPBill.set("paymentcurrency", finAPBill.getDynamicObject("currency"));
                    } else {
                        finAPBill.set("paymentcurrency", paymentCurrency);
                    }
                }
            }

            //自动设置ap_finapbill的1-业务类型，2-行业务类型字段
            long orgId = org.getLong("id");
            Boolean param;
            // The line-type parameter is read once per org and reused from paramCache for later
            // bills of the same org.
            if (!ObjectUtils.isEmpty(paramCache) && paramCache.get(orgId) != null) {
                param = paramCache.get(orgId);
            } else {
                param = LineTypeHelper.getParam(orgId, false);
                paramCache.put(orgId, param);
            }


            // When the org parameter is on, default business and line types are taken from the
            // bill type.
            if (param) {
                //从缓存中获取默认业务类型，行业务类型
                long billTypeId = finAPBill.getLong("billtypeid.id");
                Map<DynamicObject, DynamicObject> f7Map = billTypeF7Map.get(billTypeId);
                if (f7Map == null) {
                    // The default line type is looked up from the default business type; with no
                    // business type the id 0 is used.
                    DynamicObject bizType = LineTypeHelper.getDefaultBizType(billTypeId);
                    long bizTypeId = bizType == null ? 0L : bizType.getLong("id");
                    DynamicObject lineType = LineTypeHelper.getDefaultLineType(bizTypeId);
                    f7Map = new HashMap<>(1);
                    if (bizType == null || lineType == null) {
                        //默认值不全时放入缓存
                        billTypeF7Map.put(billTypeId, f7Map);
                    }
                    // The map holds a single pair, even when the business type or line type is
                    // null.
                    f7Map.put(bizType, lineType);
                }

                // The map has one entry, so this loop runs once. The business type is filled only
                // if the header has none, and each row gets the line type only if its own is
                // empty.
                for (Map.Entry<DynamicObject, DynamicObject> entry : f7Map.entrySet()) {
                    DynamicObject bizType = finAPBill.getDynamicObject("biztype");
                    //判断业务类型之前是否下推赋值
                    if (ObjectUtils.isEmpty(bizType)) {
                        finAPBill.set("biztype", entry.getKey());
                    }
                    DynamicObjectCollection detailEntry = finAPBill.getDynamicObjectCollection("detailentry");
                    for (DynamicObject row : detailEntry) {
                        DynamicObject lineType = row.getDynamicObject("linetype");
                        if (ObjectUtils.isEmpty(lineType)) {
                            row.set("linetype", entry.getValue());
                        }
                    }
                }
            }
        }

        // Book dates and tax-deduction logic are applied to all bills gathered above in one call
        // each.
        BookDateHelper.setBookDate(finApBills.toArray(new DynamicObject[]{}), false);
        InvoiceHelper.updateFinTaxDeductionLogic(finApBills.toArray(new DynamicObject[]{}), false);
    }

    /**
     * Gathers invoice ids from every inventry row of every bill, loads those invoices in one query
     * with only the total, row tax-rate and amount fields, and returns them keyed by id for the
     * per-row tax-rate calculation.
     */
    private Map<Long, DynamicObject> initInvoiceBillArgs(ExtendedDataEntity[] entities) {
        Set<Long> allInvoiceId = new HashSet<>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject apBill = entity.getDataEntity();
            for (DynamicObject invRow : apBill.getDynamicObjectCollection("inventry")) {
                allInvoiceId.add(invRow.getLong("invid"));
            }
        }
        DynamicObject[] apInvoices = BusinessDataServiceHelper.load("ap_invoice",
                "pricetaxtotal,entry.taxrate,amount",
                new QFilter[]{new QFilter("id", "in", allInvoiceId)});
        return Arrays.stream(apInvoices).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
    }


    /**
     * Turns the computed plan rows into planentity rows and sets the bill due date to the latest
     * plan due date. Each plan amount is rounded to the transaction scale and converted to local
     * currency. Example: quotation "1", rate 7, base precision 2, plan amount 100 gives 100 / 7 =
     * 14.29; any other quotation with rate 0.5 gives 50.00. The last row absorbs the gap between
     * the rounded sums and the header totals.
     */
    private void updateFin(List<PlanRow> planRows, DynamicObject finAPBill, int baseprecision, int amtprecision, String quotation) {
        Date planMaxDuedate = null;
        DynamicObject settlementType = finAPBill.getDynamicObject("settlementtype");
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal amtLoc = BigDecimal.ZERO;
        BigDecimal rate = finAPBill.getBigDecimal("exchangerate");
        for (int i = 0; i < planRows.size(); i++) {
            // The planentity row type is resolved from the ap_finapbill metadata, and each plan
            // row becomes a fresh object of that type.
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("ap_finapbill").findProperty("planentity");
            DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
            DynamicObject planEntry = new DynamicObject(dt);
            PlanRow planRow = planRows.get(i);
            Date palnDuedate = planRow.getDueDate();
            BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
            BigDecimal planAmtLoc;
            if ("1".equals(quotation)) {
                planAmtLoc = planAmt.divide(rate, baseprecision, RoundingMode.HALF_UP);
            } else {
                planAmtLoc = planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
            }
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, the same mode used above; the running
            // sums feed the last-row adjustment.
            amt = amt.add(planAmt.setScale(amtprecision, 4));
            amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, 4));
            // 最后一行承担尾差
            if (i == (planRows.size() - 1)) {
                // Example: three rows of 33.33 against a pricetaxtotal of 100.00 sum to 99.99, so
                // the last row becomes 33.34. A sum of 100.02 would lower it by 0.02. Local
                // amounts are balanced in the same way against pricetaxtotalbase.
                BigDecimal pricetaxtotal = finAPBill.getBigDecimal("pricetaxtotal");
                BigDecimal pricetaxtotalbase = finAPBill.getBigDecimal("pricetaxtotalbase");
                if (amt.compareTo(pricetaxtotal) > 0) {
                    BigDecimal price = (amt.subtract(pricetaxtotal));
                    planAmt = planAmt.subtract(price);
                } else if (amt.compareTo(pricetaxtotal) < 0) {
                    BigDecimal price = (pricetaxtotal.subtract(amt));
                    planAmt = planAmt.add(price);
                }
                //本币金额
                if (amtLoc.compareTo(pricetaxtotalbase) > 0) {
                    BigDecimal priceLoc = (amtLoc.subtract(pricetaxtotalbase));
                    planAmtLoc = planAmtLoc.subtract(priceLoc);
                } else if (amtLoc.compareTo(pricetaxtotalbase) < 0) {
                    BigDecimal priceLoc = (pricetaxtotalbase.subtract(amtLoc));
                    planAmtLoc = planAmtLoc.add(priceLoc);
                }
            }

            planEntry.set("seq", i + 1);
            planEntry.set("planpricetax", planAmt);
            // Unlocked and unsettled plan balances start at the full plan amount, and the local
            // unsettled balance at the full local amount.
            planEntry.set("unplanlockamt", planAmt);
            planEntry.set("unplansettleamt", planAmt);
            planEntry.set("planpricetaxloc", planAmtLoc);
            planEntry.set("unplansettlelocamt", planAmtLoc);
            planEntry.set("planduedate", palnDuedate);
            planEntry.set("plansettletype", settlementType);
            planEntry.set("e_freezestate", "unfreeze");
            // Null plan due dates are skipped when tracking the latest one, except on the first
            // row. If all are null, the bill due date is left as it was.
            if (planMaxDuedate == null) {
                planMaxDuedate = palnDuedate;
            } else if (palnDuedate != null) {
                planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
            }
            finAPBill.getDynamicObjectCollection("planentity").add(planEntry);
        }
        if (planMaxDuedate != null) {
            finAPBill.set("duedate", planMaxDuedate);
        }
    }

    /**
     * Returns the plan rows for a bill without a split scheme. The terms date is taken from the
     * bill or, when missing, computed by the plan service and written back to the bill before the
     * rows are calculated from it.
     */
    private List<PlanRow> calculatePlanRow(DynamicObject finAPBill) {
        FinPlanRowService planRowService = new FinPlanRowService();
        Date termsDate = finAPBill.getDate("termsdate");
        if (termsDate == null) {
            termsDate = planRowService.getTermsDate(finAPBill);
            finAPBill.set("termsdate", termsDate);
        }
        return planRowService.calculatePlanRows(finAPBill, termsDate);
    }
}
