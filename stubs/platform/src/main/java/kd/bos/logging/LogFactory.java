// Stand-in for the platform's log factory: writes to standard error through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void info(String message, Object... args) {
                logger.info(format(message, args));
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void warn(String message, Object... args) {
                logger.warning(format(message, args));
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(String message, Throwable error) {
                logger.log(Level.SEVERE, message, error);
            }

            public void error(Throwable error) {
                logger.log(Level.SEVERE, String.valueOf(error), error);
            }

            public void error(String message, Object... args) {
                logger.severe(format(message, args));
            }

            public void debug(String message) {
                logger.fine(message);
            }

            public void debug(String message, Object... args) {
                logger.fine(format(message, args));
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }

    private static String format(String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        return text.append(message.substring(from)).toString();
    }
}
