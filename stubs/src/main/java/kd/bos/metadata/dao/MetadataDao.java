// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.metadata.dao;

import kd.bos.host.Layouts;
import kd.bos.metadata.entity.EntityMetadata;

/** Reads metadata; here an entity's id is its number and its metadata comes from its layout. */
public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(id, Layouts.type(id));
    }
}
