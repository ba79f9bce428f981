/*
 * Totals the opening-period payable amounts of one organization per counterparty type,
 * counterparty and currency. Three queries run in a fixed order: business payables, then financial
 * payables, then payments. Each row is added to the shared pair for its key, so the entries come
 * out in first-seen order.
 */
package kd.fi.ap.business.init;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ap.business.init.info.InitAmtPair;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;

/**
 * 应付初始化帮助类
 */
public class ApInitHelper {

    /**
     * 组织的期初往来户明细：期初（isperiod）暂估应付单、财务应付单的价税合计与付款单的实付金额，按往来户类型、往来户、币别汇总，
     * 按首次出现的顺序排列
     *
     * @param orgId 组织
     * @return 往来户明细，金额为 InitAmtPair
     */
    public static List<InitEntryInfo> getInitEntryList(long orgId) {
        Map<MergeKey, InitAmtPair> pairs = new LinkedHashMap<>(16);
        for (DynamicObject row : query("ap_busbill", "asstacttype,asstact,currency,pricetaxtotal amt", orgId)) {
            pair(pairs, row).addBizAmt(row.getBigDecimal("amt"));
        }
        for (DynamicObject row : query("ap_finapbill", "asstacttype,asstact,currency,pricetaxtotal amt", orgId)) {
            pair(pairs, row).addFinAmt(row.getBigDecimal("amt"));
        }
        // Payee type and payee are aliased to asstacttype and asstact, so pair reads every query
        // with the same column names.
        for (DynamicObject row : query("ap_paidbill", "payeetype asstacttype,payee asstact,currency,actpayamt amt", orgId)) {
            pair(pairs, row).addPaidAmt(row.getBigDecimal("amt"));
        }
        List<InitEntryInfo> infos = new ArrayList<>(pairs.size());
        for (Map.Entry<MergeKey, InitAmtPair> pair : pairs.entrySet()) {
            infos.add(new InitEntryInfo(pair.getKey(), pair.getValue()));
        }
        return infos;
    }

    private static DynamicObjectCollection query(String entity, String selector, long orgId) {
        // Only rows of this organization flagged isperiod are read, ordered by bill number.
        return QueryServiceHelper.query(entity, selector,
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("isperiod", "=", Boolean.TRUE)}, "billno");
    }

    private static InitAmtPair pair(Map<MergeKey, InitAmtPair> pairs, DynamicObject row) {
        // Example: two business payable rows for the same supplier and currency with 100 and 50
        // share one key, giving a pair whose business amount is 150.
        MergeKey key = new MergeKey(row.getString("asstacttype"), row.getLong("asstact"), row.getLong("currency"));
        return pairs.computeIfAbsent(key, k -> new InitAmtPair());
    }
}
