// Stand-in for the AR/AP module's bean factory: creates the bean of a class by its public no-argument constructor, shared or per call as its @Service scope says.
package kd.fi.arapcommon.dev;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.fi.arapcommon.dev.beanfactory.Scope;
import kd.fi.arapcommon.dev.beanfactory.Service;

public class BeanFactory {

    private static final Map<Class<?>, Object> SINGLETONS = new ConcurrentHashMap<>();

    /**
     * The bean of the class: a new one on every call for @Service(scope = Prototype), otherwise
     * one bean shared by every caller. A class that cannot be created gives a KDException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBean(Class<T> type) {
        Service service = type.getAnnotation(Service.class);
        if (service != null && service.scope() == Scope.Prototype) {
            return create(type);
        }
        return (T) SINGLETONS.computeIfAbsent(type, BeanFactory::create);
    }

    private static <T> T create(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new KDException(e, new ErrorCode("BeanFactory", "cannot create bean " + type.getName() + ": " + e));
        }
    }
}
