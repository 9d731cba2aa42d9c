/*
 * Checks that RemoveExtraCharsFromCustomersPhonesAdapter strips each phoneNumber of a Customer XML
 * down to digits and a leading plus, with the same result on upgrade and on downgrade. Both
 * directions return true only when some number changed.
 */
package resto.front.customer.compatibility;

import static org.junit.Assert.*;

import org.junit.Test;

import resto.db.upgrade.XMLValue;

/** Телефоны гостя при обмене между версиями приводятся к цифрам с плюсом в начале. */
public class CustomerPhonesCompatibilityAdapterTest {
    private static final RemoveExtraCharsFromCustomersPhonesAdapter ADAPTER = new RemoveExtraCharsFromCustomersPhonesAdapter();

    private static String customer(String phones) {
        return "<Customer><name>Анна</name>" + phones + "</Customer>";
    }

    /**
     * Each direction gets its own parsed copy, because the adapter edits the XML in place and both
     * directions must yield the same text.
     */
    private static void assertAdapted(boolean changed, String expected, String xml) {
        XMLValue upgraded = XMLValue.fromOuterXml(xml);
        XMLValue downgraded = XMLValue.fromOuterXml(xml);
        assertEquals(changed, ADAPTER.upgrade(upgraded));
        assertEquals(changed, ADAPTER.downgrade(downgraded));
        assertEquals(expected, upgraded.getXml());
        assertEquals(expected, downgraded.getXml());
    }

    @Test
    public void phonesCleaned() {
        // A plus is kept only at the start, so 8-343-2100+ becomes 83432100. The null phone and
        // the item holding only a comment stay as they are.
        assertAdapted(true,
                customer("<phones><i><phoneNumber>+79123456789</phoneNumber></i><i><phoneNumber>83432100</phoneNumber></i>"
                        + "<i><phoneNumber null=\"true\"/></i><i><comment>x</comment></i></phones>"),
                customer("<phones><i><phoneNumber>+7 (912) 345-67-89</phoneNumber></i><i><phoneNumber>8-343-2100+</phoneNumber></i>"
                        + "<i><phoneNumber null=\"true\"/></i><i><comment>x</comment></i></phones>"));
    }

    @Test
    public void nothingToClean() {
        String clean = customer("<phones><i><phoneNumber>+79123456789</phoneNumber></i></phones>");
        assertAdapted(false, clean, clean);
        assertAdapted(false, customer(""), customer(""));
        assertAdapted(false, customer("<phones/>"), customer("<phones/>"));
    }
}
