/*
 * A type name with its generic arguments as child TypeInfo nodes, forming a tree such as Map over
 * String and List.
 */
package resto.model;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TypeInfo extends AbstractInfo {

    private List<TypeInfo> arguments = new ArrayList<>();

    protected TypeInfo() {
    }

    public TypeInfo(String name) {
        super(name);
    }

    public List<TypeInfo> getArguments() {
        return arguments;
    }

    public void setArguments(List<TypeInfo> arguments) {
        this.arguments = arguments;
    }

    /**
     * Collects names depth-first into a set, so List<List<String>> yields just {List, String}.
     */
    public Set<String>  collectTypeNames() {
        Set<String> resultSet = new HashSet<>();
        resultSet.add(getName());
        for (TypeInfo typeInfo : getArguments()) {
            resultSet.addAll(typeInfo.collectTypeNames());
        }
        return resultSet;
    }

    @Override public String toString() {
        // Arguments are appended with no brackets, e.g. Map<String,Long> prints "MapString,Long".
        return arguments != null && !arguments.isEmpty() ?
                getName() + Joiner.on(",").join(arguments) : getName();
    }
}
