// Stand-in for the platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Object... args);

    void warn(String message);

    void warn(String message, Object... args);

    void error(String message);

    void error(String message, Throwable error);

    void error(Throwable error);

    void error(String message, Object... args);

    void debug(String message);

    void debug(String message, Object... args);

    boolean isInfoEnabled();

    boolean isDebugEnabled();
}
