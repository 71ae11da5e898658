// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity;

/** The type of a form's main entity, read from its layout. */
public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The main org field of the entity: "mainOrg" of its layout, or null. */
    public String getMainOrg() {
        return kd.bos.host.Layouts.get(getName()).getJson().getString("mainOrg");
    }

    /** The header fields by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        getProperties().forEach(p -> fields.put(p.getName(), p));
        return fields;
    }

    /** The "name" of the entity's layout. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(kd.bos.host.Layouts.get(getName()).getJson().getString("name"));
    }

    /** The main type and the row type of each entry, by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                all.put(p.getName(), ((kd.bos.entity.property.EntryProp) p).getItemType());
            }
        }
        return all;
    }

    /** A copy whose entries have row types of their own, so properties added to the copy stay there. */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.EntryProp) {
                kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) p;
                kd.bos.entity.property.EntryProp entryCopy = new kd.bos.entity.property.EntryProp();
                entryCopy.setName(entry.getName());
                EntryType rows = new EntryType(entry.getItemType().getName());
                rows.getProperties().addAll(entry.getItemType().getProperties());
                entryCopy.setItemType(rows);
                copy.addProperty(entryCopy);
            } else {
                copy.getProperties().add(p);
            }
        }
        return copy;
    }
}
