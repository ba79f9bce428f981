/*
 * Base class for payables import plugins that check and normalise one imported bill row before it
 * is saved. beforeImportData stores the row map in data, and the check methods read from and write
 * back into that map or an entry's JSONObject. They throw KDBizException with a localised message
 * on the first failure. Lookups of referenced records go through a per-entity cache keyed by
 * number, which checkOrg and checkOrgNew rely on to get the org id. A subclass must call
 * beforeImportData before any check and call checkOrg or checkOrgNew before using orgId, init or
 * the base currency fields.
 */
package kd.fi.ap.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public abstract class ApAbstractImport implements IImportPlugin {

    /**
     * The current row's field map; null until beforeImportData runs, and every method that reads
     * this.data needs it set.
     */
    protected Map<String, Object> data = null;
    protected String importtype = null;

    /**
     * Lookup cache: entity name, then record number, then the loaded object. Filled by
     * getDynamicObject and read back by checkOrg, checkOrgNew and getDynamicObjectFromCache.
     */
    protected Map<String, Map<String, DynamicObject>> cachedF7 = new HashMap();

    protected long orgId = 0L;
    protected InitHelper init;
    protected long baseCurrencyId = 0L;
    /**
     * Stays at 2 until checkOrg or checkOrgNew overwrites it with the org's standard currency
     * amount precision.
     */
    protected int baseCurrencyPrecision = 2;

    public void init(Map<String, Object> param) {
    }

    /**
     * Keeps references to the row map and the import type, then takes its return value from the
     * interface's default implementation.
     */
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        this.data = data;
        this.importtype = (String) option.get("importtype");
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }


    /**
     * Resolves the org, loads its "ap_init" settings and rejects the row if initialisation has not
     * started or has already finished. Otherwise it sets orgId, the base currency fields and a
     * "basecurrency" entry in the row.
     */
    protected void checkOrg() {
        JSONObject value = (JSONObject) data.get("org");
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("应付组织不能为空！", "ApAbstractImport_0", "fi-ap-formplugin", new Object[0]));
        }
        Optional<DynamicObject> orgOptional = getDynamicObjectByNumberOrName("bos_org", value, "id,number,name");
        if (!orgOptional.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("应付组织信息不存在！", "ApAbstractImport_16", "fi-ap-formplugin", new Object[0]));
        }
        // Writes the resolved number back into the row's org object, so a row given only by name
        // ends up carrying the number too.
        value.put("number", orgOptional.get().getString("number"));
        String number = (String) value.get("number");
        // Works only because getDynamicObject has just cached the org under its number. If the
        // lookup order or the cache key changed, this get would return null.
        orgId = this.cachedF7.get("bos_org").get(number).getLong("id");
        this.init = new InitHelper(orgId, "ap_init");
        if (this.init != null && this.init.getStartDate() != null) {
            if (this.init.isFinishInit()) {
                throw new KDBizException(ResManager.loadKDString("应付组织已经结束初始化，不能导入数据！", "ApAbstractImport_3", "fi-ap-formplugin", new Object[0]));
            } else {
                // The standard currency is copied into the row as {"number": ...}, the same shape
                // the F7 checks expect for reference fields.
                DynamicObject baseCurrency = this.init.getStandardCurrency();
                this.baseCurrencyId = baseCurrency.getLong("id");
                this.baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
                JSONObject jsonBaseCurrency = new JSONObject();
                jsonBaseCurrency.put("number", baseCurrency.get("number"));
                this.data.put("basecurrency", jsonBaseCurrency);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("应付组织尚未进行初始设置，不能导入数据！", "ApAbstractImport_2", "fi-ap-formplugin", new Object[0]));
        }
    }

    /**
     * Same org resolution and currency setup as checkOrg, but it does not check isFinishInit, so
     * rows are accepted for an org whose initialisation has ended. It only requires that a start
     * date exists.
     */
    protected void checkOrgNew() {
        JSONObject value = (JSONObject) this.data.get("org");
        if (value == null) {
            throw new KDBizException(ResManager.loadKDString("应付组织不能为空！", "ApAbstractImport_0", "fi-ap-formplugin", new Object[0]));
        } else {
            Optional<DynamicObject> orgOptional = getDynamicObjectByNumberOrName("bos_org", value, "id,number,name");
            if (!orgOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("应付组织信息不存在！", "ApAbstractImport_16", "fi-ap-formplugin", new Object[0]));
            } else {
                String number = orgOptional.get().getString("number");
                value.put("number", number);
                orgId = this.cachedF7.get("bos_org").get(number).getLong("id");
                this.init = new InitHelper(orgId, "ap_init");
                if (this.init != null && this.init.getStartDate() != null) {
                    DynamicObject baseCurrency = this.init.getStandardCurrency();
                    this.baseCurrencyId = baseCurrency.getLong("id");
                    this.baseCurrencyPrecision = baseCurrency.getInt("amtprecision");
                    JSONObject jsonBaseCurrency = new JSONObject();
                    jsonBaseCurrency.put("number", baseCurrency.get("number"));
                    data.put("basecurrency", jsonBaseCurrency);
                } else {
                    throw new KDBizException(ResManager.loadKDString("应付组织尚未进行初始设置，不能导入数据！", "ApAbstractImport_2", "fi-ap-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Returns "true" when the bill type makes a material field mandatory, "false" when it makes an
     * expense item field mandatory, and null when there is no bill type or neither field is
     * mandatory.
     */
    protected String isMaterial() {
        String isMaterial = null;
        JSONObject billtype = (JSONObject) this.data.get("billtype");
        if (billtype != null) {
            Optional<DynamicObject> billTypeOptional = getDynamicObjectByNumberOrName("bos_billtype", billtype, "id,number,fieldcontrolentry.fieldkey,fieldcontrolentry.mustinput");
            if (!billTypeOptional.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("单据类型信息不存在！", "ApAbstractImport_17", "fi-ap-formplugin", new Object[0]));
            }
            billtype.put("number", billTypeOptional.get().getString("number"));
            DynamicObjectCollection fieldcontrolentry = billTypeOptional.get().getDynamicObjectCollection("fieldcontrolentry");

            // Entries are read in order and the first mandatory match wins. For example, if a
            // mandatory e_expenseitem comes before a mandatory material entry, the result is
            // "false".
            for (DynamicObject fieldcontrol : fieldcontrolentry) {
                String fieldkey = fieldcontrol.getString("fieldkey");
                if ("material".equals(fieldkey) || "e_material".equals(fieldkey)) {
                    if (fieldcontrol.getBoolean("mustinput")) {
                        isMaterial = "true";
                        break;
                    }
                }

                if ("expenseitem".equals(fieldkey) || "e_expenseitem".equals(fieldkey)) {
                    if (fieldcontrol.getBoolean("mustinput")) {
                        isMaterial = "false";
                        break;
                    }
                }
            }
        }
        return isMaterial;
    }

    /**
     * Builds the filter from the JSON's name and number. When both are given, they are combined
     * with AND, so both must match one record. When neither is given, it returns empty without a
     * query.
     */
    protected Optional<DynamicObject> getDynamicObjectByNumberOrName(String entityName, JSONObject data, String parameters) {
        String number = data.getString("number");
        String name = data.getString("name");
        QFilter filters = null;
        if (!EmptyUtils.isEmpty(name)) {
            filters = new QFilter("name", "=", name);
        }
        if (!EmptyUtils.isEmpty(number)) {
            if (filters == null) {
                filters = new QFilter("number", "=", number);
            } else {
                filters.and("number", "=", number);
            }
        }
        if (filters == null) {
            return Optional.empty();
        }
        return this.getDynamicObject(entityName, filters.toArray(), parameters);
    }

    /**
     * The cache is keyed by number only, so a hit on the number filter returns the cached object
     * at once. The other conditions in the filter, such as name, are not checked against it.
     */
    protected Optional<DynamicObject> getDynamicObject(String entityName, QFilter[] filters, String parameters) {
        for (QFilter filter : filters) {
            if ("number".equals(filter.getProperty())) {
                Optional<DynamicObject> cacheResult = getDynamicObjectFromCache(entityName, filter.getValue().toString());
                if (cacheResult.isPresent()) {
                    return cacheResult;
                }
            }
        }

        // The per-entity map is created before the query so that later number lookups for this
        // entity have a place to land.
        Map<String, DynamicObject> entityCache = this.cachedF7.get(entityName);
        if (entityCache == null) {
            entityCache = new HashMap<>();
            this.cachedF7.put(entityName, entityCache);
        }

        // A loaded object is cached under its own number, whatever filter found it, so a lookup by
        // name alone also fills the number cache.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entityName, parameters, filters);
        if (obj != null) {
            entityCache.put(obj.getString("number"), obj);
        }

        return Optional.ofNullable(obj);
    }

    /**
     * An empty number returns empty at once, so a name-only filter never hits the cache.
     */
    private Optional<DynamicObject> getDynamicObjectFromCache(String entityName, String number) {
        if (EmptyUtils.isEmpty(number)) {
            return Optional.empty();
        }
        DynamicObject result = null;

        if (this.cachedF7.get(entityName) != null) {
            result = this.cachedF7.get(entityName).get(number);
        }
        return Optional.ofNullable(result);
    }

    /**
     * Null becomes zero, and other values go through toString. A Double 0.1 therefore becomes
     * exactly 0.1, and a non-numeric string makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    protected BigDecimal parseBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }


    /**
     * Returns true when the value is too long, for example "abcdef" with length 5. A null value
     * throws NullPointerException.
     */
    protected boolean checkLength(String value, int length) {
        return value.length() > length;
    }


    /**
     * Only checks that the key is present and non-null in the row; an empty string passes.
     */
    protected void checkNull(String key, String title) {
        Object value = this.data.get(key);
        if (value == null)
            throw new KDBizException(ResManager.loadKDString("%s不能为空！", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
    }

    /**
     * Reads "bizdate" regardless of key; a missing date is treated as null, and parse throws
     * ParseException on a malformed date.
     */
    protected void checkDate(String key, String title, boolean required, Date min, Date max, Date defaultValue) throws ParseException {
        // The pattern is lenient by default, so an out-of-range day rolls over into the next month
        // instead of failing.
        String strValue = (String) this.data.get("bizdate");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date value = EmptyUtils.isEmpty(strValue) ? null : df.parse(strValue);
        if (required && value == null)
            throw new KDBizException(ResManager.loadKDString("%s不能为空！", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        // The lower bound is inclusive (a value equal to min passes), while the upper bound below
        // is exclusive (a value equal to max is rejected).
        if (min != null && value != null && (value.compareTo(min) < 0))
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能小于当前日期%2$s！", "ApAbstractImport_5", "fi-ap-formplugin", new Object[0]), new Object[]{title, df.format(min)}));
        if (max != null && value != null && (value.compareTo(max) >= 0))
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能大于等于启用日期%2$s！", "ApAbstractImport_6", "fi-ap-formplugin", new Object[0]), new Object[]{title, df.format(max)}));

        // The default is stored as a Date object under key, not as a string, and only when the row
        // had no parseable date.
        if (value == null && defaultValue != null)
            this.data.put(key, defaultValue);
    }

    /**
     * Matching is exact and case-sensitive, for example "A" does not match "a". The default value
     * is written without being checked against enums.
     */
    protected void checkEnum(String key, String title, boolean required, String[] enums, String defaultValue) {
        String value = (String) this.data.get(key);
        if (required && value == null)
            throw new KDBizException(ResManager.loadKDString("%s不能为空！", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        if (value != null) {
            boolean hit = false;
            for (int i = 0; i < enums.length; i++) {
                if (value.equals(enums[i])) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s输入值%2$s不存在！", "ApAbstractImport_7", "fi-ap-formplugin", new Object[0]), new Object[]{title, value}));
            }
        }
        if (value == null && defaultValue != null)
            this.data.put(key, defaultValue);
    }

    /**
     * Checks only presence. A given reference is not looked up here, and a missing one with a
     * default becomes {"number": defaultValue}.
     */
    protected void checkF7(String key, String title, boolean required, String defaultValue) {
        JSONObject value = (JSONObject) this.data.get(key);
        if (required && value == null) {
            throw new KDBizException(ResManager.loadKDString("%s不能为空！", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        }

        if (value == null && defaultValue != null) {
            value = new JSONObject();
            value.put("number", defaultValue);
            this.data.put(key, value);
        }
    }

    /**
     * A default value satisfies required and skips the length check. A supplied value longer than
     * length, for example 11 characters with length 10, throws.
     */
    protected void checkText(String key, String title, boolean required, int length, String defaultValue) {
        String value = (String) this.data.get(key);
        if (required && value == null && defaultValue == null)
            throw new KDBizException(ResManager.loadKDString("%s不能为空！", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        if (value == null && defaultValue != null) {
            this.data.put(key, defaultValue);
        } else if (value != null && value.length() > length)
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s大于最大长度%2$s！", "ApAbstractImport_9", "fi-ap-formplugin", new Object[0]), new Object[]{title, Integer.valueOf(length)}));
    }

    /**
     * seq is zero-based; the message shows seq + 1, so the first entry is reported as row 1.
     */
    protected void checkEntryNull(String key, String title, JSONObject entry, int seq) {
        Object value = entry.get(key);
        if (value == null)
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录%2$s不能为空！", "ApAbstractImport_10", "fi-ap-formplugin", new Object[0]), new Object[]{Integer.valueOf(seq + 1), title}));
    }

    /**
     * Row-level version of checkEnum with the same exact-match rule. The 1-based row number is
     * included in the messages.
     */
    protected void checkEntryEnum(String key, String title, JSONObject entry, int seq, boolean required, String[] enums, String defaultValue) {
        String value = (String) entry.get(key);
        if (required && value == null)
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录%2$s不能为空！", "ApAbstractImport_10", "fi-ap-formplugin", new Object[0]), new Object[]{Integer.valueOf(seq + 1), title}));
        if (value != null) {
            boolean hit = false;
            for (int i = 0; i < enums.length; i++) {
                if (value.equals(enums[i])) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录%2$s输入值%3$s不存在！", "ApAbstractImport_11", "fi-ap-formplugin", new Object[0]), new Object[]{Integer.valueOf(seq + 1), title, value}));
            }
        }
        if (value == null && defaultValue != null)
            entry.put(key, defaultValue);
        if ("NULL".equals(entry.getString(key))) {
            entry.remove("discountrate");
        }
    }

    /**
     * Row-level version of checkF7: it fills a missing reference with {"number": defaultValue} in
     * the entry.
     */
    protected void checkEntryF7(String key, String title, JSONObject entry, int seq, boolean required, String defaultValue) {
        JSONObject value = (JSONObject) entry.get(key);
        if (required && value == null) {
            throw new KDBizException(ResManager.loadKDString("%s不能为空！", "ApAbstractImport_4", "fi-ap-formplugin", new Object[]{title}));
        }

        if (value == null && defaultValue != null) {
            value = new JSONObject();
            value.put("number", defaultValue);
            entry.put(key, value);
        }
    }

    /**
     * Same conversion as parseBigDecimal but reads from an entry row, so a missing field counts as
     * zero.
     */
    protected BigDecimal getEntryBigDecimal(JSONObject row, String key) {
        Object value = row.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    /**
     * Same conversion as parseBigDecimal, applied to a field of the current row.
     */
    protected BigDecimal getBigDecimal(String key) {
        Object value = this.data.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    /**
     * Because a missing value reads as zero and compareTo ignores scale, null, 0 and "0.00" are
     * all rejected with the same "cannot be empty" message.
     */
    protected void checkEntryNullOrZero(String key, String title, JSONObject entry, int seq) {
        BigDecimal value = this.getEntryBigDecimal(entry, key);
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录%2$s不能为空！", "ApAbstractImport_10", "fi-ap-formplugin", new Object[0]), new Object[]{Integer.valueOf(seq + 1), title}));
        }
    }

    /**
     * Missing means false. A present value must already be a Boolean, or the cast throws
     * ClassCastException, so a string such as "true" fails.
     */
    protected boolean ispresent(JSONObject row, String ispresentField) {
        boolean ispresent = false;
        if (row.get(ispresentField) != null) {
            ispresent = (Boolean) row.get(ispresentField);
        }
        return ispresent;
    }

    /**
     * Throws when neither name nor number is given, because getQFilter then returns an empty array
     * and the database lookup returns empty.
     */
    protected DynamicObject getTaxRateByNameOrNumber(String name, String number) {
        QFilter[] filters = getQFilter("bd_taxrate", name, number);
        Optional<DynamicObject> taxRateOptional = getDynamicObjectFromDb("bd_taxrate", "id,taxrate", filters);
        return taxRateOptional.orElseThrow(() -> new KDBizException(ResManager.loadKDString("税率信息未找到！", "ApAbstractImport_18", "fi-ar-formplugin", new Object[0])));
    }


    /**
     * For bd_operator the number lives in "operatornumber"; all other entities use "number". When
     * both number and name are given, they are combined with AND.
     */
    protected QFilter[] getQFilter(String entityName, String name, String number) {
        QFilter filters = null;
        String numberName = "bd_operator".equals(entityName) ? "operatornumber" : "number";
        if (!EmptyUtils.isEmpty(number)) {
            filters = new QFilter(numberName, "=", number);
        }
        if (!EmptyUtils.isEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            if (filters == null) {
                return nameFilter.toArray();
            } else {
                filters.and(nameFilter);
            }
        }
        // The empty array tells getDynamicObjectFromDb to skip the query instead of loading with
        // no conditions.
        if (filters == null) {
            return new QFilter[0];
        }
        return filters.toArray();
    }

    /**
     * Unlike getDynamicObject, this method neither reads nor fills cachedF7.
     */
    protected Optional<DynamicObject> getDynamicObjectFromDb(String entityName, String properties, QFilter[] filters) {
        if (filters.length == 0) {
            return Optional.empty();
        }
        return Optional.ofNullable(BusinessDataServiceHelper.loadSingleFromCache(entityName, properties, filters));
    }

}
