/*
 * Filters replicated entities by whether the streets they reference have a city. Streets,
 * customers and deliveries each get their own check, and the customer and delivery checks reuse
 * the street check, so a single street without a city blocks every entity that reaches it; any
 * other entity type falls through to the inherited decision.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.front.address.Address;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.replication.processor.AbstractDataProcessor;

public class StreetCityCompatibilityProcessor extends AbstractDataProcessor<CachedEntity> {

    protected StreetCityCompatibilityProcessor() {
        super(CachedEntity.class);
    }

    @Override
    public boolean isReplicatable(@NotNull CachedEntity entity) {

        if (entity instanceof Street) {
            return isStreetReplicatable((Street) entity);
        }
        if (entity instanceof Customer) {
            return isCustomerReplicatable((Customer) entity);
        }
        if (entity instanceof Delivery) {
            return isDeliveryReplicatable((Delivery) entity);
        }

        return super.isReplicatable(entity);
    }

    @Override
    public String getChangeId() {
        return "StreetCityCompatibilityProcessor";
    }

    // Streets without a city are not replicated
    private static boolean isStreetReplicatable(@NotNull Street street) {
        return street.getCity() != null;
    }

    /**
     * A customer is replicated only if the street of each of its addresses has a city; a customer
     * with no addresses passes because the loop never runs.
     */
    private static boolean isCustomerReplicatable(@NotNull Customer customer) {
        for (Address address : customer.getAddresses()) {
            if (!isStreetReplicatable(address.getStreet())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDeliveryReplicatable(@NotNull Delivery delivery) {
        // A delivery without an address passes this part; otherwise the street of its address must
        // have a city.
        boolean isDeliveryItselfReplicatable = delivery.getAddress() == null || isStreetReplicatable(delivery.getAddress().getStreet());

        // A delivery with no customer is never replicated, and a delivery with a customer also
        // needs that customer to pass the customer check.
        boolean isCustomerReplicatable = delivery.getCustomer() != null && isCustomerReplicatable(delivery.getCustomer());

        return isDeliveryItselfReplicatable && isCustomerReplicatable;
    }
}
