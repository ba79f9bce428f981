/*
 * Copies the currency of each linked invoice onto the invoice entries of payable bills. upgrade
 * reads the invoice ids from the entries and loads id and currency for all of them in one query.
 * It then writes the currency of the invoice with the same id onto each entry. getQFilter limits
 * the bills passed in to those with a non-zero invoice entry id.
 */
package kd.fi.ap.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.service.upgrade.AbstractUpgradeHandle;

/**
 *
 * 应付单 t_ap_finapbillinventry 币别字段（fcurrencyid）补历史数据.
 *
 */
public class FinApBillCurrencyUpgradeHandle extends AbstractUpgradeHandle {

    @Override
    protected void upgrade(List<Long> billIds) {
        String qrySql = "select finvid from t_ap_finapbillinventry where fid in (" + StringUtils.join(billIds.toArray(), ",") + ");";
        DataSet upgradeDatas = DB.queryDataSet("FinApBillCurrencyUpgradeHandle", DBRouteConst.AP, qrySql);
        // The copy lets the update loop read the rows again after the first loop has read
        // upgradeDatas.
        DataSet copy = upgradeDatas.copy();
        List<Object[]> updateParams = new ArrayList<>(billIds.size());

        Set<Long> ids = new HashSet<>(billIds.size());
        for (Row upgradeData : upgradeDatas) {
            ids.add(upgradeData.getLong("finvid"));
        }

        // All needed invoices are fetched in one query instead of one query per entry.
        DynamicObjectCollection invoices = QueryServiceHelper.query("ap_invoice", "id,currency", new QFilter[]{new QFilter("id", "in", ids)});

        while (copy.hasNext()) {
            Row upgradeData = copy.next();
            Long finvid = upgradeData.getLong("finvid");


            // Each row scans the whole invoice list. Only the first invoice with a matching id is
            // used, and an entry whose invoice was not found is skipped and keeps its currency.
            List<DynamicObject> invList = invoices.stream().filter(invoice -> invoice.getLong("id") == finvid).collect(Collectors.toList());

            if (ObjectUtils.isEmpty(invList)) {
                continue;
            }
            DynamicObject invoice = invList.get(0);

            Object[] params = new Object[2];
            params[0] = invoice.getLong("currency");
            params[1] = finvid;
            updateParams.add(params);
        }

        String updateSql = "update t_ap_finapbillinventry set fcurrencyid = ? where finvid = ? ";
        // The batch is only run when at least one entry found its invoice.
        if (updateParams.size() > 0) {
            DB.executeBatch(DBRouteConst.AP, updateSql, updateParams);
        }

    }


    @Override
    public QFilter getQFilter() {
        return new QFilter("inventry.id", "!=",0L);
    }
}
