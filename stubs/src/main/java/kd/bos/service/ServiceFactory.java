// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.service;

/** Hands out a new instance of a service class. */
public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return kd.bos.dataentity.TypesContainer.createInstance(type);
    }
}
