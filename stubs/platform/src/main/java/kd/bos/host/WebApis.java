// The host's open-API calls: the plug-in that a part's plugins.properties registers under the API's name
// ("api.<name>=class", an IBillWebApiPlugin) called with the request's JSON body, as the platform's open API does.
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;

public class WebApis {

    /** The API's result: success, message and data. */
    public static Map<String, Object> call(String name, JSONObject body) {
        List<IBillWebApiPlugin> plugins = Registry.create("api." + name);
        if (plugins.isEmpty()) {
            throw new IllegalArgumentException("no open API " + name);
        }
        ApiResult result = plugins.get(0).doCustomService(body == null ? new JSONObject() : body);
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("success", result.getSuccess());
        printed.put("message", result.getMessage());
        printed.put("data", Runner.print(result.getData()));
        return printed;
    }
}
