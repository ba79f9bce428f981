/*
 * For the genadjexch operation, checks that each organisation's closing date lies after the start
 * of its current AP period. The bills are reduced to a map from org to currentdate, the
 * finished-init ap_init records of those orgs are loaded, and each record is compared against the
 * map. The first failure aborts with a KDBizException; otherwise the init records, keyed by org,
 * are handed to apAdjExch.
 */
package kd.fi.ap.opplugin.adjexch;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.opplugin.ApBaseBillOp;

/**
 * @Description: 应付期末调汇
 */
public class ApAdjExchOp extends ApBaseBillOp {

    protected static final Log logger = LogFactory.getLog(ApAdjExchOp.class);

    /**
     * 字段准备方法，初始化加载字段
     *
     * @param e PreparePropertysEventArgs参数
     *
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // org and currentdate are the only bill fields that closeAccountDateValidator reads.
        List<String> set = e.getFieldKeys();
        set.add("org");
        set.add("currentdate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Base-class handling still runs for every operation key; only genadjexch continues to the
        // date check.
        if (!"genadjexch".equals(e.getOperationKey())) {
            return;
        }
        //校验关账日期
        Map<Long, DynamicObject> initData = closeAccountDateValidator(e.getDataEntities());
        //期末调汇
        apAdjExch(initData);
    }

    private void apAdjExch(Map<Long, DynamicObject> initArr) {

    }

    private Map<Long, DynamicObject> closeAccountDateValidator(DynamicObject[] closeAccountDataEntity) {
        // The map is keyed by org, so when several bills share an org, the last bill's currentdate
        // is the one checked.
        Map<Long, Date> closeAccountDateMap = new HashMap<>(16);
        for (DynamicObject rowData : closeAccountDataEntity) {
            Long orgId = (Long) rowData.getDynamicObject("org").getPkValue();
            Date currentDate = rowData.getDate("currentdate");
            closeAccountDateMap.put(orgId, currentDate);
        }
        Set<Long> orgIds = closeAccountDateMap.keySet();
        // Orgs without a finished initialisation have no ap_init record here, so they are neither
        // checked nor returned.
        QFilter orgFilter = new QFilter("org", "in", orgIds).and(new QFilter("isfinishinit", "=", Boolean.TRUE));
        DynamicObject[] initArr = BusinessDataServiceHelper.load("ap_init", "id,org,startperiod,curperiod,standardcurrency,settlemodel", orgFilter.toArray());
        Map<Long, DynamicObject> initData = new HashMap<>(16);
        for (DynamicObject periodData : initArr) {
            Long currentOrg = (Long) periodData.getDynamicObject("org").getPkValue();
            Date currentDate = closeAccountDateMap.get(currentOrg);
            Date periodStartDate = periodData.getDynamicObject("curperiod").getDate("begindate");
            // Equal dates also fail: a currentdate equal to the current period's begindate gives
            // compareTo 0 and throws.
            if (currentDate.compareTo(periodStartDate) <= 0) {
                throw new KDBizException(ResManager.loadKDString("当前组织:%s,关账日期小于调汇期间的开始日期！", "ApAdjExchOp_2", "fi-ap-opplugin", new Object[]{periodData.getString("org.name")}));
            }
            initData.put(currentOrg, periodData);

        }
        return initData;
    }

}
