package resto.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.OptionalInt;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jetbrains.annotations.NotNull;

/**
 * Работа с XML: допустимые символы XML 1.0 и вывод документа в строку.
 */
public final class XmlUtil {
    /**
     * One substitute character is written for each invalid code point.
     */
    private static final char REPLACEMENT_CHAR = '?';

    private XmlUtil() {
    }

    /** Допустим ли символ в XML 1.0. */
    public static boolean isValidCodePointForXml10(int codePoint) {
        // Excludes the remaining control characters, the surrogates D800..DFFF, and FFFE/FFFF.
        return codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
                || codePoint >= 0x20 && codePoint <= 0xD7FF
                || codePoint >= 0xE000 && codePoint <= 0xFFFD
                || codePoint >= 0x10000 && codePoint <= 0x10FFFF;
    }

    /** Первый недопустимый в XML 1.0 символ строки. */
    @NotNull
    public static OptionalInt getFirstInvalidCodePointForXml10(@NotNull String s) {
        // Works on code points: a proper surrogate pair counts as one valid character, while a
        // lone surrogate is reported as invalid.
        return s.codePoints().filter(c -> !isValidCodePointForXml10(c)).findFirst();
    }

    /** Заменяет недопустимые в XML 1.0 символы на '?'. */
    @NotNull
    public static String replaceNonValidCodePointsForXml10(@NotNull String s) {
        StringBuilder result = new StringBuilder(s.length());
        // Works per code point: a valid pair is copied intact, and each invalid one, e.g. U+0001,
        // becomes a single '?'.
        s.codePoints().forEach(c -> {
            if (isValidCodePointForXml10(c)) {
                result.appendCodePoint(c);
            } else {
                result.append(REPLACEMENT_CHAR);
            }
        });
        return result.toString();
    }

    /**
     * Документ в виде строки.
     *
     * @param prettyPrint с отступами и переводами строк
     */
    @NotNull
    public static String asXmlConverter(@NotNull Document document, boolean prettyPrint) throws IOException {
        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, prettyPrint ? OutputFormat.createPrettyPrint() : OutputFormat.createCompactFormat());
        xmlWriter.write(document);
        // flush is required before reading the StringWriter, since XMLWriter buffers its output.
        xmlWriter.flush();
        return writer.toString();
    }
}
