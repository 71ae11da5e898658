// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.dataentity;

/** Classes by name, and new instances of them. */
public final class TypesContainer {
    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " cannot be created", e);
        }
    }
}
