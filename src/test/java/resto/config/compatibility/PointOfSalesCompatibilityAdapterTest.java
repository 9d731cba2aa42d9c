/*
 * Checks that PointOfSalesFromSingleToCollectionAdapter converts the values of a Group's
 * fiscalGroupOverride map between a single id and an i list. Upgrade wraps the id in a list.
 * Downgrade keeps the first item. Both leave null values and missing maps as they are. Each case
 * builds XML with group, runs the adapter through convert and compares whole XML strings.
 */
package resto.config.compatibility;

import static org.junit.Assert.*;

import org.junit.Test;

import resto.db.upgrade.XMLValue;

/** Точки продаж в Group.fiscalGroupOverride: одна точка в старой модели, список точек в новой. */
public class PointOfSalesCompatibilityAdapterTest {
    private static final String A = "00000000-0000-0000-0000-00000000000a";
    private static final String B = "00000000-0000-0000-0000-00000000000b";

    /**
     * Each value gets a key built from its position, 0 for the first. Expected and input XML built
     * with the same number of values therefore carry equal keys.
     */
    private static String group(String... values) {
        StringBuilder xml = new StringBuilder("<Group><name>g</name><fiscalGroupOverride>");
        for (int i = 0; i < values.length; i++) {
            xml.append("<k>00000000-0000-0000-0000-00000000000").append(i).append("</k>").append(values[i]);
        }
        return xml.append("</fiscalGroupOverride></Group>").toString();
    }

    /**
     * Asserts that the adapter returns true, including for input that is already converted and for
     * a Group without the map.
     */
    private static String convert(boolean upgrade, String xml) {
        XMLValue group = XMLValue.fromOuterXml(xml);
        PointOfSalesFromSingleToCollectionAdapter adapter = new PointOfSalesFromSingleToCollectionAdapter();
        assertTrue(upgrade ? adapter.upgrade(group) : adapter.downgrade(group));
        return group.getXml();
    }

    @Test
    public void upgradeAndDowngrade() {
        String single = group("<v>" + A + "</v>", "<v null=\"true\"/>");
        String list = group("<v><i>" + A + "</i></v>", "<v null=\"true\"/>");
        assertEquals(list, convert(true, single));
        assertEquals(single, convert(false, list));
        // Upgrading XML that is already a list returns it unchanged.
        assertEquals(list, convert(true, list));
    }

    @Test
    public void downgradeKeepsFirstPointOrClears() {
        assertEquals(group("<v>" + A + "</v>", "<v/>", "<v/>"),
                convert(false, group("<v><i>" + A + "</i><i>" + B + "</i></v>", "<v/>", "<v><i null=\"true\"/></v>")));
        String noOverrides = "<Group><fiscalGroupOverride null=\"true\"/></Group>";
        assertEquals(noOverrides, convert(false, noOverrides));
        assertEquals("<Group/>", convert(true, "<Group/>"));
    }
}
