// Stand-in for the platform's search of a list's filter panel: its values ("customfilter": one map per common column with "FieldName" and "Value" lists; "schemefilter": the scheme's rows).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> filterValues;

    public SearchClickEvent(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
