package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.fi.ap.formplugin.formservice.fin.FinApBillFormHelper;
import kd.fi.ap.helper.SystemParameterHelper;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.business.price.IPriceCalculate;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.form.ArApBaseAllocationPlugin;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

public class FinApBillEdit extends ArApBaseAllocationPlugin implements EntryGridBindDataListener {

    private boolean isCopyEntryRow = false;
    private boolean isCopyData = false;
    /**
     * 重新计算主单
     */
    private void calculateAllRow(IDataModel m) {
        BigDecimal tax = BigDecimal.ZERO, taxlocamt = BigDecimal.ZERO, amount = BigDecimal.ZERO, amountlocal = BigDecimal.ZERO, pricetaxtotal = BigDecimal.ZERO, pricetaxtotallocal = BigDecimal.ZERO, uninvoicedamt = BigDecimal.ZERO;
        BigDecimal adjustamountTotal = BigDecimal.ZERO, adjustlocalamtTotal = BigDecimal.ZERO;
        // This is captured before the rows are recomputed, so the comparison below is against the
        // prior total.
        BigDecimal oldPriceTaxTotal = (BigDecimal)m.getValue("pricetaxtotal");
        int entryRowCount = m.getEntryRowCount("detailentry");
        for (int i = 0; i < entryRowCount; i++) {
            PriceLocalCalculator calculator = buildCalculator(m, i);
            setRowValue(m, calculator, i);
            tax = tax.add(calculator.getTax());
            taxlocamt = taxlocamt.add(calculator.getTaxlocal());
            amount = amount.add(calculator.getAmount());
            amountlocal = amountlocal.add(calculator.getAmountlocal());
            pricetaxtotal = pricetaxtotal.add(calculator.getPricetaxtotal());
            pricetaxtotallocal = pricetaxtotallocal.add(calculator.getPricetaxtotallocal());
            // The row's uninvoiced amount is read after setRowValue has rewritten the row.
            uninvoicedamt = uninvoicedamt.add((BigDecimal)m.getValue("e_uninvoicedamt", i));
            // 税务特征 调整金额
            adjustamountTotal = adjustamountTotal.add(calculator.getAdjustamt());
            adjustlocalamtTotal = adjustlocalamtTotal.add(calculator.getAdjustamtlocal());
        }
        m.setValue("tax", tax);
        m.setValue("taxlocamt", taxlocamt);
        m.setValue("amount", amount);
        // The unverified amount always mirrors the tax-exclusive amount, and the unsettled amounts
        // mirror the price-tax totals.
        m.setValue("unverifyamount", amount);
        m.setValue("amountbase", amountlocal);
        m.setValue("unsettleamount", pricetaxtotal);
        m.setValue("uninvoicedamt", uninvoicedamt);
        m.setValue("pricetaxtotalbase", pricetaxtotallocal);
        m.setValue("unsettleamountbase", pricetaxtotallocal);
        // 税务特征 调整金额
        m.setValue("adjustamount", adjustamountTotal);
        m.setValue("adjustlocalamt", adjustlocalamtTotal);
        m.setValue("pricetaxtotal", pricetaxtotal);
        if(isCopyData){
            FinApBillFormHelper.calculatePlan4Copy(m);
        }else{
            // Plan entries are re-split only when the header price-tax total is unchanged from its
            // value before the loop. Copied bills always recompute the plan through the copy
            // helper instead.
            if (oldPriceTaxTotal.compareTo(pricetaxtotal) == 0) {
                splitPlanEntry();
            }
        }
    }

