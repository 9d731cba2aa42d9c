/*
 * Authorizer fixed to the cafe's system user, looked up once at construction.
 */
package resto.permissions;

import resto.front.CafeSetup;

public class SystemAuthorizer extends UserAuthorizer {
    public SystemAuthorizer() {
        super(CafeSetup.getCafe().getSystemUser());
    }

    @Override
    public String toString() {
        return "UserAuthorizer{}";
    }
}
