/*
 * Routes every time-table query to one of two delegates, chosen anew on each call: the database
 * DAO while HibernateSession reports an open session, the in-memory DAO otherwise. The delegates
 * are built either from an entity manager and a key criteria builder, as a LoadedTimeTableItemDao
 * and a DbTimeTableItemDao, or passed in ready-made. Each query method only forwards its arguments
 * and returns the chosen delegate's result unchanged.
 */
package resto.back.timetable;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.ResultProcessor;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyCriteriaBuilder;
import resto.index.IntervalCriteria;

/**
 * Доступ к элементам расписания и в памяти, и в БД: при открытой сессии Hibernate читается БД,
 * иначе — данные в памяти.
 */
public class AEMTimeTableItemDao<Key, TableItem extends CachedEntity & KeyedTimeTableItem<Key>>
        extends AbstractTimeTableItemDao<Key, TableItem> {

    private final TimeTableItemDao<Key, TableItem> loadedItemDao;
    private final TimeTableItemDao<Key, TableItem> dbItemDao;

    public AEMTimeTableItemDao(Class<TableItem> itemClass, AbstractMemoryEntityManager entityManager,
                               PropertyCriteriaBuilder<Key> propertyCriterionBuilder) {
        this(new LoadedTimeTableItemDao<>(itemClass, entityManager), new DbTimeTableItemDao<>(itemClass, propertyCriterionBuilder));
    }

    /**
     * Accepts any two implementations of the same interface; the first serves calls outside a
     * session, the second calls inside one.
     */
    public AEMTimeTableItemDao(TimeTableItemDao<Key, TableItem> loadedItemDao, TimeTableItemDao<Key, TableItem> dbItemDao) {
        this.loadedItemDao = loadedItemDao;
        this.dbItemDao = dbItemDao;
    }

    protected TimeTableItemDao<Key, TableItem> getDao() {
        // Checked per call rather than once, so one instance reads memory outside a session and
        // the database inside one; a caller whose calls straddle a session boundary can get items
        // from both sources.
        return HibernateSession.isOpened() ? dbItemDao : loadedItemDao;
    }

    @Nullable
    @Override
    public TableItem get(@NotNull Guid id) {
        return getDao().get(id);
    }

    @Nullable
    @Override
    public TableItem getByDate(@NotNull Key key, @NotNull Date date) {
        return getDao().getByDate(key, date);
    }

    @Nullable
    @Override
    public TableItem getByDateBefore(@NotNull Key key, @NotNull Date date) {
        return getDao().getByDateBefore(key, date);
    }

    @Nullable
    @Override
    public TableItem getNextAfterDate(@NotNull Key key, @NotNull Date date) {
        return getDao().getNextAfterDate(key, date);
    }

    @NotNull
    @Override
    public Collection<TableItem> getAll(@NotNull Key key) {
        return getDao().getAll(key);
    }

    @NotNull
    @Override
    public Collection<Key> getAllKeys() {
        return getDao().getAllKeys();
    }

    @NotNull
    @Override
    public Map<Key, TableItem> getAllByDate(Date date) {
        return getDao().getAllByDate(date);
    }

    @NotNull
    @Override
    public Collection<Key> getAllKeysByDate(Date date) {
        return getDao().getAllKeysByDate(date);
    }

    @Override
    public void processAllByDate(@NotNull Date date, @NotNull ResultProcessor<Map<Key, TableItem>> processor) {
        // The processor is handed on as is, so how the map reaches it depends on the chosen
        // delegate.
        getDao().processAllByDate(date, processor);
    }

    @NotNull
    @Override
    public Collection<TableItem> getAllByIntersection(@NotNull Key key, @NotNull Date dateFrom, @Nullable Date dateTo) {
        return getDao().getAllByIntersection(key, dateFrom, dateTo);
    }

    @NotNull
    @Override
    public Collection<TableItem> getAllByIntersection(@NotNull Date dateFrom, @Nullable Date dateTo) {
        return getDao().getAllByIntersection(dateFrom, dateTo);
    }

    @NotNull
    @Override
    public Collection<TableItem> getByDateFrom(@NotNull Key key, @NotNull IntervalCriteria<Date> criteria) {
        return getDao().getByDateFrom(key, criteria);
    }
}
