// Stand-in for the AR/AP module's mutual-exclusion locks on bills: an in-memory table of the bills locked by an operation.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class MutexLockHelper {

    /** "entity#pk" of each locked bill, to the operation that holds it. */
    private static final Map<String, String> LOCKS = new HashMap<>();

    private static String key(String entity, Object pk) {
        return entity + "#" + pk;
    }

    /**
     * Locks every given bill for the operation, all or none: when one of them is already locked
     * (by any operation) nothing stays locked and the given message is thrown.
     */
    public static synchronized void requireMutex(String entity, Collection<?> pks, String operationKey,
                                                 String errorMessage) {
        List<String> taken = new ArrayList<>(pks.size());
        for (Object pk : pks) {
            String key = key(entity, pk);
            if (LOCKS.containsKey(key)) {
                taken.forEach(LOCKS::remove);
                throw new KDBizException(errorMessage);
            }
            LOCKS.put(key, operationKey);
            taken.add(key);
        }
    }

    /** Unlocks the given bills that this operation holds; locks of other operations stay. */
    public static synchronized void batchRelease(String entity, Collection<?> pks, String operationKey) {
        for (Object pk : pks) {
            LOCKS.remove(key(entity, pk), operationKey);
        }
    }
}
