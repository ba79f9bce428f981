// Stand-in for the platform's result of a push: whether it succeeded, its message, the target bills it saved (by id) and
// those it built and keeps unsaved in cache pages for the user to see.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {

    private boolean success;
    private String message;
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final Map<String, DynamicObject> cachedBills = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<String> getCachePageIds() {
        return new ArrayList<>(cachedBills.keySet());
    }

    /** The unsaved target bills by their cache page id. */
    public Map<String, DynamicObject> cachedBills() {
        return cachedBills;
    }
}
