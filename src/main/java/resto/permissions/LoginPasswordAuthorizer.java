/*
 * Authorizes a user by login name and a SHA-1 hash of the password. authorize runs
 * checkUserWithLogin, which validates the inputs and finds a live employee, and only then runs
 * checkPassword against that user's stored hash. It returns AuthData with the user and a null
 * second part. Both checks log a failure at debug level with the hash masked and rethrow the same
 * exception. toString masks the hash the same way.
 */
package resto.permissions;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.dao.UsersDao;
import resto.core.RestoServiceLocator;
import resto.front.User;
import resto.front.card.AuthData;
import resto.localization.generated.RestoServerResources;
import resto.security.passwords.PasswordUtils;
import resto.security.passwords.RestoPasswordEncoder;
import resto.utils.log4j.RestoLogger;

public class LoginPasswordAuthorizer implements Authorizer
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final String loginName;
    /**
     * Passed as the SHA-1 argument of RestoPasswordEncoder.matchesSha1 and written to logs and
     * toString only through PasswordUtils.maskPasswordHash.
     */
    private final String passwordSha1Hash;

    public LoginPasswordAuthorizer(final String loginName, final String passwordSha1Hash)
    {
        this.loginName = loginName;
        this.passwordSha1Hash = passwordSha1Hash;
    }

    @Override
    public AuthData authorize() throws AuthException
    {
        // The user is resolved and checked before the password, so the password is compared only
        // against an existing, non-deleted employee that has a main role.
        final User userWithLogin = checkUserWithLogin();
        checkPassword(userWithLogin);
        return new AuthData(userWithLogin, null);
    }

    @NotNull
    public User checkUserWithLogin() throws AuthException
    {
        try
        {
            // The guard skips formatting and masking when trace logging is off.
            if (LOG.isTraceEnabled())
            {
                LOG.trace(String.format("Authorizing login '%s', passwordSha1Hash: '%s'", loginName, PasswordUtils.maskPasswordHash(passwordSha1Hash)));
            }

            // Null and empty login are rejected alike, before any database lookup.
            if (loginName == null || loginName.isEmpty())
            {
                throw new AuthException(RestoServerResources.Auth_login_is_not_specified);
            }

            if (passwordSha1Hash == null || passwordSha1Hash.isEmpty())
            {
                throw new AuthException(RestoServerResources.Auth_password_is_not_specified);
            }

            // SHA-1 хэш пустой строки означает пустой пароль.
            if ("da33898f0746fbdb8ec42c92a6f36f9820888416".equals(passwordSha1Hash))
            {
                // Thrown when the hash equals the fixed constant above, before any database
                // lookup.
                throw new AuthException(RestoServerResources.Auth_password_is_empty);
            }

            final UsersDao usersDao = RestoServiceLocator.get(UsersDao.class);
            // The EMPLOYEE lookup goes first and ANY is the fallback, so when both match, the
            // EMPLOYEE result wins. A user found only through the fallback still has to pass the
            // employee check below.
            User userWithLogin = usersDao.getUserByLogin(loginName, UsersDao.EMPLOYEE);
            if (userWithLogin == null)
            {
                userWithLogin = usersDao.getUserByLogin(loginName, UsersDao.ANY);
            }

            if (userWithLogin == null)
            {
                throw new NoSuchUserException(RestoServerResources.Auth_user_not_found, loginName);
            }


            // The message carries the user's name rather than the login that was given.
            if(userWithLogin.isDeleted())
                throw new NoSuchUserException(RestoServerResources.Auth_user_is_deleted, userWithLogin.getName());

            // дополнительные гарантии того, что пользователь - сотрудник ресторана
            if (!userWithLogin.isEmployee() || userWithLogin.getMainRole() == null)
            {
                // Also thrown for a user marked as an employee but with no main role.
                throw new NotEmployeeException(RestoServerResources.Auth_user_is_not_a_employee, userWithLogin.getName());
            }
            return userWithLogin;
        }
        catch (final AuthException e)
        {
            // The exception is rethrown unchanged, so callers still see its exact subtype, such as
            // NoSuchUserException or NotEmployeeException.
            if (LOG.isDebugEnabled())
            {
                LOG.debug(String.format("Authorizing login '%s', passwordSha1Hash: '%s' failed: %s", loginName, PasswordUtils.maskPasswordHash(passwordSha1Hash), e.getMessage()));
            }
            throw e;
        }
    }

    public void checkPassword(@NotNull final User userWithLogin) throws AuthException {
        try
        {
            // The stored hash to match against comes from the user; the login name is passed to
            // matchesSha1 as well, so the check depends on both.
            final String encodedPassword = userWithLogin.getPasswordHashActive();

            if(!RestoPasswordEncoder.matchesSha1(loginName, passwordSha1Hash, encodedPassword))
                throw new WrongPasswordException(RestoServerResources.Auth_wrong_password, userWithLogin.getName());
        }
        catch (final AuthException e)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(String.format("Authorizing login '%s', passwordSha1Hash: '%s' failed: %s", loginName, PasswordUtils.maskPasswordHash(passwordSha1Hash), e.getMessage()));
            }
            throw e;
        }
    }

    @Override
    public String toString()
    {
        // The hash is masked here so the full value never appears in this string.
        return MoreObjects
                .toStringHelper(this)
                .add("loginName", loginName)
                .add("passwordSha1Hash", PasswordUtils.maskPasswordHash(passwordSha1Hash))
                .toString();
    }
}
