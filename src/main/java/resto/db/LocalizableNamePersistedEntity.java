/*
 * Persisted entity whose name is a LocalizableValue: either a resource key translated on read, or
 * text typed by a user. setNameLocal and setNameResourceId bracket the change with the inherited
 * updating() and update() calls. setNameLocalized assigns without them. getName always reads
 * through the value object.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizedMessages;
import resto.utils.Named;

/**
 * Сущность с локализуемым именем.
 */
public abstract class LocalizableNamePersistedEntity extends PersistedEntity implements Named {

    /**
     * Starts as empty custom text, so instances created by the no-argument constructor still
     * return a name.
     */
    @NotNull
    private LocalizableValue name = new LocalizableValue("");

    protected LocalizableNamePersistedEntity() {
    }

    protected LocalizableNamePersistedEntity(@Nullable String name) {
        // Generates a fresh random id for the new entity.
        this(Guid.next(), name);
    }

    protected LocalizableNamePersistedEntity(@NotNull Guid id, @Nullable String name) {
        super(id);
        this.name = new LocalizableValue(name);
    }

    protected LocalizableNamePersistedEntity(@NotNull Guid id, @NotNull LocalizedMessages nameResourceId) {
        super(id);
        this.name = new LocalizableValue(nameResourceId);
    }

    protected LocalizableNamePersistedEntity(@NotNull Guid id, @NotNull LocalizableValue name) {
        super(id);
        this.name = name;
    }

    @Override
    public String getName() {
        return name.getValue();
    }

    @NotNull
    public LocalizableValue getNameLocalized() {
        return name;
    }

    /** Задаёт имя текстом пользователя. */
    public void setNameLocal(@Nullable String name) {
        updating();
        // Changes the existing value in place. The current key is cleared, but defaultResourceId
        // is kept.
        this.name.setCustomValue(name);
        update();
    }

    /** Имя из ключа ресурса (переводится на язык сервера). */
    public void setNameResourceId(@NotNull LocalizedMessages nameResourceId) {
        updating();
        // Replaces the whole value, so the default key becomes this key as well.
        this.name = new LocalizableValue(nameResourceId);
        update();
    }

    public void setNameLocalized(@NotNull LocalizableValue name) {
        // Stores the given instance itself, and does so without the updating()/update() calls.
        this.name = name;
    }

    @Override
    protected String toStringOverride() {
        // Gives, for example, "Product(<id>) 'Tea'".
        return String.format("%s '%s'", defaultToString(), getName());
    }
}
