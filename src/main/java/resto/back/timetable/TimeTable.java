/*
 * Maintains, for each key, a dated sequence of stored items in which one item's dateTo is the next
 * item's dateFrom and the last item runs to MAX_DATE. Reads go straight to the TimeTableItemDao.
 * Writes (insert, replace, batch replace, delete, insert-over) re-link the neighbouring items' end
 * dates, persist through EntityManager, then pass the changed range to saveItemAndCompute, which
 * notifies ChangeListeners and calls computeFull. Write methods require a RestoExecutor context,
 * while processAllByDate requires being outside one. Subclasses hook in through beforeSave,
 * isRecomputeNeeded and computeFull.
 */
package resto.back.timetable;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.caller.WithOperationInfo;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.db.loaders.RevisionIncrementMode;
import resto.db.loaders.TimestampedEntityLoader;
import resto.index.IntervalCriteria;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Listeners;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Базовый класс для расписаний, который обеспечивает общие операции
 */
public abstract class TimeTable<Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Orders items only by dateFrom and ignores the key. Two distinct items with the same start
     * throw instead of comparing as 0, so sorting with it also rejects duplicate starts.
     */
    public static final Comparator<TimeTableItem> TIME_TABLE_ITEM_SAME_KEY_BY_DATE_COMPARATOR = (o1, o2) -> {
        if (Objects.equal(o1, o2)) {
            return 0;
        }
        int r = o1.getDateFrom().compareTo(o2.getDateFrom());
        if (r == 0) {
            throw RestoException.format("Two items with same dates: %s and %s", o1, o2);
        }
        return r;
    };
    /**
     * Answers every read and every neighbour lookup (previous, next, covering item) that the write
     * methods use to re-link dates.
     */
    protected final TimeTableItemDao<Key, TableItem> itemDao;

    /**
     * The multicaster is always called just before computeFull, with the same key, range and item.
     */
    protected final Listeners<ChangeListener<Key, TableItem>> changeListeners
            = Listeners.create(ChangeListener.class);

    /** Добавить listener изменений */
    public void add(ChangeListener<Key, TableItem> listener) {
        changeListeners.add(listener);
    }

    public boolean remove(ChangeListener<Key, TableItem> listener) {
        return changeListeners.remove(listener);
    }

    /** Слушатель изменений расписания */
    public interface ChangeListener<Key, TableItem> {
        /** Фиксация изменений в расписании */
        void processChanges(Key key, Date fromDate, Date toDate, @Nullable TableItem rule);
    }

    protected TimeTable(Class<TableItem> itemClass, PropertyCriteriaBuilder<Key> keyCriteriaBuilder,
                      TimeTableItemDaoFactory itemDaoFactory) {
        // The factory builds the DAO from the item class and the builder that turns keys into
        // query criteria.
        itemDao = itemDaoFactory.newInstance(itemClass, keyCriteriaBuilder);
    }

    protected TimeTable(TimeTableItemDao<Key, TableItem> itemDao) {
        this.itemDao = itemDao;
    }

    /**
     * Returns a function that maps a key value to an equality criterion on keyProperty.
     */
    protected static <Key> Function<Key, Criterion> makeEqualsCriterion(Property<Key> keyProperty) {
        return keyProperty::isEqualTo;
    }

    /**
     * Сохранить item в БД и пересчитать расчетные таблицы на промежуток с fromDate по toDate
     */
    protected void saveItemAndCompute(Key key, Date fromDate, Date toDate, @Nullable TableItem newItem, @Nullable TableItem oldItem) {
        // Objects.equal makes two nulls, or equal items, skip recomputation. Exactly one null
        // always recomputes, for example a delete of the first item, where no predecessor takes
        // over. Only when both are present is the subclass asked.
        boolean computeNeeded = !Objects.equal(newItem, oldItem) &&
                (newItem == null || oldItem == null || isRecomputeNeeded(newItem, oldItem));
        saveItemAndCompute(key, fromDate, toDate, newItem, oldItem, computeNeeded);
    }

    /**
     * newItem is saved even when computeNeeded is false. A null newItem is not saved, but
     * listeners and computeFull still receive the range with null.
     */
    protected void saveItemAndCompute(Key key, Date fromDate, Date toDate, @Nullable TableItem newItem, @Nullable TableItem oldItem, boolean computeNeeded) {
        if (newItem != null) {
            newItem.mergeSaveOrUpdate();
        }

        if (computeNeeded) {
            changeListeners.getMulticaster().processChanges(key, fromDate, toDate, newItem);

            computeFull(key, fromDate, toDate, newItem);
        }
    }

    /** Требуется ли пересчет при замене oldItem на newItem */
    protected boolean isRecomputeNeeded(@Nullable TableItem newItem, @Nullable TableItem oldItem) {
        // Default: any real change of item recomputes the range.
        return true;
    }

    /**
     * Пересчитать все связанные с расписанием таблицы на промежуток времени
     */
    protected void computeFull(final Key key, final Date dateFrom, final Date dateTo, @Nullable TableItem newValue) {

    }

    @NotNull
    public Collection<Key> getAllKeys() {
        return itemDao.getAllKeys();
    }

    @Nullable
    public TableItem getByDate(Key key, Date date) {
        return itemDao.getByDate(key, date);
    }

    @NotNull
    public Map<Key, TableItem> getAllByDate(Date date) {
        return itemDao.getAllByDate(date);
    }

    public Collection<Key> getAllKeysByDate(Date date) {
        return itemDao.getAllKeysByDate(date);
    }

    @UsesDB
    public void processAllByDate(final Date date, final ResultProcessor<Map<Key, TableItem>> resultProcessor) {
        // Must be called outside an executor context. For dates inside the EntityManager period
        // the result is read in a new transaction through getAllByDate; otherwise the DAO
        // processes the date itself.
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertNotInsideContext();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (em.isInPeriod(date)) {
            em.runTransacted(() -> {
                Map<Key, TableItem> result = getAllByDate(date);
                resultProcessor.process(result);
            });
        } else {
            itemDao.processAllByDate(date, resultProcessor);
        }
    }

    public Collection<TableItem> getAllByIntersection(@NotNull Key key, @NotNull Date from, @Nullable Date to) {
        return itemDao.getAllByIntersection(key, from, to);
    }

     public Collection<TableItem> getAllByIntersection(@NotNull Date from, @Nullable Date to) {
        return itemDao.getAllByIntersection(from, to);
    }

    @NotNull
    public Collection<TableItem> getAllByIntersectionList(@Nullable Collection<Key> groupKeys, @NotNull Date beginPeriod, @Nullable Date endPeriod) {
        // A null groupKeys means all keys. Per-key results are concatenated in groupKeys order, so
        // a repeated key adds its items twice.
        Collection<TableItem> result = new ArrayList<>();
        if (groupKeys == null) {
            Collection<TableItem> intersection = getAllByIntersection(beginPeriod, endPeriod);
            result.addAll(intersection);
        }
        else {
            for (Key key : groupKeys) {
                Collection<TableItem> intersection = getAllByIntersection(key, beginPeriod, endPeriod);
                result.addAll(intersection);
            }
        }
        return result;
    }

    @NotNull
    public Map<Key, Collection<TableItem>> getAllByIntersectionMap(@Nullable Collection<Key> groupKeys, @NotNull Date beginPeriod, @Nullable Date endPeriod) {
        // With null groupKeys, items are grouped by their own key in the order returned, and keys
        // with no items are absent. With explicit keys, every listed key gets an entry, possibly
        // an empty collection, and a repeated key just overwrites its entry.
        Map<Key, Collection<TableItem>> result = new LinkedHashMap<>();
        if (groupKeys == null) {
            Collection<TableItem> intersection = getAllByIntersection(beginPeriod, endPeriod);
            for (TableItem item : intersection) {
                result.computeIfAbsent(item.getKey(), k -> new ArrayList<>()).add(item);
            }
        }
        else {
            for (Key key : groupKeys) {
                Collection<TableItem> intersection = getAllByIntersection(key, beginPeriod, endPeriod);
                result.put(key, intersection);
            }
        }
        return result;
    }

    public Collection<TableItem> getAllByCriteria(Key key, IntervalCriteria<Date> interval) {
        // Filters by each item's dateFrom against the interval, not by intersection of the item's
        // span.
        return itemDao.getByDateFrom(key, interval);
    }

    @SuppressWarnings("ConstantConditions")
    @NotNull
    public Collection<TableItem> getAll(Key key) {
        return itemDao.getAll(key);
    }

    /**
     * Добавить item в расписание. Правила вытеснения не применяются.
     */
    public void insertItem(TableItem item, boolean force) {
        // Requires a context. beforeSave runs before the creation info is stamped and before dates
        // are linked.
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertInsideContext();

        beforeSave(item);

        item.setCreatedInfo(TerminalSessionImpl.getOperationInfo());
        // Returns the item that covered the new start, which was either shortened or
        // force-deleted. It becomes the old value, so the new item's range is recomputed against
        // what used to apply there.
        TableItem oldItemToRecompute = insertItemInternal(item, force);
        saveItemAndCompute(item.getKey(), item.getDateFrom(), item.getDateTo(), item, oldItemToRecompute);
    }

    /**
     * Заменить пачку item в расписании с dateFrom и позже на переданные
     * Все элементы с dateFrom и позже будут удалены
     */
    public void replaceItems(Key key, Date dateFrom, Collection<TableItem> itemsToInsert) {
        // Requires a context, like every write method here.
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertInsideContext();

        // Требуется обрезать правила, которые "вылезают" за левую границу интервала
        for (TableItem item : itemsToInsert) {
            // DATE_NULL_LAST_ORDERING treats a null end as later than any date. Items ending at or
            // before dateFrom are left unclamped, and doReplaceItems later skips them. Example: an
            // item from 1 to 10 March with dateFrom 5 March starts on 5 March after this step.
            if (DateUtils.DATE_NULL_LAST_ORDERING.compare(item.getDateTo(), dateFrom) > 0) {
                item.setDateFrom(Ordering.natural().max(item.getDateFrom(), dateFrom));
                beforeSave(item);
            }
        }
        ArrayList<TableItem> itemsSorted = new ArrayList<>(itemsToInsert);
        // Two items that both started before dateFrom are both clamped to dateFrom and now share a
        // start, so this sort throws.
        Collections.sort(itemsSorted, TIME_TABLE_ITEM_SAME_KEY_BY_DATE_COMPARATOR);

        doReplaceItems(key, dateFrom, itemsSorted);
    }

    /**
     * Рассчитать dateTo для itemsSorted и сохранить.
     * Ключ каждого элемента должен быть равен параметру key.
     * Даты начала элементов не должны совпадать.
     * <p>
     * Если itemsSorted пуст, то будут удалены все правила с dateFrom и позже
     */
    private void doReplaceItems(Key key, Date dateFrom, ArrayList<TableItem> itemsSorted) {
        // Each item's end is given the next item's start, so the sorted batch forms a contiguous
        // chain.
        TableItem prevItem = null;
        for (TableItem item : itemsSorted) {
            // Все на ключе key
            if (!item.getKey().equals(key)) {
                // A mismatched key aborts before anything is deleted or saved.
                throw RestoException.format("Invalid key for item, expected: %s but was: %s", key, item.getKey());
            }

            if (prevItem != null) {
                prevItem.extendDateTo(item.getDateFrom());
            }
            prevItem = item;
        }

        // Последнее правило действует бессрочно
        if (prevItem != null) {
            prevItem.extendDateTo(DateUtils.MAX_DATE);
        }
        // Удаляем правила, меняем последнее распорядка (продлеваем)
        Collection<TableItem> itemsToDelete = itemDao.getByDateFrom(key, IntervalCriteria.greaterOrEqualsThan(dateFrom));
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.deleteAll(itemsToDelete);

        // The remaining last stored item is extended up to the first new start, but never below
        // dateFrom. Example: dateFrom 5 March and first new item on 7 March extend it to 7 March.
        // With an empty batch it becomes open-ended at MAX_DATE.
        Collection<TableItem> allItems = itemDao.getAll(key);
        if (!allItems.isEmpty()) {
            TableItem lastItem = CollectionsUtil.lastOf(allItems);

            Date firstItemDate = itemsSorted.isEmpty() ? DateUtils.MAX_DATE : itemsSorted.get(0).getDateFrom();
            lastItem.extendDateTo(Ordering.natural().max(firstItemDate, dateFrom));
        }

        // Сохраняем правила
        for (TableItem item : itemsSorted) {
            // After the chain step every dateTo is non-null, because the last one is given
            // MAX_DATE.
            if (item.getDateTo().after(dateFrom)) { // Правила, целиком лежащие до dateFrom, пропускаются
                RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(item);
            }
        }

        // Пересчитываем все таблицы после замены всех итемов
        for (TableItem item : itemsSorted) {
             if (item.getDateTo().after(dateFrom)) { // Правила, целиком лежащие до dateFrom, пропускаются
                // Unlike saveItemAndCompute, this path neither compares with the previous contents
                // nor consults isRecomputeNeeded, so each kept item is always announced.
                changeListeners.getMulticaster().processChanges(key, item.getDateFrom(), item.getDateTo(), item);
                computeFull(key, item.getDateFrom(), item.getDateTo(), item);
             }
        }
    }

    /** Если сохранённой сущности нет, значит надо добавлять */
    public void insertOrUpdateItem(TableItem item, boolean force) {
        // The stored entity is looked up by id. The same instance is rejected because a replace
        // needs distinct old and new versions to compare dates.
        TableItem oldItem = itemDao.get(item.getId());
        if (oldItem == item) {
            throw Exceptions.illegalArgument("Updated object %s should not be the same as persisted object %s", item, oldItem);
        }

        if (oldItem == null) {
            insertItem(item, force);
        } else {
            replaceItemInternal(oldItem, item, force);
        }
    }

    /**
     * Проверить, есть ли в расписании item с указанным идентификатором
     */
    public boolean isExisting(Guid guid) {
        // True when the DAO finds an item with this id.
        return itemDao.get(guid) != null;
    }

    /**
     * Заменить одну версию item'а в расписании на другую
     * @param oldItem старая версия
     * @param newItem новая версия
     * @param force удалить элемент с той же датой начала вместо ошибки
     */
    private void replaceItemInternal(TableItem oldItem, TableItem newItem, boolean force) {
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertInsideContext();

        // Compared by reference, like the check in insertOrUpdateItem.
        if (oldItem == newItem) {
            throw Exceptions.illegalArgument("Can replace different versions of item only, but new and old objects are the same (%s)", oldItem);
        }
        if (!oldItem.getId().equals(newItem.getId())) {
            throw Exceptions.illegalArgument("Can replace different versions of the same item only, but new (%s) and old (%s) items that were specified have different ids",
                                             newItem, oldItem);
        }

        beforeSave(newItem);

        // Creation info is carried over from the stored version, and modification info is stamped
        // only for human-interface sessions.
        newItem.setCreatedInfo(oldItem.getCreatedInfo());
        updateModifiedInfo(newItem);

        Date oldFrom = oldItem.getDateFrom();
        Date newFrom = newItem.getDateFrom();
        // Same start: the item keeps its place, its end is re-linked to the next item's start, and
        // only that span is recomputed against the old version.
        if (DateUtils.areEqual(newFrom, oldFrom)) {
            TableItem nextItem = itemDao.getNextAfterDate(newItem.getKey(), newItem.getDateFrom());
            Date dateFromNextItem = nextItem != null ? nextItem.getDateFrom() : DateUtils.MAX_DATE;
            newItem.extendDateTo(dateFromNextItem);
            saveItemAndCompute(newItem.getKey(), oldFrom, dateFromNextItem, newItem, oldItem);
        }
        else {
            // Different start: the delete returns the predecessor that now spans the gap, and the
            // insert returns the item that was shortened at the new start.
            TableItem itemAtOldDate = deleteItemInternal(oldItem);
            TableItem itemBeforeNewDate = insertItemInternal(newItem, force);
            // Same neighbour (reference equality, also true when both are null): both positions
            // lie inside one predecessor's span. Example with A@1, X@5 and B@10, moving X to 3: A
            // is extended to 10 and then cut at 3, so 3..5 is recomputed with X' replacing A, and
            // 5..10 with X' replacing X. Moving X to 7 instead recomputes 5..7 with A replacing X,
            // then 7..10.
            if (itemAtOldDate == itemBeforeNewDate) {
                if (newItem.getDateFrom().before(oldFrom)) {
                    saveItemAndCompute(newItem.getKey(), newItem.getDateFrom(), oldFrom, newItem, itemBeforeNewDate);
                } else if (oldFrom.before(newItem.getDateFrom())) {
                    saveItemAndCompute(newItem.getKey(), oldFrom, newItem.getDateFrom(), itemAtOldDate, oldItem);
                }
                Date maxFrom = Ordering.natural().max(newItem.getDateFrom(), oldFrom);
                saveItemAndCompute(newItem.getKey(), maxFrom, newItem.getDateTo(), newItem, oldItem);
            }
            else {
                // Different neighbours: the old span is recomputed with its predecessor (or null)
                // replacing the old item, and the new span with the new item replacing the one it
                // displaced.
                saveItemAndCompute(newItem.getKey(), oldFrom, oldItem.getDateTo(), itemAtOldDate, oldItem);
                saveItemAndCompute(newItem.getKey(), newItem.getDateFrom(), newItem.getDateTo(), newItem, itemBeforeNewDate);
            }
        }
    }

    private void updateModifiedInfo(TableItem item) {
        // For other clients the item keeps whatever modification info it already has.
        if (TerminalSessionImpl.isHumanInterfaceClient()) {
            item.setModifiedInfo(TerminalSessionImpl.getOperationInfo());
        }
    }

    /**
     * Hook called before an item is saved by insertItem, replaceItemInternal, insertItemOver, and
     * replaceItems for clamped items only.
     */
    protected void beforeSave(TableItem item) { }

    /**
     * Удалить item из расписания
     */
    public void deleteItem(Guid id, boolean ifExists) {
        // Requires a context. With ifExists true an unknown id is a no-op; otherwise it throws.
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertInsideContext();

        TableItem item = itemDao.get(id);
        if (item != null) {
            TableItem newItemToRecompute = deleteItemInternal(item);
            // The deleted span is recomputed with the predecessor as the new value, or null when
            // the first item was removed.
            saveItemAndCompute(item.getKey(), item.getDateFrom(), item.getDateTo(), newItemToRecompute, item);
        }
        else if (!ifExists) {
            throw RestoException.format("Item not found by id '%s'", id);
        }
    }

    /**
     * Добавить item в расписание.
     * @param force удалить элемент с той же датой начала вместо ошибки
     */
    @Nullable
    protected TableItem insertItemInternal(TableItem item, boolean force) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Date dateFrom = item.getDateFrom();

        // A start after MAX_DATE would leave no room before the open end that the last item
        // receives.
        if (dateFrom.after(DateUtils.MAX_DATE))
            throw RestoException.format("Illegal from date: %s", DateUtils.TIMESTAMP_FORMAT.format(dateFrom));

        // Если сущность такая уже сохранена, то это обновление item'а
        TableItem savedItem = itemDao.get(item.getId());
        if (savedItem != null) {
            updateModifiedInfo(item);
        }

        Key key = item.getKey();

        // Проверяем, что в такую же дату не было правил
        TableItem currItem = getByDate(key, dateFrom);
        if (currItem != null) {
            if (DateUtils.areEqual(currItem.getDateFrom(), dateFrom)) {
                if (force) {
                    currItem.delete();
                } else {
                    throw RestoException.format("Cannot insert new item, there is another item with id %s and key %s that have same date: %s",
                            currItem.getId(), currItem.getKey(), DateUtils.TIMESTAMP_FORMAT.format(dateFrom));
                }
            } else {
                currItem.extendDateTo(dateFrom);
            }
        }

        // The new item ends where the next stored item starts, or at MAX_DATE when none follows.
        TableItem nextItem = itemDao.getNextAfterDate(key, dateFrom);
        Date dateFromNextItem = nextItem != null ? nextItem.getDateFrom() : DateUtils.MAX_DATE;
        item.extendDateTo(dateFromNextItem);

        em.mergeSaveOrUpdate(item);

        return currItem;
    }

    @Nullable
    protected TableItem deleteItemInternal(TableItem item) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Проверим, что до item есть более раннее правило.
        TableItem prevItem = itemDao.getByDateBefore(item.getKey(), item.getDateFrom());
        if (prevItem != null) {
            // Продлеваем предыдущее правило до начала следующего
            TableItem nextItem = itemDao.getNextAfterDate(item.getKey(), item.getDateFrom());
            Date dateFromNextItem = nextItem != null ? nextItem.getDateFrom() : DateUtils.MAX_DATE;
            prevItem.updating();
            prevItem.extendDateTo(dateFromNextItem);
        }
        em.delete(item);
        return prevItem;
    }

    public void insertItemOver(TableItem itemToInsert) {
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        // Requires a context. The new item overwrites its whole date interval, removing or cutting
        // anything it overlaps.
        restoExecutor.assertInsideContext();

        if (!itemToInsert.getDateInterval().isValid()) {
            throw Exceptions.illegalArgument("Date interval of %s have 'from' date that is after 'to' date: %s", itemToInsert, itemToInsert.getDateInterval().isValid());
        }

        beforeSave(itemToInsert);

        Key key = itemToInsert.getKey();

        // Правило, которое нужно скопировать (сдвигая начало) в конец интервала
        Date dateTo = itemToInsert.getDateTo();
        // rightItem covers the new item's end and leftItem covers its start. They are the same
        // item when one item spans the whole new interval.
        TableItem rightItem = getByDate(key, dateTo);

        Date dateFrom = itemToInsert.getDateFrom();
        TableItem leftItem = getByDate(key, dateFrom);

        // Правила, которые нужно будет удалить перед перекрытием
        List<TableItem> middleItems;
        // Items starting strictly between the new start and rightItem's start are fully covered
        // and will be deleted.
        if (rightItem != null && dateFrom.before(rightItem.getDateFrom())) {
            // Ищем все правила, которые находятся строго между dateFrom и rightItem.getDateFrom()
            middleItems = Lists.newArrayList(itemDao.getByDateFrom(itemToInsert.getKey(), IntervalCriteria.betweenExclusive(dateFrom, rightItem.getDateFrom())));
        } else {
            middleItems = Lists.newArrayList();
        }

        if (rightItem != null) {
            if (rightItem.getDateTo().after(dateTo)) {
                // One item spanning the whole interval must survive on both sides. A clone with
                // new ids keeps the tail from dateTo, while the original is later cut at dateFrom
                // by insertItem.
                if (rightItem.equals(leftItem)) {
                    // Если правило нужно продлить вправо, то нужно сделать его копию.
                    TableItem newRightItem = EntityUtil.deepCloneWithNewIds(rightItem);
                    newRightItem.setDateFrom(dateTo);
                    insertItem(newRightItem, true);
                } else {
                    // A same-id clone moved to dateTo goes through insertOrUpdateItem, so the
                    // stored rightItem is replaced by its own tail.
                    TableItem newRightItem = EntityUtil.deepClone(rightItem);
                    newRightItem.setDateFrom(dateTo);
                    insertOrUpdateItem(newRightItem, true);
                }
            } else if (!rightItem.getDateFrom().before(dateFrom)) {
                middleItems.add(rightItem);
            }
        }

        // force deletes any item starting exactly at dateFrom instead of failing.
        insertItem(itemToInsert, true);
        // Удаляем все middleItems, они не попадут в результат
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (TableItem item : middleItems) {
            // Items may already be gone. For example, a rightItem that started exactly at dateFrom
            // was force-deleted by insertItem above, so it is skipped here.
            if (em.contains(item)) {
                TableItem newItemToRecompute = deleteItemInternal(item);
                saveItemAndCompute(item.getKey(), item.getDateFrom(), item.getDateTo(), newItemToRecompute, item);
            }
        }
    }

    public static class KeyedTimeTableItemLoader<Key, TItem extends CachedEntity & KeyedTimeTableItem<Key>> extends TimestampedEntityLoader<TItem> {
        public KeyedTimeTableItemLoader() {
            super(KeyedTimeTableItem.class, TimeTableItem.DATE_TO, TimeTableItem.FUNCTION_DATE_TO, true, false);
        }

        /** {@inheritDoc} */
        @Override
        public @NotNull RevisionIncrementMode getRevisionIncrementMode(@NotNull TItem entity, @Nullable ByValue<TItem> backup,
                                                                       @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld, @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
            // No backup means the entity is being saved for the first time.
            if (backup == null) {
                // для сохранения нового TableItem не требуется проверка изменения даты
                LOG.trace.format("Updating revision of new TimeTable item (without backup): %s", entity);
                return RevisionIncrementMode.NEED_UPDATE;
            }

            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            Date periodStartDate = entityManager.getClientPeriodStartDate();
            // Items whose start falls before the client period start keep their old revision and
            // are recorded in revisionKeepOld, unless their end date changed while the old or new
            // end date is open or lies after that date. Other items get a new revision.
            Date oldDateTo = backup.value().getDateTo();
            // Example with a period start of 1 March: an item from 1 February whose end moves from
            // 10 to 15 February keeps its old revision. If its end moves to 5 March, it gets a new
            // revision.
            boolean needIncrement = !entity.getDateFrom().before(periodStartDate)
                    || (!DateUtils.areEqual(entity.getDateTo(), oldDateTo)
                        && (entity.getDateTo() == null || oldDateTo == null
                            || entity.getDateTo().after(periodStartDate) || oldDateTo.after(periodStartDate)));
            if (needIncrement) {
                return RevisionIncrementMode.NEED_UPDATE;
            } else {
                int count = revisionKeepOld.put(entity.getClass().getSimpleName(), entity);
                // Logging switches from debug to trace once put reports a count of 20 or more.
                RestoLoggerForLevel loggerForLevel = (count < 20) ? LOG.debug : LOG.trace;
                loggerForLevel.format("NOT updating revision of existing TimeTable item having dateFrom %TF before periodStartDate %TF. Item: %s, backup: %s", entity.getDateFrom(), periodStartDate, entity, backup.value());
                return RevisionIncrementMode.KEEP_OLD;
            }
        }
    }
}
