// Stand-in for the platform's transactions: the outermost one snapshots the host's store and restores it on rollback.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TX {

    private static final ThreadLocal<List<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayList::new);
    private static final ThreadLocal<List<CommitListener>> LISTENERS = ThreadLocal.withInitial(ArrayList::new);

    public static TXHandle required() {
        return required("required");
    }

    public static TXHandle required(String name) {
        return open(OPEN.get().isEmpty());
    }

    public static TXHandle requiresNew() {
        return requiresNew("requiresNew");
    }

    /**
     * Unlike the platform, this joins a database transaction that is already running instead of
     * starting an independent one.
     */
    public static TXHandle requiresNew(String name) {
        return open(true);
    }

    private static TXHandle open(boolean own) {
        TXHandle handle = new TXHandle(own);
        OPEN.get().add(handle);
        return handle;
    }

    public static void addCommitListener(CommitListener listener) {
        if (OPEN.get().isEmpty()) {
            listener.onEnded(false);
        } else {
            LISTENERS.get().add(listener);
        }
    }

    static void closed(TXHandle handle, boolean committed) {
        OPEN.get().remove(handle);
        if (OPEN.get().isEmpty()) {
            List<CommitListener> listeners = new ArrayList<>(LISTENERS.get());
            LISTENERS.get().clear();
            for (CommitListener listener : listeners) {
                listener.onEnded(!committed);
            }
        }
    }
}
