/*
 * Works out once, at class load, which persisted classes and fields hold LocalizableValue, by
 * scanning every class in a ClassesRegistry. The name field of LocalizableNamePersistedEntity
 * subclasses is recorded apart, as class names in NPE_NAMES. It is left out of the field multimap,
 * which therefore holds only the other localizable fields.
 */
package resto.db.upgrade.script.v4_1.flexible_localization;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassesRegistry;

/**
 * Классы и поля, ставшие в 4.1 локализуемыми ({@link LocalizableValue} вместо строки).
 */
public final class UpgradeData {

    private static final String NAME_FIELD = "name";

    /**
     * Must stay declared before NPE_NAMES and CUSTOM_LOCALIZABLE_FIELD_MAP, because static
     * initializers run in text order and both read it.
     */
    private static final ClassesRegistry REGISTRY = new ClassesRegistry();

    /** Классы с локализуемым именем (наследники {@link LocalizableNamePersistedEntity}). */
    public static final Set<String> NPE_NAMES = Collections.unmodifiableSet(
            REGISTRY.getSubclassesNames(LocalizableNamePersistedEntity.class));

    /** Прежние имена поля name по классам. */
    public static final Map<String, String> OLD_NAMES_MAP = Collections.emptyMap();

    /** Прочие локализуемые поля: имя поля -> классы, в которых оно есть. */
    public static final SetMultimap<String, String> CUSTOM_LOCALIZABLE_FIELD_MAP = collectCustomLocalizableFields();

    private UpgradeData() {
    }

    private static SetMultimap<String, String> collectCustomLocalizableFields() {
        final ImmutableSetMultimap.Builder<String, String> result = ImmutableSetMultimap.builder();
        for (Class<?> cls : REGISTRY.getClasses()) {
            for (Field field : ClassMetaData.getMetaData(cls).getAllFields()) {
                final boolean localizableName = NAME_FIELD.equals(field.getName())
                        && LocalizableNamePersistedEntity.class.isAssignableFrom(cls);
                // The check compares the exact declared type, so fields typed as a subclass of
                // LocalizableValue are not collected.
                if (field.getType() == LocalizableValue.class && !localizableName) {
                    // Keyed by field name, so a field name shared by several classes maps to the
                    // registry names of all of them.
                    result.put(field.getName(), REGISTRY.getName(cls));
                }
            }
        }
        return result.build();
    }
}
