package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.back.documents.DocumentType;
import resto.chain.corporation.CorporatedEntity;

/**
 * Ключ Индекса, где второй подключ - это год
 */
public class YearIndexKey extends IndexKey {
    /** Год */
    private final int year;

    /**
     * Конструктор по значению параметров. Год берётся текущий.
     * @param documentType Тип документа
     * @param corporatedEntity Холдинг
     */
    public YearIndexKey(@NotNull final DocumentType documentType, @Nullable final CorporatedEntity corporatedEntity) {
        super(documentType, corporatedEntity);
        // The year comes from the current local date when the key is built, so keys built on
        // either side of a year change are not equal.
        this.year = new LocalDate().getYear();
    }

    /**
     * Конструктор с явно заданным годом
     * @param documentType Тип документа
     * @param corporatedEntity Холдинг
     * @param year Год
     */
    YearIndexKey(@NotNull final DocumentType documentType, @Nullable final CorporatedEntity corporatedEntity, final int year) {
        super(documentType, corporatedEntity);
        this.year = year;
    }

    /**
     * Возвращает год
     *
     * @return год
     */
    public int getYear() {
        return year;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Exact class comparison keeps a YearIndexKey from ever equalling a plain IndexKey with
        // the same type and holding, so equality stays symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        YearIndexKey that = (YearIndexKey) o;

        return year == that.year;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the same fields as equals; for example, a super hash of 7 and year 5 give 31 *
        // 7 + 5 = 222.
        result = 31 * result + year;
        return result;
    }

    @NotNull
    @Override
    public DocumentType getDocumentType() {
        return super.getDocumentType();
    }
}