    /**
     * 重新计算分录本币数值
     */
    private void calculateRow(IDataModel m, int index, String changekey, Object oldValue) {
        // For a copied row the old contributions count as zero, because its values are not yet
        // part of the header totals. Each header total is then old total minus old row plus new
        // row; for example, amount 300 with the row going from 100 to 120 gives 320.
        BigDecimal oldEntryTax = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_tax", index);
        BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryAmount = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_amount", index);
        BigDecimal oldEntryAmountLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_amountbase", index);
        BigDecimal oldEntryPriceTaxTotal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_pricetaxtotal", index);
        BigDecimal oldEntryPriceTaxTotalLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_pricetaxtotalbase", index);
        BigDecimal oldEntryUnInvoicedAmt = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_uninvoicedamt", index);
        // 税务特征 调整金额
        BigDecimal oldEntryAdjustAmount = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_adjustamount", index);
        BigDecimal oldEntryAdjustAmountLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_adjustlocalamt", index);

        // The model already holds the new value of the edited field, so its old contribution must
        // come from oldValue. Otherwise the header total would not change at all.
        if ("e_amount".equals(changekey)) {
            oldEntryAmount = (BigDecimal)oldValue;
        }
        if ("e_pricetaxtotal".equals(changekey)) {
            oldEntryPriceTaxTotal = (BigDecimal)oldValue;
        }

        PriceLocalCalculator calculator = buildCalculator(m, index);
        setRowValue(m, calculator, index);

        m.setValue("tax", ((BigDecimal)m.getValue("tax")).subtract(oldEntryTax).add(calculator.getTax()));
        m.setValue("taxlocamt", ((BigDecimal)m.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add(calculator.getTaxlocal()));
        BigDecimal amount =
            ((BigDecimal)m.getValue("amount")).subtract(oldEntryAmount).add(calculator.getAmount());
        m.setValue("amount", amount);
        m.setValue("unverifyamount", amount);
        m.setValue("amountbase", ((BigDecimal)m.getValue("amountbase")).subtract(oldEntryAmountLocal)
            .add(calculator.getAmountlocal()));
        BigDecimal pricetaxtotal = ((BigDecimal)m.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal)
            .add(calculator.getPricetaxtotal());
        m.setValue("unsettleamount", pricetaxtotal);
        /*
         * 调整金额
         */
        m.setValue("adjustamount",
            ((BigDecimal)m.getValue("adjustamount")).subtract(oldEntryAdjustAmount).add(calculator.getAdjustamt()));
        m.setValue("adjustlocalamt", ((BigDecimal)m.getValue("adjustlocalamt")).subtract(oldEntryAdjustAmountLocal)
            .add(calculator.getAdjustamtlocal()));

        BigDecimal uninvoicedamt = (((BigDecimal)m.getValue("uninvoicedamt")).subtract(oldEntryUnInvoicedAmt))
            .add((BigDecimal)m.getValue("e_uninvoicedamt", index));
        m.setValue("uninvoicedamt", uninvoicedamt);
        BigDecimal pricetaxtotalbase =
            ((BigDecimal)m.getValue("pricetaxtotalbase")).subtract(oldEntryPriceTaxTotalLocal)
                .add(calculator.getPricetaxtotallocal());
        m.setValue("pricetaxtotalbase", pricetaxtotalbase);
        m.setValue("unsettleamountbase", pricetaxtotalbase);

        // The header price-tax total is written after the other totals, as in calculateAllRow.
        m.setValue("pricetaxtotal", pricetaxtotal);

    }

    private void ifFxCalculate(IDataModel m, int index, String key, BigDecimal oldvalue, BeforeFieldPostBackEvent e) {
        // A missing old value counts as zero.
        if (EmptyUtils.isEmpty(oldvalue)) {
            oldvalue = BigDecimal.ZERO;
        }
        // 事件带有非空新值时，改动的字段取新值
        boolean flag = e != null && EmptyUtils.isNotEmpty(e.getValue());
        BigDecimal e_tax = flag && "e_tax".equals(key) ? new BigDecimal(e.getValue().toString())
            : (BigDecimal)m.getValue("e_tax", index);
        BigDecimal e_amount = flag && "e_amount".equals(key) ? new BigDecimal(e.getValue().toString())
            : (BigDecimal)m.getValue("e_amount", index);
        BigDecimal e_pricetaxtotal = flag && "e_pricetaxtotal".equals(key) ? new BigDecimal(e.getValue().toString())
            : (BigDecimal)m.getValue("e_pricetaxtotal", index);

        // 税务特征 调整金额
        BigDecimal e_adjustamount = (BigDecimal)m.getValue("e_adjustamount", index);

        // For the edited field the old contribution is the value before the edit; for the others
        // it is the current model value, read before this method writes the row.
        BigDecimal oldEntryTax = "e_tax".equals(key) ? oldvalue : e_tax;
        // Only the local tax amount is zeroed for copied rows; the other local amounts are still
        // read from the row.
        BigDecimal oldEntryTaxLocal = isCopyEntryRow ? BigDecimal.ZERO : (BigDecimal)m.getValue("e_taxlocalamt", index);
        BigDecimal oldEntryAmount = "e_amount".equals(key) ? oldvalue : e_amount;
        // 税务特征 调整金额
        BigDecimal oldEntryAdjustamount = "e_adjustamount".equals(key) ? oldvalue : e_adjustamount;
        BigDecimal oldEntryPriceTaxTotal = "e_pricetaxtotal".equals(key) ? oldvalue : e_pricetaxtotal;

        BigDecimal oldEntryAmountLocal = (BigDecimal)m.getValue("e_amountbase", index);
        BigDecimal oldEntryPriceTaxTotalLocal = (BigDecimal)m.getValue("e_pricetaxtotalbase", index);
        BigDecimal oldEntryUnInvoicedAmt = (BigDecimal)m.getValue("e_uninvoicedamt", index);
        // 税务特征 调整金额
        BigDecimal oldEntryAdjustlocalamt = (BigDecimal)m.getValue("e_adjustlocalamt", index);

        BigDecimal exrate = (BigDecimal)m.getValue("exchangerate");
        String quotation = (String)m.getValue("quotation");
        // Quotation "1" with a zero exchange rate is treated as quotation "0", so a zero rate is
        // never used in mode "1".
        if ("1".equals(quotation) && exrate.compareTo(BigDecimal.ZERO) == 0) {
            quotation = "0";
        }
        // Local amounts round to the base currency's amount precision, or 2 decimals when there is
        // no base currency.
        int pricision = 2;
        DynamicObject localcurrency = (DynamicObject)getModel().getValue("basecurrency");
        if (!ObjectUtils.isEmpty(localcurrency)) {
            pricision = localcurrency.getInt("amtprecision");
        }

        FxCalculator fxCalculator;
        final String billTypeNo = ((DynamicObject)m.getValue("billtypeid")).getString("number");
        final String srcBillType = (String) m.getValue("sourcebilltype");
        // A borrow bill of type ApFin_borr_BT_S that has a source bill type always fine-tunes with
        // the fixed flag set false, false, false, true, whatever key changed. The tolerance check
        // below is skipped for it.
        if ("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType)){
            fxCalculator = new FxCalculator(e_tax, e_amount, e_pricetaxtotal, e_adjustamount,
                    (Boolean)m.getValue("isfx"), (Boolean)m.getValue("isfxpricetaxtotal"), false, false, false, true);
        }else{
            fxCalculator = new FxCalculator(e_tax, e_amount, e_pricetaxtotal, e_adjustamount,
                    (Boolean)m.getValue("isfx"), (Boolean)m.getValue("isfxpricetaxtotal"), "e_tax".equals(key),
                    "e_amount".equals(key), "e_pricetaxtotal".equals(key), "e_adjustamount".equals(key));
        }
        FXPriceLocalCalculator calculator =
            new FXPriceLocalCalculator(fxCalculator, exrate, pricision, quotation);
        calculator.calculate();
        // On failure nothing has been written to the model yet. Cancelling the event and
        // refreshing the field puts the edited cell back, and the message shows the 1-based row
        // number.
        if(!checkAmountRange(calculator,index) && !("ApFin_borr_BT_S".equals(billTypeNo) && EmptyUtils.isNotEmpty(srcBillType)) ){
            if (EmptyUtils.isNotEmpty(e)) {
                e.setCancel(true);
            }
            getView().updateView(key, index);
            getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行，调整金额超出微调容差范围，请重新修改",
                "FinApBillEdit_23", "fi-ar-formplugin", new Object[0]), index + 1));
            return;
        }
        // These two fields are set in init mode, so no change handling runs for them, and the
        // explicit updateView calls are needed to show them.
        m.beginInit();
        m.setValue("e_tax", calculator.getTax(), index);
        m.setValue("e_taxlocalamt", calculator.getTaxLocal(), index);
        m.endInit();
        getView().updateView("e_tax", index);
        getView().updateView("e_taxlocalamt", index);

        // 调整金额本币
        m.setValue("e_adjustlocalamt", calculator.getAdjustamtlocal(), index);
        assigendEntryAmount(m, index, calculator.getAmount(), calculator.getAmountLocal(),
            calculator.getPricetaxtotal(), calculator.getPriceTaxTotalLocal());

        // 取赋值后的分录最新值
        BigDecimal newEntryTax = (BigDecimal)m.getValue("e_tax", index);
        BigDecimal e_taxlocalamt = (BigDecimal)m.getValue("e_taxlocalamt", index);
        BigDecimal newEntryAmount = (BigDecimal)m.getValue("e_amount", index);

        BigDecimal entryTax = ((BigDecimal)m.getValue("tax")).subtract(oldEntryTax).add(newEntryTax);
        m.setValue("tax", entryTax);
        BigDecimal taxlocamt =
            ((BigDecimal)m.getValue("taxlocamt")).subtract(oldEntryTaxLocal).add(e_taxlocalamt);
        m.setValue("taxlocamt", taxlocamt);
        BigDecimal amount = ((BigDecimal)m.getValue("amount")).subtract(oldEntryAmount).add(newEntryAmount);
        m.setValue("amount", amount);
        m.setValue("unverifyamount", amount);
        m.setValue("amountbase", ((BigDecimal)m.getValue("amountbase")).subtract(oldEntryAmountLocal)
            .add(calculator.getAmountLocal()));
        BigDecimal entrypricetaxtotaltmp =
            ((BigDecimal)m.getValue("pricetaxtotal")).subtract(oldEntryPriceTaxTotal).add(calculator.getPricetaxtotal());
        m.setValue("unsettleamount", entrypricetaxtotaltmp);

        // The header uninvoiced amount is left unchanged when the source bill type is ap_invoice.
        if (!"ap_invoice".equals(m.getValue("sourcebilltype"))) {
            BigDecimal uninvoicedamt = (((BigDecimal)m.getValue("uninvoicedamt")).subtract(oldEntryUnInvoicedAmt))
                .add((BigDecimal)m.getValue("e_uninvoicedamt", index));
            m.setValue("uninvoicedamt", uninvoicedamt);
        }

        BigDecimal entrypricetaxtotalbasetmp =
            ((BigDecimal)m.getValue("pricetaxtotalbase")).subtract(oldEntryPriceTaxTotalLocal)
                .add(calculator.getPriceTaxTotalLocal());
        m.setValue("pricetaxtotalbase", entrypricetaxtotalbasetmp);
        m.setValue("unsettleamountbase", entrypricetaxtotalbasetmp);

        m.setValue("pricetaxtotal", entrypricetaxtotaltmp);
        BigDecimal adjustamount =
            ((BigDecimal)m.getValue("adjustamount")).subtract(oldEntryAdjustamount).add(calculator.getAdjustamt());
        m.setValue("adjustamount", adjustamount);
        BigDecimal adjustlocalamt = ((BigDecimal)m.getValue("adjustlocalamt")).subtract(oldEntryAdjustlocalamt)
            .add(calculator.getAdjustamtlocal());
        m.setValue("adjustlocalamt", adjustlocalamt);
    }

    /**
     * 检查微调后的金额与按分录重新计算的金额之差是否在容差范围内
     */
    private boolean checkAmountRange(FXPriceLocalCalculator fxCalculator,int index) {
        boolean result = true;
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        // When the organisation parameter ap_022 is off, every fine-tuned result is accepted.
        boolean isCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "ap_022");
        if (!isCheck) {
            return result;
        }
        // Without a configured tolerance it stays zero, so any difference at all fails the check.
        BigDecimal fxCondition = BigDecimal.ZERO;
        Object apoo103Condtion =
            kd.fi.arapcommon.helper.SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap022_condition");
        if (apoo103Condtion != null) {
            fxCondition = new BigDecimal(String.valueOf(apoo103Condtion));
        }

        // The fine-tuned values are compared against a fresh calculation from the row's current
        // inputs. For example, with tolerance 0.05, a fine-tuned tax of 13.06 against a
        // recalculated 13.00 gives 0.06 and fails.
        PriceLocalCalculator primaryCalculator = buildCalculator(getModel(),index);
        BigDecimal fxTax = fxCalculator.getTax();
        BigDecimal taxTmp = primaryCalculator.getTax();
        // 计算税额计算的差额
        BigDecimal tax_range = fxTax.subtract(taxTmp).abs();
        BigDecimal fxAmount = fxCalculator.getAmount();
        BigDecimal amountTmp = primaryCalculator.getAmount();
        // 计算无税金额计算的差额
        BigDecimal amount_range = fxAmount.subtract(amountTmp).abs();

        BigDecimal fxPriceTaxTotal = fxCalculator.getPricetaxtotal();
        BigDecimal priceTaxTotalTmp = primaryCalculator.getPricetaxtotal();
        // 计算价税合计计算的差额
        BigDecimal priceTaxTotal_range = fxPriceTaxTotal.subtract(priceTaxTotalTmp).abs();

        // The check fails if any one of tax, amount or price-tax total differs by more than the
        // tolerance. A difference exactly equal to the tolerance passes.
        if (fxCondition.compareTo(tax_range) < 0 || fxCondition.compareTo(amount_range) < 0
            || fxCondition.compareTo(priceTaxTotal_range) < 0) {
            result = false;
        }
        return result;
    }

    /**
     * 分录行计算器
     */
    protected PriceLocalCalculator buildCalculator(IDataModel m, int index) {
        boolean isincludetax = (Boolean)m.getValue("isincludetax");
        boolean isIspricetotal = (Boolean)m.getValue("ispricetotal");

        BigDecimal quantity = (BigDecimal)m.getValue("quantity", index);
        BigDecimal taxrate = (BigDecimal)m.getValue("taxrate", index);
        String discountmode = (String)m.getValue("discountmode", index);
        BigDecimal discountrate = (BigDecimal)m.getValue("discountrate", index);
        BigDecimal exchangerate = (BigDecimal)m.getValue("exchangerate");
        String rateopt = (String)m.getValue("quotation");
        if ("1".equals(rateopt) && exchangerate.compareTo(BigDecimal.ZERO) == 0) {
            rateopt = "0";
        }
        BigDecimal discamt = (BigDecimal)m.getValue("discountamount", index);
        // 税务特征 调整金额
        boolean isExistsAdjustamount = EntityMetadataUtils.isExistProperty(m.getDataEntity(), "adjustamount");
        BigDecimal adjustamount = BigDecimal.ZERO;
        if(isExistsAdjustamount) {
            adjustamount = (BigDecimal)m.getValue("e_adjustamount", index);
        }
        int pricision = 2;

        // Transaction amounts use the bill currency's precision, defaulting to 2, while local
        // amounts use the separately derived local precision.
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            pricision = currency.getInt("amtprecision");
        }
        int localroundpre = FinApBillFormHelper.getLocalPrecision(getModel());

        IPriceCalculate priceCalculator = null;
        // The two header flags pick which row field drives the calculation. With tax included and
        // no total mode it is pricetax; with neither it is price. Total mode uses e_amount without
        // tax or e_pricetaxtotal with tax. Every combination is covered, so priceCalculator is
        // always set.
        if (isincludetax && !isIspricetotal) {
            BigDecimal pricetax = (BigDecimal)m.getValue("pricetax", index);
            priceCalculator =
                new TaxUnitPriceCalculator(quantity, pricetax, taxrate, discountmode, discountrate, pricision, adjustamount,
                    discamt);
        } else if (!isincludetax && !isIspricetotal) {
            BigDecimal price = (BigDecimal)m.getValue("price", index);
            priceCalculator = new UnitPriceCalculator(quantity, price, taxrate, discountmode, discountrate, pricision, adjustamount,
                discamt);
        } else if (!isincludetax && isIspricetotal) {
            BigDecimal amout = (BigDecimal)m.getValue("e_amount", index);
            priceCalculator =
                new PriceTotalCalculator(quantity, amout, taxrate, discountmode, discountrate, pricision, adjustamount, discamt);
        } else if (isincludetax && isIspricetotal) {
            BigDecimal pricetaxtotal = (BigDecimal)m.getValue("e_pricetaxtotal", index);
            priceCalculator = new PriceTaxTotalCalculator(quantity, pricetaxtotal, taxrate, discountmode,
                discountrate, pricision, adjustamount, discamt);
        }

        PriceLocalCalculator calculator =
            new PriceLocalCalculator(priceCalculator, exchangerate, localroundpre, rateopt);

        calculator.calculate();

        return calculator;
    }

    /**
     * 为单据体字段赋值
     */
    protected void setRowValue(IDataModel m, PriceLocalCalculator calculator, int index) {
        // Unit prices, tax and discount are written in init mode, so their change handling does
        // not run again; the view is refreshed by hand.
        m.beginInit();
        m.setValue("price", calculator.getUnitprice(), index);
        m.setValue("pricetax", calculator.getTaxunitprice(), index);
        m.setValue("e_tax", calculator.getTax(), index);
        m.setValue("discountamount", calculator.getDiscountamount(), index);
        m.endInit();

        getView().updateView("price", index);
        getView().updateView("pricetax", index);
        getView().updateView("e_tax", index);
        getView().updateView("discountamount", index);

        // These fields are set normally, so their usual change handling still runs.
        m.setValue("actprice", calculator.getActunitprice(), index);
        m.setValue("actpricetax", calculator.getActtaxunitprice(), index);
        m.setValue("e_taxlocalamt", calculator.getTaxlocal(), index);
        m.setValue("discountlocalamt", calculator.getDiscountamountlocal(), index);

        boolean isExistsAdjustamount = EntityMetadataUtils.isExistProperty(m.getDataEntity(), "adjustamount");
        if(isExistsAdjustamount) {
            // 调整金额本币
            m.setValue("e_adjustlocalamt", calculator.getAdjustamtlocal(), index);
        }

        // Amounts are assigned last, after prices, tax and discount are in place on the row.
        assigendEntryAmount(m, index, calculator.getAmount(), calculator.getAmountlocal(),
            calculator.getPricetaxtotal(), calculator.getPricetaxtotallocal());
    }

}
