// The host's scenario steps: each kind of step a scenario may take, run as the platform would.
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

class Steps {

    static Map<String, Object> run(JSONObject step) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (step.containsKey("service")) {
            result.put("service", step.getString("service"));
            Object service = Registry.apService(step.getString("service"));
            result.put("result", Runner.print(Runner.invoke(service, step.getString("method"), step.getJSONArray("args"))));
        } else if (step.containsKey("dispatch")) {
            String[] name = step.getString("dispatch").split("\\.", 3);
            result.put("dispatch", step.getString("dispatch"));
            Object service = Registry.bizService(name[0], name[1], name[2]);
            if (service == null) {
                throw new IllegalArgumentException("no service " + step.getString("dispatch"));
            }
            result.put("result", Runner.print(Runner.invoke(service, step.getString("method"), step.getJSONArray("args"))));
        } else if (step.containsKey("stored")) {
            result.put("stored", step.getString("stored"));
            result.put("result", Runner.print(Store.all(step.getString("stored"))));
        } else {
            throw new IllegalArgumentException("unknown step: " + step);
        }
        return result;
    }
}
