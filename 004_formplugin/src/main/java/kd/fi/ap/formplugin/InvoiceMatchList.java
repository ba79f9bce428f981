/*
 * Limits the list to records having an entry whose invoiceid is in the invids open parameter; with
 * no invids, no filter is added.
 */
package kd.fi.ap.formplugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class InvoiceMatchList extends AbstractListPlugin {
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object invids = this.getView().getFormShowParameter().getCustomParam("invids");
        if (invids != null) {
            e.getQFilters().add(new QFilter("entry.invoiceid", "in", invids));
        }

    }
}
