// Stand-in for the AR/AP module's mark of a service method whose calls are logged.
package kd.fi.arapcommon.service.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method for call logging. The host weaves no logging around methods, so the mark
 * only documents the method; the call itself runs unchanged.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServiceInvokeLog {
}
