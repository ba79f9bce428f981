// Stand-in for the platform's common filter column of a list: caption, drop-down items, whether a value is required, and the default values the list filters on at first.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private LocaleString caption;
    private final List<ComboItem> comboItems = new ArrayList<>();
    private boolean mustInput;
    private boolean custom;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : new ArrayList<>(defaultValues);
    }
}
