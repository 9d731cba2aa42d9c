/*
 * Authenticates an incoming RPC request from its headers in two stages. First, unless the client
 * type names a server, integration, delivery or updater client or contains "custom", it checks the
 * edition of back clients against this server's edition and compares client and server versions.
 * An edition mismatch always fails the request. A version mismatch fails it too, but when version
 * checking is disabled in RestoProperties it is only logged. Then one authorizer is picked by
 * client type: terminal id and token for server clients that send both, login and password hash
 * for other non-front, non-delivery clients, and FrontRequestAuthorizer for the rest.
 */
package resto.rpc;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.RestoProperties;
import resto.Version;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.front.card.AuthData;
import resto.permissions.AuthException;
import resto.permissions.Authorizer;
import resto.permissions.FrontRequestAuthorizer;
import resto.permissions.IncorrectClientVersionException;
import resto.permissions.IncorrectEditionException;
import resto.permissions.IncorrectServerVersionException;
import resto.permissions.LoginPasswordAuthorizer;
import resto.permissions.TerminalTokenAuthorizer;
import resto.server.VersionPart;
import resto.utils.log4j.RestoLogger;
import resto.web.ServerEditions;

/**
 * Проверяет права доступа для операции.
 */
class ServiceAuthorizer implements Authorizer {

    /** Подсистема журналирования. */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Запрос, обрабатываемый сервлетом. */
    private HttpServletRequest request;

    /**
     * Создает нового проверяющего полномочия.
     * 
     * @param request
     *            с информацией
     */
    public ServiceAuthorizer(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Проверяет права доступа для операции.
     * 
     * <p>
     * Проверяем редакцию и версию клиента, затем авторизуем по токену терминала,
     * логину/хешу пароля из заголовков или как запрос фронта.
     * </p>
     * 
     * @return данные авторизации
     */
    @Override
    @Nullable
    public AuthData authorize() throws AuthException {
        String backVersion = request.getHeader(RPCHeaders.BACK_VERSION.getName());
        final String clientEdition = request.getHeader(RPCHeaders.EDITION.getName());
        final String clientType = request.getHeader(RPCHeaders.AUTH_TYPE.getName());
        boolean enableVersionCheck = RestoServiceLocator.get(RestoProperties.class).isEnableVersionCheck();
        // A null client type never skips the checks, while a type containing custom anywhere in it
        // does.
        final boolean skipVersionCheck = clientType != null &&
                (ClientTypes.isServer(clientType) ||
                        ClientTypes.isIntegration(clientType) ||
                        ClientTypes.isDelivery(clientType) ||
                        ClientTypes.isUpdater(clientType) ||
                        clientType.contains("custom"));

        if (!skipVersionCheck) {
            checkEdition(Version.getCurrentVersion(), backVersion, clientEdition, clientType);
            if (enableVersionCheck) {
                checkVersions(Version.getCurrentVersion(), backVersion);
            } else {
                // With checking disabled, any RuntimeException thrown while parsing or comparing
                // the versions is swallowed and logged, so the call goes on; the stack trace is
                // written only at TRACE level.
                try {
                    checkVersions(Version.getCurrentVersion(), backVersion);
                } catch (RuntimeException e) {
                    LOG.warn.format("Client version check suppressed (enable-version-check=%s, see TRACE for stacktrace): %s", enableVersionCheck, e);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format("Client version check suppressed (enable-version-check=%s)", enableVersionCheck), e);
                    }
                }
            }
        }

        if (!ClientTypes.isFront(clientType) && !ClientTypes.isDelivery(clientType)) {
            String terminalId = request.getHeader(RPCHeaders.TERMINAL_ID.getName());
            String terminalToken = request.getHeader(RPCHeaders.TERMINAL_TOKEN.getName());

            // Token authorization needs a server client type and both headers non-empty; a server
            // client missing either header falls back to login and password hash.
            if (ClientTypes.isServer(clientType) && !StringUtils.isEmpty(terminalId) && !StringUtils.isEmpty(terminalToken)) {
                return new TerminalTokenAuthorizer(terminalId, terminalToken).authorize();
            }

            String loginName = request.getHeader(RPCHeaders.LOGIN.getName());
            String passwordHash = request.getHeader(RPCHeaders.PASSWORD_HASH.getName());
            return new LoginPasswordAuthorizer(loginName, passwordHash).authorize();
        }

        // Front and delivery clients are authorized from the whole request rather than from the
        // login headers.
        return new FrontRequestAuthorizer(request).authorize();
    }

    static void checkEdition(Version serverVersion, String clientVersion, final String clientEdition, final String clientType) {
        // The server edition is CHAIN when the current edition is a chain one and RMS otherwise.
        // Only back clients whose edition header is incompatible with it are rejected, and the
        // error reports the client's version parsed from its long description.
        ServerEditions serverEdition = EditionManager.INSTANCE.current().isChain() ? ServerEditions.CHAIN : ServerEditions.RMS;
        if (ClientTypes.isBack(clientType) && !serverEdition.isCompatibleWith(clientEdition)) {
            Version versionBack = Version.fromLongDescription(clientVersion);
            throw new IncorrectEditionException(versionBack, serverVersion);
        }
    }

    static void checkVersions(Version serverVersion, String clientVersionString) {
        Version clientVersion = Version.fromShortOrLongDescription(clientVersionString);
        // Versions are compared down to the REVISION part. A negative result means the client is
        // older and is reported as a client version error; a positive one means the server is
        // older; equal versions pass.
        int comparisonResult = clientVersion.compareTo(serverVersion, VersionPart.REVISION);

        if (comparisonResult < 0)
            throw new IncorrectClientVersionException(clientVersion, serverVersion);
        if (comparisonResult > 0)
            throw new IncorrectServerVersionException(clientVersion, serverVersion);
    }

    @Override
    public String toString() {
        return "ServiceAuthorizer{}";
    }
}
