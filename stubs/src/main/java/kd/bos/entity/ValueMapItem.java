// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo field: its value and caption. */
public class ValueMapItem implements java.io.Serializable {
    private String value;
    private LocaleString name;

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
