// Stand-in for the platform's conversion service: pushes the selected source bills to the target entity through the
// host's conversions (the registered rule and plug-ins); the target bills stay unsaved, kept in cache pages.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Conversions;
import kd.bos.host.Store;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            if (!ids.contains(row.getPrimaryKeyValue())) {
                ids.add(row.getPrimaryKeyValue());
            }
        }
        try {
            for (DynamicObject target : Conversions.push(args.getSourceEntityNumber(), args.getTargetEntityNumber(), ids,
                ConvertOpType.Push)) {
                result.cachedBills().put(String.valueOf(Store.nextId()), target);
            }
            result.setSuccess(true);
        } catch (RuntimeException e) {
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
