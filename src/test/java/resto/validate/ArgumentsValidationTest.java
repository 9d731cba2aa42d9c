package resto.validate;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;

import org.joda.time.LocalDate;
import org.junit.Test;

import resto.db.Guid;
import resto.front.delivery.geocode.DeliveryZoneAddressBinding;
import resto.front.delivery.geocode.HousesRange;
import resto.front.delivery.geocode.HousesRangeType;
import resto.licensing.ConnectionsAndExpirationsRestriction;
import resto.licensing.LicenseConnectionRequest;

/** Проверка аргументов удалённого вызова перед его выполнением. */
public class ArgumentsValidationTest {
    /** Текст ошибки проверки или null, если аргумент верен. */
    private static String validate(Object value) {
        try {
            Validator.validate(new String[]{"arg", "empty"}, new Object[]{value, null});
            return null;
        } catch (ValidationException e) {
            return e.getMessage();
        }
    }

    @Test
    public void fieldsAndValues() {
        DeliveryZoneAddressBinding binding = new DeliveryZoneAddressBinding(Guid.named("s"), "1", new HousesRange(HousesRangeType.ALL));
        assertNull(validate(binding));
        binding.setStreetId(null);
        assertTrue(validate(binding).contains("not null: streetId"));

        assertNull(validate(Arrays.asList("a", new BigDecimal("9.99e18"))));
        assertTrue(validate(Arrays.asList("a", new BigDecimal("1e19"))).contains("[1]: Decimal value is too large"));
        assertTrue(validate(new ConnectionsAndExpirationsRestriction(new LocalDate(1899, 12, 31).toDate(), null, 1))
                .contains("Date value is out of range: from"));
        assertTrue(validate(new LicenseConnectionRequest(Guid.next(), 1, "тег\u0001")).contains("'tag' contains invalid XML character 0x1"));
    }
}
