package resto.db.hibernate;

/**
 * Свойство, по столбцу которого в БД есть индекс.
 */
public class IndexedProperty<T> extends Property<T> {

    /**
     * Behaves as Property; since equals compares classes, it never equals a plain Property.
     */
    public IndexedProperty(String name) {
        super(name);
    }
}
