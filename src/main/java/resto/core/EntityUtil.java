/*
 * Static helpers built on the EntityManager, which is fetched from RestoServiceLocator on each
 * call. The save and update helpers pass the client's ByValue copy to the manager and return the
 * stored instance with the same class and id. deepEnsureInitialized and resolveReferences share
 * one recursive walk over lists, sets, maps and reflected fields. Without a manager the walk only
 * forces Hibernate lazy values; with one it also swaps non-root CachedEntity objects for cached
 * instances. An identity map of visited objects stops cycles and marks the root. The formatting
 * helpers build log text with counts per class.
 */
package resto.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.utils.log4j.RestoLogger;

/**
 * Операции с сущностями: сохранение присланных клиентом копий, идентификаторы, копирование,
 * инициализация ленивых ссылок Hibernate и форматирование для журнала.
 */
public final class EntityUtil {

    /** Сравнение сущностей по id; null — первым. */
    public static final Comparator<Entity> ENTITY_BY_ID_COMPARATOR =
            Comparator.nullsFirst(Comparator.comparing(Entity::getId));

    /**
     * The private constructor prevents instances.
     */
    private EntityUtil() {
    }

    /** Сохранить новую сущность из присланной копии. */
    @NotNull
    public static <T extends CachedEntity> T saveEntity(@NotNull ByValue<T> byValue) {
        // Returns the same object that was passed to save, with no lookup afterwards.
        T entity = byValue.value();
        em().save(entity);
        return entity;
    }

    /** Записать присланную копию поверх хранимой сущности; возвращает хранимую сущность. */
    @NotNull
    public static <T extends CachedEntity> T updateEntity(@NotNull ByValue<T> byValue) {
        T entity = byValue.value();
        // The copy is only merged; the returned object is whatever the manager holds under that
        // class and id, not the copy.
        em().merge(entity);
        return getStored(entity);
    }

    /** Сохранить новую или обновить хранимую сущность; возвращает хранимую сущность. */
    @NotNull
    public static <T extends CachedEntity> T saveOrUpdateEntity(@NotNull ByValue<T> byValue) {
        T entity = byValue.value();
        // As with updateEntity, the result is looked up again by class and id after
        // mergeSaveOrUpdate.
        em().mergeSaveOrUpdate(entity);
        return getStored(entity);
    }

    /** Хранимая сущность с тем же id, что у присланной копии (до её сохранения); null, если такой ещё нет. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends CachedEntity> T getOriginalEntity(@NotNull ByValue<T> byValue) {
        // Looks up by the copy's runtime class, so subclasses are found under their own class.
        return (T) em().get(byValue.value().getClass(), byValue.value().getId());
    }

    @NotNull
    public static <T> List<T> getExistingEntitiesByIds(@NotNull Class<T> cls, @NotNull Collection<Guid> ids) {
        EntityManager em = em();
        // The result follows the order of ids. Ids with no entity are skipped silently, and a
        // repeated id yields the entity twice.
        List<T> result = new ArrayList<>();
        for (Guid id : ids) {
            T entity = em.get(cls, id);
            if (entity != null) {
                result.add(entity);
            }
        }
        return result;
    }

    @NotNull
    public static List<Guid> getEntitiesIds(@Nullable Collection<? extends Entity> entities) {
        // A null collection gives a new empty list rather than null.
        return entities == null
                ? new ArrayList<>()
                : entities.stream().map(Entity::getId).collect(Collectors.toList());
    }

    @Nullable
    public static Guid getIdSafe(@Nullable Entity entity) {
        return entity == null ? null : entity.getId();
    }

    /** Глубокая копия с теми же id. */
    public static <T> T deepClone(@Nullable T value) {
        // The false flag keeps the original ids; deepCloneWithNewIds passes true.
        return XMLConverter.INSTANCE.deepClone(value, false);
    }

    /** Глубокая копия с новыми id сущностей. */
    public static <T> T deepCloneWithNewIds(@Nullable T value) {
        return XMLConverter.INSTANCE.deepClone(value, true);
    }

    /** Загрузить ленивую ссылку или коллекцию Hibernate. */
    public static void ensureInitialized(@Nullable Object value) {
        // Null and already loaded values are left alone, so repeated calls cost only the check.
        if (value != null && !Hibernate.isInitialized(value)) {
            Hibernate.initialize(value);
        }
    }

