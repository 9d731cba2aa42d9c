package resto.caller;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.i18n.LocaleContext;

import resto.devices.Terminal;

/**
 * Extends Spring's LocaleContext, so a session can act as the locale source.
 */
public interface TerminalSession extends LocaleContext {

    /**
     * Возвращает объект, соответствующий данному терминалу.
     */
    Terminal getTerminal();

    void rememberLocally();

    /**
     * Never null, even before any user is authorized.
     */
    @NotNull
    BackSession back();

    /**
     * Время совершения операции на клиенте.
     *
     * @param timestamp on which operation was performed
     */
    void setOperationTimestamp(Date timestamp);

    /* @see setOperationTimestamp */
    Date getOperationTimestamp();

    String getClientType();

    String getClientVersion();

    /**
     * The timeout is in milliseconds.
     */
    void setTransactionTimeoutMs(int timeout);

    int getTransactionTimeoutMs();
}
