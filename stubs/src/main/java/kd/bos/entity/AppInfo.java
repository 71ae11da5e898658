// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity;

/** An app's id and number. */
public class AppInfo {
    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }
}
