/*
 * Compares two versions of a field. The name, whether a default value exists, the nullability, and
 * each field validator's isChanged verdict decide the local status. The field's type is wrapped as
 * a single TypeChangeInfo child, so the base compare and validate walks carry on into the type and
 * its arguments.
 */
package resto.model.compare;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

import resto.model.ChangeStatus;
import resto.model.FieldInfo;
import resto.model.TypeInfo;
import resto.model.ValidationInfo;
import resto.model.validators.ModelValidatorsRegistry;

/**
 * Declares changes in field compared to another verson
 */
public class FieldChangeInfo extends ItemChangeInfo<FieldInfo, TypeInfo, TypeChangeInfo> {
    /**
     * Built at construction rather than lazily. If the field on one side is missing, that side's
     * type is passed as null. The ItemChangeInfo constructor throws when both type sides are null.
     */
    private TypeChangeInfo typeChangeInfo;

    public FieldChangeInfo(FieldInfo currentItemInfo, FieldInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
        // When both fields exist but neither has a type, construction fails here.
        typeChangeInfo = new TypeChangeInfo(currentItemInfo != null ? currentItemInfo.getType() : null, newItemInfo != null ? newItemInfo.getType() : null);
    }

    @Override
    public Collection<ValidationInfo> localValidate() {
        return localValidate(this, ModelValidatorsRegistry.FIELDS_VALIDATORS);
    }

    @Override
    @NotNull
    protected ChangeStatus localCompare() {
        ChangeStatus status = super.localCompare();
        // The conditions short-circuit, so the validators are asked only when both flags match.
        // The filter is lazy and hasNext stops at the first validator that reports a change; one
        // such validator is enough for CHANGED.
        if (status == ChangeStatus.NOT_CHANGED && ((getCurrentItemInfo().hasDefaultValue() != getNewItemInfo().hasDefaultValue()) || (getCurrentItemInfo().isNullable() != getNewItemInfo().isNullable()) || Iterables.filter(ModelValidatorsRegistry.FIELDS_VALIDATORS, validator -> validator.isChanged(this)).iterator().hasNext())) {
            status = ChangeStatus.CHANGED;
        }
        return status;
    }

    @Override
    public Collection<TypeChangeInfo> getSubItems() {
        // Returns the type pair built in the constructor. createSubChangeInfo is not used on this
        // path.
        return Collections.singleton(typeChangeInfo);
    }

    @Override
    public TypeChangeInfo createSubChangeInfo(TypeInfo currentItem, TypeInfo newItem) {
        return new TypeChangeInfo(currentItem, newItem);
    }
}
