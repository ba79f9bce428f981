// The host's scenario steps: each kind of step a scenario may take, run as the platform would.
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class Steps {

    /** The AR/AP module's factory of the payable application's services, as its callers reach them. */
    private static final String API_FACTORY = "kd.fi.arapcommon.factory.ArApServiceAPIFactory";

    static Map<String, Object> run(JSONObject step) {
        Runner.VIEWS.get().clear();
        Map<String, Object> result = steps(step);
        if (!Runner.VIEWS.get().isEmpty()) {
            result.put("views", Runner.print(Runner.VIEWS.get()));
        }
        return result;
    }

    private static Map<String, Object> steps(JSONObject step) {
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
        } else if (step.containsKey("factory")) {
            result.put("factory", step.getString("factory"));
            Object service = Runner.invoke(TypesContainer.getOrRegister(API_FACTORY), "getService",
                new JSONArray(java.util.List.of(step.getString("factory"))));
            result.put("result", Runner.print(Runner.invoke(service, step.getString("method"), step.getJSONArray("args"))));
        } else if (step.containsKey("new")) {
            result.put("new", step.getString("new"));
            Object created = Runner.create(step.getString("new"), step.getJSONArray("with"));
            result.put("result", Runner.print(Runner.invoke(created, step.getString("method"), step.getJSONArray("args"))));
        } else if (step.containsKey("operate")) {
            String entity = step.getString("entity");
            result.put("operate", step.getString("operate"));
            OperateOption option = OperateOption.create();
            JSONObject variables = step.getJSONObject("option");
            if (variables != null) {
                variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
            }
            Object[] ids = step.getJSONArray("ids").stream().map(Runner::plain).toArray();
            result.put("result", Runner.print(OperationServiceHelper.executeOperate(step.getString("operate"), entity,
                ids, option)));
            result.put("stored", Runner.print(Operations.load(entity, ids)));
        } else if (step.containsKey("push")) {
            result.putAll(Conversions.step(step));
        } else if (step.containsKey("check")) {
            result.put("check", step.getString("check"));
            result.put("result", DataChecks.run(step.getString("check"), step.getJSONObject("params")));
        } else if (step.containsKey("import")) {
            result.put("import", step.getString("import"));
            JSONObject option = step.getJSONObject("option");
            result.put("result", Imports.run(step.getString("import"), step.getJSONArray("rows"),
                option != null ? option : JSONObject.parseObject("{\"importtype\": \"new\"}")));
        } else if (step.containsKey("api")) {
            result.put("api", step.getString("api"));
            result.put("result", WebApis.call(step.getString("api"), step.getJSONObject("body")));
        } else if (step.containsKey("screen")) {
            result.putAll(ScreenHost.step(step));
        } else if (step.containsKey("list")) {
            result.putAll(ListHost.step(step));
        } else if (step.containsKey("stored")) {
            result.put("stored", step.getString("stored"));
            result.put("result", Runner.print(Store.all(step.getString("stored"))));
        } else {
            throw new IllegalArgumentException("unknown step: " + step);
        }
        return result;
    }
}
