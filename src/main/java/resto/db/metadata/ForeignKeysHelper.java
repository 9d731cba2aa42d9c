package resto.db.metadata;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;

import resto.RestoException;
import resto.db.CachedEntity;

/**
 * Связи сущностей по внешним ключам: порядок классов для записи и удаления, ссылки сущности.
 */
public class ForeignKeysHelper {

    private final Configuration configuration;

    public ForeignKeysHelper(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Упорядочивает классы так, чтобы класс шёл после классов, на таблицы которых ссылаются его
     * внешние ключи (порядок вставки); referencingFirst - обратный порядок (порядок удаления).
     * Классы без связей между собой сохраняют исходный порядок.
     */
    public <C extends Class<?>> void sortPersistedClasses(List<C> classes, boolean referencingFirst) {
        final Map<C, Set<Table>> referencedTables = new LinkedHashMap<>();
        final Map<C, Table> tables = new LinkedHashMap<>();
        for (C cls : classes) {
            final PersistentClass mapping = configuration.getClassMapping(cls.getName());
            final Set<Table> referenced = new HashSet<>();
            if (mapping != null) {
                tables.put(cls, mapping.getTable());
                for (Iterator<?> it = mapping.getTable().getForeignKeyIterator(); it.hasNext(); ) {
                    final Table table = ((ForeignKey) it.next()).getReferencedTable();
                    if (table != null && table != mapping.getTable()) {
                        referenced.add(table);
                    }
                }
            }
            referencedTables.put(cls, referenced);
        }
        final List<C> remaining = new LinkedList<>(classes);
        final List<C> sorted = new ArrayList<>(classes.size());
        while (!remaining.isEmpty()) {
            C next = remaining.get(0);
            for (C candidate : remaining) {
                if (remaining.stream().noneMatch(other -> other != candidate
                        && tables.get(other) != null && referencedTables.get(candidate).contains(tables.get(other)))) {
                    next = candidate;
                    break;
                }
            }
            remaining.remove(next);
            sorted.add(next);
        }
        if (referencingFirst) {
            Collections.reverse(sorted);
        }
        classes.clear();
        classes.addAll(sorted);
    }

    /** Сущности, на которые ссылаются поля сущности (и элементы полей-коллекций), по имени поля. */
    public static Map<String, CachedEntity> getAllReferencedEntities(CachedEntity entity) {
        final Map<String, CachedEntity> result = new LinkedHashMap<>();
        final ClassMetaData<?> metaData = ClassMetaData.getMetaData(entity.getClass());
        for (Field field : metaData.getAllFields()) {
            if (metaData.isTransientField(field)) {
                continue;
            }
            final Object value;
            try {
                value = field.get(entity);
            } catch (IllegalAccessException e) {
                throw RestoException.rethrow(e);
            }
            if (value instanceof CachedEntity) {
                result.put(field.getName(), (CachedEntity) value);
            } else if (value instanceof Collection || value instanceof Map) {
                final Collection<?> elements = value instanceof Map ? ((Map<?, ?>) value).values() : (Collection<?>) value;
                int index = 0;
                for (Object element : elements) {
                    if (element instanceof CachedEntity) {
                        result.put(field.getName() + '[' + index + ']', (CachedEntity) element);
                    }
                    index++;
                }
            }
        }
        return result;
    }
}
