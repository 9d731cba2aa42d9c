package resto.utils.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Логирование на одном уровне: {@code LOG.debug.format("...%s", x)}, {@code LOG.warn.format(e, "...")}.
 * Строка форматируется только если уровень включён.
 */
public class RestoLoggerForLevel {
    /**
     * The boundary is this class, not RestoLogger, because the log calls are made here. Location
     * info therefore names the code that called format.
     */
    private static final String FQCN = RestoLoggerForLevel.class.getName();

    private final Logger logger;
    private final Level level;

    RestoLoggerForLevel(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    public boolean isEnabled() {
        return logger.isEnabledFor(level);
    }

    /** Сообщение по шаблону {@link String#format}. */
    public void format(String format, Object... args) {
        if (isEnabled()) {
            // With no arguments the template is logged as is, so a literal % in a plain message
            // does not throw. With arguments, a bad template throws IllegalFormatException to the
            // caller.
            logger.log(FQCN, level, args.length == 0 ? format : String.format(format, args), null);
        }
    }

    /** Сообщение по шаблону {@link String#format} со стеком исключения. */
    public void format(Throwable t, String format, Object... args) {
        if (isEnabled()) {
            logger.log(FQCN, level, args.length == 0 ? format : String.format(format, args), t);
        }
    }

    /** Сообщение по шаблону, если ограничитель повторов ещё пропускает сообщения. */
    public void format(RepeatingLogger repeatingLogger, String format, Object... args) {
        // register runs before the level check, so suppressed messages are counted even while this
        // level is disabled.
        if (repeatingLogger.register()) {
            format(format, args);
        }
    }

    /** Сообщение исключения вместе со стеком. */
    public void stacktrace(Throwable t) {
        if (isEnabled()) {
            // String.valueOf turns a null throwable into the text "null" instead of failing.
            logger.log(FQCN, level, String.valueOf(t), t);
        }
    }

    /** Только сообщение исключения, без стека. */
    public void messageOnly(Throwable t) {
        if (isEnabled()) {
            logger.log(FQCN, level, String.valueOf(t), null);
        }
    }
}
