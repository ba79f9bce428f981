// Stand-in for the AR/AP module's import of bills sent through the open API: the body's "data" (one bill or a list) taken in through the platform's import of the entity (the host's import, kd.bos.host.Imports, with the entity's registered import plug-ins; option "importtype" from the body, new by default, and "isWebApi").
package kd.fi.arapcommon.openapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.host.Imports;

public class CustomImportApiService {

    /** Imports the bills; throws with the import log's failure messages when any bill was refused. */
    @SuppressWarnings("unchecked")
    public void customImport(String entityName, Map<String, Object> params) {
        Object data = params.get("data");
        if (data == null) {
            throw new KDBizException(ResManager.loadKDString("请求参数data不能为空。", "CustomImportApiService_0",
                "fi-arapcommon"));
        }
        List<Object> bills = data instanceof List ? (List<Object>) data : List.of(data);
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("importtype", params.get("importtype") == null ? "new" : params.get("importtype"));
        option.put("isWebApi", "true");
        Map<String, Object> result = Imports.run(entityName, bills, option);
        List<String> failures = new ArrayList<>();
        for (Object line : (List<Object>) result.get("log")) {
            Map<String, Object> log = (Map<String, Object>) line;
            if (Boolean.TRUE.equals(log.get("failed"))) {
                failures.add(log.get("message").toString());
            }
        }
        if (!failures.isEmpty()) {
            throw new KDBizException(String.join("; ", failures));
        }
    }
}
