package resto.back.sales.dao;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.CloseSessionEvent;
import resto.config.Group;
import resto.db.Guid;
import resto.front.ICafeSession;
import resto.index.IntervalCriteria;

/**
 * Dao интерфейс {@link resto.back.sales.CloseSessionEvent события закрытия сессии}.
 */
public interface CloseSessionEventsDao {
    /**
     * Найти все {@link resto.back.sales.CloseSessionEvent события закрытия сессии} данной кассы в данном интервале времени
     *
     * @param dateCriteria интервал времени
     * @param group        касса
     */
    Set<CloseSessionEvent> searchByGroup(IntervalCriteria<Date> dateCriteria, Group group);

    /**
     * Найти все {@link resto.back.sales.CloseSessionEvent события закрытия сессии} в данном интервале времени
     *
     * @param dateCriteria интервал времени
     */
    Set<CloseSessionEvent> searchRange(IntervalCriteria<Date> dateCriteria);

    /**
     * Найти все {@link resto.back.sales.CloseSessionEvent события закрытия сессии},
     * которые запущены в заданном интервале, но еще не закрыты.
     *
     * @param dateCriteria интервал времени по дате открытия сессии
     */
    @NotNull
    Set<CloseSessionEvent> searchOpenRange(IntervalCriteria<Date> dateCriteria);

    /**
     * Найти все {@link resto.back.sales.CloseSessionEvent события закрытия сессии},
     * которые запущены, но еще не закрыты.
     */
    @NotNull
    Set<CloseSessionEvent> searchOpen();

    /**
     * Поиск события закрытия сессии по сессии
     *
     * @param session сессия
     */
    @Nullable
    CloseSessionEvent findCloseSessionEvent(ICafeSession session);

    /**
     * Получить {@link CloseSessionEvent событие закрытия сессии} по {@link Guid id сессии}
     *
     * @param sessionId id сессии
     */
    @Nullable
    CloseSessionEvent getBySessionId(Guid sessionId);

    /**
     * Получить {@link CloseSessionEvent события закрытия сессии} по {@link Guid id-шнику сессии}
     *
     * @param sessionIds id-шники сессий
     */
    Set<CloseSessionEvent> getBySessionIds(Collection<Guid> sessionIds);
}
