/*
 * Compares two versions of a type by name and descends into its type arguments. The arguments are
 * paired through createSubItems into nested TypeChangeInfo objects, which are built lazily and
 * cached. Its description override reports only validation results, not changes.
 */
package resto.model.compare;

import java.util.Collection;

import resto.model.TypeInfo;
import resto.model.ValidationInfo;
import resto.model.validators.ModelValidatorsRegistry;

/**
 * Declares changes in type compared to another verson
 */
public class TypeChangeInfo extends ItemChangeInfo<TypeInfo, TypeInfo, TypeChangeInfo> {
    private Collection<TypeChangeInfo> paramTypes;

    public TypeChangeInfo(TypeInfo currentItemInfo, TypeInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
    }

    @Override
    public Collection<ValidationInfo> localValidate() {
        return localValidate(this, ModelValidatorsRegistry.TYPE_VALIDATORS);
    }

    @Override
    public Collection<TypeChangeInfo> getSubItems() {
        if (paramTypes == null) {
            // Arguments are keyed by ModelValidator.ITEM_NAME_FUNCTION. An argument present on
            // only one side becomes ADDED or REMOVED, which makes the parent CHANGED in compare.
            paramTypes = createSubItems(getCurrentItemInfo() != null ? getCurrentItemInfo().getArguments(): null, getNewItemInfo() != null ? getNewItemInfo().getArguments() : null);
        }
        return paramTypes;
    }

    @Override
    public TypeChangeInfo createSubChangeInfo(TypeInfo currentItem, TypeInfo newItem) {
        return new TypeChangeInfo(currentItem, newItem);
    }

    @Override
    public String getChangesDescription(boolean invalidOnly, int padding) {
        // invalidOnly and padding are ignored, and change strings are never printed. isValid also
        // checks the arguments, so an invalid argument brings output here. Only this type's own
        // validation infos are written, each by toString and wrapped in newlines.
        if (!isValid()) {
            StringBuilder resultBuilder = new StringBuilder();
            for (ValidationInfo validationInfo : getValidationInfos()) {
                resultBuilder.append("\n");
                resultBuilder.append(validationInfo);
                resultBuilder.append("\n");
            }
            return resultBuilder.toString();
        }
        return "";
    }
}
