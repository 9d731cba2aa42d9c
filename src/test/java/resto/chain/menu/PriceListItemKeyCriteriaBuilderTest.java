package resto.chain.menu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Условия Hibernate по ключу элемента прайс-листа. */
public class PriceListItemKeyCriteriaBuilderTest {

    @Test
    public void presentKeyAllowsItemWithoutSizeAndSchedule() {
        // ключ есть у элемента с отделением и продуктом (PriceListItem.getKey), размер и расписание могут быть null
        assertEquals("(department is not null and product is not null)", new PriceListItemKeyCriteriaBuilder().isNotNull().toString());
    }
}
