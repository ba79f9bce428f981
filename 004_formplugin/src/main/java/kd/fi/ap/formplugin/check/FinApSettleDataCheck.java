/*
 * Health check that finds accounts-payable financial bills whose settled amounts disagree with
 * their settlement records. setQFilter copies the org list and the createtime bounds from a
 * QFilter into the shared healthCheckFilter, and getCheckResult then reads them, so the filter has
 * to be set first. For each org the check runs one SQL query. The org's AP settle parameter
 * decides whether that query covers detail-entry rows or payment-plan rows. Every returned bill
 * becomes an AbnormalBillInfo with a fixed message.
 */
package kd.fi.ap.formplugin.check;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.AbnormalBillInfo;
import kd.fi.arapcommon.check.base.CheckResult;
import kd.fi.arapcommon.check.base.DataCheckService;
import kd.fi.arapcommon.check.base.HealthCheckFilter;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * 检查财务应付单的已结算金额与结算记录是否一致
 */
public class FinApSettleDataCheck implements DataCheckService {

    /**
     * 健康检查条件
     */
    private HealthCheckFilter healthCheckFilter = new HealthCheckFilter();

    /**
     * If the orgs or either date are missing, returns early with only a message. Otherwise the
     * total is the number of flagged rows summed over all orgs.
     */
    @Override
    public CheckResult getCheckResult() {
        CheckResult result = new CheckResult();
        List<Long> orgIds = this.healthCheckFilter.getOrgIds();
        if (ObjectUtils.isEmpty(orgIds)) {
            result.setMessage(ResManager.loadKDString("组织范围不能为空", "FinApSettleDataCheck_0", "fi-ap-formplugin"));
            return result;
        }
        Date startDate = this.healthCheckFilter.getStartDate();
        Date endDate = this.healthCheckFilter.getEndDate();
        if (ObjectUtils.isEmpty(startDate) || ObjectUtils.isEmpty(endDate)) {
            result.setMessage(ResManager.loadKDString("日期范围不能为空", "FinApSettleDataCheck_1", "fi-ap-formplugin"));
            return result;
        }
        int errorCount = 0;
        List<AbnormalBillInfo> bills = result.getBills();
        // 按组织维度处理数据
        for (Long orgId : orgIds) {
            // A value of 1 checks the settled amounts on detail entries; any other value checks
            // the planned settled amounts on payment-plan rows.
            int settleParam = ArApHelper.getApSettleParam(orgId);
            if (1 == settleParam) {
                DataSet checkDataSet = this.getMaterialRowSqlResult(orgId, startDate, endDate);
                // The query selects distinct id and billno, so a bill with several mismatched
                // entries is counted once for that org.
                for (Row row : checkDataSet) {
                    errorCount++;
                    String billno = row.getString("billno");
                    long id = row.getLong("id");
                    String msg = ResManager.loadKDString("单据结算数据异常（与结算记录不匹配），请检查",
                            "FinApSettleDataCheck_2", "fi-ap-formplugin");
                    AbnormalBillInfo billInfo = new AbnormalBillInfo(id, billno, "ap_finapbill", msg);
                    bills.add(billInfo);
                }
            } else {
                DataSet checkDataSet = this.getPlanRowSqlResult(orgId, startDate, endDate);
                for (Row row : checkDataSet) {
                    errorCount++;
                    String billno = row.getString("billno");
                    long id = row.getLong("id");
                    String msg = ResManager.loadKDString("单据结算数据异常（与结算记录不匹配），请检查",
                            "FinApSettleDataCheck_3", "fi-ap-formplugin");
                    AbnormalBillInfo billInfo = new AbnormalBillInfo(id, billno, "ap_finapbill", msg);
                    bills.add(billInfo);
                }
            }
        }
        result.setTotal(errorCount);
        return result;
    }

