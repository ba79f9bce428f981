/*
 * Computes payable balances per accounting org, trading partner and currency by combining closed
 * balances from BalanceQuerier with unsettled amounts on status C AP bills dated after each org's
 * latest close. queryBalance first scans the parameters to collect org IDs, each org's latest
 * close date and the partner IDs. It then fills one shared map from the balance rows and adds the
 * post-close bills into that same map. Finally it reads one result per input parameter from the
 * map, and getBalanceDimensions supplies the grouping columns for the balance query.
 */
package kd.fi.ap.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.balance.BalanceQuerier;
import kd.fi.arapcommon.balance.BalanceType;
import kd.fi.arapcommon.util.DateUtils;

/**
 * Holds no fields, so each call works only on its own local collections.
 */
public class SupplierBalanceQueryService {

    /**
     * 查询多组供应商余额（多组币别余额）
     *
     * @param params 查询参数
     * <br/> org 核算组织
     * <br/> asstact 交易对象
     * <br/> currency 币别
     * @return 每组参数对应的原币余额与本位币余额
     */
    public List<Map<String, Object>> queryBalance(List<Map<String, Object>> params) {
        List<Map<String, Object>> balanceList = new ArrayList<>(16);
        List<Long> orgIds = new ArrayList<Long>(16);
        // Only orgs with at least one close record get an entry; a missing entry later means every
        // matching bill of that org is counted.
        Map<Long,Date> orgCloseDateMap = new HashMap<Long, Date>(16);
        Set<Long> asstactIds = new HashSet<Long>(16);
        // Shared accumulator: three-part org_asstact_currency keys hold original-currency amounts
        // and two-part org_asstact keys hold local-currency totals, so both kinds live in one map
        // without clashing.
        Map<String,BigDecimal> balanceMap = new HashMap<String,BigDecimal>(16);
        // Earliest close date across the orgs; it stays null if no org has a close record.
        Date minDate = null;
        //组合出来所有核算组织、交易对象、结账日期
        for(Map<String, Object> param : params){
            Long orgId = (Long)param.get("org");
            // Each org is looked up once, even when it appears in several parameters.
            if(!orgIds.contains(orgId)){
                QFilter filter = new QFilter("org","=",orgId);
                // Sorted newest first and limited to one row, so only the latest close date is
                // read.
                DynamicObjectCollection closeRecords = QueryServiceHelper.query("ap_closerecord","org,closedate",
                        new QFilter[]{filter},"closeDate desc",1);
                if(closeRecords.size() > 0){
                    Date closeDate = closeRecords.get(0).getDate("closedate");
                    orgCloseDateMap.put(orgId,closeDate);
                    if(minDate == null){
                        minDate = closeDate;
                    }else{
                        // Keeps the earlier of the two dates, e.g. orgs closed on day 10 and day
                        // 20 leave day 10.
                        minDate = minDate.after(closeDate) ? closeDate : minDate;
                    }
                }
                orgIds.add(orgId);
            }
            asstactIds.add((Long)param.get("asstact"));
        }
        //取余额
        Date standardCloseDate = DateUtils.getDataFormat(new Date() ,false);
        List<String> balanceDimensions = getBalanceDimensions();
        List<QFilter> filters = new ArrayList<QFilter>(16);
        filters.add(new QFilter("asstact","in",asstactIds));
        //查询余额
        BalanceQuerier querier = new BalanceQuerier(BalanceType.AP_FIN);
        // Balance rows come back grouped by the columns from getBalanceDimensions for all
        // collected orgs and partners, as of standardCloseDate, which is derived from the current
        // time.
        DataSet blDataSet = querier.queryBalance(orgIds, standardCloseDate, balanceDimensions, filters);
        while(blDataSet.hasNext()){
            Row row = blDataSet.next();
            String currencyKey = row.getLong("org") +"_"+ row.getLong("asstact") +"_"+ row.getLong("currency");
            String baseCurrencyKey = row.getLong("org") +"_"+ row.getLong("asstact");
            //余额
            balanceMap.put(currencyKey,row.getBigDecimal("periodamt"));
            // Local amounts add up across currencies: rows with local 100 in currency 10 and 50 in
            // currency 20 for org 1 and partner 7 leave 150 under 1_7.
            BigDecimal localPeriodAmt = balanceMap.get(baseCurrencyKey);
            if(localPeriodAmt == null){
                balanceMap.put(baseCurrencyKey,row.getBigDecimal("localperiodamt"));
            }else{
                balanceMap.put(baseCurrencyKey,localPeriodAmt.add(row.getBigDecimal("localperiodamt")));
            }
        }
        //按结账日期，取当前实时数据
        QFilter orgFilter = new QFilter("org","in", orgIds);
        QFilter asstactFilter = new QFilter("asstact","in", asstactIds);
        // Filtering on the earliest close date lets one query cover all orgs; the per-org check in
        // the loop below drops the extra bills.
        QFilter dateFilter = new QFilter("bizdate",">", minDate);
        QFilter statusFilter = new QFilter("billstatus","=", "C");
        // Bills with nothing left unsettled would add zero, so they are excluded from the query.
        QFilter settleFilter = new QFilter("unsettleamount", "!=", BigDecimal.ZERO);
        DynamicObjectCollection apBills = QueryServiceHelper.query("ap_finapbill","org,asstact,currency,bizdate,unsettleamount,unsettleamountbase",
                new QFilter[]{orgFilter,asstactFilter,dateFilter,statusFilter,settleFilter});
        for(DynamicObject apBill : apBills){
            Long orgId = apBill.getLong("org");
            Date orgCloseDate = orgCloseDateMap.get(orgId);
            Date bizDate = apBill.getDate("bizdate");
            // Only bills dated after their own org's close date are added; bizdate > minDate
            // narrows the query, but orgs that close later still see earlier bills here. An org
            // with no close record has no closed balance, so each of its bills found here is added.
            if(orgCloseDate != null && !bizDate.after(orgCloseDate)) {
                continue;
            }
            Long asstactId = apBill.getLong("asstact");
            Long currencyId = apBill.getLong("currency");
            String currencyKey = orgId +"_"+ asstactId +"_"+ currencyId;
            String baseCurrencyKey = orgId +"_"+ asstactId;
            // Post-close unsettled amounts are added on top of the closed balance, or start the
            // entry when the balance query returned no row for this key.
            BigDecimal balanceAmt = balanceMap.get(currencyKey);
            if(balanceAmt == null){
                balanceMap.put(currencyKey,apBill.getBigDecimal("unsettleamount"));
            }else{
                balanceMap.put(currencyKey,balanceAmt.add(apBill.getBigDecimal("unsettleamount")));
            }
            BigDecimal localBalanceAmt = balanceMap.get(baseCurrencyKey);
            if(localBalanceAmt == null){
                balanceMap.put(baseCurrencyKey,apBill.getBigDecimal("unsettleamountbase"));
            }else{
                balanceMap.put(baseCurrencyKey,localBalanceAmt.add(apBill.getBigDecimal("unsettleamountbase")));
            }
        }
        //组装结果
        for(Map<String, Object> param : params){
            Long orgId = (Long)param.get("org");
            Long asstactId = (Long)param.get("asstact");
            Long currencyId = (Long)param.get("currency");
            String currencyKey = orgId +"_"+ asstactId +"_"+ currencyId;
            String baseCurrencyKey = orgId +"_"+ asstactId;
            // Combinations with neither a balance row nor a bill come back as zero rather than
            // null.
            BigDecimal balanceAmt = balanceMap.getOrDefault(currencyKey,BigDecimal.ZERO);
            // The local amount is the org and partner total over all currencies, so parameters
            // that differ only in currency get the same value (150 in the example above).
            BigDecimal localBalanceAmt = balanceMap.getOrDefault(baseCurrencyKey,BigDecimal.ZERO);
            Map<String, Object> map = new HashMap<String, Object>(16);
            map.put("org",orgId);
            map.put("asstact", asstactId);
            map.put("currency", currencyId);
            map.put("balanceamt", balanceAmt);
            map.put("localbalanceamt", localBalanceAmt);
            // Results follow the input order one for one, so duplicate parameters give duplicate
            // entries.
            balanceList.add(map);
        }
        return balanceList;
    }

    /**
     * Rows are grouped by these four columns; basecurrency is a grouping column but plays no part
     * in the map keys built from each row.
     */
    private List<String> getBalanceDimensions(){
        List<String> balanceDimensions = new ArrayList<>(16);
        balanceDimensions.add("org");
        balanceDimensions.add("asstact");
        balanceDimensions.add("currency");
        balanceDimensions.add("basecurrency");
        return balanceDimensions;
    }
}
