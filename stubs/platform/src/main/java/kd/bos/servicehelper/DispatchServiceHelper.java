// Stand-in for the platform's call of an application's service: the class registered as
// "biz.<cloud>.<app>.<service>" in a plugins.properties, or the AP application's ServiceFactory.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.host.Registry;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        Object target = Registry.bizService(cloud, app, service);
        if (target == null) {
            throw new KDBizException(String.format("service %s.%s.%s is not available", cloud, app, service));
        }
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
