/*
 * Result of a validation check: a flag and a message, built only through the static factories.
 */
package resto.model;

/**
 * Returned from validation
 */
public class ValidationInfo {

    /**
     * Shared instance returned by every valid() call, with an empty message.
     */
    private static final ValidationInfo VALID = new ValidationInfo(true, "");
    private final boolean isValid;
    private final String message;

    public static ValidationInfo valid() {
        return VALID;
    }

    public static ValidationInfo error(String errorMessage) {
        return new ValidationInfo(false, errorMessage);
    }

    /**
     * Formats with String.format, e.g. error("%s removed", "id") gives "id removed".
     */
    public static ValidationInfo error(String errorFormat, Object ... args) {
        return new ValidationInfo(false, String.format(errorFormat, args));
    }

    private ValidationInfo(boolean isValid, String message) {
        this.isValid = isValid;
        this.message = message;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getMessage() {
        return message;
    }

    @Override public String toString() {
        return isValid ? "valid" : getMessage();
    }
}
