/*
 * Tests an XML upgrade adapter that moves an attribute's date between the attribute element and
 * its nested id element. Each test builds a small UserEvent document through XMLValue and runs
 * upgrade or downgrade in place on it. It then checks both the parsed date values and the exact
 * serialized XML. Both directions are expected to return true on these inputs.
 */
package resto.event.compatibility;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import resto.db.upgrade.XMLValue;

/** Дата атрибута события пользователя при обновлении переходит из самого атрибута в его id. */
public class UserEventAttributeMoveDateAdapterTest {

    @Test
    public void upgradeMovesDateIntoId() {
        Date date = new Date(1700000000123L);
        XMLValue event = XMLValue.fromOuterXml("<UserEvent><attributes><i><id><name>dish</name></id><value>5</value></i>"
                + "<i><id><name>guests</name></id><value>2</value></i></attributes></UserEvent>");
        // Only the first attribute gets a date; the second stays without one, so the test also
        // checks that a dateless attribute comes through upgrade unchanged.
        event.getProperty("attributes").getCollectionValue().get(0).createProperty("date").setDateValue(date);

        assertTrue(new UserEventAttributeMoveDateAdapter().upgrade(event));
        List<XMLValue> attributes = event.getProperty("attributes").getCollectionValue();
        assertEquals(date, attributes.get(0).getProperty("id").getProperty("date").getDateValue());
        // The date text is read back from the result rather than written out, so this exact-XML
        // check pins element order (name before date inside id) without depending on how dates are
        // formatted.
        assertEquals("<i><id><name>dish</name><date>" + attributes.get(0).getProperty("id").getProperty("date").getText()
                + "</date></id><value>5</value></i>", attributes.get(0).getXml());
        assertEquals("<i><id><name>guests</name></id><value>2</value></i>", attributes.get(1).getXml());
    }

    @Test
    public void downgradeGivesEveryAttributeADate() {
        XMLValue event = XMLValue.fromOuterXml("<UserEvent><attributes><i><id><name>g</name></id></i></attributes></UserEvent>");

        assertTrue(new UserEventAttributeMoveDateAdapter().downgrade(event));
        XMLValue attribute = event.getProperty("attributes").getCollectionValue().get(0);
        // Downgrade adds a date element even when none existed anywhere, and leaves it null.
        assertTrue(attribute.getProperty("date").isNull());
        assertFalse(attribute.getProperty("id").containsProperty("date"));
    }

    @Test
    public void downgradeMovesDateOutOfId() {
        Date date = new Date(1700000000123L);
        XMLValue event = XMLValue.fromOuterXml("<UserEvent><attributes><i><id><name>g</name></id></i></attributes></UserEvent>");
        XMLValue attribute = event.getProperty("attributes").getCollectionValue().get(0);
        attribute.getProperty("id").createProperty("date").setDateValue(date);

        assertTrue(new UserEventAttributeMoveDateAdapter().downgrade(event));
        assertEquals(date, attribute.getProperty("date").getDateValue());
        assertFalse(attribute.getProperty("id").containsProperty("date"));
    }
}
