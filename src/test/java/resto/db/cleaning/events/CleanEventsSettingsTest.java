package resto.db.cleaning.events;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.LocalTime;

import org.junit.Test;

import resto.utils.DateUtils;
import resto.utils.time.WeekDays;

public class CleanEventsSettingsTest {

    /** Weekly cleaning on one weekday: once today's time has passed, the next run is the same weekday a week later. */
    @Test
    public void oneWeekdayRunsAgainNextWeek() {
        CleanEventsSettings settings = new CleanEventsSettings();
        settings.setIsScheduleActive(true);
        LocalDate today = LocalDate.now();
        settings.getDaysOfWeek().add(WeekDays.getBy(today.getDayOfWeek()));
        // Midnight has already passed whenever the test runs, so today's slot is missed and the
        // next run is seven days ahead.
        settings.getTimesOfDay().add(LocalTime.MIN);
        assertEquals(DateUtils.toDate(today.plusDays(7).atTime(LocalTime.MIN)), settings.getNextCleanTime());
    }
}
