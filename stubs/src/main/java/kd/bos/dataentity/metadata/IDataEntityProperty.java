// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    /** The caption of the property; a field has one, other properties none. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }

    /** The index of the property in its type. */
    default int getOrdinal() {
        return getParent() == null ? -1 : getParent().getProperties().indexOf(this);
    }
}
