package resto.model.compare;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.model.AbstractInfo;
import resto.model.ChangeStatus;
import resto.model.ModelValidator;
import resto.model.ValidationInfo;
import resto.model.validators.ModelItemValidator;
import resto.utils.Exceptions;
import resto.utils.Functions;

/**
 * Base class for item comparators
 */
public abstract class ItemChangeInfo<T extends AbstractInfo, TSub extends AbstractInfo, TSubChangeInfo extends ItemChangeInfo<TSub, ?, ?>> {
    /**
     * At most one may be null: a null current item means ADDED, a null new item means REMOVED.
     */
    private final T currentItemInfo, newItemInfo;
    @Nullable
    private ChangeStatus changeStatus;
    private final Collection<ValidationInfo> validationInfos = new ArrayList<>();

    protected ItemChangeInfo(T currentItemInfo, T newItemInfo) {
        if (currentItemInfo == null && newItemInfo == null) {
            throw Exceptions.illegalArgument("Unable to compare null with null");
        }
        this.currentItemInfo = currentItemInfo;
        this.newItemInfo = newItemInfo;
    }

    /**
     * Returns status of change.
     *
     * @return status
     */
    @NotNull
    public ChangeStatus getChangeStatus() {
        // Computed once and cached; call compare directly to recompute.
        if (changeStatus == null) {
            changeStatus = compare();
        }
        return changeStatus;
    }

    /**
     * Returns item, edtracted from the current model
     *
     * @return item from current model
     */
    public T getCurrentItemInfo() {
        return currentItemInfo;
    }

    /**
     * Returns item, extracted from the provided model
     *
     * @return item from new model
     */
    public T getNewItemInfo() {
        return newItemInfo;
    }

    /**
     * Performs validation
     *
     * @return set of failed validations, empty if there are none
     */
    protected abstract Collection<ValidationInfo> localValidate();

    protected static <TChangeInfo extends ItemChangeInfo<?, ?, ?>> Collection<ValidationInfo> localValidate(TChangeInfo changeInfo, Iterable<ModelItemValidator<TChangeInfo>> validators) {
        Collection<ValidationInfo> validationInfoCollection = new ArrayList<>();
        for (ModelItemValidator<TChangeInfo> validator : validators) {
            ValidationInfo validationInfo = validator.validate(changeInfo);
            if (!validationInfo.isValid()) {
                validationInfoCollection.add(validationInfo);
            }
        }
        return validationInfoCollection;
    }

    /**
     * Performs validation
     *
     * @return set of validations if any, else empty collection
     */
    public final Collection<ValidationInfo> validate() {
        validationInfos.clear();
        validationInfos.addAll(localValidate());
        // ADDED and REMOVED items are not descended into, since their sub-items would have nothing
        // on one side to pair with.
        if ((getChangeStatus() == ChangeStatus.CHANGED)
                || (getChangeStatus() == ChangeStatus.NOT_CHANGED)) {
            for (TSubChangeInfo subItem : getSubItems()) {
                // Sub-item results stay in each sub-item's own validationInfos and are not merged
                // here; isValid walks the tree to see them.
                subItem.validate();
            }
        }
        return validationInfos;
    }

    /**
     * Perform comparing logic
     *
     * @return compare status
     */
    @NotNull
    public final ChangeStatus compare() {
        // Starts from the local status, then any changed sub-item raises it to CHANGED, so a
        // change anywhere below propagates up.
        changeStatus = localCompare();
        if ((changeStatus == ChangeStatus.CHANGED)
                || (changeStatus == ChangeStatus.NOT_CHANGED)) {
            for (TSubChangeInfo subItem : getSubItems()) {
                subItem.compare();
                if (subItem.isChanged()) {
                    changeStatus = ChangeStatus.CHANGED;
                }
            }
        }
        return changeStatus;
    }

    @NotNull
    protected ChangeStatus localCompare() {
        if (currentItemInfo == null && newItemInfo == null) {
            throw Exceptions.illegalState();
        } else if (currentItemInfo == null) {
            return ChangeStatus.ADDED;
        } else if (newItemInfo == null) {
            return ChangeStatus.REMOVED;
        }
        // Names are compared null-safely; subclasses refine NOT_CHANGED further.
        return Objects.equal(currentItemInfo.getName(), newItemInfo.getName()) ? ChangeStatus.NOT_CHANGED : ChangeStatus.CHANGED;
    }

    /**
     * Returns all local validation infos
     */
    public Collection<ValidationInfo> getValidationInfos() {
        return validationInfos;
    }

    /**
     * Checks whether item is a valid or not. Returns false if any of subitems are not valid
     *
     * @return true if all items are valid
     */
    public boolean isValid() {
        // Reads results from the last validate call, so it reports valid when validate was never
        // run.
        for (ValidationInfo validationInfo : getValidationInfos()) {
            if (!validationInfo.isValid()) {
                return false;
            }
        }
        for (TSubChangeInfo subItem : getSubItems()) {
            if (!subItem.isValid()) {
                return false;
            }
        }
        return true;
    }

