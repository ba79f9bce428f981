// Stand-in for the AR/AP module's setting of one quick-filter column of a list opened from a screen: the field, its caption, its choices and its default value.
package kd.fi.arapcommon.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterColumnSetting {

    private final String fieldName;
    private String caption;
    private final List<Map<String, String>> comboItems = new ArrayList<>();
    private String defaultValue;

    public FilterColumnSetting(String fieldName, String caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** Adds a choice: the text shown and the value it stands for. */
    public void addComboItem(String caption, String value) {
        Map<String, String> item = new LinkedHashMap<>(2);
        item.put("caption", caption);
        item.put("value", value);
        comboItems.add(item);
    }

    public List<Map<String, String>> getComboItems() {
        return comboItems;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
