package resto.core;

/**
 * Сведения о запросе, нужные для решения, можно ли его обработать до окончания запуска сервера.
 */
public interface RequestProcessingInfo {

    /** Требует ли запрос действующей лицензии. */
    boolean isLicenseRequired();

    /**
     * Decides whether a request runs, is rejected or waits while the server is starting.
     */
    RequestProcessingType getProcessingType();
}