    /**
     * Загрузить весь граф объектов, достижимый из значения, чтобы им можно было пользоваться вне сессии Hibernate.
     * Возвращает само значение (для прокси — загруженный объект).
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepEnsureInitialized(@Nullable T value) {
        // A fresh identity map per call tracks visited objects. With a null manager the walk only
        // loads values and replaces nothing.
        walk(value, new IdentityHashMap<>(), null);
        // For a proxy, the loaded target is returned instead of the proxy itself.
        return (T) unproxy(value);
    }

    /**
     * Заменить в графе объектов ссылки на сущности кэша (по классу и id) самими сущностями из кэша.
     * Сущности, которых нет в кэше, остаются присланными копиями.
     */
    public static void resolveReferences(@NotNull Object value) {
        // The root object is never replaced, so the walk's return value is not needed here.
        walk(value, new IdentityHashMap<>(), em());
    }

    /** Количество сущностей по классам, например "Product: 10, Store: 2". */
    @NotNull
    public static String formatEntitiesCounts(@NotNull Collection<? extends CachedEntity> entities) {
        // TreeMap sorts class names alphabetically: 10 Product and 2 Store give "Product: 10,
        // Store: 2". An empty collection gives an empty string.
        Map<String, Long> counts = entities.stream()
                .collect(Collectors.groupingBy(e -> e.getClass().getSimpleName(), TreeMap::new, Collectors.counting()));
        return counts.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue()).collect(Collectors.joining(", "));
    }

    /** Количество сущностей по ключам. */
    @NotNull
    public static String formatEntitiesCounts(@NotNull Map<String, ? extends Collection<? extends CachedEntity>> entities) {
        // Entries follow the map's own iteration order.
        return entities.entrySet().stream()
                .map(e -> e.getKey() + ": " + e.getValue().size())
                .collect(Collectors.joining(", "));
    }

    /** Перечень расхождений: "-" — есть только в первом списке, "+" — только во втором, не больше maxCount строк каждого. */
    @NotNull
    public static String formatDiffEntities(@NotNull List<? extends CachedEntity> missing,
                                            @NotNull List<? extends CachedEntity> additional, int maxCount) {
        StringBuilder sb = new StringBuilder();
        // The limit applies to each list separately, so up to twice maxCount lines result, each
        // ending with a newline. A negative maxCount makes Stream.limit throw
        // IllegalArgumentException.
        missing.stream().limit(maxCount).forEach(e -> sb.append("- ").append(formatEntity(e)).append('\n'));
        additional.stream().limit(maxCount).forEach(e -> sb.append("+ ").append(formatEntity(e)).append('\n'));
        return sb.toString();
    }

    public static void logEntitiesCount(@NotNull RestoLogger log, @NotNull Level level, @NotNull String title,
                                        @NotNull Collection<? extends CachedEntity> entities) {
        // The count string is built only if the level is enabled.
        if (log.isEnabledFor(level)) {
            log.log(level, String.format("%s (%d): %s", title, entities.size(), formatEntitiesCounts(entities)));
        }
    }

    private static String formatEntity(@Nullable CachedEntity entity) {
        // Writes the simple class name, id and toString; null becomes the text "null".
        return entity == null ? "null" : String.format("%s[%s] %s", entity.getClass().getSimpleName(), entity.getId(), entity);
    }

    private static EntityManager em() {
        // The manager is looked up on every call, not held in a field.
        return RestoServiceLocator.get(EntityManager.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CachedEntity> T getStored(@NotNull T entity) {
        // Uses the entity's runtime class with getStrict for the lookup.
        return (T) em().getStrict(entity.getClass(), entity.getId());
    }

    @Nullable
    private static Object unproxy(@Nullable Object value) {
        // Non-proxy values are returned unchanged.
        return value instanceof HibernateProxy
                ? ((HibernateProxy) value).getHibernateLazyInitializer().getImplementation()
                : value;
    }

    /**
     * Обход графа: загружает ленивые ссылки, а при заданном em заменяет ссылки на сущности кэша.
     * Возвращает то, что должно стоять на месте значения.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    private static Object walk(@Nullable Object value, @NotNull Map<Object, Boolean> visited, @Nullable EntityManager em) {
        // Null and terminal values are returned as they are and never recorded as visited.
        if (value == null || isTerminal(value.getClass())) {
            return value;
        }
        // The proxy is initialized first so that unproxy returns a loaded implementation.
        ensureInitialized(value);
        value = unproxy(value);
        Boolean nonRoot = visited.get(value);
        // A value seen before is not walked again, which stops cycles. A non-root entity is still
        // resolved, so a second reference to the same copy is replaced just like the first.
        if (nonRoot != null) {
            if (em != null && nonRoot && value instanceof CachedEntity) {
                CachedEntity cached = em.get(((CachedEntity) value).getClass(), ((CachedEntity) value).getId());
                if (cached != null) {
                    return cached;
                }
            }
            return value;
        }
        // The stored flag is false only for the first object, the root, and true for every later
        // one.
        visited.put(value, !visited.isEmpty());
        // Корень обхода (первый посещённый объект) не заменяется.
        if (em != null && visited.size() > 1 && value instanceof CachedEntity) {
            // A replaced entity is returned without walking its fields, so nothing reached only
            // through the copy is visited. An entity missing from the cache is walked like any
            // other object.
            CachedEntity cached = em.get(((CachedEntity) value).getClass(), ((CachedEntity) value).getId());
            if (cached != null) {
                return cached;
            }
        }
        if (value instanceof List) {
            // List elements are replaced in place through the iterator.
            ListIterator<Object> it = ((List<Object>) value).listIterator();
            while (it.hasNext()) {
                Object item = it.next();
                Object resolved = walk(item, visited, em);
                if (resolved != item) {
                    it.set(resolved);
                }
            }
        } else if (value instanceof Set) {
            // Set elements cannot be replaced in place. The set is copied into a list to walk it,
            // then cleared and refilled only if some element changed; elements that resolve to
            // equal objects collapse.
            List<Object> items = new ArrayList<>((Set<Object>) value);
            List<Object> resolved = items.stream().map(i -> walk(i, visited, em)).collect(Collectors.toList());
            if (hasReplaced(items, resolved)) {
                ((Set<Object>) value).clear();
                ((Set<Object>) value).addAll(resolved);
            }
        } else if (value instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) value;
            // Keys and values are both walked. The map is refilled from an ordered copy only when
            // a key or value changed.
            Map<Object, Object> resolved = new LinkedHashMap<>();
            boolean replaced = false;
            for (Map.Entry<Object, Object> e : map.entrySet()) {
                Object k = walk(e.getKey(), visited, em);
                Object v = walk(e.getValue(), visited, em);
                replaced |= k != e.getKey() || v != e.getValue();
                resolved.put(k, v);
            }
            if (replaced) {
                map.clear();
                map.putAll(resolved);
            }
        } else if (value instanceof Collection) {
            // For other collections, elements are walked but results are not written back, so
            // replacements inside them are not stored in the collection.
            for (Object item : (Collection<?>) value) {
                walk(item, visited, em);
            }
        } else if (!value.getClass().isArray()) {
            // Arrays are not entered; any other object is walked through its declared fields.
            walkFields(value, visited, em);
        }
        return value;
    }

    private static void walkFields(@NotNull Object value, @NotNull Map<Object, Boolean> visited, @Nullable EntityManager em) {
        // Walks the superclass chain up to Object, so inherited private fields are covered too.
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static and primitive fields are skipped; boxed values reach walk and stop there
                // as terminal.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object fieldValue = field.get(value);
                    Object resolved = walk(fieldValue, visited, em);
                    // Final fields are never written, even when a cached replacement was found.
                    if (resolved != fieldValue && !Modifier.isFinal(field.getModifiers())) {
                        field.set(value, resolved);
                    }
                } catch (IllegalAccessException | RuntimeException e) {
                    // Any access or runtime failure is rethrown wrapped, with the field and class
                    // named.
                    throw RestoException.wrap(e).format("Cannot walk field %s of %s", field, value.getClass());
                }
            }
        }
    }

    private static boolean hasReplaced(@NotNull List<Object> items, @NotNull List<Object> resolved) {
        // Both lists have equal size because resolved is built by mapping items. Elements are
        // compared by identity, not equals.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != resolved.get(i)) {
                return true;
            }
        }
        return false;
    }

    /** Значения, внутрь которых обход не заходит (строки, числа, даты, перечисления, прочие классы JDK и Joda-Time). */
    private static boolean isTerminal(@NotNull Class<?> cls) {
        // java.* classes other than collections and maps count as leaves, as do enums, Guid and
        // Joda-Time types. For example, a String or Date is not entered, but an ArrayList or
        // HashMap is.
        String name = cls.getName();
        return cls.isPrimitive() || Enum.class.isAssignableFrom(cls) || Guid.class == cls
                || name.startsWith("org.joda.")
                || (name.startsWith("java.") && !Collection.class.isAssignableFrom(cls) && !Map.class.isAssignableFrom(cls));
    }
}
