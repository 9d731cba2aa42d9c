package resto.back.documents.numbering;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;

/**
 * Счётчик автоинкремента номера документа: каждое получение значения выдаёт текущее число,
 * дополненное нулями слева до ширины маркера в шаблоне, и переходит к следующему.
 */
class AutoIncrementGenerator implements NumberElementValueProvider {
    /** Следующее выдаваемое значение */
    private int value;
    private final int width;

    AutoIncrementGenerator(int initialValue, int width) {
        this.value = initialValue;
        this.width = width;
    }

    @Override
    @NotNull
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document) {
        // Returns the current number and then advances, so each call uses up one value.
        return formatValue(value++);
    }

    /**
     * @return следующее выдаваемое значение
     */
    public int getValue() {
        // Reads the next value without advancing the counter.
        return value;
    }

    @NotNull
    public String formatValue(int autoIncrement) {
        // Pads with zeros up to width but never truncates. With width 4, 7 gives 0007 and 12345
        // stays 12345.
        return String.format("%0" + width + "d", autoIncrement);
    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc) {
        return false;
    }
}
