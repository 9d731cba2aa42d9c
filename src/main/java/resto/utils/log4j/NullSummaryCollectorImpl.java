package resto.utils.log4j;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A collector that reports nothing. Every value is empty or zero, so callers never need a null
 * check.
 */
public class NullSummaryCollectorImpl implements RestoLogSummaryCollector {
    /**
     * Краткое неизменяемое представление статистики.
     */
    private final Map<String, String> summaryMap = Collections.emptyMap();

    /**
     * Пустые данные о начале работы
     */
    private final Date startMillis = new Date(0);

    @NotNull
    public Map<String, String> getSummaryMap() {
        return summaryMap;
    }

    /**
     * Пустая строка
     *
     * @return пустая строка
     */
    @NotNull
    @Override
    public String getSummaryString() {
        return "";
    }

    /**
     * Пустое начало работы
     *
     * @return пустое время (0)
     */
    @Override
    public long getStartTimeNanos() {
        return 0;
    }

    /**
     * Пустое начало работы
     *
     * @return пустое время (0)
     */
    @NotNull
    @Override
    public Date getStartTimeMillis() {
        return startMillis;
    }
}
