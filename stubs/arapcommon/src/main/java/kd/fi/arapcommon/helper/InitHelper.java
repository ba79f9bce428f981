// Stand-in for the AR/AP module's view of an org's initial settings: the org's record of the init entity ("ap_init" or "ar_init") in the host's store, with its current date from the close-account record ("ap_closeaccount" / "ar_closeaccount").
package kd.fi.arapcommon.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class InitHelper {

    private final DynamicObject init;
    private final long orgId;
    private final String initEntity;

    /** Loads the org's init record; an org without one gives null settings. */
    public InitHelper(long orgId, String initEntity) {
        this.orgId = orgId;
        this.initEntity = initEntity;
        this.init = BusinessDataServiceHelper.loadSingle(initEntity,
            "org,standardcurrency,exratetable,startdate,isfinishinit,curperiod",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /** The id of the org's init record; null when the org has none. */
    public Long getInitId() {
        return init == null ? null : init.getLong("id");
    }

    /** Whether the org has finished its initialisation ("isfinishinit"). */
    public boolean isFinishInit() {
        return init != null && init.getBoolean("isfinishinit");
    }

    /** The day the org started the application ("startdate"). */
    public Date getStartDate() {
        return init == null ? null : init.getDate("startdate");
    }

    /** The id of the org's current period ("curperiod", a "bd_period"); null when not set. */
    public Long getCurperiodId() {
        DynamicObject period = init == null ? null : init.getDynamicObject("curperiod");
        return period == null ? null : period.getLong("id");
    }

    /**
     * The org's current date: the "currentdate" of its close-account record ("ap_closeaccount" for
     * "ap_init", "ar_closeaccount" for "ar_init"); null when it has none.
     */
    public Date getCurrentDate() {
        DynamicObject close = QueryServiceHelper.queryOne(initEntity.replace("_init", "_closeaccount"), "currentdate",
            new QFilter[] {new QFilter("org", "=", orgId)});
        return close == null ? null : close.getDate("currentdate");
    }

    /** The org's base currency. */
    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    /** The org's init record itself; null when the org has none. */
    public DynamicObject getInit() {
        return init;
    }

    /** The exchange rate table the org converts with. */
    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    /** Whether the org's initial settings are made: it has an init record with a start date. */
    public boolean isFinishSetting() {
        return init != null && init.getDate("startdate") != null;
    }
}
