package resto.devices.agent;

/**
 * Коллбек при посылке асинхронных задач {@link AgentTask} и ожидании получения
 * результата. Функции callback'а вызываются в том потоке, которые получил результат.
 *
 * @see AsyncCallback#waitOkResult()
 */
public interface Callback<T extends AgentOkResult> {

    // Вызывается при получении результата.
    void completed(T result);

    // Вызывается при получении ошибки.
    void failed(AgentErrorResult errorResult);
}
