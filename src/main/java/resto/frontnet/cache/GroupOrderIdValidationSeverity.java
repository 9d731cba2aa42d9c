package resto.frontnet.cache;

/**
 * Degree of criticality of groupOrderId-Not-Found errors during data validation.
 */
public enum GroupOrderIdValidationSeverity {
    /**
     * Severity levels for a groupOrderId that is not found.
     */
    STRICT,
    SOFT,
    /**
     * groupOrderId that wasn't found won't lead to any errors.
     */
    NONE
}
