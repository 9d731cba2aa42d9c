/*
 * Exposes the remote operations registered under the name "authorization": recording a back-client
 * logout, returning the server instance id, and building an AuthResultDto for the current terminal
 * session. getCurrentAuthInfo fires a login event for the session user, or for the cafe's system
 * user when the session has none. It then calls getCurrentFingerPrints, which returns null instead
 * of failing when the fingerprint lookup throws RmsHasNoDepartmentException. Apart from the static
 * logger, no state is kept between calls.
 */
package resto.back.security;

import org.jetbrains.annotations.Nullable;

import resto.caller.BackSession;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.Guid;
import resto.db.lock.ServerFingerPrintsInfo;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.front.User;
import resto.replication.RmsHasNoDepartmentException;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.VisibleForFront;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "authorization")
public class AuthorizationService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Регистрация события выхода из бэк-клиента
     */
    @Op
    @IgnoreUsageCheck("Used in C# - Logout.cs")
    public static void saveLogoutEvent() {
        BackEvents.fireBackLogout();
    }

    /**
     * Получение идентификатора сервера
     *
     * @return ид. сервера
     */
    @Op(dontSendEntityUpdates = true)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static Guid authorize() {
        return RestoServiceLocator.get(SystemEnvironment.class).getInstanceId();
    }

    /**
     * Получение информации об инициализации фронт-клиента на сервере.
     *
     * @return информация об инициализации фронт-клиента на сервере.
     */
    @Op
    @NotTransacted
    public static AuthResultDto getCurrentAuthInfo() {
        BackSession backSession = TerminalSessionImpl.get().back();
        // getUserSafe is checked first, and getUser is called only when it is non-null, so a
        // session without a user yields null here.
        final User user = backSession.getUserSafe() != null ? backSession.getUser() : null;
        // The system-user fallback only affects the name passed to the login event. The returned
        // DTO still carries the possibly null session user.
        User userLogged = user != null ? user : CafeSetup.getCafe().getSystemUser();
        BackEvents.fireBackLogin(userLogged.getName(), true);
        // The fingerprints may be null, so a caller can receive a result that has neither a user
        // nor fingerprints.
        ServerFingerPrintsInfo fingerPrints = getCurrentFingerPrints();
        return new AuthResultDto(user, fingerPrints);
    }

    /**
     * @return отпечатки компонент на сервере
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @Nullable
    public static ServerFingerPrintsInfo getCurrentFingerPrints() {
        // The value stays null when the department check fails. A missing department is logged as
        // a warning rather than thrown. Any other exception from newInfoRuntime propagates to the
        // caller.
        ServerFingerPrintsInfo fingerPrints = null;
        try {
            fingerPrints = ServerFingerPrintsInfo.newInfoRuntime();
        } catch (RmsHasNoDepartmentException e) {
            LOG.warn(e.getMessage());
        }
        return fingerPrints;
    }
}
