/*
 * Static helpers that read typed properties of a price-change order item from its XMLValue form.
 * Each extractor returns null, or an empty map, when the property is absent, and a comparator
 * sorts item nodes.
 */
package resto.chain.menu.compatibility;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.upgrade.XMLValue;

/**
 * Чтение полей позиции приказа об изменении прайс-листа из XML для адаптеров модели.
 */
final class TreeMenuChangeDocumentItemAdapterHelper {

    /** Порядок позиций: по номеру (без номера — в конце), затем по id. */
    static final Comparator<XMLValue> ITEMS_COMPARATOR = Comparator
            .comparing((XMLValue item) -> item.tryGetPropertyValue("num", XMLValue::getIntValue),
                    Comparator.nullsLast(Comparator.<Integer>naturalOrder()))
            .thenComparing(item -> String.valueOf(item.getId()));

    /**
     * The private constructor prevents instances.
     */
    private TreeMenuChangeDocumentItemAdapterHelper() {
    }

    /** Guid свойства (для ссылки — id сущности); null, если свойства нет или оно пусто. */
    @Nullable
    static Guid extractGuid(@NotNull XMLValue xml, @NotNull String name) {
        return xml.tryGetPropertyValue(name, XMLValue::getGuidValue);
    }

    @Nullable
    static Boolean extractBoolean(@NotNull XMLValue xml, @NotNull String name) {
        // Returns null, not false, when the property is absent, so callers can tell "not set" from
        // false.
        return xml.tryGetPropertyValue(name, XMLValue::getBooleanValue);
    }

    @Nullable
    static BigDecimal extractBigDecimal(@NotNull XMLValue xml, @NotNull String name) {
        return xml.tryGetPropertyValue(name, XMLValue::getBigDecimalValue);
    }

    /**
     * Словарь «ссылка на сущность → значение»; пустой, если свойства нет.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    static <V> Map<Guid, V> extractMap(@NotNull XMLValue xml, @NotNull String name, @NotNull Class<V> valueClass) {
        // LinkedHashMap keeps entries in the order getMapValue iterates them.
        final Map<Guid, V> result = new LinkedHashMap<>();
        final XMLValue map = xml.tryGetProperty(name);
        // An absent or explicitly null property gives an empty map, never null.
        if (map == null || map.isNull()) {
            return result;
        }
        for (Map.Entry<XMLValue, XMLValue> entry : map.getMapValue().entrySet()) {
            final XMLValue value = entry.getValue();
            final Object parsed;
            // Null XML values are stored as null entries rather than skipped, so their keys still
            // appear in the result.
            if (value.isNull()) {
                parsed = null;
            } else if (valueClass == BigDecimal.class) {
                parsed = value.getBigDecimalValue();
            } else if (valueClass == boolean.class || valueClass == Boolean.class) {
                parsed = value.getBooleanValue();
            } else {
                // Classes other than BigDecimal and Boolean are converted by getValueOfType.
                parsed = value.getValueOfType(valueClass);
            }
            // The cast is unchecked, so valueClass must match what the branch above produces. A
            // key repeated in the XML overwrites the earlier value and keeps its first position.
            result.put(entry.getKey().getGuidValue(), (V) parsed);
        }
        return result;
    }
}
