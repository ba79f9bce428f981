package kd.fi.ap.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * One quick-filter column a list is opened with: its field, caption and kind, whether an existing
 * column of the field is reused, its default values and its combo items (names and values paired
 * by index).
 */
public class FilterColumnSetting {

    /** The kind of filter column to create. */
    public enum FilterType {
        CommonFilterColumn,
        DateFilterColumn
    }

    private String fieldName;
    private String caption;
    /**
     * A new setting is an ordinary filter column unless the kind is set.
     */
    private FilterType filterType = FilterType.CommonFilterColumn;
    private boolean append;
    /**
     * These lists are final and returned live with no setters, so callers fill them in place
     * through the getters.
     */
    private final List<Object> defaultValues = new ArrayList<>();
    private final List<String> comboItemNames = new ArrayList<>();
    /**
     * Paired by index with comboItemNames: item i shows name i and stores value i. Keep both lists
     * the same length and order.
     */
    private final List<String> comboItemValus = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    /** Whether a preset column on the same field is reused instead of a new one. */
    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public List<String> getComboItemNames() {
        return comboItemNames;
    }

    public List<String> getComboItemValus() {
        return comboItemValus;
    }
}
