/*
 * Handles a launcher's XML connection request: it parses the body into a LauncherRequest, admits
 * or registers the terminal through registerTerminal, and answers with a small XML document whose
 * result element is ok or error. Admission takes one of three paths: by connection code,
 * anonymously for a terminal that already exists, or by login and password, where the terminal may
 * be created. A token issued on success goes back in the terminal-token header, while an
 * AuthException adds a reason-code header and status 401. The static helpers getOrCreateTerminal,
 * createAgentAndTerminal and createTerminalForDelivery build terminals and agents inside
 * EntityManager transactions.
 */
package resto.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xmlpull.mxp1_serializer.MXSerializer;
import org.xmlpull.v1.XmlSerializer;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.XMLConverter;
import resto.devices.Terminal;
import resto.devices.TerminalTokenManager;
import resto.devices.agent.Agent;
import resto.event.FrontEvents;
import resto.front.User;
import resto.front.card.AuthData;
import resto.localization.generated.RestoServerErrors;
import resto.permissions.AuthException;
import resto.permissions.LoginPasswordAuthorizer;
import resto.permissions.NoSuchUserException;
import resto.permissions.NotEmployeeException;
import resto.permissions.Permission;
import resto.permissions.RestoSecurityException;
import resto.permissions.TerminalLockedException;
import resto.permissions.TerminalNotRegisteredException;
import resto.permissions.TerminalTokenInvalidException;
import resto.permissions.WrongPasswordException;
import resto.rpc.RPCHeaders;
import resto.security.passwords.DefaultPasswords;
import resto.utils.Pair;
import resto.utils.io.StringPrintWriter;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public class LauncherServlet extends RestoServlet {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Fields of the launcher's XML request, filled by XMLConverter.fromInputSource;
     * registerTerminal picks its path from which of them are null.
     */
    public static class LauncherRequest {
        String launcherUuid;
        String token;
        Boolean tokenAuthenticationSupported;
        String passwordHash;
        String loginName;
        String userName;
        String launcherName;
        String agentId;
        String connectionCode;

        /**
         * Null counts as unsupported, like false; the anonymous and login paths then return no
         * token, while the connection-code path issues one regardless.
         */
        private boolean isTokenAuthenticationSupported() {
            return tokenAuthenticationSupported != null && tokenAuthenticationSupported;
        }
    }

    @Override
    protected boolean shouldRefuseWhileStarting(HttpServletRequest request) {
        // Answers true for every request, whatever it holds, so the base class's startup check
        // applies to all launcher calls.
        return true;
    }

    @Override
    protected void process( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {

        try {
            // When the client sends a correlation id header, it is handed to MdcUtils as the
            // request token, so this call's log lines can be matched to the caller.
            String correlationId = request.getHeader( RPCHeaders.CORRELATION_ID.getName() );
            if( correlationId != null ) {
                MdcUtils.putRequestToken( correlationId, false );
            }

            InputStream in = request.getInputStream();
            // A body that fails to parse throws here, outside the inner try, so the outer catch
            // answers 500 and no XML result document is written.
            LauncherRequest launcherRequest = XMLConverter.INSTANCE.fromInputSource( LauncherRequest.class, new InputSource( in ) );
            // Starts as error so that any exception before the assignment below leaves error in
            // the reply.
            String result = "error";
            LauncherServletAuthFailureReasonCode authFailureReasonCode = null;
            try {
                // Either returns the terminal with an optional secret or throws; AuthException and
                // security exceptions become a status below, and anything else reaches the outer
                // catch after the finally block has run.
                Pair<Terminal, Guid> terminalWithToken = registerTerminal(request, launcherRequest);
                // Сразу же возвращаем токен в заголовке
                final Guid secret = terminalWithToken.getSecond();
                result = "ok";
                // The secret is null when the launcher did not ask for tokens or already presented
                // its own; then no token header is sent.
                if( secret != null )
                    response.setHeader(RPCHeaders.TERMINAL_TOKEN.getName(), secret.toString());
                if( LOG.isDebugEnabled() )
                    LOG.debug(String.format("Launcher: %s", launcherRequest.launcherUuid));
            } catch (AuthException e) {
                response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
                // Null for AuthException subtypes that have no mapping, in which case no reason
                // header is added.
                authFailureReasonCode = getAuthFailureReasonCode(e);
                result = "error";
                LOG.warn.format(e, "An exception has occured while processing launcher servlet request");
            } catch (RestoSecurityException | SecurityException e) {
                // A failed permission check, such as a user without CAN_AUTH_TERMINALS, lands here
                // as 403 with no reason code.
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                LOG.warn.format(e, "An exception has occured while processing launcher servlet request");
            } finally {

                // Runs on every path, so the body is always a document such as <result>ok</result>
                // or <result>error</result>, built in memory first so the headers and encoding
                // below are set before getWriter is called.
                XmlSerializer xmlSerializer = new MXSerializer();
                StringPrintWriter w = new StringPrintWriter();
                try {
                    xmlSerializer.setOutput( w );
                    xmlSerializer.startDocument( "UTF-8", null );
                    xmlSerializer.startTag( null, "result" ).text( result ).endTag( null, "result" );
                    xmlSerializer.endDocument();
                } finally {
                    w.close();
                }


                response.setContentType( "text/xml" );
                response.setHeader( "Cache-Control", "no-cache" );
                if (authFailureReasonCode != null) {
                    response.setHeader(LauncherServletResponseHttpHeaders.AUTH_FAILURE_REASON_CODE.getName(), authFailureReasonCode.name());
                }
                // The encoding must be set before getWriter, because a writer already obtained
                // keeps the charset it was created with.
                response.setCharacterEncoding( "UTF-8" );
                PrintWriter printWriter = response.getWriter();
                printWriter.write( w.toString() );
            }
        } catch (Exception e) {
            // Logs and sends 500 with the exception message, both for parse errors and for
            // anything the inner catches did not handle.
            LOG.error.format( e, "Catch exception in LauncherServlet.process" );
            response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage() );
        }
    }

    /**
     * Maps AuthException subtypes to the reason codes sent to the launcher. Unknown user,
     * non-employee and wrong password all give LOGIN_OR_PASSWORD_INCORRECT, so the reply does not
     * reveal which of them failed; any other subtype gives null.
     */
    @Nullable
    private static LauncherServletAuthFailureReasonCode getAuthFailureReasonCode(AuthException authException) {
        if (authException instanceof TerminalNotRegisteredException) {
            return LauncherServletAuthFailureReasonCode.TERMINAL_NOT_REGISTERED;
        }

        if (authException instanceof TerminalLockedException) {
            return LauncherServletAuthFailureReasonCode.TERMINAL_LOCKED;
        }

        if (authException instanceof NoSuchUserException) {
            return LauncherServletAuthFailureReasonCode.LOGIN_OR_PASSWORD_INCORRECT;
        }

        if (authException instanceof NotEmployeeException) {
            return LauncherServletAuthFailureReasonCode.LOGIN_OR_PASSWORD_INCORRECT;
        }

        if (authException instanceof WrongPasswordException) {
            return LauncherServletAuthFailureReasonCode.LOGIN_OR_PASSWORD_INCORRECT;
        }

        if (authException instanceof TerminalTokenInvalidException) {
            return LauncherServletAuthFailureReasonCode.TERMINAL_TOKEN_INVALID;
        }

        return null;
    }

    /**
     * Picks the admission path: a connection code comes first; with neither login nor password
     * hash the terminal must already exist; otherwise the credentials are checked and the terminal
     * may be created. Returns the terminal with the secret to send back, null when none is issued;
     * failures surface as AuthException or RestoSecurityException subtypes.
     */
    @NotNull
    private static Pair<Terminal, Guid> registerTerminal(HttpServletRequest request, LauncherRequest launcherRequest) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Pair<Terminal, Guid> terminalAndToken;
        if (launcherRequest.connectionCode != null) {
            // Подключение рабочего места по коду подключения
            Terminal terminal = validateTerminal(launcherRequest, em);

            // Проверяем код подключения
            if( launcherRequest.connectionCode != null ) {
                // The code is turned into a Guid with Guid.named and checked as a token for this
                // launcher id; a mismatch is reported as TerminalNotRegisteredException, so the
                // launcher sees TERMINAL_NOT_REGISTERED, not TERMINAL_TOKEN_INVALID.
                if (!TerminalTokenManager.INSTANCE.isValidToken(launcherRequest.launcherUuid, Guid.named(launcherRequest.connectionCode))) {
                    LOG.warn("Invalid connection code: " + launcherRequest.connectionCode);
                    throw TerminalNotRegisteredException.fromLauncherId(launcherRequest.launcherUuid);
                }
            }

            // A fresh token is issued with no user whatever tokenAuthenticationSupported says, and
            // the registration event then fires in its own transaction.
            terminalAndToken = new Pair<>(terminal, TerminalTokenManager.INSTANCE.issueToken(terminal,
                    null, request.getRemoteAddr()));
            em.runTransacted(() -> FrontEvents.fireTerminalRegisteredByCode(terminal, request.getRemoteAddr()));
        } else {
            // Taken only when both login and password hash are absent; a request with just one of
            // them goes to the login path.
            if (launcherRequest.loginName == null && launcherRequest.passwordHash == null) {
                // Подключение без логина и пароля: терминал уже должен быть зарегистрирован
                Terminal terminal = validateTerminal(launcherRequest, em);

                // Если токен не был передан в запросе, то это означает, что анонимный терминал либо не
                // поддерживает авторизацию токенами, либо он действительно не имеет на текущий момент токена
                if (StringUtils.isEmpty(launcherRequest.token)) {
                    // Once a token exists for the terminal, an anonymous request must present it;
                    // leaving it out yields TERMINAL_TOKEN_INVALID.
                    if (TerminalTokenManager.INSTANCE.isTokenIssued(terminal)) {
                        throw new TerminalTokenInvalidException(String.format(
                                "Token id must have been specified, because a token had already been issued for terminal %s", terminal));
                    }

                    // First contact without a token: one is issued only if the launcher supports
                    // tokens, otherwise the terminal is admitted with a null secret.
                    terminalAndToken = new Pair<>(terminal, launcherRequest.isTokenAuthenticationSupported()
                        ? TerminalTokenManager.INSTANCE.issueToken(terminal, null, request.getRemoteAddr())
                        : null);
                } else {
                    // The launcher's own token is parsed into a Guid before it is stored or
                    // compared.
                    Guid tokenId = Guid.parseUUID(launcherRequest.token);

                    // Если токен не был выдан, но пришел запрос с токеном, то просто сохраняем его и продолжаем работу
                    if (!TerminalTokenManager.INSTANCE.isTokenIssued(terminal)) {
                        // With no token on record, the one the launcher presents is adopted as the
                        // terminal's token.
                        TerminalTokenManager.INSTANCE.storeToken(terminal, tokenId, null, request.getRemoteAddr());
                    } else if (!TerminalTokenManager.INSTANCE.isValidToken(launcherRequest.launcherUuid, tokenId)) {
                        // Если токен невалиден, то это означает либо регистрацию под чужим токеном, либо рассинхронизацию в параметрах рабочего места
                        throw TerminalTokenInvalidException.create(launcherRequest.launcherUuid, tokenId);
                    }

                    // No secret is returned here, since the launcher already holds the token it
                    // sent.
                    terminalAndToken = new Pair<>(terminal, null);
                }
            } else {
                // Регистрация рабочего места по логину/паролю
                String hostAddress = request.getRemoteAddr();
                if( LOG.isDebugEnabled() )
                    LOG.debug("Getting host name by address: " + hostAddress);

                StringBuilder terminalDescription = new StringBuilder();
                // A lookup failure is only logged and leaves the description empty, so
                // registration still goes on.
                try {
                    InetAddress address = InetAddress.getByName(hostAddress);

                    terminalDescription.append(address.getHostName());
                    if (!address.getHostName().matches("[\\d\\.]+"))
                        terminalDescription.append(" (").append(address.getHostAddress()).append(')');
                    if( LOG.isDebugEnabled() )
                        LOG.debug("Host name: " + terminalDescription);
                } catch (Exception e) {
                    LOG.warn.format(e, "Cannot read network address by %s from request", hostAddress);
                }

                if( launcherRequest.userName != null && !launcherRequest.userName.isEmpty() )
                    terminalDescription.append(' ').append(launcherRequest.userName);

                // Authorization and the lookup or creation of the terminal run in one transaction;
                // the pair holds the terminal and the authorized user.
                Pair<Terminal, User> pair = em.callTransacted(() -> getOrCreateTerminal(launcherRequest.launcherUuid, launcherRequest.launcherName,
                        terminalDescription.toString(), launcherRequest.loginName, launcherRequest.passwordHash,
                        launcherRequest.agentId));
                final Terminal t = pair.getFirstStrict();
                // A locked terminal is refused even though the credentials passed, which gives
                // TERMINAL_LOCKED.
                if (!t.isAllowedAccess())
                    throw new TerminalLockedException( t );

                em.runTransacted(() -> FrontEvents.fireTerminalRegistered(t, pair.getSecond(),
                        launcherRequest.loginName, request.getRemoteAddr()));

                // Here the issued token is tied to the authorized user, unlike the other paths,
                // which pass no user.
                terminalAndToken = new Pair<>(t, launcherRequest.isTokenAuthenticationSupported()
                        ? TerminalTokenManager.INSTANCE.issueToken(t, pair.getSecond(), request.getRemoteAddr()) : null);
            }
        }
        if( terminalAndToken == null ) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/web/LauncherServlet", "registerTerminal"));
        } else {
            return terminalAndToken;
        }
    }

    /**
     * Shared by the connection-code and anonymous paths: it loads the terminal by launcher id in a
     * transaction, then throws TerminalNotRegisteredException when none is found or
     * TerminalLockedException when access is not allowed.
     */
    private static Terminal validateTerminal(LauncherRequest launcherRequest, EntityManager em) {
        Terminal terminal = em.callTransacted(() -> Terminal.getByLauncherIdAndRestoreIfDeleted(launcherRequest.launcherUuid));
        if( terminal == null )
            throw TerminalNotRegisteredException.fromLauncherId(launcherRequest.launcherUuid);

        if (!terminal.isAllowedAccess())
            throw new TerminalLockedException( terminal );
        return terminal;
    }

    /**
     * Authorizes registerLogin with registerPasswordHash, requires CAN_AUTH_TERMINALS, then
     * returns the terminal for terminalId, creating one if none is found. A new terminal gets a
     * fresh Guid, the given description and name and, when agentId is given, that agent;
     * registerTerminal calls this inside callTransacted.
     */
    @NotNull
    public static Pair<Terminal, User> getOrCreateTerminal(String terminalId, String terminalName,
                                                           String terminalDescription, String registerLogin, String registerPasswordHash, String agentId)
    {
        LOG.debug.format("Trying to acquire user with login: %s", registerLogin);
        final String legacyDeliveryUserPasswordHash = DefaultPasswords.DELIVERY.getSha1Hash();

        AuthData data;
        // This branch needs both the delivery user's system name and the default delivery SHA-1
        // hash; the same login with any other hash goes through the full authorize call.
        if (PredefinedGuids.USER_DELIVERY.getSystemName().equals(registerLogin) &&
            legacyDeliveryUserPasswordHash.equals(registerPasswordHash)) {
            // Для легаси-пользователя delivery проверяем только логин
            LoginPasswordAuthorizer authorizer = new LoginPasswordAuthorizer(registerLogin, registerPasswordHash);
            User deliveryUser = authorizer.checkUserWithLogin();
            data = new AuthData(deliveryUser, null);
        } else {
            data = new LoginPasswordAuthorizer(registerLogin, registerPasswordHash)
                    .authorize();
        }

        // Both branches end here, so even the delivery user needs CAN_AUTH_TERMINALS; without it a
        // RestoSecurityException follows, which process answers with 403.
        if (!data.getUser().hasPermission(Permission.CAN_AUTH_TERMINALS)) {
            throw new RestoSecurityException(RestoServerErrors.DoNotHavePermissionToPerformOperation);
        }

        Terminal t = Terminal.getByLauncherIdAndRestoreIfDeleted(terminalId);
        if( t == null ) {
            t = new Terminal(Guid.next(), terminalId, terminalDescription, true, false, terminalName);
            // agentId is parsed from UUID text only when present; a terminal created without it
            // has no agent set here.
            if (agentId != null) {
                t.setAgentId(Guid.parseUUID(agentId));
            }
        } else {
            // An existing terminal keeps its name, description and agent; registering it by login
            // only marks it as not anonymous.
            t.setAnonymous(false);
        }

        Pair pair = Pair.create(t, data.getUser());
        if (pair == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/web/LauncherServlet", "getOrCreateTerminal"));
        } else {
            return pair;
        }
    }

    /**
     * Saves a new Agent with agentId and agentName and builds a terminal bound to it, whose
     * launcher id is terminalId formatted as text, all in one transaction. Each argument is first
     * checked for null in order, and the first null one raises IllegalArgumentException naming it.
     * Returns whether the transaction yielded an agent.
     */
    public static boolean createAgentAndTerminal(@NotNull Guid agentId, @NotNull String agentName, @NotNull Guid terminalId,
                                                 @NotNull String terminalName, @NotNull String terminalDescription) {
        if (agentId == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                             "agentId", "resto/web/LauncherServlet", "createAgentAndTerminal"));
        } else if (agentName == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                             "agentName", "resto/web/LauncherServlet", "createAgentAndTerminal"));
        } else if (terminalId == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                             "terminalId", "resto/web/LauncherServlet", "createAgentAndTerminal"));
        } else if (terminalName == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                             "terminalName", "resto/web/LauncherServlet", "createAgentAndTerminal"));
        } else if (terminalDescription == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                             "terminalDescription", "resto/web/LauncherServlet", "createAgentAndTerminal"));
        } else {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Agent agent = em.callTransacted(() -> {
                if (terminalId == null) {
                    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                            "terminalId", "resto/web/LauncherServlet", "lambda$createAgentAndTerminal$4"));
                } else if (terminalDescription == null) {
                    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                            "terminalDescription", "resto/web/LauncherServlet", "lambda$createAgentAndTerminal$4"));
                } else if (terminalName == null) {
                    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                            "terminalName", "resto/web/LauncherServlet", "lambda$createAgentAndTerminal$4"));
                } else if (agentId == null) {
                    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                            "agentId", "resto/web/LauncherServlet", "lambda$createAgentAndTerminal$4"));
                } else if (agentName == null) {
                    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                            "agentName", "resto/web/LauncherServlet", "lambda$createAgentAndTerminal$4"));
                } else {
                    Terminal t = new Terminal(Guid.next(), Guid.formatUUID(terminalId), terminalDescription, true, false, terminalName);
                    t.setAgentId(agentId);
                    Agent localAgent = new Agent(agentId, agentName);
                    localAgent.save();
                    return localAgent;
                }
            });
            return agent != null;
        }
    }

    /**
     * Builds, inside a transaction, a terminal whose launcher id is launcherId formatted as UUID
     * text and whose agent is agentId, and returns it; only agentId is checked for null before the
     * transaction.
     */
    public static Terminal createTerminalForDelivery(Guid launcherId, @NotNull Guid agentId, String terminalName, String terminalDescription) {
        if (agentId == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                                                             "agentId", "resto/web/LauncherServlet", "createTerminalForDelivery"));
        } else {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Trying to create terminal with id: " + launcherId + " and name " + terminalName);
            }

            Terminal terminal = em.callTransacted(() -> {
                if (agentId == null) {
                    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                            "agentId", "resto/web/LauncherServlet", "lambda$createTerminalForDelivery$5"));
                } else {
                    Terminal t = new Terminal(Guid.next(), Guid.formatUUID(launcherId), terminalDescription, true, false, terminalName);
                    t.setAgentId(agentId);
                    return t;
                }
            });
            return terminal;
        }
    }

}
