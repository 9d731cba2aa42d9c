/*
 * Converts a DiscountPeriod XML record between two shapes: separate lists of time periods and days
 * of week, and one map from each time period to its days. Upgrading reduces every time period to a
 * single day through convertDiscountInterval and maps each one to the whole days-of-week value.
 * Downgrading flattens the map back into a list of distinct keys and a union of all days. Each
 * direction returns false and leaves the record untouched when its source properties are missing,
 * null or, on upgrade, empty.
 */
package resto.utils.compatibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.DateInterval;

/**
 * Конвертер сущностей DiscountPeriod между старым форматом (коллекции timePeriods и daysOfWeek)
 * и новым (карта intervals: интервал времени в пределах одного дня -> дни недели).
 */
public class DiscountPeriodAdapter implements ModelChangeAdapter {
    private final static Set<String> CLASSES = Collections.singleton("DiscountPeriod");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DiscountPeriodAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue discountPeriod) {

        XMLValue timePeriods = discountPeriod.tryGetProperty("timePeriods");
        XMLValue daysOfWeek = discountPeriod.tryGetProperty("daysOfWeek");

        if (timePeriods == null || daysOfWeek == null || timePeriods.isNull() || daysOfWeek.isNull())
            return false;

        List<XMLValue> timePeriodsCollection = timePeriods.getCollectionValue();
        List<XMLValue> daysOfWeekCollection = daysOfWeek.getCollectionValue();

        // Ничего не делаем
        if (timePeriodsCollection.isEmpty() || daysOfWeekCollection.isEmpty())
            return false;

        Map<XMLValue, XMLValue> intervals = new HashMap<XMLValue, XMLValue>();

        for (XMLValue timePeriod : timePeriodsCollection) {
            DateInterval timePeriodInterval = timePeriod.getValueOfType(DateInterval.class);

            // Приводим интервал к одному дню: конец переносится на дату начала
            XMLValue newTimePeriod = convertDiscountInterval(timePeriodInterval);

            // Periods whose converted values compare equal are entered once, keeping the first;
            // every key maps to the same daysOfWeek property value.
            if (!intervals.containsKey(newTimePeriod)) {
                intervals.put(newTimePeriod, daysOfWeek);
            }
        }

        discountPeriod.createProperty("intervals").setMapValue(intervals);
        discountPeriod.deleteProperty("timePeriods");
        discountPeriod.deleteProperty("daysOfWeek");

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue discountPeriod) {
        XMLValue intervals = discountPeriod.tryGetProperty("intervals");

        if (intervals == null || intervals.isNull())
            return false;

        List<XMLValue> timePeriods = new ArrayList<XMLValue>();
        Set<XMLValue> daysOfWeek = new LinkedHashSet<XMLValue>();

        // Keys and days are collected in the map's iteration order, and the per-interval link
        // between a period and its days is lost: {A -> [Mon], B -> [Tue]} becomes periods [A, B]
        // with days [Mon, Tue] for both.
        for (Map.Entry<XMLValue, XMLValue> interval : intervals.getMapValue().entrySet()) {

            XMLValue timePeriod = interval.getKey();

            if (!timePeriods.contains(timePeriod))
                timePeriods.add(timePeriod);

            List<XMLValue> weekDays = interval.getValue().getCollectionValue();

            for (XMLValue dayOfWeek : weekDays) {
                if (!daysOfWeek.contains(dayOfWeek))
                    daysOfWeek.add(dayOfWeek);
            }
        }

        // An empty intervals map still passes the null check, so it yields two empty collections
        // and true is returned.
        discountPeriod.createProperty("timePeriods").setCollectionValue(timePeriods);
        discountPeriod.createProperty("daysOfWeek").setCollectionValue(daysOfWeek);
        discountPeriod.deleteProperty("intervals");

        return true;
    }

    /**
     * Keeps the start instant and moves the end onto the start's calendar day, keeping the end's
     * time of day, with both read in the default time zone. A period from 10:00 on one day to
     * 02:00 two days later becomes 10:00 to 02:00 on the start day.
     */
    private XMLValue convertDiscountInterval(DateInterval discountInterval) {
        DateInterval timePeriodInterval = new DateInterval(discountInterval.getDateFrom(),
                new LocalDate(discountInterval.getDateFrom().getTime())
                        .toLocalDateTime(new LocalTime(discountInterval.getDateTo().getTime()))
                        .toDate());

        // The result is a fresh XML value with from and to date properties, the same key shape the
        // intervals map uses.
        XMLValue value = XMLValue.newEmptyValue("timePeriod");

        XMLValue from = value.createProperty("from");
        from.setDateValue(timePeriodInterval.getDateFrom());

        XMLValue to = value.createProperty("to");
        to.setDateValue(timePeriodInterval.getDateTo());

        return value;
    }
}
