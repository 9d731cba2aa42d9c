package resto.utils.log4j;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Краткая сводка о работе сервера для логов.
 */
public interface RestoLogSummaryCollector {
    /** Сводка в виде набора значений. */
    @NotNull
    Map<String, String> getSummaryMap();

    /** Сводка в виде текста. */
    @NotNull
    String getSummaryString();

    /** Начало работы в наносекундах {@link System#nanoTime()}. */
    long getStartTimeNanos();

    /** Начало работы. */
    @NotNull
    Date getStartTimeMillis();
}
