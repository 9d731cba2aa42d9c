/*
 * Wraps a log4j Logger in two calling styles. One style is plain methods that take an Object
 * message. The other is six public fields, one RestoLoggerForLevel per level, all built in the
 * constructor over the same Logger. Each getLogger call creates a new wrapper around the Logger
 * that log4j returns for the class or name. Every call passes FQCN to logger.log, so location info
 * points at the caller and not at this wrapper.
 */
package resto.utils.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Обёртка над логгером log4j: методы в стиле log4j и поля по уровням
 * ({@code LOG.debug.format(...)}).
 */
public class RestoLogger {
    /**
     * log4j skips stack frames up to this class name when it computes an event's location (class,
     * method, line). The first frame outside the wrapper becomes the reported source.
     */
    private static final String FQCN = RestoLogger.class.getName();

    private final Logger logger;

    public final RestoLoggerForLevel trace;
    public final RestoLoggerForLevel debug;
    public final RestoLoggerForLevel info;
    public final RestoLoggerForLevel warn;
    public final RestoLoggerForLevel error;
    public final RestoLoggerForLevel fatal;

    /**
     * Private, so instances come only from the getLogger factories.
     */
    private RestoLogger(Logger logger) {
        this.logger = logger;
        trace = new RestoLoggerForLevel(logger, Level.TRACE);
        debug = new RestoLoggerForLevel(logger, Level.DEBUG);
        info = new RestoLoggerForLevel(logger, Level.INFO);
        warn = new RestoLoggerForLevel(logger, Level.WARN);
        error = new RestoLoggerForLevel(logger, Level.ERROR);
        fatal = new RestoLoggerForLevel(logger, Level.FATAL);
    }

    /** Логгер вызывающего класса. */
    public static RestoLogger getLogger() {
        // RETAIN_CLASS_REFERENCE is required for getCallerClass, which returns the class that
        // invoked this method. A static initializer such as LOG = RestoLogger.getLogger()
        // therefore gets a logger named after the declaring class.
        return getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }

    public static RestoLogger getLogger(Class<?> clazz) {
        return new RestoLogger(Logger.getLogger(clazz));
    }

    public static RestoLogger getLogger(String name) {
        return new RestoLogger(Logger.getLogger(name));
    }

    /**
     * Callers can use these checks to skip building a costly message. The format methods on the
     * level fields run the same check themselves.
     */
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isEnabledFor(Priority level) {
        return logger.isEnabledFor(level);
    }

    /**
     * The Priority is passed through as is, so any log4j Level works. The message Object is
     * rendered by log4j only if the level is enabled.
     */
    public void log(Priority level, Object message) {
        logger.log(FQCN, level, message, null);
    }

    public void log(Priority level, Object message, Throwable t) {
        logger.log(FQCN, level, message, t);
    }

    public void trace(Object message) {
        logger.log(FQCN, Level.TRACE, message, null);
    }

    public void trace(Object message, Throwable t) {
        logger.log(FQCN, Level.TRACE, message, t);
    }

    public void debug(Object message) {
        logger.log(FQCN, Level.DEBUG, message, null);
    }

    public void debug(Object message, Throwable t) {
        logger.log(FQCN, Level.DEBUG, message, t);
    }

    public void info(Object message) {
        logger.log(FQCN, Level.INFO, message, null);
    }

    public void info(Object message, Throwable t) {
        logger.log(FQCN, Level.INFO, message, t);
    }

    public void warn(Object message) {
        logger.log(FQCN, Level.WARN, message, null);
    }

    public void warn(Object message, Throwable t) {
        logger.log(FQCN, Level.WARN, message, t);
    }

    public void error(Object message) {
        logger.log(FQCN, Level.ERROR, message, null);
    }

    public void error(Object message, Throwable t) {
        logger.log(FQCN, Level.ERROR, message, t);
    }

    public void fatal(Object message) {
        logger.log(FQCN, Level.FATAL, message, null);
    }

    public void fatal(Object message, Throwable t) {
        logger.log(FQCN, Level.FATAL, message, t);
    }
}
