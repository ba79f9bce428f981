// Stand-in for the platform's call of another application's service: runs the class registered as
// "biz.<cloud>.<app>.<service>" in a plugins.properties, or fails when no such service is there.
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.KDBizException;
import kd.bos.host.Registry;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        List<String> classes = Registry.classes("biz." + cloud + "." + app + "." + service);
        if (classes.isEmpty()) {
            throw new KDBizException(String.format("service %s.%s.%s is not available", cloud, app, service));
        }
        Object target = TypesContainer.createInstance(classes.get(0));
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == params.length) {
                try {
                    return candidate.invoke(target, params);
                } catch (ReflectiveOperationException e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                }
            }
        }
        throw new KDBizException(String.format("service %s has no method %s", service, method));
    }
}
