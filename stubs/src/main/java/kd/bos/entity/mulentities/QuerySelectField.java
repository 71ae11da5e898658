// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.mulentities;

/** A field a query can select: its property path (alias) and the name shown for it. */
public class QuerySelectField {
    private String alias;
    private String displayName;

    public QuerySelectField() {
    }

    public QuerySelectField(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
