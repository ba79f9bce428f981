/*
 * Runs after a conversion into payable bills. For each "ap_finapbill" target it fills entry-level
 * local-currency amounts, verification, settlement and lock balances, and base-unit quantities.
 * The header totals are rebuilt from the entries. The payment currency is taken from the supplier
 * when the counterparty is a supplier and one is set; otherwise the bill's currency is used.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;

public class FinApBillConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_finapbill");
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject finApBill = entity.getDataEntity();

            // 含税总金额, 金额, 税额
            BigDecimal payableAmt = BigDecimal.ZERO, amount = BigDecimal.ZERO, tax = BigDecimal.ZERO;
            // Every local-currency amount is a plain BigDecimal multiply with no rounding or scale
            // set. For example, 113.00 × 7.1 gives 802.300.
            final BigDecimal rate = finApBill.getBigDecimal("exchangerate");
            DynamicObjectCollection entrys = finApBill.getDynamicObjectCollection("detailentry");
            for (DynamicObject entry : entrys) {
                // 含税金额
                BigDecimal entryPayableAmt = entry.getBigDecimal("e_pricetaxtotal");
                entry.set("e_pricetaxtotalbase", entryPayableAmt.multiply(rate)); // 含税金额(本位币)
                // 金额
                BigDecimal entryAmount = entry.getBigDecimal("e_amount");
                entry.set("e_amountbase", entryAmount.multiply(rate)); // 金额(本位币)
                // 税额
                BigDecimal entryTax = entry.getBigDecimal("e_tax");
                entry.set("e_taxlocalamt", entryTax.multiply(rate)); // 税额(本位币)

                // Header totals are the plain sums of the entries.
                payableAmt = payableAmt.add(entryPayableAmt);
                amount = amount.add(entryAmount);
                tax = tax.add(entryTax);

                // 金额(核销)
                entry.set("e_unverifyamount", entryAmount); // 未核销金额
                entry.set("verifyamount", BigDecimal.ZERO); // 已核销金额
                entry.set("unsettleamt", entryPayableAmt); // 未结算金额
                entry.set("settledamt", BigDecimal.ZERO); // 已结算金额
                entry.set("unlockamt", entryPayableAmt); // 未锁定金额
                entry.set("lockedamt", BigDecimal.ZERO); // 已锁定金额
                // This is the same product already written to e_pricetaxtotalbase.
                BigDecimal entryAmtBase = entryPayableAmt.multiply(rate);
                entry.set("unsettleamtbase", entryAmtBase); // 未结算金额(本位币)
                entry.set("settledamtbase", BigDecimal.ZERO); // 已结算金额(本位币)

                // 数量(核销)
                BigDecimal quantity = entry.getBigDecimal("quantity");
                entry.set("unverifyquantity", quantity); // 未核销数量
                entry.set("verifyquantity", BigDecimal.ZERO); // 已核销数量

                // 基本单位及换算率
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject measureUnit = entry.getDynamicObject("measureunit");
                // Base unit fields are filled only when the entry has a material that has a base
                // unit. The conversion rate also needs a measure unit, otherwise rate and base
                // quantity are left untouched.
                if (!ObjectUtils.isEmpty(material)) {
                    DynamicObject baseUnit = material.getDynamicObject("baseunit");
                    if (baseUnit != null) {
                        entry.set("e_baseunit", baseUnit);
                        if (measureUnit != null) {
                            BigDecimal convertRate = UnitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"),
                                    baseUnit.getLong("id"));
                            if (convertRate != null) {
                                entry.set("e_unitconvertrate", convertRate);
                                // For example, quantity 5 with a rate of 12 gives a base quantity
                                // of 60.
                                entry.set("e_baseunitqty", quantity.multiply(convertRate));
                            } else {
                                // If no conversion rate is found, a rate of 1 is assumed and the
                                // base quantity equals the entry quantity.
                                entry.set("e_unitconvertrate", 1);
                                entry.set("e_baseunitqty", quantity);
                            }
                        }
                    }
                }
            }

            finApBill.set("pricetaxtotal", payableAmt); // 应付总金额
            finApBill.set("amount", amount); // 金额
            finApBill.set("tax", tax); // 税额
            finApBill.set("unsettleamount", payableAmt); // 未结算金额
            finApBill.set("unverifyamount", amount); // 未核销金额
            finApBill.set("settlestatus", "unsettle"); // 结算状态
            finApBill.set("verifystatus", "10"); // 核销状态

            // Because no rounding is applied, these header totals have the same values as the sums
            // of the entry local-currency amounts.
            BigDecimal amtBase = payableAmt.multiply(rate);
            finApBill.set("pricetaxtotalbase", amtBase); //应付总金额(本位币)、金额(本位币)
            finApBill.set("amountbase", amount.multiply(rate));
            finApBill.set("taxlocamt", tax.multiply(rate)); // 税额(本位币)
            finApBill.set("unsettleamountbase", amtBase);
            
            //应付付款币 默认带入供应商，如果没有维护付款币，默认等于币别
            DynamicObject asstact = finApBill.getDynamicObject("asstact");
            // The counterparty's entity type decides the source of the payment currency; only
            // "bd_supplier" triggers a lookup.
            String asstactType = asstact.getDataEntityType().getName();
            if (!"bd_supplier".equals(asstactType)) {
                finApBill.set("paymentcurrency", finApBill.getDynamicObject("currency"));
            }else{
                Object asstactPk = asstact.getPkValue();
                // This runs one query per supplier bill, reading only the supplier's
                // paymentcurrency.
                DynamicObject asstactFieldValue = BusinessDataServiceHelper.loadSingle("bd_supplier",
                        "paymentcurrency", new QFilter[]{new QFilter("id","=",asstactPk)});
                DynamicObject paymentCurrency = asstactFieldValue.getDynamicObject("paymentcurrency");
                // A supplier with no payment currency set falls back to the bill's own currency.
                if (ObjectUtils.isEmpty(paymentCurrency)) {
                    finApBill.set("paymentcurrency", finApBill.getDynamicObject("currency"));
                }else{
                    finApBill.set("paymentcurrency", paymentCurrency);
                }
            }
        }
    }
}
