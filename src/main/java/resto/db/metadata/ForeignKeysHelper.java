package resto.db.metadata;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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
        final Map<C, Table> tables = new LinkedHashMap<>();
        for (C cls : classes) {
            final PersistentClass mapping = configuration.getClassMapping(cls.getName());
            // Classes without a Hibernate mapping have no table and no dependencies, but they stay
            // in the list.
            if (mapping != null) {
                tables.put(cls, mapping.getTable());
            }
        }
        // класс -> классы списка, на таблицы которых ссылаются его внешние ключи
        final Map<C, Set<C>> dependencies = new LinkedHashMap<>();
        for (C cls : classes) {
            final Set<C> referenced = new HashSet<>();
            final Table table = tables.get(cls);
            if (table != null) {
                for (Iterator<?> it = table.getForeignKeyIterator(); it.hasNext(); ) {
                    final Table referencedTable = ((ForeignKey) it.next()).getReferencedTable();
                    tables.forEach((other, otherTable) -> {
                        // A table's reference to itself is ignored so it cannot block its own
                        // class. If several listed classes share the referenced table, all of them
                        // become dependencies.
                        if (otherTable == referencedTable && otherTable != table) {
                            referenced.add(other);
                        }
                    });
                }
            }
            dependencies.put(cls, referenced);
        }
        final List<C> remaining = new LinkedList<>(classes);
        final Set<C> placed = new HashSet<>();
        final List<C> sorted = new ArrayList<>(classes.size());
        while (!remaining.isEmpty()) {
            // первый класс, все зависимости которого уже размещены; при цикле - просто первый
            C next = remaining.get(0);
            // Among ready classes the earliest in input order wins. For example, [Order, Product]
            // where Order references Product gives [Product, Order], and reversed gives [Order,
            // Product].
            for (C candidate : remaining) {
                if (placed.containsAll(dependencies.get(candidate))) {
                    next = candidate;
                    break;
                }
            }
            // In a cycle the first remaining class is placed even though its dependencies are
            // missing, so members of a cycle keep input order.
            remaining.remove(next);
            placed.add(next);
            sorted.add(next);
        }
        if (referencingFirst) {
            Collections.reverse(sorted);
        }
        // Sorts in place, so the list must be modifiable.
        classes.clear();
        classes.addAll(sorted);
    }

    /**
     * Упорядочивает сущности по их классам (см. {@link #sortPersistedClasses}): при referencedFirst
     * сущности, на которые ссылаются, идут раньше ссылающихся на них. Порядок внутри класса сохраняется.
     */
    public void sortPersistedEntities(List<? extends CachedEntity> entities, boolean referencedFirst) {
        final List<Class<?>> classes = new ArrayList<>();
        for (CachedEntity entity : entities) {
            if (!classes.contains(entity.getClass())) {
                classes.add(entity.getClass());
            }
        }
        // Putting referenced entities first is the insertion order, so the class order is reversed
        // only for !referencedFirst.
        sortPersistedClasses(classes, !referencedFirst);
        // List.sort is stable, so entities of one class keep their relative order.
        entities.sort(Comparator.comparingInt(entity -> classes.indexOf(entity.getClass())));
    }

    /** Сущности, на которые ссылаются поля сущности (и элементы полей-коллекций), по имени поля. */
    public static Map<String, CachedEntity> getAllReferencedEntities(CachedEntity entity) {
        final Map<String, CachedEntity> result = new LinkedHashMap<>();
        final ClassMetaData<?> metaData = ClassMetaData.getMetaData(entity.getClass());
        for (Field field : metaData.getAllFields()) {
            // Transient fields are not stored and are skipped.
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
                // For maps only values are examined; keys are ignored.
                final Collection<?> elements = value instanceof Map ? ((Map<?, ?>) value).values() : (Collection<?>) value;
                int index = 0;
                for (Object element : elements) {
                    if (element instanceof CachedEntity) {
                        // The index counts every element, including nulls and non-entities, so it
                        // matches the element's position in iteration order.
                        result.put(field.getName() + '[' + index + ']', (CachedEntity) element);
                    }
                    index++;
                }
            }
        }
        return result;
    }
}
