// Stand-in of the SDK (kd.sdk), not the real thing.
package kd.sdk.kingscript.util;

/** A pair of a key and a value. */
public class Tuple<K, V> {
    private final K key;
    private final V value;

    public Tuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
