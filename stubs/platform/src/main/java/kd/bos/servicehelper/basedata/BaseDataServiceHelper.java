// Stand-in for the platform's base data service: base data, exchange rates ("bd_exrate": exctable, orgcur,
// cur, excval, effectdate, quotetype "1" for indirect) and unit conversions ("bd_measureunitconv":
// material, srcunit, desunit, numerator, denominator) from the host's store.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The base data that the org sees: its own (useorg, else createorg, where the entity has one) and those of no org. */
    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
        String orgField = type.getProperty("useorg") != null ? "useorg" : type.getProperty("createorg") != null ? "createorg" : null;
        QFilter visible = orgField == null || orgId == null ? null
            : new QFilter(orgField, "=", orgId).or(QFilter.isNull(orgField));
        return QueryServiceHelper.query(entityName, selectFields, new QFilter[] {filter, visible});
    }

    /** The filter of the entity's base data the org sees, as queryBaseData applies it (none for an entity without org). */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName);
        String orgField = type.getProperty("useorg") != null ? "useorg" : type.getProperty("createorg") != null ? "createorg" : null;
        return orgField == null || orgId == null ? null : new QFilter(orgField, "=", orgId).or(QFilter.isNull(orgField));
    }

    private static DynamicObject rate(Long tableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        QFilter filter = new QFilter("orgcur", "=", sourceCurrencyId).and("cur", "=", targetCurrencyId);
        if (tableId != null) {
            filter.and("exctable", "=", tableId);
        }
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,quotetype",
            new QFilter[] {filter}, "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0);
    }

    /** The rate in force on the date; one for the same currency, null where none is kept. */
    public static BigDecimal getExchangeRate(Long tableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = rate(tableId, sourceCurrencyId, targetCurrencyId, date);
        return rate == null ? null : rate.getBigDecimal("excval");
    }

    /** Whether the rate of the two currencies is quoted indirectly. */
    public static boolean getRateConversionConfig(Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        DynamicObject rate = rate(null, sourceCurrencyId, targetCurrencyId, date);
        return rate != null && "1".equals(rate.getString("quotetype"));
    }

    /** The material's conversion from one unit to another, or null where none is kept. */
    public static DynamicObject getMUConv(Long materialId, Long sourceUnitId, Long targetUnitId) {
        QFilter filter = new QFilter("material", "=", materialId).and("srcunit", "=", sourceUnitId)
            .and("desunit", "=", targetUnitId);
        return QueryServiceHelper.queryOne("bd_measureunitconv", "numerator,denominator", new QFilter[] {filter});
    }
}
