/*
 * Property whose type parameter is limited to enums; it adds nothing else to Property.
 */
package resto.db.hibernate;

/**
 * Свойство перечислимого типа.
 */
public class EnumProperty<T extends Enum<T>> extends Property<T> {

    public EnumProperty(String name) {
        super(name);
    }
}
