package resto.devices.agent;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Абстрактное сообщение ответа с результатом.
 */
@DataClass
public abstract class AgentPostResult extends AgentRequest {
    /**
     * Id задачи.
     */
    private Guid taskId;
    /**
     * Успешность процесса.
     */
    private boolean success = true;
    /**
     * Сообщение об ошибке.
     */
    private String message;

    /**
     * Внутренний конструктор.
     */
    protected AgentPostResult() {
    }

    /**
     * Конструктор.
     *
     * @param taskId  Id процесса.
     * @param message Сообщение об ошибке.
     * @param success Cтатус успешности процесса.
     */
    protected AgentPostResult(Guid taskId, String message, boolean success) {
        // The values are stored without any check, so taskId and message may be null.
        this.taskId = taskId;
        this.message = message;
        this.success = success;
    }

    /**
     * Вернет Id задачи.
     *
     * @return Id задачи.
     */
    public Guid getTaskId() {
        return taskId;
    }

    /**
     * Вернет статус успешности процесса.
     *
     * @return Статус успешности процесса.
     */
    public boolean isSuccess() {
        // Defaults to true, while error results pass false.
        return success;
    }

    /**
     * Вернет сообщение об ошибке.
     *
     * @return Сообщение об ошибке.
     */
    public String getMessage() {
        // Despite the name, this also holds the text of successful results.
        return message;
    }

    /**
     * Задает сообщение об ошибке.
     *
     * @param message Сообщение об ошибке.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
