/*
 * Callback that receives one result of type T for handling.
 */
package resto.db;

/**
 * Обработчик результата.
 */
public interface ResultProcessor<T> {

    void process(T result);
}
