/*
 * Embeddable Switchable variant that carries an optional cached-entity reference together with the
 * enabled flag kept by Switchable. The disabled and enabled factories are the only way to set both
 * the value and the flag, and Hibernate stores the reference through ReferenceEntityType using
 * field access.
 */
package resto.back.documents;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterGenerics;
import resto.db.DataClassEntityField;
import resto.utils.Switchable;

@Embeddable
@AccessType("field")
@DataClassEntityField
@ConverterGenerics
public class CachedSwitchable<T extends CachedEntity> extends Switchable<T> {

    public static <T extends CachedEntity> CachedSwitchable<T> disabled(@Nullable T value) {
        return new CachedSwitchable<T>(value, false);
    }

    public static <T extends CachedEntity> CachedSwitchable<T> enabled(@Nullable T value) {
        return new CachedSwitchable<T>(value, true);
    }

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private final T value;

    /**
     * No-argument constructor for persistence and conversion. It leaves value null and the flag as
     * Switchable's own no-argument constructor sets it.
     */
    @ConstructorWithoutArgs
    protected CachedSwitchable() {
        value = null;
    }

    private CachedSwitchable(@Nullable T value, boolean enabled) {
        super(enabled);
        this.value = value;
    }

    @Nullable
    @Override
    protected T getValue() {
        return value;
    }
}
