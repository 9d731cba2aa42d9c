package resto.model.validators;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import resto.back.documents.AbstractDocument;
import resto.chain.corporation.DepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.metadata.ClassResolver;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.model.ClassInfo;
import resto.model.FieldInfo;
import resto.model.ValidationInfo;
import resto.model.compare.ClassChangeInfo;
import resto.replication.ClassDescription;
import resto.replication.ReplicationMetadataRepository;
import resto.replication.ReplicationMode;

/**
 * Валидатор ссылок реплицируемого класса, не фильтруемого по подразделению,
 * на классы, фильтруемые по подразделению.
 */
public class ClassDepartmentableReplicationValidator implements ModelItemValidator<ClassChangeInfo> {

    /**
     * Holder class: the register is built on first access to REGISTER, not when the validator is
     * created, so the replication metadata is only read if validation reaches a class.
     */
    private static class ReplicatedClassDescriptionRegister {
        /**
         * uniqueIndex throws if two incoming class descriptions share a replicated class name.
         */
        static final Map<String, ClassDescription> REGISTER = Maps.uniqueIndex(
                RestoServiceLocator.get(ReplicationMetadataRepository.class).getMetadata(ReplicationMode.INCOMING).getClasses(),
                ClassDescription::getReplicatedClassName
        );
    }

    @Override
    public ValidationInfo validate(ClassChangeInfo itemChangeInfo) {
        final ClassInfo classInfo = itemChangeInfo.getNewItemInfo();
        // A removed class has no new info and no links left to check.
        if (classInfo == null) {
            return ValidationInfo.valid();
        }
        final ClassDescription classDescription = ReplicatedClassDescriptionRegister.REGISTER.get(classInfo.getPackageName() + '.' + classInfo.getName());
        // Classes that are not replicated as incoming, or that are filtered by department
        // themselves, may refer to department-filtered classes.
        if (classDescription == null || isDepartmentable(classInfo.getName())) {
            return ValidationInfo.valid();
        }
        // A set, so a type referenced by several fields is reported once; HashSet gives no fixed
        // order in the message.
        final Set<String> invalidLinks = new HashSet<>();
        for (FieldInfo fieldInfo : classInfo.getFields()) {
            if (classDescription.getExcludedFieldNames().contains(fieldInfo.getName())) {
                continue; // смотрим только на поля, не исключённые из репликации
            }
            for (String typeName : fieldInfo.collectTypeNames()) {
                if (isDepartmentable(typeName)) {
                    invalidLinks.add(typeName);
                }
            }
        }
        if (!invalidLinks.isEmpty()) {
            return ValidationInfo.error(String.format(LocalizationUtil.getMessage(RestoServerErrors.ClassRefersToClassOfFilteredByDepartment), Joiner.on(", ").join(invalidLinks)));
        }
        return ValidationInfo.valid();
    }

    /**
     * A class counts as department-filtered if it is a DepartmentableEntity or a document. The name
     * is a data class name without package, as the model keeps it; a name that is not a data class
     * counts as not filtered.
     */
    private boolean isDepartmentable(String className) {
        final Class<?> cls = RestoServiceLocator.get(ClassResolver.class).forNameNonStrict(className);
        return cls != null && (DepartmentableEntity.class.isAssignableFrom(cls) || AbstractDocument.class.isAssignableFrom(cls));
    }
}
