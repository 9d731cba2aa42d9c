/*
 * Login-processing filter that puts a fresh terminal session on the current thread before Spring
 * Security's username-password handling runs. If the security context already holds a UserDetails
 * principal and the runtime has started, the session is authorised as the matching user. The
 * thread's session is cleared after the chain returns.
 */
package resto.scripts;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.lang3.Validate;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

import resto.back.employees.dao.UsersDao;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.front.User;
import resto.permissions.UserAuthorizer;
import resto.utils.log4j.RestoLogger;

public class RestoAuthenticationProcessingFilter extends UsernamePasswordAuthenticationFilter {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // The session must be in place before the superclass processes the request and invokes the
        // rest of the chain.
        createAndSetTerminalSession();
        super.doFilter(request, response, filterChain);
        // Clears the thread's session after processing; this does not happen if doFilter throws.
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession != null) {
            TerminalSessionImpl.forgetLocally();
        }
    }

    private static void createAndSetTerminalSession() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication, or a principal that is not a UserDetails, leaves the new
        // session unauthorised.
        Object principal = authentication == null ? null : authentication.getPrincipal();
        UserDetails userDetails = (principal instanceof UserDetails) ? (UserDetails) principal : null;
        if (LOG.isTraceEnabled()) {
            LOG.trace("UserDetails: " + userDetails);
        }
        TerminalSession terminalSession = new TerminalSessionImpl();
        TerminalSessionImpl.setSession(terminalSession);

        if (userDetails != null) {
            RuntimeManager manager = RestoServiceLocator.get(RuntimeManager.class);
            // Before the runtime has started, no user lookup is made and the session stays
            // unauthorised.
            if (manager.isStarted()) {
                UsersDao userDao = RestoServiceLocator.get(UsersDao.class);
                User user = userDao.getUserByLogin(userDetails.getUsername(), UsersDao.ANY);
                // A login that matches no user fails here with an exception instead of producing
                // an unauthorised session.
                Validate.notNull(user);
                terminalSession.back().authorize(new UserAuthorizer(user));
            }
        }
    }

}
