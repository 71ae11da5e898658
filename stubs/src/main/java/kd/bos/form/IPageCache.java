// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
