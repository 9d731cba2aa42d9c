/*
 * Checks that ClassDescription follows the exclusion list from the most recent
 * setExcludedFieldNames call. After the second validate adds "count", nullExcludedFields must
 * reset both fields of Tip to their annotated defaults instead of the values the initializers set.
 */
package resto.replication;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import resto.db.DefaultNumber;
import resto.db.DefaultString;

/** Исключённые из репликации поля перед отправкой получают значения по умолчанию. */
public class ClassDescriptionTest {

    @SuppressWarnings("unused")
    private static class Tip {
        @DefaultString("none")
        private String note = "secret";
        @DefaultNumber(0)
        private int count = 7;
    }

    @Test
    public void fieldExcludedLaterIsTrimmedToo() {
        ClassDescription description = new ClassDescription(Tip.class);
        description.setExcludedFieldNames(Collections.singletonList("note"));
        description.validate(null);
        // The second list contains the first one, so "count" is the only field whose reset depends
        // on the later call being applied.
        description.setExcludedFieldNames(Arrays.asList("note", "count"));
        description.validate(null);

        Tip tip = new Tip();
        description.nullExcludedFields(tip);
        assertEquals("none", tip.note);
        assertEquals(0, tip.count);
    }
}
