/*
 * Collects the reflective field list of a data class and reads default-value and nullability
 * annotations from its fields. Metadata is built once per class and kept in a static concurrent
 * cache. Building a class's metadata first fetches its superclass's metadata through the same
 * cache, so allFields lists ancestor fields before the class's own. Static helpers convert a
 * numeric default to the field's exact type.
 */
package resto.db.metadata;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Transient;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.utils.math.Decimal;

/**
 * Поля класса данных (нестатические) и их описание аннотациями.
 */
public final class ClassMetaData<T> {

    /**
     * Shared by all threads; entries are never removed, so each class is scanned at most once per
     * winning thread.
     */
    private static final Map<Class<?>, ClassMetaData<?>> CACHE = new ConcurrentHashMap<>();

    private final Class<T> cls;
    /**
     * Own instance fields only, already made accessible.
     */
    private final List<Field> fields;
    /**
     * Fields of the top-most non-JDK ancestor come first, then each subclass in turn, then the
     * class's own.
     */
    private final List<Field> allFields;

    private ClassMetaData(Class<T> cls) {
        this.cls = cls;
        final List<Field> own = new ArrayList<>();
        for (Field field : cls.getDeclaredFields()) {
            // Static and compiler-generated synthetic fields are not instance data. setAccessible
            // lets callers read private fields through Field.get without an
            // IllegalAccessException.
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                own.add(field);
            }
        }
        this.fields = Collections.unmodifiableList(own);
        final List<Field> all = new ArrayList<>();
        // Поля классов JDK (Object, Enum...) к данным не относятся.
        if (cls.getSuperclass() != null && !cls.getSuperclass().getName().startsWith("java.")) {
            // Recursion goes through the cache, so a shared superclass is scanned once and its own
            // ancestors are already included.
            all.addAll(getMetaData(cls.getSuperclass()).getAllFields());
        }
        all.addAll(own);
        this.allFields = Collections.unmodifiableList(all);
    }

    @SuppressWarnings("unchecked")
    public static <T> ClassMetaData<T> getMetaData(Class<T> cls) {
        // Метаданные предка строятся в конструкторе, поэтому не внутри computeIfAbsent (рекурсивное обновление карты).
        ClassMetaData<?> metaData = CACHE.get(cls);
        // Two threads may both build metadata for the same class. putIfAbsent keeps whichever was
        // stored first and the other is discarded, so every caller ends up with one shared
        // instance.
        if (metaData == null) {
            metaData = new ClassMetaData<>(cls);
            final ClassMetaData<?> previous = CACHE.putIfAbsent(cls, metaData);
            if (previous != null) {
                metaData = previous;
            }
        }
        return (ClassMetaData<T>) metaData;
    }

    public Class<T> getDataClass() {
        return cls;
    }

    /** Собственные поля класса. */
    public List<Field> getFields() {
        return fields;
    }

    /** Поля класса вместе с полями предков. */
    public List<Field> getAllFields() {
        return allFields;
    }

    /** Поле класса или предка по имени, либо null. */
    @Nullable
    public Field getField(String name) {
        // Searching from the end means an own field wins over a same-named ancestor field that it
        // hides.
        for (int i = allFields.size() - 1; i >= 0; i--) {
            if (allFields.get(i).getName().equals(name)) {
                return allFields.get(i);
            }
        }
        return null;
    }

    /** Поле не сохраняется: transient или {@link Transient}. */
    public boolean isTransientField(Field field) {
        // Either the Java transient modifier or the JPA Transient annotation marks a field as not
        // stored.
        return Modifier.isTransient(field.getModifiers()) || field.isAnnotationPresent(Transient.class);
    }

    public static boolean isNotNull(Field field) {
        // The check uses Hibernate Validator's NotNull annotation.
        return field.isAnnotationPresent(NotNull.class);
    }

    public static boolean hasDefaultValue(Field field) {
        return field.isAnnotationPresent(DefaultNull.class) || field.isAnnotationPresent(DefaultBool.class)
                || field.isAnnotationPresent(DefaultNumber.class) || field.isAnnotationPresent(DefaultString.class);
    }

    /** Значение по умолчанию из аннотации поля; null, если его нет. */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object getDefaultValue(Field field) {
        final Class<?> type = field.getType();
        // Annotations are checked in a fixed order: boolean, then string, then number.
        // DefaultNull, or no annotation at all, yields null.
        if (field.isAnnotationPresent(DefaultBool.class)) {
            return field.getAnnotation(DefaultBool.class).value();
        }
        if (field.isAnnotationPresent(DefaultString.class)) {
            final String value = field.getAnnotation(DefaultString.class).value();
            // For an enum field the string must be a constant name; Enum.valueOf throws
            // IllegalArgumentException for any other value.
            return type.isEnum() ? Enum.valueOf((Class<? extends Enum>) type, value) : value;
        }
        if (field.isAnnotationPresent(DefaultNumber.class)) {
            // The annotation holds a double, so toNumber converts it to the field's declared type.
            return toNumber(field.getAnnotation(DefaultNumber.class).value(), type);
        }
        return null;
    }

    private static Object toNumber(double value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            // Narrowing casts truncate toward zero, so a default of 2.9 on an int field becomes 2.
            return (int) value;
        } else if (type == long.class || type == Long.class) {
            return (long) value;
        } else if (type == short.class || type == Short.class) {
            return (short) value;
        } else if (type == byte.class || type == Byte.class) {
            return (byte) value;
        } else if (type == float.class || type == Float.class) {
            return (float) value;
        } else if (type == double.class || type == Double.class) {
            return value;
        } else if (type == BigDecimal.class) {
            // BigDecimal.valueOf goes through the double's shortest string form, so 0.1 stays
            // exactly 0.1 rather than its binary expansion.
            return BigDecimal.valueOf(value);
        } else if (type == Decimal.class) {
            return Decimal.valueOf(BigDecimal.valueOf(value));
        }
        // Any other field type, such as String, fails here instead of receiving a value of the
        // wrong type.
        throw RestoException.format("Unsupported type of number default value: %s", type);
    }

    @Override
    public String toString() {
        return "ClassMetaData[" + cls.getName() + ']';
    }
}
