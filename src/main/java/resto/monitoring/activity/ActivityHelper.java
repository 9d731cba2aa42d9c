/*
 * Static helpers that format request activity for display: HTML links that reveal long text in a
 * JavaScript alert, request durations, compact period strings and request parameter lists.
 * getDuration and getParametersString are the ones the activity dump uses for each request line.
 */
package resto.monitoring.activity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.javatuples.Pair;
import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import resto.utils.Escape;

public class ActivityHelper {
    private static final int AUTO_WRAP_LENGTH = 50;
    private static final DurationFieldType[] DURATION_FIELD_TYPES = new DurationFieldType[]{
            DurationFieldType.hours(),
            DurationFieldType.minutes(),
            DurationFieldType.seconds(),
    };
    private static final PeriodType DEFAULT_PERIOD_TYPE = PeriodType.forFields(DURATION_FIELD_TYPES);

    private ActivityHelper() {
    }

    public static String autoWrapLongText(String text) {
        return autoWrapLongText(text, AUTO_WRAP_LENGTH);
    }

    public static String autoWrapLongText(String text, int maxLength) {
        // Text longer than maxLength (50 by default) is replaced entirely by a link labelled
        // "Посмотреть": 51 characters become a link, 50 stay as they are.
        return (text.length() > maxLength) ? wrapText(text) : text;
    }

    public static String wrapText(String text) {
        return wrapText(text, "Посмотреть");
    }

    public static String wrapText(String text, String anchorText) {
        // The text is escaped with Escape.js because it sits inside a JavaScript string literal in
        // the href; pre-line keeps line breaks in the label.
        return String.format("<a href=\"javascript:alert('%s')\" style=\"white-space: pre-line;\">%s</a>",
                Escape.js(text),
                anchorText);
    }

    public static String getDuration(WithBeginAndDuration requestInfo) {
        String result;
        // A finished request reports its recorded duration. A running one reports the time since
        // its begin date, so the value grows between dumps.
        if (requestInfo.getDurationMs() != null) {
            result = DurationFormatUtils.formatDurationHMS(requestInfo.getDurationMs());
        } else {
            result = DurationFormatUtils.formatDurationHMS(System.currentTimeMillis() - requestInfo.getBeginDate().getTime());
        }

        return result;
    }

    public static String formatPeriod(long periodMillis) {
        // The period is limited to hours, minutes and seconds, so days fold into hours and
        // milliseconds are dropped. 3 723 500 ms gives "1h 2m 3s" and 3 600 000 gives "1h".
        Period period = new Period(periodMillis, DEFAULT_PERIOD_TYPE).normalizedStandard(DEFAULT_PERIOD_TYPE);
        List<Pair<String, Integer>> periodParts = Arrays.asList(
                Pair.with("%sh", period.getHours()),
                Pair.with("%sm", period.getMinutes()),
                Pair.with("%ss", period.getSeconds())
        );

        List<String> formattedPeriodParts = periodParts.stream()
                .filter(pair -> pair.getValue1() > 0)
                .map(pair -> String.format(pair.getValue0(), pair.getValue1()))
                .collect(Collectors.toList());
        // Zero parts are omitted. If all are zero, as for 750 or 0, the raw value is shown, e.g.
        // "750ms".
        return formattedPeriodParts.isEmpty() ? periodMillis + "ms" : String.join(" ", formattedPeriodParts);
    }

    public static String getParametersString(RequestInfo request) {
        List<String> args = request.getArguments()
                .entrySet().stream()
                .map(ActivityHelper::getParameterString)
                .collect(Collectors.toList());
        // Entries are written as key=value joined with ", ", in the map's iteration order.
        return String.join(", ", args);
    }

    private static <K, V> String getParameterString(Map.Entry<K, V> entry) {
        return safeToString(entry.getKey()) + "=" + safeToString(entry.getValue());
    }

    /**
     * String.valueOf turns null into "null". A toString that throws yields the class name,
     * identity hash in hex and the exception, so one bad argument cannot break the whole dump
     * line.
     */
    private static String safeToString(Object value) {
        try {
            return String.valueOf(value);
        } catch (Exception e) {
            return String.format("%s@%x - got '%s' in toString()",
                    value.getClass().getName(),
                    System.identityHashCode(value),
                    e);
        }
    }
}
