// Stand-in for the AR/AP module's view of an org's initial settings: the org's record of the init entity ("ap_init" or "ar_init") in the host's store.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitHelper {

    private final DynamicObject init;

    /** Loads the org's init record; an org without one gives null settings. */
    public InitHelper(long orgId, String initEntity) {
        this.init = BusinessDataServiceHelper.loadSingle(initEntity, "org,standardcurrency,exratetable",
            new QFilter[] {new QFilter("org", "=", orgId)});
    }

    /** The org's base currency. */
    public DynamicObject getStandardCurrency() {
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    /** The exchange rate table the org converts with. */
    public DynamicObject getExrateTable() {
        return init == null ? null : init.getDynamicObject("exratetable");
    }
}
