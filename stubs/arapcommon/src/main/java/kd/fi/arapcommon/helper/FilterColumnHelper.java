// Stand-in for the AR/AP module's quick-filter columns handed to a list: a column made from a filter ("field = value") and the columns as the list's custom parameter.
package kd.fi.arapcommon.helper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.vo.FilterColumnSetting;

public class FilterColumnHelper {

    /**
     * The column of the filter's field, captioned with the field's name, defaulting to the
     * filter's value (the first one of an "in" filter); null for a filter without a field or value.
     */
    public static FilterColumnSetting createCommonFilterSetting(QFilter filter, String entityKey) {
        if (filter == null || filter.getProperty() == null || filter.getValue() == null) {
            return null;
        }
        Object value = filter.getValue();
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            value = values.isEmpty() ? null : values.iterator().next();
        } else if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            value = values.length == 0 ? null : values[0];
        }
        if (value == null) {
            return null;
        }
        FilterColumnSetting setting = new FilterColumnSetting(filter.getProperty(), filter.getProperty());
        setting.setDefaultValue(String.valueOf(value));
        return setting;
    }

    /** The columns by field: caption, default value and choices of each. */
    public static Map<String, Object> toMap(List<FilterColumnSetting> settings) {
        Map<String, Object> columns = new LinkedHashMap<>(settings.size());
        for (FilterColumnSetting setting : settings) {
            Map<String, Object> column = new LinkedHashMap<>(4);
            column.put("caption", setting.getCaption());
            column.put("defaultValue", setting.getDefaultValue());
            column.put("comboItems", setting.getComboItems());
            columns.put(setting.getFieldName(), column);
        }
        return columns;
    }
}
