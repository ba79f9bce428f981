/*
 * Loads the received invoice named by the match parameters and writes one or more rows into the
 * invoice entry of the match page. The match mode comes from the page's invmatch value, falling
 * back to the parameters. It decides between a single summed row and one row per invoice line. All
 * rows are written inside one init block, the entry is refreshed, and the first row's invpk is
 * cached as the current invoice row that the chain loader reads.
 */
package kd.fi.ap.business.invoicematch;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillChainHelper;
import kd.fi.ap.business.invoicematch.helper.MatchBillLoaderParam;
import kd.fi.ap.enums.InvMatchType;
import kd.fi.ap.vo.MatchBillChain;

/**
 * 收票单加载器：把匹配参数中的收票单（ap_invoice）加载到匹配页面的收票单分录（entry）。
 * 明细匹配（ENTRY）每条发票明细一行，invpk 为明细主键；整单匹配（BILL）整张收票单一行，invpk 为收票单主键。
 * 每行带未匹配数量（e_unmatchqty）、未匹配金额（e_unmatchamt），匹配规则为最下游链路的规则（如 IN）。
 */
public class ApInvoiceMatchBillLoader implements IMatchBillLoader {

    private final MatchBillLoaderParam param;

    public ApInvoiceMatchBillLoader(MatchBillLoaderParam param) {
        this.param = param;
    }

    @Override
    public void loadDatas() {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(param.getMatchParam().getInvoicePk(), "ap_invoice");
        // An unknown invoice leaves the page, the view and the cache unchanged.
        if (invoice == null) {
            return;
        }
        AbstractFormDataModel model = param.getModel();
        String entryKey = MatchBillChain.mainChain.getEntryIdentify();
        MatchBillChain chainData = MatchBillChainHelper.getChainData(param.getView().getPageCache());
        // The rule is the entry prefix of the last chain in the cached chain data, upper-cased.
        String rule = chainData.getChains().getLast().getEntryIdentifyPrefix().toUpperCase();
        Object invMatch = model.getValue("invmatch");
        // A null or empty invmatch falls back to the match type in the parameters.
        String matchType = invMatch == null || invMatch.toString().isEmpty() ? param.getMatchParam().getMatchType() : invMatch.toString();
        model.beginInit();
        if (InvMatchType.BILL.name().equals(matchType)) {
            // Bill mode sums quantities and unmatched figures over the lines but takes the amount
            // from the header total; lines with quantity 2 and 3 give one row of quantity 5.
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal unMatchQty = BigDecimal.ZERO;
            BigDecimal unMatchAmt = BigDecimal.ZERO;
            for (DynamicObject entry : invoice.getDynamicObjectCollection("entry")) {
                qty = qty.add(entry.getBigDecimal("quantity"));
                unMatchQty = unMatchQty.add(entry.getBigDecimal("e_unmatchqty"));
                unMatchAmt = unMatchAmt.add(entry.getBigDecimal("e_unmatchamt"));
            }
            // Passing no line leaves the line id at 0 and leaves material and unit price unset on
            // the row.
            addRow(model, entryKey, invoice.getLong("id"), invoice, null, qty, invoice.getBigDecimal("pricetaxtotal"),
                    unMatchQty, unMatchAmt, rule);
        } else {
            // Any mode other than BILL, not just ENTRY, takes this per-line branch.
            for (DynamicObject entry : invoice.getDynamicObjectCollection("entry")) {
                addRow(model, entryKey, entry.getLong("id"), invoice, entry, entry.getBigDecimal("quantity"),
                        entry.getBigDecimal("e_pricetaxtotal"), entry.getBigDecimal("e_unmatchqty"),
                        entry.getBigDecimal("e_unmatchamt"), rule);
            }
        }
        model.endInit();
        param.getView().updateView(entryKey);
        if (model.getEntryRowCount(entryKey) > 0) {
            // This is set only when a row exists; ChainBillLoader.currentInvoiceRow looks rows up
            // by this value.
            param.getView().getPageCache().put("currentinvpk", String.valueOf(model.getValue("invpk", 0)));
        }
    }

    private static void addRow(AbstractFormDataModel model, String entryKey, long invPk, DynamicObject invoice,
                               DynamicObject entry, BigDecimal qty, BigDecimal amountAndTax, BigDecimal unMatchQty,
                               BigDecimal unMatchAmt, String rule) {
        MatchBillChain.MatchChain chain = MatchBillChain.mainChain;
        int row = model.createNewEntryRow(entryKey);
        model.setValue("invpk", invPk, row);
        model.setValue(chain.getBillIdIdentify(), invoice.getLong("id"), row);
        model.setValue(chain.getIdIdentify(), entry == null ? 0L : entry.getLong("id"), row);
        if (entry != null) {
            DynamicObject material = entry.getDynamicObject("material");
            model.setValue("material", material == null ? null : material.getPkValue(), row);
            model.setValue(chain.getPriceAndTaxKey(), entry.getBigDecimal("priceandtax"), row);
        }
        model.setValue(chain.getQuantityKey(), qty, row);
        model.setValue(chain.getAmountAndTaxKey(), amountAndTax, row);
        model.setValue(chain.getUnMatchQtyKey(), unMatchQty, row);
        model.setValue(chain.getUnMatchAmtKey(), unMatchAmt, row);
        model.setValue("invmatchrule", rule, row);
    }

    /**
     * 收票单由匹配参数给定，没有可选取的单据
     */
    @Override
    public void showBillSelectView(AbstractFormPlugin plugin) {
    }
}
