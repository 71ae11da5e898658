// Stand-in of the sister module (kd.sit.sitbp), not the real thing.
package kd.sit.sitbp.common.model;

/** Who holds the lock of an operation on a record. */
public class MutexLockInfo {
    private final long userId;

    public MutexLockInfo(long userId) {
        this.userId = userId;
    }
}
