/*
 * Adds a "schemepk" equality filter from the opener's "schemePk" custom parameter. Without that
 * parameter, the list keeps its default filters.
 */
package kd.fi.ap.formplugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class SettleLogList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object schemePk = this.getView().getFormShowParameter().getCustomParam("schemePk");
        if (schemePk != null) {
            e.getQFilters().add(new QFilter("schemepk", "=", schemePk));
        }
    }

}
