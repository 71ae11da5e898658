// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.db;

import kd.bos.host.Store;

/** Ids for new rows, from the store's counter. */
public final class DB {
    private DB() {
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
