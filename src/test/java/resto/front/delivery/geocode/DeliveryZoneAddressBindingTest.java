/*
 * Checks when a delivery zone binding covers an address. The street must match, and the index must
 * match unless it is blank. The house must fall within the binding's HousesRange, which a range's
 * type, bounds or list of specific numbers decide.
 */
package resto.front.delivery.geocode;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import resto.db.Guid;

/** Попадает ли адрес (улица, индекс, дом) в привязку зоны доставки. */
public class DeliveryZoneAddressBindingTest {
    private static final Guid STREET = Guid.named("street");

    private static HousesRange range(HousesRangeType type, int from, int to, boolean unlimited) {
        HousesRange range = new HousesRange(type);
        range.setStartingNumber(from);
        range.setMaxNumber(to);
        range.setUnlimitedRange(unlimited);
        return range;
    }

    @Test
    public void streetAndIndex() {
        DeliveryZoneAddressBinding binding = new DeliveryZoneAddressBinding(STREET, "630000", range(HousesRangeType.ALL, 0, 0, true));
        assertTrue(binding.includes(STREET, "630000", "1"));
        assertTrue(binding.includes(STREET, " ", "1"));
        assertFalse(binding.includes(STREET, "630001", "1"));
        assertFalse(binding.includes(Guid.named("other"), "630000", "1"));
    }

    @Test
    public void houseRanges() {
        HousesRange even = range(HousesRangeType.EVEN, 2, 10, false);
        // Only the leading number counts, so 10/3 is house 10. The bounded even range from 2 to 10
        // excludes 12, 7 and 0. A house with no leading number fits only an unlimited range.
        assertTrue(even.includes("10/3"));
        assertFalse(even.includes("12"));
        assertFalse(even.includes("7"));
        assertTrue(even.includes("2"));
        assertFalse(even.includes("0"));
        assertTrue(range(HousesRangeType.ODD, 0, 0, true).includes("1001a"));
        assertFalse(range(HousesRangeType.ODD, 1, 9, false).includes("4"));
        assertFalse(range(HousesRangeType.ALL, 1, 9, false).includes("к1"));
        assertTrue(range(HousesRangeType.ALL, 0, 0, true).includes("к1"));

        HousesRange specific = range(HousesRangeType.SPECIFIC_NUMBERS, 0, 100, false);
        // Specific numbers match whole strings, so 5a is refused although 5 is listed.
        specific.setSpecificNumbers(Arrays.asList("5", "7a"));
        assertTrue(specific.includes("7a"));
        assertFalse(specific.includes("5a"));
    }
}
