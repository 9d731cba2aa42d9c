package resto.monitoring.activity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.classic.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.rpc.ServiceMethodCallInfo;
import resto.utils.log4j.RestoLogger;

/**
 * Учёт выполняющихся запросов: что сейчас обрабатывает сервер, сколько времени, в каком процессе БД.
 * Позволяет прервать запрос и проверить, жив ли процесс БД, обслуживающий вызов.
 * <p>
 * Проверка процесса БД возвращает {@code null}, если процесс неизвестен или не найден, {@code true}, если в нём
 * выполняется запрос, и {@code false}, если процесс простаивает, хотя вызов ждёт БД ("потерянный" процесс).
 */
public class ActivityManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Links a request to the thread that handles it; it is set and cleared on that thread only.
     */
    private static final ThreadLocal<RequestInfo> CURRENT_REQUEST = new ThreadLocal<>();

    private static final String MSSQL_REQUEST_ALIVE =
            "SELECT r.status FROM sys.dm_exec_sessions s LEFT JOIN sys.dm_exec_requests r ON r.session_id = s.session_id WHERE s.session_id = ?";

    private static final String POSTGRES_REQUEST_ALIVE = "SELECT state FROM pg_stat_activity WHERE pid = ?";

    /**
     * Requests are keyed by call id and read from other threads (monitoring, killing), hence the
     * concurrent map.
     */
    private final Map<Guid, RequestInfo> requests = new ConcurrentHashMap<>();

    /** Процесс БД, в котором выполняется запись изменений сущностей (flush). */
    @Nullable
    private volatile Integer flushDbProcessId;

    /** Запрос, обрабатываемый текущим потоком. */
    @Nullable
    public static RequestInfo getCurrentRequestInfo() {
        return CURRENT_REQUEST.get();
    }

    /** Запрос, обрабатываемый текущим потоком. */
    @Nullable
    public RequestInfo getRequestInfoById() {
        return getCurrentRequestInfo();
    }

    /**
     * Unlike the service-call variant, this overwrites any request already tracked under the same
     * id.
     */
    public void startTracking(@NotNull RequestInfo requestInfo) {
        requests.put(requestInfo.getCallId(), requestInfo);
        CURRENT_REQUEST.set(requestInfo);
    }

    /**
     * Начать учёт вызова сервиса.
     *
     * @return уже выполняющийся вызов с тем же id (тогда новый не учитывается) или null
     */
    @Nullable
    public ServiceMethodCallInfo startTrackingServiceCall(@NotNull RequestInfo requestInfo) {
        // putIfAbsent makes the duplicate check and the insert one atomic step; a duplicate call
        // is left untracked and the thread keeps its previous request.
        RequestInfo other = requests.putIfAbsent(requestInfo.getCallId(), requestInfo);
        if (other == null) {
            CURRENT_REQUEST.set(requestInfo);
        }
        return other;
    }

    public void finishTracking(@NotNull Guid callId, double durationMillis) {
        // Fractional milliseconds are rounded, so 12.5 ms is recorded as 13.
        finish(callId, Math.round(durationMillis));
    }

    public void finishTrackingServiceCall(@NotNull Guid callId) {
        RequestInfo requestInfo = requests.get(callId);
        if (requestInfo != null) {
            // The duration runs from the recorded begin date to now; an id that is not tracked is
            // ignored.
            finish(callId, System.currentTimeMillis() - requestInfo.getBeginDate().getTime());
        }
    }

    private void finish(@NotNull Guid callId, long durationMillis) {
        RequestInfo requestInfo = requests.remove(callId);
        if (requestInfo != null) {
            requestInfo.finish(durationMillis);
        }
        // The thread-local is cleared even when the id is not found, so this must run on the
        // thread that started tracking.
        CURRENT_REQUEST.remove();
    }

    @NotNull
    public Collection<RequestInfo> getIncomingRequests() {
        // A copy, so callers can iterate while requests start and finish.
        return new ArrayList<>(requests.values());
    }

    /** Прервать запрос по id. */
    public void killRequest(@NotNull Guid callId, @Nullable String message) {
        RequestInfo requestInfo = requests.get(callId);
        if (requestInfo == null) {
            LOG.warn.format("Request %s to kill is not found", callId);
            return;
        }
        killCall(requestInfo, message);
    }

    /** Прервать вызов: поток, обрабатывающий его, получает прерывание. */
    public static void killCall(@NotNull ServiceMethodCallInfo callInfo, @Nullable String message) {
        LOG.warn.format("Killing call %s.%s: %s", callInfo.getServiceClass(), callInfo.getServiceMethod(), message);
        // Only RequestInfo can be interrupted; for any other call info the kill is only logged.
        if (callInfo instanceof RequestInfo) {
            ((RequestInfo) callInfo).kill();
        }
    }

    /**
     * Сообщить, что поток текущего запроса открыл сессию БД с заданным процессом БД
     * (вызывается при открытии сессии Hibernate).
     */
    public void onSessionOpened(@NotNull Session session, @Nullable Integer dbProcessId) {
        // Does nothing when the current thread is not handling a tracked request.
        RequestInfo requestInfo = CURRENT_REQUEST.get();
        if (requestInfo != null) {
            requestInfo.setSession(session, dbProcessId);
        }
    }

    /** Сообщить процесс БД, в котором сейчас выполняется flush (null — flush не выполняется). */
    public void setFlushDbProcessId(@Nullable Integer flushDbProcessId) {
        this.flushDbProcessId = flushDbProcessId;
    }

    /** Вызовы, которые держат сессию БД дольше порога. */
    @NotNull
    public Map<Session, ServiceMethodCallInfo> getLongRunningServiceCalls(int thresholdSec) {
        // The multiplication is done in long: for 60 s the offset is 60,000,000,000 ns, which
        // would overflow an int.
        long thresholdNanos = System.nanoTime() - thresholdSec * 1_000_000_000L;
        Map<Session, ServiceMethodCallInfo> result = new LinkedHashMap<>();
        for (RequestInfo requestInfo : requests.values()) {
            Session session = requestInfo.getSession();
            long sessionStart = requestInfo.getCallStatistic().getHibernateSessionStartNanos();
            // A start of 0 is skipped, as it means no session start was recorded; only sessions
            // opened before the cut-off are returned.
            if (session != null && sessionStart != 0 && sessionStart < thresholdNanos) {
                result.put(session, requestInfo);
            }
        }
        return result;
    }

    /** Забыть сессию вызова (после того как вызов прерван). */
    public void forgetSession(@NotNull Session session) {
        for (RequestInfo requestInfo : requests.values()) {
            // Compared by identity, so only the very session object passed in is cleared.
            if (requestInfo.getSession() == session) {
                requestInfo.setSession(null, null);
            }
        }
    }

    @Nullable
    public Boolean checkFlushDbRequestAlive() {
        return checkDbRequestAlive(flushDbProcessId);
    }

    @Nullable
    public Boolean checkDbRequestAlive(@Nullable Integer dbProcessId) {
        // An unknown process gives null, which the isDbProcess* checks treat as not lost.
        if (dbProcessId == null) {
            return null;
        }
        DbVendor vendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor();
        // Any vendor other than PostgreSQL is queried through the SQL Server views.
        String sql = vendor == DbVendor.POSTGRES ? POSTGRES_REQUEST_ALIVE : MSSQL_REQUEST_ALIVE;
        return HibernateSession.execReadonly(() -> {
            try (PreparedStatement statement = HibernateSession.getJDBCConnection().prepareStatement(sql)) {
                statement.setInt(1, dbProcessId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // No row means the process no longer exists; that is reported as null, not as
                    // lost.
                    if (!resultSet.next()) {
                        return null;
                    }
                    String state = resultSet.getString(1);
                    // PostgreSQL counts only the "active" state; on SQL Server the left join gives
                    // a non-null status only while a request runs in the session.
                    return vendor == DbVendor.POSTGRES ? "active".equals(state) : state != null;
                }
            }
        });
    }

    public static boolean isDbProcessLost(@Nullable Boolean isAlive) {
        // Only an explicit false counts as lost; null (unknown) and true do not.
        return Boolean.FALSE.equals(isAlive);
    }

    /** Процесс потерян, хотя задачу уже перезапускали. */
    public static boolean isDbProcessLostAfterKill(@Nullable Boolean isAlive, boolean killedAlready) {
        return isDbProcessLost(isAlive) && killedAlready;
    }

    /** Процесс потерян дольше допустимого. */
    public static boolean isDbProcessLostAfterThreshold(@Nullable Boolean isAlive, @NotNull Date thresholdDate) {
        return isDbProcessLost(isAlive) && new Date().after(thresholdDate);
    }

    /** Процесс снова в порядке после неудачной проверки. */
    public static boolean isDbProcessBecomeNormal(@Nullable Boolean isAlive, boolean previousCheckSuccess) {
        // Also true for null, so an unknown result after a failed check counts as recovered.
        return !isDbProcessLost(isAlive) && !previousCheckSuccess;
    }
}
