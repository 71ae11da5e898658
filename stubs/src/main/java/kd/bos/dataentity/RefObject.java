// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
