/*
 * Tests TableNumberComparator in two ways. sortTables orders Table objects by getNum, negatives
 * included. compare on strings orders dotted numbers part by part by numeric value rather than as
 * text. Null sorts first in both.
 */
package resto.config.tableseditor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import resto.config.Table;
import resto.db.Guid;
import resto.localization.LocalizedMessagesImpl;

/** Порядок столов по номеру на схеме зала и сравнение составных номеров вида n.n.n. */
public class TableNumberComparatorTest {

    private static Table table(int num) {
        return new Table(Guid.next(), new LocalizedMessagesImpl("TABLE"), num);
    }

    @Test
    public void sortTablesByNumber() {
        List<Table> sorted = TableNumberComparator.sortTables(Arrays.asList(table(12), table(3), table(-1), table(10)));
        assertEquals(Arrays.asList(-1, 3, 10, 12), sorted.stream().map(Table::getNum).collect(Collectors.toList()));
        assertTrue(TableNumberComparator.INSTANCE.compare(null, table(1)) < 0);
        assertTrue(TableNumberComparator.INSTANCE.compare(table(1), null) > 0);
    }

    @Test
    public void compareDottedNumbers() {
        TableNumberComparator c = TableNumberComparator.INSTANCE;
        assertTrue(c.compare("1.10", "1.9") > 0);
        assertTrue(c.compare("2", "10") < 0);
        assertTrue(c.compare("1.2", "1.2.1") < 0);
        // The test requires '-' to split parts like '.', so "1.2" equals "1-2".
        assertEquals(0, c.compare("1.2", "1-2"));
        // A trailing separator adds no part.
        assertEquals(0, c.compare("1.", "1"));
        // An empty middle part must sort after even a large number such as 99999.
        assertTrue(c.compare("1..2", "1.99999.2") > 0);
        // The first part has more digits than a long holds, yet it must compare as larger than a
        // value near Long.MAX_VALUE.
        assertTrue(c.compare("99999999999999999999", "9223372036854775806") > 0);
        assertTrue(c.compare(null, "1") < 0);
        assertTrue(c.compare("1", null) > 0);
        assertEquals(0, c.compare((String) null, null));
    }
}
