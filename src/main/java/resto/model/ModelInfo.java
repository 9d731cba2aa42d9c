/*
 * Holds the list of ClassInfo entries making up one class model, as built by ModelConverter or
 * read back from XML by ModelValidator.
 */
package resto.model;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Model for keeping track of all model objects in the system.
 */
public class ModelInfo extends AbstractInfo {

    private List<ClassInfo> classes = new ArrayList<>();

    protected ModelInfo() {
    }

    public ModelInfo(String name) {
        super(name);
    }

    public List<ClassInfo> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassInfo> classes) {
        this.classes = classes;
    }

    public void sortByName() {
        for (ClassInfo classInfo : classes) {
            classInfo.sortByName();
        }
        // Fields inside each class are sorted first, then classes by simple name, with package
        // name breaking ties and nulls ordered before non-null values; e.g. b.Item sorts after
        // a.Item.
        Collections.sort(classes, (c1, c2) -> {
            int result = Ordering.natural().nullsFirst().compare(c1.getName(), c2.getName());
            if (result == 0) {
                result = Ordering.natural().nullsFirst().compare(c1.getPackageName(), c2.getPackageName());
            }
            return result;
        });
    }

    @Override public String toString() {
        return String.format("ModelInfo{%s classes}", getClasses().size());
    }
}
