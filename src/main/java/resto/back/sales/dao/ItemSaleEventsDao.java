package resto.back.sales.dao;

import java.util.Collection;

import resto.back.sales.ItemSaleEvent;
import resto.db.Guid;

/**
 * Dao интерфейс {@link ItemSaleEvent}.
 */
public interface ItemSaleEventsDao {
    /**
     * Получить все {@link ItemSaleEvent} по {@link Guid id} заказа
     *
     * @param orderId id заказа
     */
    Collection<ItemSaleEvent> getByOrderId(Guid orderId);

    /**
     * Получить все {@link ItemSaleEvent} по {@link Guid id} заказов
     *
     * @param orderIds id-шники заказов
     */
    Collection<ItemSaleEvent> getByOrderIds(Collection<Guid> orderIds);

    /**
     * Получить все {@link ItemSaleEvent} по {@link Guid id} сессии
     *
     * @param sessionId id сессии
     */
    Collection<ItemSaleEvent> getBySessionId(Guid sessionId);

    /**
     * Получить все {@link ItemSaleEvent} по {@link Guid id} сессий
     *
     * @param sessionIds id-шники сессий
     */
    Collection<ItemSaleEvent> getBySessionIds(Collection<Guid> sessionIds);

    /**
     * Получить все {@link ItemSaleEvent} сессии с {@link Guid id} сессии,
     * которые еще не обработаны ({@link ItemSaleEvent#PROCESSED})
     *
     * @param sessionId id сессии
     */
    Collection<ItemSaleEvent> getNotProcessedBySessionId(Guid sessionId);

    /**
     * Получить все {@link ItemSaleEvent} сессий с данными id,
     * которые еще не обработаны ({@link ItemSaleEvent#PROCESSED})
     *
     * @param sessionIds id-шники сессий
     */
    Collection<ItemSaleEvent> getNotProcessedBySessionIds(Collection<Guid> sessionIds);
}
