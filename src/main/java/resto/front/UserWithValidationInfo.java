/*
 * Pairs a user with its validation info. Both fields default to null when the object is built
 * without arguments.
 */
package resto.front;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public class UserWithValidationInfo {
    @DefaultNull
    private final User user;
    @DefaultNull
    private final UserValidationInfo validationInfo;

    // Не удалять!
    protected UserWithValidationInfo() {
        // The final fields must be assigned, so the no-arg constructor sets both to null.
        this.user = null;
        this.validationInfo = null;
    }

    /**
     * The user may be null, while validationInfo is marked not null.
     */
    public UserWithValidationInfo(User user, @NotNull UserValidationInfo validationInfo) {
        this.user = user;
        this.validationInfo = validationInfo;
    }

    public User getUser() {
        return user;
    }

    public UserValidationInfo getValidationInfo() {
        return validationInfo;
    }
}
