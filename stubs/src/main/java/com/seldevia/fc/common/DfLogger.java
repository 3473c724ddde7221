// Stand-in for the repository client library and server (not the real library).
package com.seldevia.fc.common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging over java.util.logging. The logger of a source is named after its class (or after the
 * class itself when the source is a Class). Levels: debug = FINE, info = INFO, warn = WARNING,
 * error and fatal = SEVERE.
 */
public final class DfLogger {
    private DfLogger() {
    }

    /** The logger of the source (an object or a Class). */
    public static Log getLogger(Object source) {
        return new Log(Logger.getLogger(nameOf(source)));
    }

    public static boolean isDebugEnabled(Object source) {
        return getLogger(source).isDebugEnabled();
    }

    /** Logs at debug level; the message is a MessageFormat pattern when params is not null. */
    public static void debug(Object source, String message, String[] params, Throwable t) {
        getLogger(source).log(Level.FINE, DfException.format(message, params), t);
    }

    /** Logs at warn level; the message is a MessageFormat pattern when params is not null. */
    public static void warn(Object source, String message, String[] params, Throwable t) {
        getLogger(source).log(Level.WARNING, DfException.format(message, params), t);
    }

    private static String nameOf(Object source) {
        if (source == null) {
            return "";
        }
        return source instanceof Class ? ((Class<?>) source).getName() : source.getClass().getName();
    }

    /** The logger of one source. */
    public static final class Log {
        private final Logger m_logger;

        Log(Logger logger) {
            m_logger = logger;
        }

        public boolean isInfoEnabled() {
            return m_logger.isLoggable(Level.INFO);
        }

        public boolean isDebugEnabled() {
            return m_logger.isLoggable(Level.FINE);
        }

        public void info(String msg) {
            log(Level.INFO, msg, null);
        }

        public void info(String msg, Throwable t) {
            log(Level.INFO, msg, t);
        }

        public void debug(String msg) {
            log(Level.FINE, msg, null);
        }

        public void debug(String msg, Throwable t) {
            log(Level.FINE, msg, t);
        }

        public void warn(String msg) {
            log(Level.WARNING, msg, null);
        }

        public void warn(String msg, Throwable t) {
            log(Level.WARNING, msg, t);
        }

        public void error(String msg, Throwable t) {
            log(Level.SEVERE, msg, t);
        }

        public void fatal(String msg) {
            log(Level.SEVERE, msg, null);
        }

        public void fatal(String msg, Throwable t) {
            log(Level.SEVERE, msg, t);
        }

        void log(Level level, String msg, Throwable t) {
            m_logger.logp(level, m_logger.getName(), null, msg, t);
        }
    }
}
