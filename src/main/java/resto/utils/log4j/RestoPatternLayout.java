/*
 * Adds NOT_STARTED_MARK in front of each line formatted by the log4j pattern until
 * setServerStarted(true) is called. Its flag is separate from the one in RestoJsonLayout, so each
 * must be set on its own.
 */
package resto.utils.log4j;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Шаблонный формат лога, помечающий сообщения, записанные до окончания запуска сервера.
 */
public class RestoPatternLayout extends PatternLayout {
    static final String NOT_STARTED_MARK = "[not started] ";

    private static volatile boolean serverStarted;

    public RestoPatternLayout() {
    }

    public RestoPatternLayout(String pattern) {
        super(pattern);
    }

    public static void setServerStarted(boolean started) {
        serverStarted = started;
    }

    @Override
    public String format(LoggingEvent event) {
        String text = super.format(event);
        return serverStarted ? text : NOT_STARTED_MARK + text;
    }
}