    private String getChangeString() {
        // Any status other than the three listed is printed from the new item.
        switch (getChangeStatus()) {
            case ADDED:
                return "Added " + getNewItemInfo().toString();
            case REMOVED:
                return "Removed " + getCurrentItemInfo().toString();
            case CHANGED:
                return "Changed " + getCurrentItemInfo().toString() + " to " + getNewItemInfo().toString();
            default:
                return "Not changed " + getNewItemInfo().toString();
        }
    }

    /**
     * Pretty prints all item changes, including sub items
     *
     * @param invalidOnly if true, only invalid subitems will be printed, else all changed or invalid
     * @return description of all changed or invalid items
     */
    public String getChangesDescription(boolean invalidOnly) {
        return getChangesDescription(invalidOnly, 0);
    }

    /**
     * Pretty prints all item changes, including sub items
     *
     * @param invalidOnly if true, only invalid subitems will be printed, else all changed or invalid
     * @param padding     number of padding tabs
     * @return description of all changed or invalid items
     */
    public String getChangesDescription(boolean invalidOnly, int padding) {
        // Printed when changed (unless invalidOnly) or when invalid; an unchanged valid item gives
        // an empty string.
        if ((!invalidOnly && isChanged()) || !isValid()) {
            StringBuilder resultBuilder = new StringBuilder();
            pad(resultBuilder, padding);
            resultBuilder.append(getChangeString());
            int childPadding = padding + 1;
            //Validation info
            if (getValidationInfos() != null) {
                for (ValidationInfo validationInfo : getValidationInfos()) {
                    resultBuilder.append(",\n ");
                    pad(resultBuilder, childPadding);
                    resultBuilder.append(validationInfo.getMessage());
                }
                resultBuilder.append('\n');
            }
            //Sub items
            if ((getChangeStatus() == ChangeStatus.CHANGED)
                    || (getChangeStatus() == ChangeStatus.NOT_CHANGED)) {
                for (TSubChangeInfo subChangeInfo : getSubItems()) {
                    resultBuilder.append(subChangeInfo.getChangesDescription(invalidOnly, childPadding));
                }
            }
            return resultBuilder.toString();
        }
        return "";
    }

    private static void pad(StringBuilder resultBuilder, int padding) {
        for (int i = 0; i < padding; i++) {
            resultBuilder.append('\t');
        }
    }

    /**
     * Returns collections of all child fields, referenced classes e.t.c.
     *
     * @return collection of nested or referenced change infos
     */
    public abstract Collection<TSubChangeInfo> getSubItems();

    protected Collection<TSubChangeInfo> createSubItems(Collection<TSub> currentItems, Collection<TSub> newItems) {
        // Each side is mapped with knowledge of the other, so a subclass can widen keys when names
        // clash on either side.
        Map<String, TSub> currentNameMap = toMapByName(currentItems, newItems);
        Map<String, TSub> newNameMap = toMapByName(newItems, currentItems);
        // The TreeSet gives a union of names in sorted order, so sub-items come out in a stable
        // alphabetical order. A name on one side only is paired with null.
        Set<String> allNames = new TreeSet<String>(currentNameMap.keySet());
        allNames.addAll(newNameMap.keySet());
        Collection<TSubChangeInfo> subChangeInfos = new ArrayList<TSubChangeInfo>(allNames.size());
        for (String name : allNames) {
            TSub currentItem = currentNameMap.get(name);
            TSub newItem = newNameMap.get(name);
            subChangeInfos.add(createSubChangeInfo(currentItem, newItem));
        }
        return subChangeInfos;
    }

    private Map<String, TSub> toMapByName(@Nullable Collection<TSub> collectionToMap, @Nullable Collection<TSub> anotherCollection) {
        return collectionToMap != null ? toMapByNameInternal(collectionToMap, anotherCollection) : Collections.emptyMap();
    }

    protected Map<String, TSub> toMapByNameInternal(@NotNull Collection<TSub> collectionToMap, @Nullable Collection<TSub> anotherCollection) {
        // With duplicate names only the first element is kept.
        return Functions.transformToMap(collectionToMap, ModelValidator.ITEM_NAME_FUNCTION, Functions.<TSub>firstElementAggregator());
    }

    /**
     * Creates particular subchange info object, like {@link ClassChangeInfo}
     *
     * @param currentItem item in current model
     * @param newItem     item in other model
     * @return subchange info object
     */
    public abstract TSubChangeInfo createSubChangeInfo(TSub currentItem, TSub newItem);

    /**
     * Specifies whether item is changed or not
     */
    public boolean isChanged() {
        return getChangeStatus() != ChangeStatus.NOT_CHANGED;
    }


}
