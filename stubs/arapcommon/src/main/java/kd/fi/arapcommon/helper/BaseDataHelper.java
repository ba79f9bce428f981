// Stand-in for the AR/AP module's base data helper: exchange rates read through the platform's base data service, and the current user's permission items per org through the platform's permission service, tax rates in force ("bd_taxrate": activedate, expdate), base data sharing a master id ("masterid") and the base data an org may use (its own "createorg" or none).
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataHelper {

    /**
     * The rate from the source to the target currency in the table on the date, in the given
     * quotation: "1" (indirect) gives the rate that the amount is divided by, that is the table's
     * rate from the target to the source currency, or one over the direct rate when only that is
     * kept; anything else gives the direct rate. Null when the table keeps neither.
     */
    public static BigDecimal getExchangeRate(Long tableId, Long sourceCurrencyId, Long targetCurrencyId,
                                             String quotation, Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal direct = BaseDataServiceHelper.getExchangeRate(tableId, sourceCurrencyId, targetCurrencyId, date);
        if (!"1".equals(quotation)) {
            return direct;
        }
        BigDecimal indirect = BaseDataServiceHelper.getExchangeRate(tableId, targetCurrencyId, sourceCurrencyId, date);
        if (indirect != null) {
            return indirect;
        }
        return direct == null || direct.signum() == 0 ? null : BigDecimal.ONE.divide(direct, 10, RoundingMode.HALF_UP);
    }

    /**
     * The table's rate between the two currencies on the date: "quoteType" true where it is quoted
     * indirectly, "exchangeRate" the rate in that quotation; null when the table keeps none.
     */
    public static Map<String, Object> getExchangeRateMap(long tableId, long sourceCurrencyId, long targetCurrencyId,
                                                         Date date) {
        boolean indirect = BaseDataServiceHelper.getRateConversionConfig(sourceCurrencyId, targetCurrencyId, date);
        BigDecimal rate = getExchangeRate(tableId, sourceCurrencyId, targetCurrencyId, indirect ? "1" : "0", date);
        if (rate == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("quoteType", indirect);
        map.put("exchangeRate", rate);
        return map;
    }

    /** Whether the current user holds the permission item on the entity of the application in the org. */
    public static boolean checkCurrentUserPermission(Long orgId, String appId, String entityId, String permissionItem) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
            orgId == null ? 0L : orgId, appId, entityId, permissionItem) != 0;
    }

    /** Whether the current user holds the permission item on the entity of the application in every one of the orgs. */
    public static boolean checkCurrentUserPermission(String appId, String entityId, String permissionItem,
                                                     Set<Long> orgIds) {
        for (Long orgId : orgIds) {
            if (!checkCurrentUserPermission(orgId, appId, entityId, permissionItem)) {
                return false;
            }
        }
        return true;
    }

    /** The table's direct rate from the source to the target currency on the date; one for the same currency, null when the table keeps none. */
    public static BigDecimal getExchangeRate(Long tableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        return getExchangeRate(tableId, sourceCurrencyId, targetCurrencyId, "0", date);
    }

    /**
     * Limits the tax rate field's selection list to the rates in force on the date: active from
     * ("activedate") no later than it and not expired ("expdate") before it. No date, no limit.
     */
    public static void taxratefilter(Date date, BasedataEdit taxRateEdit) {
        if (date == null || taxRateEdit == null) {
            return;
        }
        taxRateEdit.addBeforeF7SelectListener(evt -> {
            QFilter inForce = new QFilter("activedate", "<=", date).or(QFilter.isNull("activedate"));
            QFilter notExpired = new QFilter("expdate", ">=", date).or(QFilter.isNull("expdate"));
            ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(inForce.and(notExpired));
        });
    }

    /**
     * The ids of the entity's base data that share the master id ("masterid"), the master itself
     * first; an empty list without a master id.
     */
    public static List<Long> getBaseDataIds(String entity, Long masterId) {
        List<Long> ids = new ArrayList<>();
        if (masterId == null || masterId == 0L) {
            return ids;
        }
        ids.add(masterId);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter("masterid", "=", masterId)})) {
            if (!ids.contains(row.getLong("id"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * The filter of the base data of the entity that the org may use: the data created by the org
     * ("createorg") and the data created by no org, which every org shares.
     */
    public static QFilter getBasedataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg"));
    }
}
