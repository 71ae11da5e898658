// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.db.tx;

import kd.bos.host.Store;

/** A transaction: on close, what the store took since it began is kept, or dropped when marked for rollback. */
public class TXHandle implements AutoCloseable {
    private final Object begin = Store.snapshot();
    private boolean rollback;

    public void commit() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(begin);
        }
    }
}
