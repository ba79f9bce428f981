/*
 * Bill plugin for a settlement log. A hyperlink click on an "entryentity" row with a positive
 * settle record count opens the AP settle record list in a new main tab, filtered to the records
 * tied to that log row. On close, the model and every entry row are marked unchanged.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleLogEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                int rowIndex = evt.getRowIndex();
                DynamicObject entryRow = SettleLogEdit.this.getModel().getEntryRowEntity("entryentity", rowIndex);
                int count = entryRow.getInt("settlerecordcount");
                // Rows with a zero or negative count open nothing.
                if (count > 0) {
                    ListShowParameter listShowParameter = new ListShowParameter();

                    listShowParameter.setBillFormId("ap_settlerecord");
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    ListFilterParameter filterParam = new ListFilterParameter();

                    // Records are matched by this log entry's primary key and the row's
                    // organization id.
                    QFilter qFilter = new QFilter("settlelogentryid", "=", entryRow.getPkValue());
                    qFilter.and("org", "=", entryRow.get("org.id"));

                    DataSet settleRrecords = QueryServiceHelper.queryDataSet("querysettlerecordid",
                            "ap_settlerecord", "id", new QFilter[] { qFilter }, "");
                    // The ids are collected first and then applied as an "in" filter on id. The
                    // finally block closes the DataSet even if reading a row fails.
                    Set<Long> recordIds = new HashSet<Long>(64);
                    try {
                        for (Row record : settleRrecords) {
                            recordIds.add(record.getLong("id"));
                        }
                    } finally {
                        settleRrecords.close();
                    }
                    // An empty id set still opens the list, only with this filter applied.
                    filterParam.setFilter(new QFilter("id", "in", recordIds));
                    listShowParameter.setCustomParam("checkKey", Boolean.TRUE);
                    listShowParameter.setListFilterParameter(filterParam);

                    SettleLogEdit.this.getView().showForm(listShowParameter);
                }
            }
        });
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The model's data-changed flag and each entry row's business-changed state are both
        // cleared before closing.
        this.getModel().setDataChanged(false);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            entry.getDataEntityState().setBizChanged(false);
        }
    }
}
