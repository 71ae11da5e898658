// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/** A multilingual text: locale to text; the current locale is zh_CN. */
public class LocaleString extends HashMap<String, String> {
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    public String getLocaleValue() {
        String v = get(CURRENT);
        return v != null ? v : values().stream().findFirst().orElse(null);
    }

    public void setItem(String locale, String value) {
        put(locale, value);
    }

    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
