// Stand-in for the platform's transaction handle: marks a rollback, ends the transaction (store and database) on close.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;

    private final boolean database;

    TXHandle(boolean own) {
        this.snapshot = own ? Store.snapshot() : null;
        this.database = own && kd.bos.db.DB.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void close() {
        if (rollback && snapshot != null) {
            Store.restore(snapshot);
        }
        if (database) {
            kd.bos.db.DB.end(!rollback);
        }
        TX.closed(this, !rollback);
    }
}
