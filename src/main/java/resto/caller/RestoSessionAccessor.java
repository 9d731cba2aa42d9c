/*
 * Turns an HTTP request into a terminal session. TerminalMetaData reads the launcher id, the
 * remote address and a display name from the request. That data selects or creates a Terminal,
 * which is wrapped with the request locale and the client type and version headers. Back, server,
 * integration and updater clients get an anonymous terminal created when none exists. Other
 * clients must obtain one from getTerminal or are rejected.
 */
package resto.caller;

import java.net.InetAddress;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

import resto.ClientTypes;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.devices.Terminal;
import resto.permissions.TerminalNotRegisteredException;
import resto.rpc.RPCHeaders;
import resto.utils.log4j.RestoLogger;

public class RestoSessionAccessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Matches strings made only of digits and dots. It tells whether a resolved host name is still
     * just a numeric address.
     */
    private static final Pattern PATTERN = Pattern.compile("[\\d\\.]+");

    public static TerminalSession buildFromRequest(
            HttpServletRequest request,
            boolean allowAnonymousTerminals) throws TerminalNotRegisteredException {

        // When the terminal-id header is absent, building this metadata already looks the terminal
        // up through the restoring variant.
        TerminalMetaData terminalMetaData = TerminalMetaData.getTerminalMetaDataWithRestoring(request);

        String launcherId = terminalMetaData.getLauncherId();
        String hostAddress = terminalMetaData.getHostAddress();
        String hostName = terminalMetaData.getHostName();
        String clientType = request.getHeader(RPCHeaders.AUTH_TYPE.getName());
        String clientVersion = request.getHeader(RPCHeaders.BACK_VERSION.getName());

        Terminal t;
        // Service-type clients look up the terminal by launcher id and restore it if deleted. When
        // none exists, one is created inside a transaction, named "authType:login" from the
        // headers.
        if (ClientTypes.isBack(clientType) || ClientTypes.isServer(clientType)
                || ClientTypes.isIntegration(clientType) || ClientTypes.isUpdater(clientType)) {
            //FIXME: need to get rid of anonymous integrational/back terminals
            LOG.trace.format("creating anonymous terminal for %s", clientType);
            //пытаемся найти анонимный терминал, если нет - создадим
            t = Terminal.getByLauncherIdAndRestoreIfDeleted(launcherId);
            if (t == null) {
                LOG.trace.format("no terminal for %s found. creating anonymous", clientType);
                String terminalName = terminalMetaData.getFriendlyName();
                t = RestoServiceLocator.get(EntityManager.class)
                        .callTransacted(() -> Terminal.createAnonymous(launcherId, terminalName, hostAddress));
            }
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("trying to get terminal for client: " + launcherId);
            }
            // allowAnonymousTerminals is passed through to getTerminal, and a null result becomes
            // TerminalNotRegisteredException.
            t = Terminal.getTerminal(launcherId, hostName, allowAnonymousTerminals);
            if (t == null) {
                throw new TerminalNotRegisteredException("Terminal is not registered and anonymous access is not allowed on this server");
            }
        }
        // Client type and version are the raw header values, so they are null when the headers are
        // absent.
        TerminalSessionImpl terminalSession = new TerminalSessionImpl(t);
        terminalSession.setLocale(request.getLocale());
        terminalSession.setClientType(clientType);
        terminalSession.setClientVersion(clientVersion);
        return terminalSession;
    }

    /**
     * Параметры терминала (на котором происходит вход), получаемые из {@link HttpServletRequest}.
     */
    public static class TerminalMetaData {

        /**
         * The terminal-id header, or the remote address when that header is missing.
         */
        private final String launcherId;
        private final String hostAddress;
        /**
         * Equal to hostAddress unless the reverse lookup in getInstance ran and succeeded.
         */
        private final String hostName;
        /**
         * "authType:login" from the headers. A missing header shows as the word null, e.g.
         * "null:null".
         */
        private final String friendlyName;

        private TerminalMetaData(String launcherId,
                                 String hostAddress,
                                 String hostName,
                                 String friendlyName) {
            this.launcherId = launcherId;
            this.hostAddress = hostAddress;
            this.hostName = hostName;
            this.friendlyName = friendlyName;
        }

        /**
         * Создает {@link TerminalMetaData}, считывая параметры из заголовка запроса.
         * Удалённый терминал при этом восстанавливается.
         *
         * @param request запрос, содержащий заголовок {@link RPCHeaders#TERMINAL_ID}
         */
        public static TerminalMetaData getTerminalMetaDataWithRestoring(@NotNull HttpServletRequest request) {
            return getInstance(request, Terminal::getByLauncherIdAndRestoreIfDeleted);
        }


        /**
         * Создает {@link TerminalMetaData}, считывая параметры из заголовка запроса.
         * Удалённый терминал при этом не восстанавливается.
         *
         * @param request запрос, содержащий заголовок {@link RPCHeaders#TERMINAL_ID}
         */
        public static TerminalMetaData getTerminalMetaDataWithoutRestoring(@NotNull HttpServletRequest request) {
            return getInstance(request, Terminal::getByLauncherIdNullable);
        }

        /**
         * The lookup function is applied only when the terminal-id header is missing, and its
         * answer decides whether a reverse name lookup happens.
         */
        private static TerminalMetaData getInstance(@NotNull HttpServletRequest request,
                                                    @NotNull Function<String, Terminal> getByLauncherIdFunction) {
            String launcherId = request.getHeader(RPCHeaders.TERMINAL_ID.getName());
            String hostAddress = request.getRemoteAddr();
            String hostName = hostAddress;

            // реальная копия лаунчера не прислала terminal-id, что бывает в случае анонимного терминала
            // попробуем повторить логику, чтобы определить зарегистрирован ли терминал
            if (launcherId == null) {
                launcherId = hostAddress;
                // A terminal stored under the address counts as registered, so the address stays
                // as the host name and no lookup is made.
                if (getByLauncherIdFunction.apply(launcherId) == null) {
                    // терминал не зарегистирован, для анонимного хоста нужно получить имя...
                    try {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Getting host name by address: " + hostAddress);
                        }
                        InetAddress i = InetAddress.getByName(hostAddress);
                        hostName = i.getHostName();
                        // A resolved name that is digits and dots only is kept as is; a real name
                        // gets the numeric address appended in parentheses.
                        if (!PATTERN.matcher(hostName).matches())
                            hostName = hostName + " (" + i.getHostAddress() + ")";
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Host name: " + hostName);
                        }
                    } catch (Exception ex) {
                        // A failed lookup only logs a warning, and hostName keeps the raw address.
                        LOG.warn.format(ex, "Cannot read host name from request: request.remoteAddr() = '%s'",
                                hostAddress);
                    }
                }
            }
            String friendlyName = request.getHeader(RPCHeaders.AUTH_TYPE.getName()) + ":" + request.getHeader(RPCHeaders.LOGIN.getName());
            return new TerminalMetaData(launcherId, hostAddress, hostName, friendlyName);
        }

        public String getLauncherId() {
            return launcherId;
        }

        public String getHostAddress() {
            return hostAddress;
        }

        public String getHostName() {
            return hostName;
        }

        public String getFriendlyName() {
            return friendlyName;
        }
    }
}
