package kd.fi.ap.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.fi.ap.business.pojo.FilterColumnSetting;

/**
 * Reads the quick-filter columns a list is opened with from its "commonfiltercolumns" custom
 * parameter: a list of maps with the keys "fieldName", "caption", "filterType" (a
 * FilterColumnSetting.FilterType name, "CommonFilterColumn" when absent), "isAppend",
 * "defaultValues" (a list, or one value), "comboItemNames" and "comboItemValus" (lists paired by
 * index).
 */
public class FilterColumnHelper {

    /** One setting per map, in order; maps without a field name are skipped. */
    public static List<FilterColumnSetting> fromMap(List<Map<String, Object>> maps) {
        // A null list, or a null map inside it, throws.
        List<FilterColumnSetting> settings = new ArrayList<>(maps.size());
        for (Map<String, Object> map : maps) {
            Object fieldName = map.get("fieldName");
            if (fieldName == null || fieldName.toString().isEmpty()) {
                continue;
            }
            FilterColumnSetting setting = new FilterColumnSetting();
            setting.setFieldName(fieldName.toString());
            Object caption = map.get("caption");
            // The caption falls back to the field name.
            setting.setCaption(caption == null ? fieldName.toString() : caption.toString());
            Object filterType = map.get("filterType");
            if (filterType != null && !filterType.toString().isEmpty()) {
                // valueOf needs the exact constant name and throws IllegalArgumentException for
                // any other text.
                setting.setFilterType(FilterColumnSetting.FilterType.valueOf(filterType.toString()));
            }
            Object append = map.get("isAppend");
            // Only Boolean true, or the text "true" in any case, gives true; absent gives false.
            setting.setAppend(append instanceof Boolean ? (Boolean) append : Boolean.parseBoolean(String.valueOf(append)));
            Object defaults = map.get("defaultValues");
            // A single value, a string included, becomes one default.
            if (defaults instanceof Collection) {
                setting.getDefaultValues().addAll((Collection<?>) defaults);
            } else if (defaults != null) {
                setting.getDefaultValues().add(defaults);
            }
            // Names and values are filled separately, so they pair up only when the map gives
            // lists of equal length.
            addTexts(setting.getComboItemNames(), map.get("comboItemNames"));
            addTexts(setting.getComboItemValus(), map.get("comboItemValus"));
            settings.add(setting);
        }
        return settings;
    }

    private static void addTexts(List<String> texts, Object values) {
        // A value that is not a collection adds nothing; null items stay null.
        if (values instanceof Collection) {
            for (Object value : (Collection<?>) values) {
                texts.add(value == null ? null : value.toString());
            }
        }
    }
}
