// Stand-in for the platform's column of a list's filter panel: its key, the field it filters and the default values the list filters on at first.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {

    private String key;
    private String fieldName;
    protected List<Object> defaultValues = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String defaultValue) {
        defaultValues = new ArrayList<>();
        defaultValues.add(defaultValue);
    }
}
