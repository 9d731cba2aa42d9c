package resto.replication;

/**
 * Интерфейс планировщика задач
 */
public interface TaskScheduler {

    /**
     * Выполняет планирование задачи
     *
     * @param task задача, которая должна выполняться
     */
    void schedule(Runnable task);
}
