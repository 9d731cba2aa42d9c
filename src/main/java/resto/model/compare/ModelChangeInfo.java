/*
 * Compares two models as the root of the comparison tree. Classes from both sides are keyed by
 * name and paired into ClassChangeInfo or EnumChangeInfo children. These pairs are built on the
 * first getSubItems call and cached. Keys are simple names unless a name occurs more than once on
 * either side, in which case they are qualified by package.
 */
package resto.model.compare;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.model.AbstractInfo;
import resto.model.ClassInfo;
import resto.model.EnumInfo;
import resto.model.ModelInfo;
import resto.model.ValidationInfo;
import resto.model.validators.ModelValidatorsRegistry;

/**
 * Helper class to decalre modeldiff
 */
public class ModelChangeInfo extends ItemChangeInfo<ModelInfo, ClassInfo, ClassChangeInfo> {


    /**
     * Cache of the class pairs; it stays null until getSubItems first runs.
     */
    private Collection<ClassChangeInfo> classChangeInfos;

    public ModelChangeInfo(ModelInfo currentItemInfo, ModelInfo newItemInfo) {
        super(currentItemInfo, newItemInfo);
    }

    @Override
    protected Collection<ValidationInfo> localValidate() {
        return localValidate(this, ModelValidatorsRegistry.MODEL_VALIDATORS);
    }

    @Override
    public Collection<ClassChangeInfo> getSubItems() {
        if (classChangeInfos == null) {
            classChangeInfos = createSubItems(getCurrentItemInfo() != null ? getCurrentItemInfo().getClasses() : null, getNewItemInfo() != null ? getNewItemInfo().getClasses() : null);
        }
        return classChangeInfos;
    }

    @Override
    public ClassChangeInfo createSubChangeInfo(ClassInfo currentItem, ClassInfo newItem) {
        // An enum comparison is chosen only when both sides are enums. An added or removed enum
        // has a null side, and instanceof null is false, so it gets a plain ClassChangeInfo, as
        // does an enum that turned into a class.
        if (currentItem instanceof EnumInfo && newItem instanceof EnumInfo) {
            return new EnumChangeInfo((EnumInfo) currentItem, (EnumInfo) newItem);
        } else {
            return new ClassChangeInfo(currentItem, newItem);
        }
    }

    @Override
    protected Map<String, ClassInfo> toMapByNameInternal(@NotNull Collection<ClassInfo> collectionToMap, @Nullable Collection<ClassInfo> anotherCollection) {
        Map<String, ClassInfo> result = new HashMap<>(collectionToMap.size());
        // Groups each side by simple name so that name clashes can be seen across both models.
        Map<String, List<ClassInfo>> toMapGroupedByNames = collectionToMap.stream().collect(Collectors.groupingBy(AbstractInfo::getName));
        Map<String, List<ClassInfo>> anotherGroupedByNames = anotherCollection == null ? Collections.emptyMap() : anotherCollection.stream().collect(Collectors.groupingBy(AbstractInfo::getName));
        for (Map.Entry<String, List<ClassInfo>> entry: toMapGroupedByNames.entrySet()) {
            List<ClassInfo> classInfos = entry.getValue();
            List<ClassInfo> classInfosFromAnotherCollection = anotherGroupedByNames.get(entry.getKey());
            // The same rule is applied when building both maps, so both sides choose the same kind
            // of key. Example: current has one User in package a, while new has User in a and b.
            // The other list has size 2, so current keys it "a.User" and new keys "a.User" and
            // "b.User". a.User is then paired and b.User is ADDED. A name unique on both sides
            // keeps its simple key, so a class moved to another package is paired with itself.
            if (classInfos.size() == 1 && (classInfosFromAnotherCollection == null || classInfosFromAnotherCollection.size() <= 1)) {
                result.put(entry.getKey(), classInfos.get(0));
            } else {
                for (ClassInfo classInfo: classInfos) {
                    result.put(String.format("%s.%s", classInfo.getPackageName(), classInfo.getName()), classInfo);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Builds the class pairs if needed. The count includes every paired class, whatever its
        // status.
        return String.format("ModelChangeInfo{%s changed classes}", getSubItems().size());
    }
}
