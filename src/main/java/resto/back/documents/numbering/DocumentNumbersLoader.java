package resto.back.documents.numbering;

import java.util.Collection;
import java.util.Date;

/**
 * The interface fixes neither the inclusiveness of the range bounds nor the handling of null.
 */
public interface DocumentNumbersLoader {

    /**
     * Загружает номера документов по диапазону дат.
     */
    Collection<String> loadDocumentNumbers(Date start, Date end);
}
