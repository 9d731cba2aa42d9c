/*
 * Static utility that rewrites the values inside OLAP filter maps in both directions.
 * localizeFilterValues turns every enum value in any filter into its localized name, whatever the
 * field. parseFilterValues goes back only for fields that ENUM_FIELDS registers for the report
 * type, which here is the TransactionType field of TRANSACTIONS. Both build a new LinkedHashMap in
 * input order and delegate each filter to convertCriteria. That method creates a fresh filter of
 * the same class with converted values, so input filters are not modified. Filters without values
 * are shared between input and result.
 */
package resto.back.reports.olap.localization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.TransactionType;
import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.localization.LocalizationUtil;

/**
 * Перевод значений фильтров пресетов OLAP-отчётов между типизированным видом (значения перечислений)
 * и локализованным (названия значений на языке сервера), в котором пресеты хранятся в сети.
 */
public final class OlapReportLocalizationHelper {

    /** Поля отчётов, значения фильтров которых — перечисления, и их типы */
    private static final Map<OlapReports, Map<String, Class<? extends Enum<?>>>> ENUM_FIELDS =
            Collections.singletonMap(OlapReports.TRANSACTIONS,
                    Collections.<String, Class<? extends Enum<?>>>singletonMap("TransactionType", TransactionType.class));

    /**
     * Private, so the class is used only through its static methods.
     */
    private OlapReportLocalizationHelper() {
    }

    /**
     * @return копия фильтров, в которой значения перечислений заменены их локализованными названиями
     */
    @NotNull
    public static Map<String, FilterCriteria<?>> localizeFilterValues(@Nullable Map<String, FilterCriteria<?>> filters) {
        // Applies to every value of every single-value and value-set filter, regardless of field;
        // non-enum values pass through as they are. Example: an include filter with values [a
        // TransactionType constant, "x"] becomes a new include filter with [that constant's
        // localized name, "x"].
        return convert(filters, value -> value instanceof Enum ? LocalizationUtil.getEnumName((Enum<?>) value) : value);
    }

    /**
     * @return копия фильтров, в которой локализованные названия значений перечислений заменены самими значениями;
     * нераспознанные названия остаются строками
     */
    @NotNull
    public static Map<String, FilterCriteria<?>> parseFilterValues(@Nullable OlapReports reportType,
                                                                  @Nullable Map<String, FilterCriteria<?>> filters) {
        // A null report type, or a report with no registered enum fields, gives an empty lookup,
        // so every filter is copied into the result unchanged.
        final Map<String, Class<? extends Enum<?>>> enumFields =
                reportType == null ? Collections.emptyMap() : ENUM_FIELDS.getOrDefault(reportType, Collections.emptyMap());
        final Map<String, FilterCriteria<?>> result = new LinkedHashMap<>();
        // A null map yields an empty, modifiable map rather than null.
        if (filters == null) {
            return result;
        }
        for (Map.Entry<String, FilterCriteria<?>> entry : filters.entrySet()) {
            // Only fields registered for this report are parsed; every other field keeps the same
            // filter object.
            final Class<? extends Enum<?>> enumClass = enumFields.get(entry.getKey());
            result.put(entry.getKey(), enumClass == null
                    ? entry.getValue()
                    : convertCriteria(entry.getValue(), value -> parseEnum(enumClass, value)));
        }
        return result;
    }

    @Nullable
    private static Object parseEnum(@NotNull Class<? extends Enum<?>> enumClass, @Nullable Object value) {
        // Non-string values, including constants already parsed and null, are returned unchanged.
        if (value instanceof String) {
            for (Enum<?> constant : enumClass.getEnumConstants()) {
                // Accepts either the localized name or the declared constant name and tries
                // constants in declaration order, so the first match wins. Example: a string equal
                // to some constant's name() resolves to that constant even when its localized name
                // differs.
                if (value.equals(LocalizationUtil.getEnumName(constant)) || value.equals(constant.name())) {
                    return constant;
                }
            }
        }
        return value;
    }

    @NotNull
    private static Map<String, FilterCriteria<?>> convert(@Nullable Map<String, FilterCriteria<?>> filters,
                                                          @NotNull Function<Object, Object> valueConverter) {
        // Keeps the input order by inserting into a LinkedHashMap as the source map iterates.
        final Map<String, FilterCriteria<?>> result = new LinkedHashMap<>();
        if (filters != null) {
            filters.forEach((field, criteria) -> result.put(field, convertCriteria(criteria, valueConverter)));
        }
        return result;
    }

    /**
     * Новый фильтр того же класса с преобразованными значениями; фильтры без значений (диапазоны дат) не меняются.
     */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static FilterCriteria<?> convertCriteria(@Nullable FilterCriteria<?> criteria, @NotNull Function<Object, Object> valueConverter) {
        try {
            if (criteria instanceof FilterSingleValueCriteria) {
                // Creates the copy through newInstance on the runtime class, so each concrete
                // filter class needs an accessible no-argument constructor.
                final FilterSingleValueCriteria result = (FilterSingleValueCriteria) criteria.getClass().newInstance();
                result.setValue(valueConverter.apply(((FilterSingleValueCriteria<?>) criteria).getValue()));
                return result;
            }
            if (criteria instanceof FilterValuesSetCriteria) {
                // Converted values go into a new ArrayList, so the result's collection type can
                // differ from the source's; null elements are passed to the converter too.
                final Collection<Object> values = new ArrayList<>();
                for (Object value : ((FilterValuesSetCriteria<?>) criteria).getValues()) {
                    values.add(valueConverter.apply(value));
                }
                final FilterValuesSetCriteria result = (FilterValuesSetCriteria) criteria.getClass().newInstance();
                result.setValues(values);
                return result;
            }
            // Any other criteria, including null and date ranges, is returned as the same object.
            return criteria;
        } catch (InstantiationException | IllegalAccessException e) {
            // Reflection failures from newInstance are handed to RestoException.rethrow, and
            // whatever it returns is thrown.
            throw RestoException.rethrow(e);
        }
    }
}
