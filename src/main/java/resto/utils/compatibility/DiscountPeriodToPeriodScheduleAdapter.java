/*
 * Converts a DiscountPeriod XML record between a map of time intervals to days of week and a list
 * of schedule items with begin and end times. It renames periodName to name on the way up and back
 * on the way down. Only the time of day of each interval crosses over: upgrade writes it as text,
 * and downgrade parses the text and pins it to BASE_DATE. Both directions change only the
 * properties they find and return true even when neither is present.
 */
package resto.utils.compatibility;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.LocalTime;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Конвертер кампаний по скидкам (DiscountPeriod) между картой интервалов и расписанием периодов.
 *
 * Повышение версии.
 * <ul>
 *   <li>periodName -> name
 *   <li>intervals -> periods
 *   <li>Из ключа карты intervals (интервал from/to) используется только время суток, дата не имеет значения.
 * </ul>
 *
 * Понижение версии.
 * <ul>
 *   <li>name -> periodName
 *   <li>periods -> intervals
 *   <li>Для ключа карты intervals дата не имеет значения, поэтому используется базовая дата
 *       {@link DiscountPeriodToPeriodScheduleAdapter#BASE_DATE}
 * </ul>
 */
public class DiscountPeriodToPeriodScheduleAdapter implements ModelChangeAdapter {
    /** Класс сущности Кампания по скидкам */
    private final static Set<String> CLASSES = Sets.newHashSet("DiscountPeriod");

    /** Базовая дата для преобразования времени работы в расписание */
    public static final DateTime BASE_DATE = DateTime.parse("2000-01-01");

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
        return "DiscountPeriodToPeriodScheduleAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue period) {
        XMLValue nameProperty = period.tryGetProperty("periodName");
        if (nameProperty != null) {
            period.tryCreateProperty("name").setStringValue(nameProperty.getStringValue());
            period.deleteProperty("periodName");
        }

        XMLValue intervalsProperty = period.tryGetProperty("intervals");
        if (intervalsProperty != null) {
            Collection<XMLValue> periodScheduleItems = new ArrayList<>();

            // One schedule item is produced per map entry, in the map's iteration order.
            for (Map.Entry<XMLValue, XMLValue> entry : intervalsProperty.getMapValue().entrySet()) {

                XMLValue periodScheduleItem = XMLValue.newEmptyValue("wtf");
                // The key's dates are read as local time of day in the default time zone and the
                // date part is dropped. For example, from 09:30 and to 18:00 give begin
                // 09:30:00.000 and end 18:00:00.000 in the ISO text LocalTime.toString writes.
                LocalTime begin = LocalTime.fromDateFields( entry.getKey().getProperty("from").getDateValue());
                LocalTime end = LocalTime.fromDateFields( entry.getKey().getProperty("to").getDateValue());
                periodScheduleItem.createProperty("begin").setStringValue(begin.toString());
                periodScheduleItem.createProperty("end").setStringValue(end.toString());
                Collection<XMLValue> daysOfWeek = entry.getValue().getCollectionValue();
                periodScheduleItem.createProperty("daysOfWeek").setCollectionValue(daysOfWeek);
                periodScheduleItems.add(periodScheduleItem);
            }

            period.tryCreateProperty("periods").setCollectionValue(periodScheduleItems);
            period.deleteProperty("intervals");
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue period) {

        XMLValue nameProperty = period.tryGetProperty("name");
        if (nameProperty != null) {
            period.tryCreateProperty("periodName").setStringValue(nameProperty.getStringValue());
            period.deleteProperty("name");
        }

        XMLValue periodsProperty = period.tryGetProperty("periods");
        if (periodsProperty != null) {
            // A LinkedHashMap keeps the intervals in schedule order; if two built keys compare
            // equal, put keeps the later item's days under that key.
            Map<XMLValue, XMLValue> intervals = new LinkedHashMap<>();

            for (XMLValue periodScheduleItem : periodsProperty.getCollectionValue()) {
                XMLValue k = XMLValue.newEmptyValue("k");
                // begin and end must be text LocalTime.parse accepts, such as 09:30 or
                // 09:30:00.000, which covers what upgrade writes; other text makes parse throw.
                LocalTime begin = LocalTime.parse(periodScheduleItem.getProperty("begin").getStringValue());
                LocalTime end = LocalTime.parse(periodScheduleItem.getProperty("end").getStringValue());
                // Each time is placed on BASE_DATE in that instant's zone, so begin 09:30 and end
                // 18:00 become those times on the base day, matching the date-free key that
                // upgrade reads back.
                k.createProperty("from").setDateValue(begin.toDateTime(BASE_DATE).toDate());
                k.createProperty("to").setDateValue(end.toDateTime(BASE_DATE).toDate());

                Collection<XMLValue> daysOfWeek = periodScheduleItem.getProperty("daysOfWeek").getCollectionValue();
                // The days are wrapped in their own value because the map holds XML values,
                // mirroring the entry values upgrade reads with getCollectionValue.
                XMLValue v = XMLValue.newEmptyValue("v");
                v.setCollectionValue(daysOfWeek);
                intervals.put(k, v);
            }

            period.tryCreateProperty("intervals").setMapValue(intervals);
            period.deleteProperty("periods");
        }

        return true;
    }

}
