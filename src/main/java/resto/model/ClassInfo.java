/*
 * Holds a reflected class's simple name, its package name, its fields and the simple names of its
 * supertypes. ModelConverter fills the fields and the supertype set through the live collections
 * these getters return, and ModelInfo.sortByName calls sortByName here to order the fields.
 */
package resto.model;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import resto.utils.Functions;

/**
 * Base class representing a POJO or DTO class
 */
public class ClassInfo extends AbstractInfo {
    private String packageName;
    private List<FieldInfo> fields = new ArrayList<>();
    /**
     * A sorted set, so supertype names stay alphabetical and a name reached twice through the
     * hierarchy is kept once.
     */
    private SortedSet<String> inheritedClasses = new TreeSet<>();

    protected ClassInfo() {
    }

    public ClassInfo(Class clazz) {
        super(clazz.getSimpleName());
        this.packageName = clazz.getPackage().getName();
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        StringBuilder inheritanceString = new StringBuilder();
        if (getInheritedClasses() != null && !getInheritedClasses().isEmpty()) {
            inheritanceString.append(Joiner.on(", ").join(getInheritedClasses()));
        }
        // The label is printed even when no supertypes are known, e.g. "class Foo
        // extends/implements ".
        return "class " + getName() + " extends/implements " + inheritanceString;
    }

    public Set<String> getInheritedClasses() {
        return inheritedClasses;
    }

    public void setInheritedClasses(SortedSet<String> inheritedClasses) {
        this.inheritedClasses = inheritedClasses;
    }

    public void sortByName() {
        Collections.sort(fields, Functions.transformComparator(AbstractInfo::getName));
    }

    public String getPackageName() {
        return packageName;
    }
}
