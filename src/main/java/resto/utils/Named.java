package resto.utils;

import java.util.Comparator;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

/**
 * Объект с именем.
 */
public interface Named {
    /** Имя объекта; для null-объекта - null. */
    Function<Named, String> FUNCTION_NAME = named -> named == null ? null : named.getName();

    /** Порядок по имени; пустые имена первыми. */
    Ordering<Named> ORDERING_BY_NAME = Ordering.<String>natural().nullsFirst().onResultOf(FUNCTION_NAME);

    /**
     * Same ordering as ORDERING_BY_NAME. A null object and a null name both sort first, and equal
     * names compare as 0.
     */
    Comparator<Named> COMPARATOR = ORDERING_BY_NAME;

    String getName();
}
