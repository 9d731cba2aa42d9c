/*
 * Tests PrintUtil.adjustTextWidth, which lays out one cheque line at a given character width. The
 * test feeds it plain text and text built with the PrintUtil markers, and compares the result with
 * the exact expected output, including each trailing newline. Each call runs inside
 * RestoServiceLocator.runWithLocator with a stub locator that only serves the message accessor.
 */
package resto.front.print;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.localization.LocaleAccessor;
import resto.localization.ResxMessageSource;
import resto.localization.RestoMessageSourceAccessor;

/** Вёрстка строк чека под ширину принтера: выравнивание, сжатие, перенос и обрезка. */
public class ChequeLayoutTest {
    private static final Object MESSAGES = new RestoMessageSourceAccessor(new ResxMessageSource(), LocaleAccessor.DEFAULT_LOCALE_ACCESSOR);

    /** Строки сервера берутся из ресурсов, иначе локатор не нужен. */
    private static final ServiceLocator LOCATOR = new ServiceLocator() {
        public <T> T getService(Class<T> type) {
            // Every lookup returns this one accessor, whatever type is asked for. A request for a
            // type the accessor does not implement fails here with ClassCastException.
            return type.cast(MESSAGES);
        }

        public <T> T getService(Class<T> type, String name) {
            return getService(type);
        }

        public <T> T tryGetService(Class<T> type) {
            return getService(type);
        }

        public <T> Map<String, T> getServices(Class<T> type) {
            throw new UnsupportedOperationException();
        }

        public void shutdown() {
        }
    };

    private static void assertLayout(String expected, String text, int width) {
        RestoServiceLocator.runWithLocator(LOCATOR, () -> assertEquals(expected, PrintUtil.adjustTextWidth(text, width)));
    }

    @Test
    public void tags() {
        // At width 20, "Итого" takes 5 characters and "123.45" takes 6. The right-align marker
        // therefore fills the 9 characters between them with spaces.
        assertLayout("Итого         123.45\n", "Итого" + PrintUtil.getRightAlign() + "123.45", 20);
        // " 2 x 350.00" takes 11 characters, which leaves 9 of the 20 for the cut-marked name. The
        // name is therefore cut to "Салат цез" and the rest of the line is kept whole.
        assertLayout("Салат цез 2 x 350.00\n", PrintUtil.markToCut("Салат цезарь с курицей") + " 2 x 350.00", 20);
        // The split-marked text wraps into chunks of exactly 20 characters, even mid-word
        // ("коммен" and "тарий"). The unmarked prefix ends its own line first.
        assertLayout("Гость: \nочень длинный коммен\nтарий к заказу: без \nлука\n",
                "Гость: " + PrintUtil.markToSplit("очень длинный комментарий к заказу: без лука"), 20);
        assertLayout("Стол 5Гостей 2\nОфициант Иванова\n",
                "Стол 5" + PrintUtil.markNewLine() + "Гостей 2" + PrintUtil.markNewLine() + "Официант Иванова", 20);
    }

    @Test
    public void plainLines() {
        // Markup tags do not count toward the width. The line is 25 characters with tags but only
        // 18 visible, so it is not shortened.
        assertLayout("<b>Жирный текст</b> и ещё\n", "<b>Жирный текст</b> и ещё", 20);
        // The unmarked line is 21 characters, so only its last character is dropped to reach 20.
        assertLayout("Просто слишком длинн\n", "Просто слишком длинна", 20);
        // CRLF in the input splits it into two output lines, each ending with a single "\n".
        assertLayout("первая\nвторая\n", "первая\r\nвторая", 20);
        assertLayout("Cut printer\n", "Cut printer", 5);
    }
}
