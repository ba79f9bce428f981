// Stand-in for the AR/AP module's operation helper: turns a failed operation result into an exception.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {

    /**
     * Does nothing when the operation succeeded. Otherwise throws with the result's messages, one
     * per line, or with its overall message when it holds none.
     */
    public static void assertResult(OperationResult result) {
        if (result == null || result.isSuccess()) {
            return;
        }
        List<String> messages = new ArrayList<>();
        for (OperateInfo info : result.getAllErrorInfo()) {
            if (info.getMessage() != null && !info.getMessage().isEmpty()) {
                messages.add(info.getMessage());
            }
        }
        if (messages.isEmpty() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        throw new KDBizException(String.join("\n", messages));
    }
}
