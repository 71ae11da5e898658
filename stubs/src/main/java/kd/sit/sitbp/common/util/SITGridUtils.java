// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.util;

import java.util.Map;

import kd.bos.form.IClientViewProxy;

public final class SITGridUtils {
    private SITGridUtils() {
    }

    /** Locks (or unlocks) the cells of an entry grid: field key to the row indexes. */
    public static void lockCell(IClientViewProxy proxy, String entryKey, Map<String, int[]> cells, boolean lock) {
        for (Map.Entry<String, int[]> e : cells.entrySet()) {
            for (int row : e.getValue()) {
                proxy.setCellLock(entryKey, e.getKey(), row, lock);
            }
        }
    }
}