    /**
     * Only a top-level org property is read as the org list. Among the nested filters, only
     * createtime with >= or <= sets the start or end date; any other nest is ignored.
     */
    @Override
    public void setQFilter(QFilter filter) {
        String property = filter.getProperty();
        if ("org".equals(property)) {
            // Unchecked cast: the filter value is expected to be a list of org ids.
            List<Long> orgList = (List<Long>)filter.getValue();
            this.healthCheckFilter.setOrgIds(orgList);
        }
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            String nestProperty = nest.getFilter().getProperty();
            String tag = nest.getFilter().getCP();
            if ("createtime".equals(nestProperty) && ">=".equals(tag)) {
                this.healthCheckFilter.setStartDate((Date)nest.getFilter().getValue());
            } else if ("createtime".equals(nestProperty) && "<=".equals(tag)) {
                this.healthCheckFilter.setEndDate((Date)nest.getFilter().getValue());
            }
        }
    }

    /**
     * 获取明细分录行的结算异常数据
     *
     * @param orgId     组织内码
     * @param startDate 开始日期
     * @param endDate   结束日期
     */
    private DataSet getMaterialRowSqlResult(long orgId, Date startDate, Date endDate) {
        // For each entry, amt1 is the bill's own settled amount. amt2 is the sum of settle record
        // totals keyed by main bill entry id within the org, and amt3 is the sum of settle record
        // entry amounts keyed by bill entry id; a missing sum counts as zero. For example, settled
        // 100 against 60 plus 30 gives 100 <> 90, so the bill is returned. The create time bounds
        // are strict, so a bill created exactly at either date is not checked.
        String sql = "select distinct id,billno from (select h.fid id,h.fbillno billno,e.fsettledamt amt1,case when vmain.famt is null then 0 else vmain.famt end amt2,case when vsub.famt is null then 0 else vsub.famt end amt3 from t_ap_finapbill h inner join t_ap_finapbilldetailentry e on h.fid=e.fid left join (select fmainbillentryid,sum(ftotalsettleamt) famt from t_ap_settlerecord where forgid=? group by fmainbillentryid) vmain on vmain.fmainbillentryid=e.fentryid left join (select fbillentryid,sum(fsettleamt) famt from t_ap_settlerecordentry group by fbillentryid) vsub on vsub.fbillentryid=e.fentryid where h.forgid=? and h.fcreatetime>? and h.fcreatetime<?) f where amt1<>amt2+amt3";
        // The parameter order must follow the placeholders: the org for the settle record
        // subquery, the org for the bill header, then the start date and the end date.
        return DB.queryDataSet("FinApSettleDataCheck", DBRouteConst.AR, sql, new Object[] { orgId, orgId, startDate, endDate });
    }

    /**
     * 获取付款计划行的结算异常数据
     *
     * @param orgId     组织内码
     * @param startDate 开始日期
     * @param endDate   结束日期
     */
    private DataSet getPlanRowSqlResult(long orgId, Date startDate, Date endDate) {
        // Same comparison as the detail-entry query, but it uses each payment-plan row's planned
        // settled amount.
        String sql = "select distinct id,billno from (select h.fid id,h.fbillno billno,e.fplansettledamt amt1,case when vmain.famt is null then 0 else vmain.famt end amt2,case when vsub.famt is null then 0 else vsub.famt end amt3 from t_ap_finapbill h inner join t_ap_finapplanentry e on h.fid=e.fid left join (select fmainbillentryid,sum(ftotalsettleamt) famt from t_ap_settlerecord where forgid=? group by fmainbillentryid) vmain on vmain.fmainbillentryid=e.fentryid left join (select fbillentryid,sum(fsettleamt) famt from t_ap_settlerecordentry group by fbillentryid) vsub on vsub.fbillentryid=e.fentryid where h.forgid=? and h.fcreatetime>? and h.fcreatetime<?) f where amt1<>amt2+amt3";
        return DB.queryDataSet("FinApSettleDataCheck", DBRouteConst.AR, sql, new Object[] { orgId, orgId, startDate, endDate });
    }
}
