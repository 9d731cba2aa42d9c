/*
 * Compares two versions of a class. The base name check is extended with a check of the inherited
 * classes. The fields are paired by name into FieldChangeInfo children, which the inherited
 * compare, validate and description walks descend into. These pairs are built on the first
 * getSubItems call and then reused.
 */
package resto.model.compare;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

import resto.model.ChangeStatus;
import resto.model.ClassInfo;
import resto.model.FieldInfo;
import resto.model.ValidationInfo;
import resto.model.validators.ModelValidatorsRegistry;

/**
 * Declares changes in class compared to another verson
 */
public class ClassChangeInfo extends ItemChangeInfo<ClassInfo, FieldInfo, FieldChangeInfo> {


    /**
     * Cache of the field pairs; it stays null until getSubItems first runs.
     */
    private Collection<FieldChangeInfo> fieldChangeInfoCollection = null;

    public ClassChangeInfo(ClassInfo currentItemInfo, ClassInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
    }

    @Override
    @NotNull
    protected ChangeStatus localCompare() {
        ChangeStatus status = super.localCompare();
        // This check is reached only when the base found both sides present with equal names, so
        // neither side is null here. isEqualCollection compares element counts and ignores order,
        // so parents [A, B] against [B, A] stay NOT_CHANGED.
        if (status == ChangeStatus.NOT_CHANGED
                && !CollectionUtils.isEqualCollection(getCurrentItemInfo().getInheritedClasses(), getNewItemInfo().getInheritedClasses())) {
            status = ChangeStatus.CHANGED;
        }
        return status;
    }

    @Override
    public Collection<FieldChangeInfo> getSubItems() {
        if (fieldChangeInfoCollection == null) {
            // A missing side passes null, which the base maps to an empty name map, so each field
            // on the other side becomes an ADDED or REMOVED pair.
            fieldChangeInfoCollection = createSubItems(getCurrentItemInfo() != null ? getCurrentItemInfo().getFields() : null,
                    getNewItemInfo() != null ? getNewItemInfo().getFields() : null);
        }
        return fieldChangeInfoCollection;
    }

    @Override
    public FieldChangeInfo createSubChangeInfo(FieldInfo currentItem, FieldInfo newItem) {
        return new FieldChangeInfo(currentItem, newItem);
    }

    @Override
    public Collection<ValidationInfo> localValidate() {
        return localValidate(this, ModelValidatorsRegistry.CLASS_VALIDATORS);
    }
}
