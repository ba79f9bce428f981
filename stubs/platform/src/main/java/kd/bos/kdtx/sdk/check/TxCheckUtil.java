// Stand-in for the platform's distributed-transaction check: the host runs every transaction to its end, so none is unfinished or locked.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

public class TxCheckUtil {

    public static List<String> loadUnfinishedTx(String businessType, List<String> billIds) {
        return new ArrayList<>();
    }

    public static List<String> getLocked(List<String> billIds) {
        return new ArrayList<>();
    }
}
