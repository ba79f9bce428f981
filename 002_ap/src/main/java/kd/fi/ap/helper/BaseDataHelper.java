/*
 * Wraps platform services for base data. It gives exchange rates from the rate table in the
 * organization's ap_init parameters and permission checks on the org dimension of the ap app. It
 * also reads enabled expense item IDs, runs SQL on the base data route and finds the default
 * settlement type. Both rate methods return 1 with no lookup when a currency is null or zero or
 * both IDs are equal. They use the current time when the date is null.
 */
package kd.fi.ap.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.InitHelper;

public class BaseDataHelper {
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        // 初始汇率
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (date == null) {
            date = new Date();
        }
        // Null or zero currency IDs count as unset and give rate 1 rather than an error.
        if (sourceCurrencyId == null || targetCurrencyId == null || sourceCurrencyId == 0L|| targetCurrencyId == 0L) {
            return exchangeRate;
        }

        //如果币别相同，则返回1
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return exchangeRate;
        }


        //获取应付初始化参数
        InitHelper init = new InitHelper(orgId, "ap_init");
        // 获取汇率表
        Long exchangeRateTableId = init.getExrateTable().getLong("id");

        // orgId is read only at this point, to find the ap_init rate table. So it has no effect
        // when the method has already returned 1.
        exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, date);

        return exchangeRate;
    }


    /**
     * 校验用户是否具有对应组织下对应功能的对应功能项的权限
     *
     * @param userId             用户ID
     * @param orgId              组织ID
     * @param entityId           功能ID
     * @param permissionItemId   功能项的权限ID
     * @return 有权限时返回true
     */
    public static boolean checkPermission(long userId, long orgId, String entityId, String permissionItemId) {
        // The int result counts as granted when nonzero and denied only when it is 0.
        int res = PermissionServiceHelper.checkPermission(
                userId, "DIM_ORG", orgId, "ap", entityId, permissionItemId);
        return res != 0;
    }

    public static boolean checkCurrentUserPermission(long orgId, String entityId, String permissionItemId) {
        // Takes the user ID from the current RequestContext and passes it to checkPermission.
        return checkPermission(RequestContext.get().getCurrUserId(), orgId, entityId, permissionItemId);
    }

    /**
     * Takes the same steps as getExchangeRate, including the ap_init rate table, so the same
     * arguments give the same rate.
     */
    public static BigDecimal getCasExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        // 初始汇率
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (date == null) {
            date = new Date();
        }
        if (sourceCurrencyId == null || targetCurrencyId == null || sourceCurrencyId == 0L|| targetCurrencyId == 0L) {
            return exchangeRate;
        }

        //如果币别相同，则返回1
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return exchangeRate;
        }

        //获取应付初始化参数
        InitHelper init = new InitHelper(orgId, "ap_init");
        // 获取汇率表
        Long exchangeRateTableId = init.getExrateTable().getLong("id");

        exchangeRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId, targetCurrencyId, date);

        return exchangeRate;
    }

    public static List<Long> getExpense(){
        List<Long> idList = new ArrayList<>();
        // Reads only rows with FENABLE = '1', and the query takes no parameters.
        final String querySQL = "SELECT FID from t_er_expenseitem WHERE FENABLE = '1'";
        // try-with-resources closes the DataSet even when reading a row throws.
        try(DataSet ds = DB.queryDataSet("getExpense", DBRouteConst.BASEDATA, querySQL, null)){
            // The null check on the iterator makes the loop end instead of throwing if no iterator
            // comes back.
            for (final Iterator<Row> rowIterator = ds.iterator(); rowIterator != null && rowIterator.hasNext(); ) {
                final Row data = rowIterator.next();
                idList.add(data.getLong("FID"));
            }
        }
        return idList;
    }

    public static boolean executeSql(String sql){
        // Runs the given SQL text as is on the base data route and returns what DB.execute
        // returns.
        return DB.execute(DBRouteConst.BASEDATA, sql);
    }

    /**
     * 获取默认结算方式
     */
    public static DynamicObject getDefaultSettleType(){
        // Both filters must hold, so a settlement type must be flagged default and enabled.
        QFilter filter1 =  new QFilter("isdefault", QCP.equals, "1");
        QFilter filter2 = new QFilter("enable", QCP.equals, "1");
        QFilter[] qFilters= new QFilter[]{filter1,filter2};
        // Reads through the cache and loads only the listed fields of a single record.
        return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id, name, number, ispaythroughbe, settlementtype",qFilters);

    }
}
