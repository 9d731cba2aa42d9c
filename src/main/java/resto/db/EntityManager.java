package resto.db;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.index.IntervalCriteria;
import resto.utils.Factory;

/**
 * Доступ бизнес-кода к сущностям: чтение, сохранение, удаление, транзакции и учётный период.
 */
public interface EntityManager {

    /** Сущность по id или null, если её нет. */
    @Nullable <T> T get(@NotNull Class<T> cls, @Nullable Guid id);

    /** Сущность по id; если её нет — исключение. */
    @NotNull <T> T getStrict(@NotNull Class<T> cls, @NotNull Guid id);

    /** Все сущности класса (и его наследников), включая удалённые. */
    @NotNull <T> Collection<T> getAll(@NotNull Class<T> cls);

    /** Копия списка всех сущностей класса. */
    @NotNull <T> List<T> getAllCopy(@NotNull Class<T> cls);

    /** Копия списка неудалённых сущностей класса. */
    @NotNull <T> List<T> getAllNotDeletedCopy(@NotNull Class<T> cls);

    /** Единственная неудалённая сущность класса; если её нет — исключение. */
    @NotNull <T> T getSingleton(@NotNull Class<T> cls);

    /** Единственная сущность класса; если её нет — создаётся фабрикой и сохраняется. */
    @NotNull <T extends CachedEntity> T getOrCreateSingleton(@NotNull Class<T> cls, @NotNull Factory<? extends T> factory);

    /**
     * EntitiesReferenceChecker treats an entity found here as an existing reference target.
     */
    boolean contains(@NotNull CachedEntity entity);

    void save(@NotNull CachedEntity entity);

    /** Сообщает, что сущность сейчас будет изменена (слушатели получают onUpdating). */
    void updating(@NotNull CachedEntity entity);

    /**
     * Pair this with updating(), which is called before the change.
     */
    void update(@NotNull CachedEntity entity);

    /** Сохраняет изменённую копию сущности поверх хранимой. */
    void merge(@NotNull CachedEntity entity);

    /** Сохраняет новую сущность или обновляет хранимую; возвращает хранимый экземпляр. */
    @NotNull <T extends CachedEntity> T mergeSaveOrUpdate(@NotNull T entity);

    /**
     * To delete by class and id without failing on a missing entity, use the overload with strict
     * = false.
     */
    void delete(@NotNull CachedEntity entity);

    /** Удаляет сущность по id; при strict отсутствие сущности — ошибка. */
    void delete(@NotNull Class<? extends CachedEntity> cls, @NotNull Guid id, boolean strict);

    void deleteAll(@NotNull Collection<? extends CachedEntity> entities);

    void runTransacted(@NotNull Runnable command);

    <T> T callTransacted(@NotNull Callable<T> command);

    /** Как {@link #callTransacted(Callable)}; при readOnly изменения в базу не записываются. */
    <T> T callTransacted(@NotNull Callable<T> command, boolean readOnly);

    /** Выполняет команду в отдельной новой транзакции, даже если текущая уже открыта. */
    void runWithNewTransaction(@NotNull Runnable command);

    /**
     * This tells whether a transaction is open; runWithNewTransaction opens a separate one even
     * when it is true.
     */
    boolean isInsideTransaction();

    /** Откатывает изменения текущей транзакции; транзакция продолжается. */
    void rollbackCurrentTransaction();

    /** Значение, привязанное к текущей транзакции. */
    @NotNull <T> TransactionLocal<T> newTransactionLocal(@NotNull String name);

    <T> void addListener(@NotNull Class<T> cls, @NotNull ObjectEventListener<? super T> listener);

    <T> void removeListener(@NotNull Class<T> cls, @NotNull ObjectEventListener<? super T> listener);

    /** Слушатель окончания загрузки сущностей; если они уже загружены — вызывается сразу. */
    void addEntityLoadListener(@NotNull Runnable listener);

    /**
     * addEntityLoadListener relies on this state to decide whether to call the listener at once.
     */
    boolean isEntitiesLoaded();

    /** Начало открытого учётного периода. */
    @NotNull Date getPeriodStartDate();

    /** Начало периода, данные которого доступны клиентам. */
    @NotNull Date getClientPeriodStartDate();

    /** Открытый период: от начала периода (включительно или нет) до бесконечности. */
    @NotNull IntervalCriteria<Date> getCurrentPeriod(boolean includeStart);

    /**
     * The start of the open period is set by initPeriodStartDate.
     */
    boolean isInPeriod(@NotNull Date date);

    /** Бросает исключение, если дата раньше начала периода. */
    void assertDateInPeriod(@NotNull Date date);

    /** Дата, сдвинутая на начало периода, если она раньше него. */
    @NotNull Date fixDate(@NotNull Date date);

    /**
     * Period checks such as isInPeriod and fixDate depend on the start date set here.
     */
    void initPeriodStartDate();

    /** Загружает сущности из базы. */
    void loadData();

    /** Завершает загрузку: оповещает слушателей загрузки. */
    void finishLoadData();

    /** Проверяет ссылки всех загруженных сущностей. */
    void validateAllEntities();

    /** Доставляет слушателям накопленные события текущей транзакции. */
    void flushToListeners();

    /** Кладёт загруженные сущности в менеджер, не сохраняя их. */
    void putNonCachedEntities(@NotNull Map<Guid, ? extends CachedEntity> entities);
}
