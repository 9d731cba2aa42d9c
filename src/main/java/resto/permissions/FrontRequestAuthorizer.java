package resto.permissions;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.devices.Terminal;
import resto.devices.TerminalTokenManager;
import resto.front.User;
import resto.front.card.AuthData;
import resto.rpc.RPCHeaders;
import resto.rpc.VisibleForFront;
import resto.web.RestoServlet;

/**
 * Отвечает за проверку допуска к вызовам джава-методов фронт-клиентами.
 */
public class FrontRequestAuthorizer implements Authorizer {
    @NotNull
    private final HttpServletRequest request;

    /**
     * Создает экземпляр.
     *
     * @param request HttpServlet'овый request
     */
    public FrontRequestAuthorizer(@NotNull final HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Проверяет авторизацию вызова.
     *
     * @return Возвращает <code>null</code> или данные авторизации пользователя, если в запросе задан его
     * идентификатор.
     * @throws AuthException
     */
    @Override
    @Nullable
    public AuthData authorize() throws AuthException {

        // The user is resolved before terminal validation because validate may store a new token
        // together with this user.
        final Guid userId = tryGetImpersonatedUserId(request);

        // authUser stays null both when no id was sent and when no user matches; an unmatched id
        // is rejected only after the annotation checks.
        final User authUser = userId == null ? null : RestoServiceLocator.get(EntityManager.class).get(User.class, userId);

        final String clientType = request.getHeader(RPCHeaders.AUTH_TYPE.getName());
        final String terminalId = request.getHeader(RPCHeaders.TERMINAL_ID.getName());
        final String tokenIdStr = request.getHeader(RPCHeaders.TERMINAL_TOKEN.getName());

        // Terminal checks run before the method check, so an unregistered or locked terminal is
        // refused whatever method is called.
        validate(clientType, request.getRemoteAddr(), terminalId, tokenIdStr, authUser);

        // Only methods annotated with VisibleForFront may be called by front clients; a missing
        // annotation denies access.
        final VisibleForFront annotation = RestoServlet.getAnnotationForRemoteCall(request, VisibleForFront.class);
        if (annotation == null) {
            throw new AuthException(
                    String.format("Access to service method is denied. Remote address: %s. Client type: %s. URL: %s?%s",
                            request.getRemoteAddr(), clientType, request.getRequestURI(), request.getQueryString())
            );
        }

        // The method's ImpersonationMode decides whether a user id is required or forbidden.
        if (userId == null && annotation.impersonationMode() == VisibleForFront.ImpersonationMode.REQUIRED) {
            throw new AuthException(String.format("Service method requires impersonation: %s?%s. Remote address: %s.",
                    request.getRequestURI(), request.getQueryString(), request.getRemoteAddr()));
        }
        if (userId != null && annotation.impersonationMode() == VisibleForFront.ImpersonationMode.PROHIBITED) {
            throw new AuthException(
                    String.format("Impersonation is prohibited for service method: %s?%s. Remote address: %s. Impersonated user: %s.",
                            request.getRequestURI(), request.getQueryString(), request.getRemoteAddr(), authUser)
            );
        }

        // Without a user id the call is authorized for the terminal only and null is returned.
        if (userId != null) {
            if (authUser == null) {
                throw new AuthException(String.format("User not found. Unable to impersonate user with id: %s", userId));
            }

            return new AuthData(authUser, null);
        }
        else {
            return null;
        }
    }

    /**
     * Проверяет возможность доступа к серверу для клиента с указанными параметрами. Выполняется валидация
     * зарегистрированности клиента на сервере, допуска терминала и токена.
     *
     * @param clientType тип клиента (типа RPCHeaders.AUTH_TYPE)
     * @param remoteAddr IP клиента
     * @param terminalId присвоенный клиенту идентификатор
     * @param tokenIdStr значение Токена в String
     * @param authUser   пользователь, от имени которого выполняется запрос. Может быть {@code null}.
     */
    public static void validate(@NotNull final String clientType,
                                @Nullable final String remoteAddr,
                                @Nullable final String terminalId,
                                @Nullable final String tokenIdStr, @Nullable final User authUser) {
        // The order matters: the id must be present, then the terminal registered, then allowed,
        // then the token checked.
        if (StringUtils.isEmpty(terminalId)) {
            throw new AuthException(String.format("Terminal id hasn't been provided. Remote address: %s. Client type: %s. ", remoteAddr, clientType));
        }

        final Terminal terminal = Terminal.getByLauncherIdAndRestoreIfDeleted(terminalId);
        if (terminal == null) {
            // терминал не зарегистрирован на этом сервере
            throw TerminalNotRegisteredException.fromLauncherId(terminalId);
        }

        if (!terminal.isAllowedAccess()) {
            throw new TerminalLockedException(terminal);
        }

        // Once a token has been issued for the terminal, every request must carry a matching one;
        // until then, a token sent by the client is stored with the user and remote address.
        if (TerminalTokenManager.INSTANCE.isTokenIssued(terminal)) {
            // токен выдан для такого терминала
            if (StringUtils.isEmpty(tokenIdStr)) {
                throw new TerminalTokenInvalidException(String.format("Token id must have been specified to access server from terminal %s", terminal));
            }

            final Guid tokenId = Guid.parseUUID(tokenIdStr);
            if (!TerminalTokenManager.INSTANCE.isValidToken(terminalId, tokenId)) {
                throw TerminalTokenInvalidException.create(terminalId, tokenId);
            }
        }
        else if (!StringUtils.isEmpty(tokenIdStr)) {
            // сохраняем токен
            final Guid tokenId = Guid.parseUUID(tokenIdStr);
            TerminalTokenManager.INSTANCE.storeToken(terminal, tokenId, authUser, remoteAddr);
        }
    }

    /**
     * Извлекает информацию о impersonated пользователe для контекста вызова.
     *
     * @param request HttpServlet'овый request
     * @return Возвращает идентификатор пользователя, от имени которого выполняется запрос, или <code>null</code>, если
     * в контексте вызова идентификатор пользователя не содержится.
     */
    @Nullable
    private static Guid tryGetImpersonatedUserId(@NotNull final HttpServletRequest request) {
        // сначала FRONT_LOGGED_IN_USER_ID, затем FRONT_LOGINED_USER_ID
        String frontLoggedInUserId = request.getHeader(RPCHeaders.FRONT_LOGGED_IN_USER_ID.getName());
        // A missing or unparsable first header gives null here, so the second header is read; the
        // first wins when both are set.
        Guid userId = Guid.parseUUID(frontLoggedInUserId);
        if (userId == null) {
            frontLoggedInUserId = request.getHeader(RPCHeaders.FRONT_LOGINED_USER_ID.getName());
            userId = Guid.parseUUID(frontLoggedInUserId);
        }
        return userId;
    }
}
