/*
 * Holds one terminal's session state (terminal, operation timestamp, locale, client type and
 * version, transaction timeout) and binds a session to the current thread through a static
 * ThreadLocal. setSession or rememberLocally bind a session and push its user's id and login into
 * the logging context. After that, static helpers such as get, getOpDate, getUserSafe and
 * checkPermission read the thread's session without it being passed around. forgetLocally drops
 * the binding, and the back session is created lazily under the instance lock.
 */
package resto.caller;

import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.RestoException;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.devices.Terminal;
import resto.front.User;
import resto.localization.RestoMessageSourceAccessor;
import resto.permissions.Permission;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.log4j.MdcUtils;

public class TerminalSessionImpl implements TerminalSession {

    /**
     * Per-thread binding: each thread sees only the session it set itself, so code running on
     * another thread needs its own setSession or rememberLocally call.
     */
    private static final ThreadLocal<TerminalSession> SESSION_THREAD_LOCAL = new ThreadLocal<>();

    private Terminal terminal;
    private BackSession backSession;
    private Date operationTimestamp;
    /**
     * volatile so that a locale written by one thread is seen by reads on another thread.
     */
    private volatile Locale locale;

    private String clientType;
    private String clientVersion;
    /**
     * -1 marks a timeout that was never set; getTransactionTimeoutMsSafe reports the same -1 when
     * no session is bound.
     */
    private int transactionTimeoutMs = -1;

    public TerminalSessionImpl() {
    }

    public TerminalSessionImpl(Terminal terminal) {
        this.terminal = terminal;

        // Если терминал ранее был удален, то при добавлении он восстанавливается
        if (terminal.isDeleted()) {
            terminal.setDeleted(false);
        }

    }

    @Override
    public void setOperationTimestamp(Date value) {
        this.operationTimestamp = DateUtils.copyDate(value);
    }

    @Override
    public Date getOperationTimestamp() {
        return operationTimestamp;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) { this.locale = locale; }

    /**
     * Throws RestoException when the thread has no session; tryGet is the variant that returns
     * null instead.
     */
    public static TerminalSession get() {
        TerminalSession session = SESSION_THREAD_LOCAL.get();
        if (session == null) {
            throw RestoException.format("No session assigned to current thread");
        }
        return session;
    }

    /**
     * Returns the previous binding so a caller can restore it afterwards; passing null unbinds the
     * thread and hands a null user to the logging context.
     */
    public static TerminalSession setSession(@Nullable TerminalSession session) {
        TerminalSession oldSession = SESSION_THREAD_LOCAL.get();
        SESSION_THREAD_LOCAL.set(session);

        // Runs after the ThreadLocal is set so that getUserSafe reads the new session's user, not
        // the old one's.
        putUserToLoggingContext(getUserSafe());

        if(session != null) {
            Locale sessionLocale = session.getLocale();
            // setCurrentLocale is called only when the session carries a locale; a session with a
            // null locale leaves the message source untouched.
            if (sessionLocale != null) {
                RestoMessageSourceAccessor messageSourceAccessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
                messageSourceAccessor.setCurrentLocale(sessionLocale);
            }

            //Если временная отметка сессии не установлена - устанавливаем
            if(session.getOperationTimestamp() == null){
                session.setOperationTimestamp(new Date());
            }
        }

        return oldSession;
    }

    public static TerminalSession tryGet() {
        return SESSION_THREAD_LOCAL.get();
    }

    @Override
    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public void rememberLocally() {
        // Unlike setSession, this always resets the operation timestamp to now and never changes
        // the message source locale.
        SESSION_THREAD_LOCAL.set(this);
        operationTimestamp = new Date();

        putUserToLoggingContext(getUserSafe());
    }

    public static void forgetLocally() {
        TerminalSession oldSession = SESSION_THREAD_LOCAL.get();
        if (oldSession != null) {
            SESSION_THREAD_LOCAL.remove();
        }

    }

    private static void putUserToLoggingContext(@Nullable User user) {
        MdcUtils.putUserId(user != null ? user.getId() : null);
        MdcUtils.putUserLogin(user != null ? user.getLoginNameOrCode() : null);
    }

    @NotNull
    @Override
    public synchronized BackSession back() {
        if (backSession == null) {
            backSession = new BackSession();
        }
        return backSession;
    }

    @NotNull
    public static Date getOpDate() {
        // With no bound session this returns the current time; a bound session with a null
        // timestamp is an illegal state and throws.
        TerminalSession _session = SESSION_THREAD_LOCAL.get();
        if (_session != null) {
            Date timestamp = _session.getOperationTimestamp();
            if (timestamp == null)
                throw Exceptions.illegalState("Terminal Session timestamp is null");
            return timestamp;
        } else {
            return new Date();
        }
    }

    @Nullable
    public static User getUserSafe() {
        TerminalSession _session = tryGet();
        // Goes through back(), so the first call on a session also creates its BackSession.
        return _session == null ? null : _session.back().getUserSafe();
    }

    @NotNull
    public static OperationInfo getOperationInfo() {
        return new OperationInfo(getOpDate(), getUserSafe());
    }

    public static boolean checkPermission(final Permission permission) {
        // The user is read on the calling thread before the lambda is passed to the executor,
        // because the session binding is thread-local; with no user the result is false.
        final User user = getUserSafe();
        return RestoServiceLocator.get(RestoExecutor.class)
                .execNow(() -> user != null && user.hasPermission(permission));
    }

    /**
     * Возвращает тип клиента, присоединенного к сессии терминала, или {@code null} если сессия не относится к
     * произвольному (прямому) терминалу или в процессе создания/изменения сессии тип клиента не был указан.
     */
    @Override
    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * Считается ли текущий клиент клиентом-интерфейсом
     */
    public static boolean isHumanInterfaceClient() {
        TerminalSession session = tryGet();
        return session != null && ClientTypes.isHumanInteractionClient(session.getClientType());
    }

    @Override
    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    @Override
    public void setTransactionTimeoutMs(int transactionTimeoutMs) {
        this.transactionTimeoutMs = transactionTimeoutMs;
    }

    @Override
    public int getTransactionTimeoutMs() {
        return transactionTimeoutMs;
    }
    
    public static int getTransactionTimeoutMsSafe() {
        // Gives -1, the same value as an unset timeout, when no session is bound.
        TerminalSession session = tryGet();
        return session == null ? -1 : session.getTransactionTimeoutMs();
    }

    @Override
    public String toString() {
        // Prints only the terminal id, or null when there is no terminal, rather than the whole
        // terminal.
        return String.format("TerminalSessionImpl{operationTimestamp=%s, terminal id=%s'}'", operationTimestamp, terminal == null ? null : terminal.getId());
    }
}
