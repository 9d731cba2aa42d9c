package resto.web.translatingFilter;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Перевод тегов @{resid:code} в теле ответа. */
public class TagTranslatingFilterTest {

    /** Текст в UTF-8 после '@', не образующий тега, проходит без изменений. */
    @Test
    public void nonAsciiTextAfterAtPassesUnchanged() {
        byte[] page = "Пишите: кафе@Пушкина".getBytes(StandardCharsets.UTF_8);
        byte[] filtered = new TagTranslatingFilter().filter(page, 0, page.length);
        assertEquals("Пишите: кафе@Пушкина", new String(filtered, StandardCharsets.UTF_8));
    }
}
