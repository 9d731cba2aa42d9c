package resto.db.upgrade;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.utils.log4j.RestoLogger;

/**
 * Чтение и запись XML сущностей таблицы entity напрямую через JDBC (для скриптов обновления).
 */
public class XMLEntityDao {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final Connection connection;
    /** Ревизия, проставляемая изменённым сущностям; отрицательная - ревизия не меняется. */
    private final int revision;
    /** Число изменённых сущностей по типам с последнего сброса. */
    private final Map<String, Integer> changes = new TreeMap<>();

    public XMLEntityDao(Connection connection) {
        // Revision -1 makes update write only the xml column and leave revision untouched.
        this(connection, -1);
    }

    public XMLEntityDao(Connection connection, int revision) {
        this.connection = connection;
        this.revision = revision;
    }

    /** Все сущности типа. */
    public List<XMLEntity> loadAll(String type) {
        // Every row is parsed here, so one malformed xml value makes the whole load fail with
        // RestoException.
        return DBUtil.executeQueryForList(connection, "SELECT id, xml FROM entity WHERE type = ?",
                rs -> new XMLEntity(new Guid(rs.getString(1)), type, XMLValue.fromOuterXml(rs.getString(2)).getElement()),
                type);
    }

    /** Единственная сущность типа или null; несколько - ошибка. */
    @Nullable
    public XMLEntity tryLoadSingleton(String type) {
        final List<XMLEntity> entities = loadAll(type);
        // Several rows of a singleton type are an error rather than a choice of one of them.
        if (entities.size() > 1) {
            throw RestoException.format("Too many singletons of type %s: %d", type, entities.size());
        }
        return entities.isEmpty() ? null : entities.get(0);
    }

    /** Записывает XML сущности (и ревизию, если она задана). */
    public void update(XMLEntity entity) {
        if (revision < 0) {
            DBUtil.prepareAndExecuteUpdate(connection, "UPDATE entity SET xml = ? WHERE id = ?", entity.getXml(), entity.getId());
        } else {
            DBUtil.prepareAndExecuteUpdate(connection, "UPDATE entity SET xml = ?, revision = ? WHERE id = ?",
                    entity.getXml(), revision, entity.getId());
        }
        // Counted per call: updating the same entity twice adds 2.
        changes.merge(entity.getType(), 1, Integer::sum);
    }

    /** Пишет в лог число изменённых скриптом сущностей по типам и обнуляет счётчики. */
    public void logAndResetChangesStatistics(String scriptId) {
        if (!changes.isEmpty()) {
            LOG.info.format("Upgrade script '%s' changed entities: %s", scriptId, changes);
        }
        // Cleared even when empty so the next script starts from zero. TreeMap logs types sorted
        // by name, e.g. {Product=3, Store=1}.
        changes.clear();
    }
}
