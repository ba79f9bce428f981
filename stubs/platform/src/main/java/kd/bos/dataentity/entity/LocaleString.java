// Stand-in for the platform's multi-language text: one text for the current language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The text of a map of texts by language. */
    public static LocaleString fromMap(java.util.Map<String, String> texts) {
        LocaleString text = new LocaleString();
        text.putAll(texts);
        if (text.getLocaleValue() == null && !texts.isEmpty()) {
            text.setLocaleValue(texts.values().iterator().next());
        }
        return text;
    }

    public String getLocaleValue() {
        // Always zh_CN here; the platform reads the current language.
        return get("zh_CN");
    }

    public void setLocaleValue(String value) {
        put("zh_CN", value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
