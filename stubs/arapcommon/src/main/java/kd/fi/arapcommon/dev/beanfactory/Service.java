// Stand-in for the AR/AP module's mark of a class that BeanFactory creates, with its scope.
package kd.fi.arapcommon.dev.beanfactory;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {

    Scope scope() default Scope.Singleton;
}
