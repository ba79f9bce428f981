// Stand-in for the AR/AP module's bean scopes: whether BeanFactory hands out one shared bean or a new one per call.
package kd.fi.arapcommon.dev.beanfactory;

public enum Scope {
    /** One bean of the class, shared by every caller. */
    Singleton,
    /** A new bean on every call. */
    Prototype
}
