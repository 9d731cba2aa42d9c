/*
 * Builds a ModelInfo by reflection over a set of classes: each class becomes a ClassInfo, or an
 * EnumInfo listing its constant names, and every class in its hierarchy contributes supertype
 * names and declared fields. Fields pass a filter, then their generic type is turned into a
 * TypeInfo tree and their persistence annotations into FieldInfo mapping details. Classes are
 * appended in iteration order; sorting is left to ModelInfo.sortByName.
 */
package resto.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Enumerated;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.metadata.ClassMetaData;
import resto.utils.reflect.GenericType;

public class ModelConverter {

    public static ModelInfo createModel(Iterable<Class<?>> classes) {
        ModelInfo model = new ModelInfo("Class Model");
        for (Class clazz : classes) {
            addClassInfo(clazz, model);
        }
        return model;
    }

    private static void addClassInfo(Class clazz, ModelInfo model) {
        ClassInfo classInfo;
        if (clazz.isEnum()) {
            Class<Enum<?>> enumClass = clazz;
            EnumInfo enumInfo = new EnumInfo(clazz);
            for (Enum<?> enumValue : enumClass.getEnumConstants()) {
                enumInfo.getValues().add(enumValue.name());
            }
            classInfo = enumInfo;
        } else {
            classInfo = new ClassInfo(clazz);
        }
        // Breadth-first walk over superclasses and interfaces; the class itself is handled first
        // and is not listed among its own supertypes.
        Queue<Class> queue = new LinkedList<>();

        Class hierarchyClass = clazz;
        do {
            if (hierarchyClass == Object.class) {
                // In a do-while, continue jumps to the poll in the condition, so Object adds no
                // name or fields and the walk moves on to the next queued type.
                continue;
            }
            if (hierarchyClass != clazz) {
                classInfo.getInheritedClasses().add(hierarchyClass.getSimpleName());
            }
            queue.addAll(Arrays.asList(hierarchyClass.getInterfaces()));
            // Interfaces contribute only their name and their own superinterfaces; their fields
            // are not read and they queue no superclass.
            if (!hierarchyClass.isInterface()) {
                queue.add(hierarchyClass.getSuperclass());
                // Inherited fields go into the same ClassInfo as the class's own, so for Sub
                // extends Base the list holds Sub's fields followed by Base's.
                for (Field field : hierarchyClass.getDeclaredFields()) {
                    addFieldInfo(field, classInfo);
                }
            }
        } while ((hierarchyClass = queue.poll()) != null);
        model.getClasses().add(classInfo);
    }

    private static void addFieldInfo(Field field, ClassInfo classInfo) {
        if (!shouldIncludeFieldInModel(field)) {
            return;
        }
        // nullable is the inverse of the NotNull check; enumeratedType is the Enumerated
        // annotation's EnumType value, or null when the annotation is absent.
        FieldInfo fieldInfo = new FieldInfo(field.getName(),
                getTypeInfo(field.getGenericType()),
                ClassMetaData.hasDefaultValue(field),
                !ClassMetaData.isNotNull(field),
                getHibernateType(field),
                getColumnInfo(field),
                field.isAnnotationPresent(Embedded.class),
                field.isAnnotationPresent(Lob.class),
                field.isAnnotationPresent(Enumerated.class) ? field.getAnnotation(Enumerated.class).value() : null,
                getAttributeOverrides(field));

        classInfo.getFields().add(fieldInfo);
    }

    @Nullable
    private static List<AttributeOverrideInfo> getAttributeOverrides(Field field) {
        if (!field.isAnnotationPresent(AttributeOverrides.class)) {
            return null;
        }
        AttributeOverrides attributeOverridesAnnotation = field.getAnnotation(AttributeOverrides.class);
        // The list is presized to the number of overrides and keeps the annotation's order.
        List<AttributeOverrideInfo> result = new ArrayList<>(attributeOverridesAnnotation.value().length);
        for (AttributeOverride attributeOverride : attributeOverridesAnnotation.value()) {
            result.add(new AttributeOverrideInfo(attributeOverride));
        }
        return result;
    }

    @Nullable
    private static String getHibernateType(Field field) {
        if (!field.isAnnotationPresent(Type.class)) {
            return null;
        }

        return field.getAnnotation(Type.class).type();
    }

    private static boolean shouldIncludeFieldInModel(Field field) {
        // Static, synthetic and JPA @Transient fields are left out of the model.
        if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())
              || (field.getAnnotation(Transient.class) != null)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Recurses over type arguments: Map<String, List<Integer>> gives Map with children String and
     * List, and List has child Integer; only simple names are kept, so package information is
     * lost.
     */
    private static TypeInfo getTypeInfo(java.lang.reflect.Type type) {
        GenericType gth = GenericType.of(type);
        TypeInfo typeInfo = new TypeInfo(gth.getRawType().getSimpleName());
        if (gth.getActualTypeArguments().length > 0) {
            List<java.lang.reflect.Type> arguments = Arrays.asList(gth.getActualTypeArguments());
            for (java.lang.reflect.Type arg : arguments) {
                typeInfo.getArguments().add(getTypeInfo(arg));
            }
        }
        return typeInfo;
    }

    @Nullable
    private static ColumnInfo getColumnInfo(Field field) {
        if (!field.isAnnotationPresent(javax.persistence.Column.class)) {
            return null;
        }
        return new ColumnInfo(field.getAnnotation(javax.persistence.Column.class));
    }
}
