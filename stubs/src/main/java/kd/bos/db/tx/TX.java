// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.db.tx;

/** Transactions on the store. */
public final class TX {
    private TX() {
    }

    /** Begins a transaction (an inner one rolls back to where it began). */
    public static TXHandle required() {
        return new TXHandle();
    }
}
