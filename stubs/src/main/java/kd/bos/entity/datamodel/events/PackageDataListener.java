// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.entity.datamodel.events;

/** Hears each row of a grid as it is sent to the client. */
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
