package resto.utils;

/**
 * Объект с кодом.
 */
public interface WithCode {
    /**
     * No nullability annotation is declared here, so callers cannot assume a code is set.
     */
    String getCode();
}
