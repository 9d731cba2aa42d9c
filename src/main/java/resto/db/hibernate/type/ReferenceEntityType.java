/*
 * Maps a reference to a cached entity onto one Guid column by delegating column handling to an
 * inner GuidType. Writing stores the entity's id; reading turns the id back into the entity
 * through the EntityManager found in RestoServiceLocator, so that manager must be available
 * whenever such rows are read.
 */
package resto.db.hibernate.type;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;

/**
 * Тип Hibernate для ссылки на кэшируемую сущность: в столбце хранится её id, при чтении
 * сущность берётся из {@link EntityManager}.
 */
public class ReferenceEntityType extends ImmutableUserType {

    private final GuidType guidType = new GuidType();

    @Override
    public int[] sqlTypes() {
        return guidType.sqlTypes();
    }

    @Override
    public Class<CachedEntity> returnedClass() {
        return CachedEntity.class;
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        // Guid handling, NULL included, is left to GuidType so column type and binding match plain
        // Guid columns.
        final Guid id = (Guid) guidType.nullSafeGet(rs, names, owner);
        if (id == null) {
            return null;
        }
        final CachedEntity entity = RestoServiceLocator.get(EntityManager.class).get(CachedEntity.class, id);
        // A dangling id fails the read with the id and column name rather than returning null,
        // which would look like an empty reference.
        if (entity == null) {
            throw RestoException.format("Referenced entity not found: %s (column %s)", id, names[0]);
        }
        return entity;
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        guidType.nullSafeSet(st, value == null ? null : ((CachedEntity) value).getId(), index);
    }
}
