package kd.fi.ap.business.fin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.service.EditInBulkService;

/**
 * Bulk edit of a financial payable's detail rows ("detailentry"): the values edited for a group of
 * rows are set on each of its rows, so the screen works each row out again, and a group's edited
 * price-tax total is met exactly by its last row.
 */
public class ApEditInBulkService extends EditInBulkService {

    public ApEditInBulkService(IFormView view, String pluginName) {
        super(view, pluginName);
    }

    /** Sets the edited values on the detail rows each returned row stands for, then meets the group totals. */
    public void returnParent(DynamicObjectCollection entrys, Map<String, List<Integer>> srcEntryRowMap) {
        // The copy comes first, so every row of a group holds the edited values before its last
        // row is fitted.
        copyToSourceRows(entrys, srcEntryRowMap, "detailentry");
        // Order matters: fitting the last row before the copy would leave the copy to replace the
        // fitted amounts.
        fitLastRows(entrys, srcEntryRowMap);
    }
}
