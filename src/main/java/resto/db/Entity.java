/*
 * Base class for persisted objects identified by a Guid, mapped by Hibernate with field access and
 * the id stored through GuidType. Identity is the id alone: equals and hashCode compare ids
 * regardless of concrete class, so entities of two different classes with the same id are equal,
 * and an entity without an id equals only itself. Instances can be built reflectively with create,
 * copied through the XML converter with deepClone, and printed through a toString chain that
 * subclasses extend by overriding toStringOverride.
 */
package resto.db;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Comparator;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import com.google.common.base.Function;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.hibernate.ComparableProperty;

/**
 * Базовый класс сущности: объект с идентификатором {@link Guid}.
 * Равенство и хэш-код определяются идентификатором.
 */
@MappedSuperclass
@AccessType("field")
public abstract class Entity implements Serializable {

    /**
     * Query property for the "id" field, used to build criteria on it.
     */
    public static final ComparableProperty<Guid> ID = new ComparableProperty<>("id");

    /**
     * Guava function that maps an entity to its id, for transforms and indexes over entity
     * collections.
     */
    public static final Function<Entity, Guid> FUNCTION_ID = new Function<Entity, Guid>() {
        @Override
        public Guid apply(Entity entity) {
            return entity.getId();
        }
    };

    /** Порядок по имени класса, затем по идентификатору. */
    public static final Comparator<Entity> ENTITY_CLASS_ID_COMPARATOR =
            Comparator.<Entity, String>comparing(e -> e.getClass().getName()).thenComparing(Entity::getId);

    /**
     * Stays null until a constructor, create or setId assigns it.
     */
    @Id
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid id;

    /**
     * Для конвертера и Hibernate: идентификатор заполняется при чтении.
     */
    protected Entity() {
    }

    protected Entity(@NotNull Guid id) {
        this.id = id;
    }

    /**
     * Пустой экземпляр класса (конструктором без аргументов) с заданным идентификатором.
     */
    @NotNull
    public static <T extends Entity> T create(@NotNull Class<T> cls, @NotNull Guid id) {
        try {
            // Requires a no-argument constructor of any visibility. setAccessible lets protected
            // and private ones be used.
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            entity.setId(id);
            return entity;
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, including a missing constructor or one that throws, is
            // wrapped with the class name and id.
            throw RestoException.wrap(e).format("Cannot create %s with id %s", cls.getName(), id);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Entity> Comparator<T> getClassIdComparator() {
        // The cast only widens the type parameter. The comparator reads just the class name and
        // id, which every Entity has.
        return (Comparator<T>) ENTITY_CLASS_ID_COMPARATOR;
    }

    public Guid getId() {
        return id;
    }

    public void setId(@NotNull Guid id) {
        this.id = id;
    }

    /**
     * Глубокая копия сущности с новым идентификатором.
     */
    @SuppressWarnings("unchecked")
    public <T extends Entity> T deepClone(@NotNull Guid newId) {
        // The copy comes from an XML round trip. Replacing its id afterwards makes it distinct
        // from the source under equals.
        Entity copy = XMLConverter.INSTANCE.deepClone(this, false);
        copy.setId(newId);
        return (T) copy;
    }

    /** Строка вида "ИмяКласса(id)". */
    public static String defaultToString(@Nullable Entity entity) {
        // A Product with a null id prints "Product(null)". A null reference prints "null".
        return entity == null ? "null" : entity.getClass().getSimpleName() + "(" + entity.id + ")";
    }

    public String defaultToString() {
        return defaultToString(this);
    }

    /**
     * Текст для {@link #toString()}; наследники дополняют его своими полями.
     */
    protected String toStringOverride() {
        return defaultToString();
    }

    @Override
    public String toString() {
        return toStringOverride();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Entity)) {
            return false;
        }
        Guid otherId = ((Entity) o).getId();
        // A null id on this side gives false, so unsaved entities are equal only to themselves.
        return id != null && id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // All entities without an id hash to 0, which stays consistent with equals.
        return id == null ? 0 : id.hashCode();
    }
}
