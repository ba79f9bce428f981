// Stand-in for the platform's field that a filter may name: its caption and its full name ("entry.field" for an entry's rows).
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterField {

    private final LocaleString caption;
    private final String fullFieldName;

    public FilterField(LocaleString caption, String fullFieldName) {
        this.caption = caption;
        this.fullFieldName = fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
