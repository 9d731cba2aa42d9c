/*
 * Checks whether an address's house and flat strings fit the given maximum lengths, so callers can
 * decide whether a customer or a delivery may be replicated. A customer passes only if each of its
 * non-null addresses passes. A delivery passes when its own address, if it has one, passes and it
 * has a customer who passes.
 */
package resto.helper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.front.address.Address;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;

/**
 * Вспомогательный класс, предоставляющий утилитные методы для проверки возможности репликации
 * объектов из-за значений полей квартиры и дома.
 */
public class UaeAddressingSystemHelper {

    private static boolean isAddressReplicatable(@NotNull String house, @Nullable String flat, int maxHouseLength, int maxFlatLength) {
        // A null flat counts as length 0, so it fits any non-negative flat limit.
        int flatOrDummyLength = flat != null?flat.length():0;
        // Both limits are inclusive: with maxHouseLength 5, house "12345" passes and "123456"
        // fails.
        return house.length() <= maxHouseLength && flatOrDummyLength <= maxFlatLength;
    }

    public static boolean isCustomerReplicatable(@NotNull final Customer customer, int maxHouseLength, int maxFlatLength) {
        for (Address address : customer.getAddresses()) {
            // Null entries in the list are skipped instead of failing the check, and a customer
            // with no addresses passes.
            if (address != null) {
                if (!isAddressReplicatable(address.getHouse(), address.getFlat(), maxHouseLength, maxFlatLength)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isDeliveryReplicatable(@NotNull final Delivery delivery, int maxHouseLength, int maxFlatLength) {

        // A delivery with no address of its own counts as fitting.
        boolean isDeliveryItselfReplicatable = (delivery.getAddress() == null || isAddressReplicatable(delivery.getAddress().getHouse(), delivery.getAddress().getFlat(), maxHouseLength, maxFlatLength));
        // A delivery with no customer fails outright, unlike a delivery with no address.
        boolean isCustomerReplicatable = delivery.getCustomer() != null && isCustomerReplicatable(delivery.getCustomer(), maxHouseLength, maxFlatLength);

        return isDeliveryItselfReplicatable && isCustomerReplicatable;
    }

}
