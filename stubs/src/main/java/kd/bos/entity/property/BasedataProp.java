// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.property;

/** A reference to a row of another entity. */
public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
