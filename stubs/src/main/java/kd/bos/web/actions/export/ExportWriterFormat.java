// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.web.actions.export;

/** One column of an export or import template: the field key and its caption. */
public class ExportWriterFormat {
    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
