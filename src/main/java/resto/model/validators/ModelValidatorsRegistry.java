/*
 * Builds the fixed validator lists for each level of a model comparison: one for the whole model,
 * four for classes, ten for fields and none for types. The static initializer fills the lists once
 * and exposes them as Iterable, so iteration follows insertion order.
 */
package resto.model.validators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Enumerated;
import javax.persistence.Lob;

import org.hibernate.annotations.Type;

import resto.model.FieldInfo;
import resto.model.compare.ClassChangeInfo;
import resto.model.compare.FieldChangeInfo;
import resto.model.compare.ModelChangeInfo;
import resto.model.compare.TypeChangeInfo;

public class ModelValidatorsRegistry {

    public static final Iterable<ModelItemValidator<ModelChangeInfo>> MODEL_VALIDATORS =
            Collections.singletonList(new ModelClassesAddedValidator());

    public static final Iterable<ModelItemValidator<ClassChangeInfo>> CLASS_VALIDATORS;
    public static final Iterable<ModelItemValidator<FieldChangeInfo>> FIELDS_VALIDATORS;
    public static final Iterable<ModelItemValidator<TypeChangeInfo>> TYPE_VALIDATORS;

    static {
        Collection<ModelItemValidator<ClassChangeInfo>> classValidators = new ArrayList<>();
        classValidators.add(new ClassInheritanceValidator());
        // Constructing this validator does not build its replication register. The nested holder
        // class is initialized, and the metadata repository queried, only on the first validate
        // call that gets past the null check.
        classValidators.add(new ClassDepartmentableReplicationValidator());
        classValidators.add(new EnumValuesValidator());
        classValidators.add(new ClassEnumConvertValidator());
        CLASS_VALIDATORS = classValidators;

        Collection<ModelItemValidator<FieldChangeInfo>> fieldsValidators = new ArrayList<>();
        fieldsValidators.add(new FieldTypeChangeValidator());
        fieldsValidators.add(new FieldDefaultValueValidator());
        fieldsValidators.add(new FieldNamesValidator());
        // The nullability message reads only the current side. Since the two values must differ to
        // get here, a nullable current field means the new one is not, so nulls became disallowed.
        fieldsValidators.add(new BasicFieldValidator(
                FieldInfo::isNullable,
                fieldChangeInfo -> fieldChangeInfo.getCurrentItemInfo().isNullable() ? "Значения null стали недопустимы для поля"
                        : "Значения null стали допустимы для поля"));
        // Each of these compares one FieldInfo accessor and names the annotation in its message.
        // The added or removed wording holds only if the accessor returns null when the annotation
        // is absent.
        fieldsValidators.add(new FieldAnnotationValidator(Type.class, FieldInfo::getHibernateType));
        fieldsValidators.add(new FieldAnnotationValidator(Column.class, FieldInfo::getColumn));
        fieldsValidators.add(new FieldAnnotationValidator(Lob.class, FieldInfo::isLobOrNull));
        fieldsValidators.add(new FieldAnnotationValidator(Embedded.class, FieldInfo::isEmbeddedOrNull));
        fieldsValidators.add(new FieldAnnotationValidator(AttributeOverrides.class, FieldInfo::getAttributeOverridesUnmodifiable));
        fieldsValidators.add(new FieldAnnotationValidator(Enumerated.class, FieldInfo::getEnumeratedType));
        FIELDS_VALIDATORS = fieldsValidators;

        // The list is left empty, so TYPE_VALIDATORS yields nothing. Type changes are reported at
        // field level by FieldTypeChangeValidator.
        Collection<ModelItemValidator<TypeChangeInfo>> typeValidators = new ArrayList<>();
        TYPE_VALIDATORS = typeValidators;
    }
}
