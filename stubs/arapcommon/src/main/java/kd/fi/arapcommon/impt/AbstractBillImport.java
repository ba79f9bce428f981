// Stand-in for the AR/AP module's base of the import helpers of its bill screens: the bill's model, view and page cache, the org's initial settings, and the shared field handling of import data.
package kd.fi.arapcommon.impt;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.arapcommon.helper.InitHelper;

public abstract class AbstractBillImport {

    protected IDataModel model;
    protected IFormView view;
    protected IPageCache pageCache;
    protected InitHelper init;
    /** The orgs' initial settings (InitHelper) by org id, kept for the helper's life. */
    protected Map<Long, Object> initMap = new HashMap<>();

    /** Notes in the page cache ("isWebApi") whether the import came through the open API (option "isWebApi"). */
    public void initImportData(InitImportDataEventArgs e) {
        if (pageCache != null) {
            pageCache.put("isWebApi", String.valueOf(Boolean.parseBoolean(String.valueOf(e.getOption().get("isWebApi")))));
        }
    }

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    /** Drops fields whose values may not come from the import. */
    protected void removeNoAssignField(Map<String, Object> data, List<String> fields) {
        for (String field : fields) {
            data.remove(field);
        }
    }

    protected void removeNoAssignField(Map<String, Object> data, String[] fields) {
        for (String field : fields) {
            data.remove(field);
        }
    }

    /** A row's number; null when the row has none (missing or blank). */
    protected BigDecimal getEntryBigDecimal(Map<String, Object> row, String key) {
        Object value = row.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
