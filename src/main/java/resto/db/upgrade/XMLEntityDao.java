package resto.db.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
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
        this(connection, -1);
    }

    public XMLEntityDao(Connection connection, int revision) {
        this.connection = connection;
        this.revision = revision;
    }

    /** Все сущности типа. */
    public List<XMLEntity> loadAll(String type) {
        final List<XMLEntity> result = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement("SELECT id, xml FROM entity WHERE type = ?")) {
            ps.setString(1, type);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final Guid id = new Guid(rs.getString(1));
                    result.add(new XMLEntity(id, type, XMLValue.fromOuterXml(rs.getString(2)).getElement()));
                }
            }
        } catch (SQLException e) {
            throw RestoException.wrap(e).format("Cannot load entities of type %s", type);
        }
        return result;
    }

    /** Единственная сущность типа или null; несколько - ошибка. */
    @Nullable
    public XMLEntity tryLoadSingleton(String type) {
        final List<XMLEntity> entities = loadAll(type);
        if (entities.size() > 1) {
            throw RestoException.format("Too many singletons of type %s: %d", type, entities.size());
        }
        return entities.isEmpty() ? null : entities.get(0);
    }

    /** Записывает XML сущности (и ревизию, если она задана). */
    public void update(XMLEntity entity) {
        final String sql = revision < 0
                ? "UPDATE entity SET xml = ? WHERE id = ?"
                : "UPDATE entity SET xml = ?, revision = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int index = 1;
            ps.setString(index++, entity.getXml());
            if (revision >= 0) {
                ps.setInt(index++, revision);
            }
            ps.setString(index, entity.getId().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw RestoException.wrap(e).format("Cannot update entity %s[%s]", entity.getType(), entity.getId());
        }
        changes.merge(entity.getType(), 1, Integer::sum);
    }

    /** Пишет в лог число изменённых скриптом сущностей по типам и обнуляет счётчики. */
    public void logAndResetChangesStatistics(String scriptId) {
        if (!changes.isEmpty()) {
            LOG.info.format("Upgrade script '%s' changed entities: %s", scriptId, changes);
        }
        changes.clear();
    }
}
