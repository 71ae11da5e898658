// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity;

import kd.bos.host.Layouts;

/** Entity types, from the layouts. */
public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entity) {
        return Layouts.type(entity);
    }
}
