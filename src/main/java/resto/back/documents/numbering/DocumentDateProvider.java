/*
 * Formats a document's incoming date-time with a Joda pattern such as yy or dd to fill the date
 * elements of a number, using the current time when there is no document. Its change check looks
 * at the business day, not at the incoming date-time that is formatted.
 */
package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;

class DocumentDateProvider implements NumberElementValueProvider {
    private final DateTimeFormatter fmt;

    DocumentDateProvider(String pattern) {
        fmt = DateTimeFormat.forPattern(pattern);
    }

    @Override
    @NotNull
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document) {
        final DateTime docDate = document != null ? document.getDateTimeIncoming() : getDefaultDateTimeFor(documentType);
        final String formatted = fmt.print(docDate);
        assert formatted != null;
        return formatted;
    }

    @NotNull
    private static DateTime getDefaultDateTimeFor(@NotNull DocumentType documentType) {
        switch (documentType) {
            case MENU_CHANGE:
                // Without a document, MENU_CHANGE numbers use tomorrow, so on the 14th the pattern
                // dd gives 15.
                final DateTime time = new DateTime().plusDays(1);
                assert time != null;
                return time;
            default:
                final DateTime result = new DateTime();
                assert result != null;
                return result;
        }
    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc) {
        // A missing previous document counts as a change; otherwise only a differing business day
        // does.
        return prevDoc == null || !prevDoc.getBizDay().equals(currentDoc.getBizDay());
    }
}
