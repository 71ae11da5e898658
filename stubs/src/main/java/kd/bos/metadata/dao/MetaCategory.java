// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
