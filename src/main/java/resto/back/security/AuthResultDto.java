/*
 * Carries the result of an authorization query: the session user and the server component
 * fingerprints. Either one may be null. Both fields are final and are set only through a
 * constructor.
 */
package resto.back.security;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.lock.ServerFingerPrintsInfo;
import resto.front.User;

@DataClass
public class AuthResultDto {

    @ConverterProperties(createField = true, createGetter = true, createSetter = false, createConstructorArg = true)
    @Nullable
    private final User user;

    @ConverterProperties(createField = true, createGetter = true, createSetter = false, createConstructorArg = true)
    @Nullable
    private final ServerFingerPrintsInfo fingerPrints;

    /**
     * This no-argument constructor is for the data-class framework. Because both fields are final,
     * an instance built this way reports no user and no fingerprints for its whole life.
     */
    @ConstructorWithoutArgs
    protected AuthResultDto() {
        user = null;
        fingerPrints = null;
    }

    /**
     * Either argument may be null. getCurrentAuthInfo passes a null user when the session has
     * none, and null fingerprints when they could not be computed.
     */
    public AuthResultDto(@Nullable User user, @Nullable ServerFingerPrintsInfo fingerPrints) {
        this.user = user;
        this.fingerPrints = fingerPrints;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    @Nullable
    public ServerFingerPrintsInfo getFingerPrints() {
        return fingerPrints;
    }
}
