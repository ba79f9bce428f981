/*
 * Conversion plugin that completes ap_invoice bills produced by a push. For each invoice it checks
 * the exchange rate against the rule. It constructs InitConvertHelper with the organisation,
 * ap_init, the invoice and the source type's extend name. It then recomputes each entry's
 * local-currency amounts from the rate and quotation mode and sums the entry amounts into the
 * header. Finally it fills buyer name, counterparty name and issue information, sets the tax
 * deduction flag from the invoice type, and fills an empty receiving account from the receiving
 * supplier's bank rows.
 */
package kd.fi.ap.formplugin.botp.cv;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.convert.InitConvertHelper;
import kd.fi.arapcommon.invoice.FillIssueInfoHelper;
import kd.fi.arapcommon.util.StringUtils;

public class InvoiceConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        BillEntityType srcMainType = this.getSrcMainType();
        // The extend name of the source type, not its plain name, is what InitConvertHelper
        // receives.
        String srcMainTypeName = srcMainType.getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("ap_invoice"); // 获取所有的发票实体
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject invoice = entity.getDataEntity();
            DynamicObject org = invoice.getDynamicObject("org");
            InitConvertHelper.checkExRate(getRule(), invoice);
            // The helper instance is not kept; only the effect of its constructor on the invoice
            // is used.
            new InitConvertHelper(org, "ap_init", invoice, srcMainTypeName);
            BigDecimal amount = BigDecimal.ZERO;// 原币合计
            BigDecimal localamt = BigDecimal.ZERO;// 金额(本位币)
            BigDecimal tax = BigDecimal.ZERO;// 税额
            BigDecimal recamount = BigDecimal.ZERO;// 价税合计
            BigDecimal unrelatedamt = BigDecimal.ZERO; // 未关联金额

            BigDecimal reclocalamt = BigDecimal.ZERO;// 价税合计(本位币)
            BigDecimal exchangerate = invoice.getBigDecimal("exchangerate");
            String quotation = invoice.getString("quotation");
            // Quotation mode 1 divides by the rate, which would fail on zero, so such invoices
            // fall back to mode 0, which multiplies and gives zero local amounts.
            if (exchangerate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
                quotation = "0";
            }
            // Local amounts are rounded half up to the base currency's amount precision.
            int localprecision = invoice.getDynamicObject("basecurrency").getInt("amtprecision");
            // 币别金额精度
            DynamicObjectCollection entrys = invoice.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                BigDecimal rowamount = entry.getBigDecimal("e_amount");
                BigDecimal rowtax = entry.getBigDecimal("e_tax");
                BigDecimal pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
                BigDecimal rowunrelatedamt = entry.getBigDecimal("e_unrelatedamt");
                BigDecimal localpricetaxtotal = BigDecimal.ZERO; // 价税合计(本位币)
                BigDecimal localrowamt = BigDecimal.ZERO; // 金额(本位币)
                if ("1".equals(quotation)) {
                    // Example: in mode 1, amount 700 at rate 7 with precision 2 gives 100.00; in
                    // mode 0, amount 100 at rate 7 gives 700.00.
                    localrowamt = rowamount.divide(exchangerate, localprecision, RoundingMode.HALF_UP);
                    localpricetaxtotal = pricetaxtotal.divide(exchangerate, localprecision, RoundingMode.HALF_UP);
                    entry.set("e_amountbase", localrowamt);
                    entry.set("e_pricetaxtotalbase", localpricetaxtotal);
                } else {
                    localrowamt = rowamount.multiply(exchangerate).setScale(localprecision, RoundingMode.HALF_UP);
                    localpricetaxtotal = pricetaxtotal.multiply(exchangerate).setScale(localprecision, RoundingMode.HALF_UP);
                    entry.set("e_amountbase", localrowamt);
                    entry.set("e_pricetaxtotalbase", localpricetaxtotal);
                }
                // Header local totals add up the already rounded row values, so they can differ
                // slightly from converting the header original total in one step.
                amount = amount.add(rowamount);
                tax = tax.add(rowtax);
                recamount = recamount.add(pricetaxtotal);
                localamt = localamt.add(localrowamt);
                reclocalamt = reclocalamt.add(localpricetaxtotal);
                unrelatedamt = unrelatedamt.add(rowunrelatedamt);
            }
            invoice.set("amount", amount);
            invoice.set("amountbase", localamt);
            invoice.set("tax", tax);
            invoice.set("pricetaxtotal", recamount);
            invoice.set("pricetaxtotalbase", reclocalamt);
            invoice.set("unrelatedamt", unrelatedamt); // 未关联金额
            // The unmatched amount starts equal to the unrelated amount.
            invoice.set("unmatchamt", unrelatedamt); // 未匹配金额

            // The buyer name prefers the organisation's firm name in the current locale and falls
            // back to the organisation name when that is empty.
            String firmName = org.getLocaleString("ffirmname").getLocaleValue();
            if (StringUtils.isEmpty(firmName))
                invoice.set("buyername", org.getLocaleString("name"));
            else
                invoice.set("buyername", firmName);
            DynamicObject asstact = invoice.getDynamicObject("asstact");// 往来户
            if (asstact != null) {
                invoice.set("asstactname", asstact.getLocaleString("name").getLocaleValue());
            }
            FillIssueInfoHelper.fillInfo(invoice);
            String invoiceType = invoice.getString("invoicetype");
            // Only invoice types SP and SE are marked tax deductible; every other type, including
            // an empty one, is set to false.
            if ("SP".equals(invoiceType) || "SE".equals(invoiceType)) {
                invoice.set("istaxdeduction", Boolean.TRUE);
            } else {
                invoice.set("istaxdeduction", Boolean.FALSE);
            }
            setBankAccount(invoice);
        }
    }

    /**
     * 单据表头有收款供应商（非用户），且表头收款银行帐号为空时，带出其默认或第一个银行账户
     * 
     * @param invoice
     */
    private void setBankAccount(DynamicObject invoice) {
        // Invoices with no receiving supplier, or whose receiving party is a user, are skipped.
        DynamicObject supp = invoice.getDynamicObject("receivablessupp");
        if (supp == null || "bos_user".equals(supp.getDataEntityType().getName())) {
            return;
        }
        // The supplier is reloaded from cache, using the invoice's counterparty type as the entity
        // name, so that its bank rows can be read.
        supp = BusinessDataServiceHelper.loadSingleFromCache(supp.getPkValue(),
                invoice.get("asstacttype").toString());
        String acctBank = null;
        DynamicObjectCollection bankColls = supp.getDynamicObjectCollection("entry_bank");
        // An existing receiving account is never overwritten, and a supplier with no bank rows
        // leaves it empty.
        if (invoice.get("receivablesacct") != null || bankColls == null || bankColls.size() <= 0) {
            return;
        }
        // With several rows, the first row marked default wins; otherwise the first row is used.
        // E.g. rows A, B (default), C give B; rows A, B, C with no default give A.
        if (bankColls.size() != 1) {
            for (int i = 0; i < bankColls.size(); ++i) {
                DynamicObject bankInfo = bankColls.get(i);
                if (bankInfo.getBoolean("isdefault_bank")) {
                    acctBank = bankInfo.getString("bankaccount");
                    break;
                }
                if (i == 0) {
                    acctBank = bankInfo.getString("bankaccount");
                }
            }
        } else {
            DynamicObject bankInfo = bankColls.get(0);
            acctBank = bankInfo.getString("bankaccount");
        }
        invoice.set("receivablesacct", acctBank);

    }
}
