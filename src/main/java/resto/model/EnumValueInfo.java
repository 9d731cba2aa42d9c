/*
 * A named entry for a single enum constant, printed indented as "  enum value NAME".
 */
package resto.model;

public class EnumValueInfo extends AbstractInfo {
    public EnumValueInfo() {
    }

    public EnumValueInfo(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return  "  enum value " + getName();
    }
}
