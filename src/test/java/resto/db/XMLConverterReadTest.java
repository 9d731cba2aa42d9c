package resto.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Чтение XML: значение поля с {@link IgnoreParseError}, которое не читается, пропускается, следующие поля читаются. */
public class XMLConverterReadTest {

    static class Holder {
        @IgnoreParseError
        Integer number;
        String name;
    }

    @Test
    public void unreadableIgnoredFieldKeepsFollowingFields() {
        // "many" is not an Integer. The field marked with IgnoreParseError stays null, and reading
        // goes on to name.
        Holder holder = XMLConverter.INSTANCE.fromXmlString(Holder.class, "<r><number>many</number><name>kept</name></r>");
        assertNull(holder.number);
        assertEquals("kept", holder.name);
    }
}
