// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

/** The metadata of an entity: its number and type. */
public class EntityMetadata {
    private final String key;
    private final MainEntityType entityType;

    public EntityMetadata(String key, MainEntityType entityType) {
        this.key = key;
        this.entityType = entityType;
    }
}
