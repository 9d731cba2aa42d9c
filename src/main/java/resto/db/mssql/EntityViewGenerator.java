/*
 * Produces DDL statements that recreate one database view per concrete persisted class. Each view
 * selects the rows of that class from the shared entity table by type name. A DROP VIEW IF EXISTS
 * comes before each CREATE VIEW, so running the list again replaces existing views.
 */
package resto.db.mssql;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.hibernate.dialect.Dialect;

import resto.db.EntityRecord;
import resto.db.PersistedEntity;
import resto.db.upgrade.DdlInfo;

/**
 * Представления БД по классам сущностей, хранимых в таблице entity: v_Класс со строками этого
 * класса (id, revision, xml) - для просмотра данных средствами СУБД.
 */
public class EntityViewGenerator {

    private final Dialect dialect;
    private final Set<Class<? extends PersistedEntity>> classes;

    public EntityViewGenerator(Dialect dialect, Set<Class<? extends PersistedEntity>> classes) {
        this.dialect = dialect;
        this.classes = classes;
    }

    public List<DdlInfo> generateViews() {
        final List<DdlInfo> result = new ArrayList<>();
        for (Class<? extends PersistedEntity> cls : classes) {
            if (Modifier.isAbstract(cls.getModifiers())) {
                continue;
            }
            final String type = EntityRecord.getTypeName(cls);
            // The backticks are Hibernate's generic quote marks; Dialect.quote turns them into the
            // database's own identifier quoting.
            final String view = dialect.quote("`v_" + type + '`');
            result.add(DdlInfo.of("DROP VIEW IF EXISTS " + view, null));
            // The type name is placed inside a string literal, so each single quote is doubled to
            // keep the SQL valid.
            result.add(DdlInfo.of("CREATE VIEW " + view + " AS SELECT id, revision, xml FROM entity WHERE type = '"
                    + type.replace("'", "''") + "'", null));
        }
        return result;
    }
}
