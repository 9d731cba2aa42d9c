package resto.db;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.hibernate.ComparableProperty;

/**
 * Сущность, которой управляет {@link EntityManager}: хранится в кэше сервера, имеет ревизию
 * и узел, изменивший её последним. Сохранение и удаление идут через EntityManager.
 */
@MappedSuperclass
@AccessType("field")
public abstract class CachedEntity extends Entity {

    /**
     * The name must match the revision field below, because queries built on this property address
     * it by that name.
     */
    public static final ComparableProperty<Integer> REVISION_PROPERTY = new ComparableProperty<>("revision");

    /** Ревизия последнего изменения (назначается менеджером сущностей при фиксации). */
    private int revision;

    /** Узел сети, изменивший сущность последним; null — текущий узел. */
    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid lastModifyNode;

    /** Менять ли lastModifyNode при следующей фиксации. */
    private transient boolean changeLastModifyNode = true;

    /** Создавать ли запись DeletedEntity при удалении. */
    private transient boolean createDeletedEntityEnabled = true;

    /**
     * No-argument constructor, needed by Hibernate to create mapped subclasses.
     */
    protected CachedEntity() {
    }

    protected CachedEntity(@NotNull Guid id) {
        super(id);
    }

    /**
     * Looked up on every call, so an entity holds no reference to the manager.
     */
    @NotNull
    private static EntityManager entityManager() {
        return RestoServiceLocator.get(EntityManager.class);
    }

    public void save() {
        entityManager().save(this);
    }

    /** Вызывается перед изменением полей: менеджер запоминает прежнее состояние. */
    public void updating() {
        entityManager().updating(this);
    }

    /** Вызывается после изменения полей. */
    public void update() {
        entityManager().update(this);
    }

    public void merge() {
        entityManager().merge(this);
    }

    /** Изменение вне сессии склада: наследники открывают её вокруг этого вызова. */
    protected void forcedMerge() {
        // Same call as merge. Subclasses differ only by the session they open around it.
        entityManager().merge(this);
    }

    public void mergeSaveOrUpdate() {
        entityManager().mergeSaveOrUpdate(this);
    }

    public void delete() {
        entityManager().delete(this);
    }

    /** Удаление вне сессии склада: наследники открывают её вокруг этого вызова. */
    protected void forcedDelete() {
        // Same call as delete. See forcedMerge.
        entityManager().delete(this);
    }

    /** Помечает сущность изменённой, чтобы её ревизия выросла без изменения полей. */
    public void bumpRevision() {
        // Order matters: updating records the prior state and update then reports the change, so
        // the revision grows even when no field changed.
        updating();
        update();
    }

    /** Число вложенных элементов (строк документа и т.п.); у сущности без них — 0. */
    public int getItemsCount() {
        // Subclasses with items override this. It has the same signature as
        // CachedEntityWithItems.getItemsCount.
        return 0;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    @Nullable
    public Guid getLastModifyNode() {
        return lastModifyNode;
    }

    public void setLastModifyNode(@Nullable Guid lastModifyNode) {
        this.lastModifyNode = lastModifyNode;
    }

    public boolean isChangeLastModifyNode() {
        return changeLastModifyNode;
    }

    public void setChangeLastModifyNode(boolean changeLastModifyNode) {
        this.changeLastModifyNode = changeLastModifyNode;
    }

    public boolean isCreateDeletedEntityEnabled() {
        return createDeletedEntityEnabled;
    }

    public void setCreateDeletedEntityEnabled(boolean createDeletedEntityEnabled) {
        this.createDeletedEntityEnabled = createDeletedEntityEnabled;
    }
}
