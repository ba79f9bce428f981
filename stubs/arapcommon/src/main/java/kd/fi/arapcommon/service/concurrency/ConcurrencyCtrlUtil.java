// Stand-in for the AR/AP module's concurrency control: bills taken for a kind of work (settle, verify, write-off) until the current transaction ends, in an in-memory table.
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;

public class ConcurrencyCtrlUtil {

    /** "entity#id" of each bill taken, to the thread that holds it and the work it is taken for. */
    private static final Map<String, Holder> CTRLS = new HashMap<>();

    private static final class Holder {
        final Thread thread;
        final String ctrlType;

        Holder(Thread thread, String ctrlType) {
            this.thread = thread;
            this.ctrlType = ctrlType;
        }
    }

    /**
     * Takes the bills of the entity for the work ctrlType until the current transaction ends
     * (committed or rolled back); outside a transaction they are given back at once. A bill this
     * thread already holds is taken again without harm. When another thread holds one of them,
     * none is taken and the call is refused.
     */
    public static void addCtrlInTX(String entity, String ctrlType, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Thread current = Thread.currentThread();
        List<String> taken = new ArrayList<>(ids.size());
        synchronized (CTRLS) {
            for (Long id : ids) {
                String key = entity + "#" + id;
                Holder holder = CTRLS.get(key);
                if (holder != null && holder.thread != current) {
                    taken.forEach(CTRLS::remove);
                    throw new KDBizException(ResManager.loadKDString("单据（%1$s：%2$s）正在进行%3$s，请稍后再试。",
                        "ConcurrencyCtrlUtil_0", "fi-arapcommon", entity, id, holder.ctrlType));
                }
                if (holder == null) {
                    CTRLS.put(key, new Holder(current, ctrlType));
                    taken.add(key);
                }
            }
        }
        if (!taken.isEmpty()) {
            TX.addCommitListener(rollbacked -> {
                synchronized (CTRLS) {
                    taken.forEach(CTRLS::remove);
                }
            });
        }
    }
}
