// The host's scenario steps: each kind of step a scenario may take, run as the platform would.
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;

class Steps {

    static Map<String, Object> run(JSONObject step) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (step.containsKey("service")) {
            result.put("service", step.getString("service"));
            Object service = service(step.getString("service"));
            result.put("result", Runner.print(Runner.invoke(service, step.getString("method"), step.getJSONArray("args"))));
        } else if (step.containsKey("stored")) {
            result.put("stored", step.getString("stored"));
            result.put("result", Runner.print(Store.all(step.getString("stored"))));
        } else {
            throw new IllegalArgumentException("unknown step: " + step);
        }
        return result;
    }

    /** A micro-service by its name, through the project's ServiceFactory as the platform's dispatch reaches it. */
    static Object service(String name) {
        try {
            return TypesContainer.getOrRegister("kd.fi.ap.servicehelper.ServiceFactory")
                .getMethod("getService", String.class).invoke(null, name);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
