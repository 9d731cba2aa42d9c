package resto.db.hibernate;

/**
 * Свойство учётной транзакции, по которому условие {@code AccountingTransactionSpecification}
 * отбирает строки в запросе по транзакциям или их итогам.
 */
public class PropertyInCriteriaEntity<T> extends Property<T> {

    private PropertyInCriteriaEntity(Property<T> property) {
        super(property);
    }

    /**
     * The only way to create one, so each instance marks a property meant for that specification.
     */
    public static <T> PropertyInCriteriaEntity<T> forAccountingTransactionSpecification(Property<T> property) {
        return new PropertyInCriteriaEntity<>(property);
    }
}
