// Stand-in for the AR/AP module's saved filter schemes of a screen: plain "arap_filterscheme" objects in the host's store (formid, user, isdefault, schemevalue: a JSON object of field values).
package kd.fi.arapcommon.filterscheme;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FilterSchemeHelper {

    private final String formId;

    public FilterSchemeHelper(String formId) {
        this.formId = formId;
    }

    /**
     * The current user's default scheme of the form (formid, isdefault, schemevalue); null when
     * the user has none.
     */
    public DynamicObject getDefaultSchemeStr() {
        return QueryServiceHelper.queryOne("arap_filterscheme", "id,formid,isdefault,schemevalue",
            new QFilter[] {new QFilter("formid", "=", formId), new QFilter("isdefault", "=", Boolean.TRUE),
                new QFilter("user", "=", RequestContext.get().getCurrUserId())});
    }
}
