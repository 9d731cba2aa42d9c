package resto.devices.agent;

/**
 * Исключение при работе с агентом.
 */
public class AgentException extends Exception {

    /**
     * Результат ошибки.
     */
    private AgentErrorResult errorResult;

    /**
     * Конструктор.
     *
     * @param errorResult Результат ошибки.
     */
    public AgentException(AgentErrorResult errorResult) {
        // errorResult must not be null, since its message is read here. The exception message is
        // the result's message.
        super(errorResult.getMessage());
        this.errorResult = errorResult;
    }

    /**
     * Возвращает результат ошибки.
     *
     * @return Результат ошибки.
     */
    public AgentErrorResult getErrorResult() {
        // Returns the same result instance passed to the constructor.
        return errorResult;
    }
}
