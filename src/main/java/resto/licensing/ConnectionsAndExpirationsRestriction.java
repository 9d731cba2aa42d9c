/*
 * Holds one licensing restriction: an optional date range, a connection count and an optional
 * two-level tag map, all fixed at construction. The full constructor passes dates through
 * DateUtils.copyDate and rebuilds tags as key-sorted unmodifiable maps. The local-date getters
 * replace a missing end with DateUtils.MIN_DATE or MAX_DATE, and isValidForDate builds its
 * day-based interval from them.
 */
package resto.licensing;

import com.google.common.base.Objects;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass(convert = false)
public class ConnectionsAndExpirationsRestriction {
    @Nullable
    private final Date from;
    @Nullable
    private final Date to;
    private final int connectionsCount;
    @Nullable
    private final Map<String, Map<String, String>> tags;

    /**
     * Leaves both dates and tags null and the count zero, which the local-date getters read as an
     * unbounded range.
     */
    @SuppressWarnings("UnusedDeclaration")
    public ConnectionsAndExpirationsRestriction() {
        from = null;
        to = null;
        connectionsCount = 0;
        tags = null;
    }

    public ConnectionsAndExpirationsRestriction(@Nullable Date from, @Nullable Date to, int connectionsCount) {
        this(from, to, connectionsCount, null);
    }

    public ConnectionsAndExpirationsRestriction(@Nullable Date from, @Nullable Date to,
                                                int connectionsCount, @Nullable Map<String, Map<String, String>> tags) {
        this.from = DateUtils.copyDate(from);
        this.to = DateUtils.copyDate(to);
        this.connectionsCount = connectionsCount;
        // A null tag map stays null rather than becoming empty, so equals tells the two apart and
        // toString prints nothing for null but " {}" for an empty map.
        if (tags == null) {
            this.tags = null;
        } else {
            // TreeMap orders entries by key, so equal tag sets compare and print alike whatever
            // order the caller's map used.
            Map<String, Map<String, String>> map = new TreeMap<>();
            tags.entrySet()
                    .forEach(e -> {
                        // Each inner map gets its own sorted, unmodifiable copy; a null inner
                        // value is stored as null.
                        Map<String, String> map2 = map.put(
                                e.getKey(),
                                e.getValue() == null
                                        ? null
                                        : Collections.unmodifiableMap(new TreeMap<>(e.getValue())));
                    });
            this.tags = Collections.unmodifiableMap(map);
        }
    }

    @Nullable
    public Date getFrom() {
        return from;
    }

    @Nullable
    public Date getTo() {
        return to;
    }

    @NotNull
    public LocalDate getFromAsLocalDate() {
        return from == null ? LocalDate.fromDateFields(DateUtils.MIN_DATE) : LocalDate.fromDateFields(from);
    }

    @NotNull
    public LocalDate getToAsLocalDate() {
        return to == null ? LocalDate.fromDateFields(DateUtils.MAX_DATE) : LocalDate.fromDateFields(to);
    }

    public int getConnectionsCount() {
        return connectionsCount;
    }

    @Nullable
    public Map<String, Map<String, String>> getTags() {
        return tags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConnectionsAndExpirationsRestriction that = (ConnectionsAndExpirationsRestriction) o;
        // Dates compare as full Date values, so restrictions on the same days but at different
        // times of day are not equal, although isValidForDate treats them alike.
        return Objects.equal(from, that.from)
                && Objects.equal(to, that.to)
                && Objects.equal(connectionsCount, that.connectionsCount)
                && Objects.equal(tags, that.tags);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(from, to, connectionsCount, tags);
    }

    /**
     * @return true если параметр checkOnDateTime попадает в промежуток времени, на который действует данное ограничение
     */
    public boolean isValidForDate(@NotNull LocalDateTime checkOnDateTime) {
        /*
        При анализе даты проверяется только дата, а время не учитывается:
        последний день ограничения действует до его конца включительно.
         */
        Interval interval = new Interval(getFromAsLocalDate().toDateTimeAtStartOfDay(), getToAsLocalDate().plusDays(1).toDateTimeAtStartOfDay());

        // Joda Interval excludes its end, so the end is moved to the start of the day after to:
        // with to on day D, 23:59 on D passes and midnight opening D+1 fails.
        return interval.contains(checkOnDateTime.toDateTime());
    }

    @Override
    public String toString() {
        // A missing date prints as "..", so a count of 5 with no dates or tags gives "5 (.., ..)".
        return String.format("%s (%s, %s)%s",
                connectionsCount,
                (from == null) ? ".." : DateUtils.toLocalDate(from),
                (to == null) ? ".." : DateUtils.toLocalDate(to),
                (tags == null) ? "" : " " + tags);
    }
}
