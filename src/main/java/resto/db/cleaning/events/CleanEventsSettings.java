/*
 * Stores the schedule and retention limits for purging old events, and works out the next
 * scheduled cleaning moment from them. The weekday set, the time-of-day set and the schedule flag
 * drive getNextCleanTime. The cleaner reads the two day counts when it picks a cutoff date.
 * getCopyTransacted reads the instance held by CafeSetup inside a transaction and returns a copy
 * with its own sets. equals and hashCode cover all five fields.
 */
package resto.db.cleaning.events;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.utils.DateUtils;
import resto.utils.time.WeekDays;

@DataClassEntityField
public class CleanEventsSettings {
  public static final int DEFAULT_EVENTS_DAYS_TO_STORE = 60;
  public static final int DEFAULT_MAX_EVENT_DAYS_TO_CLEAN = 7;

  /**
   * Weekdays on which a scheduled cleaning may run; the field is final, so the schedule changes
   * only through the set that getDaysOfWeek returns.
   */
  @NotNull
  @org.jetbrains.annotations.NotNull
  private final Set<WeekDays> daysOfWeek;
  
  @NotNull
  @org.jetbrains.annotations.NotNull
  private final Set<LocalTime> timesOfDay;
  
  @DefaultBool(false)
  private boolean isScheduleActive;
  
  @DefaultNumber(DEFAULT_EVENTS_DAYS_TO_STORE)
  private int eventsDaysToStore;

  @DefaultNumber(DEFAULT_MAX_EVENT_DAYS_TO_CLEAN)
  private int maxEventDaysToClean;
  
  public CleanEventsSettings() {
    daysOfWeek = new HashSet<>();
    timesOfDay = new HashSet<>();
    isScheduleActive = false;
    eventsDaysToStore = DEFAULT_EVENTS_DAYS_TO_STORE;
    maxEventDaysToClean = DEFAULT_MAX_EVENT_DAYS_TO_CLEAN;
  }

  @SuppressWarnings("UnnecessaryThis")
  public CleanEventsSettings(@org.jetbrains.annotations.NotNull CleanEventsSettings source) {
    daysOfWeek = new HashSet<>();
    timesOfDay = new HashSet<>();
    isScheduleActive = false;
    eventsDaysToStore = DEFAULT_EVENTS_DAYS_TO_STORE;
    maxEventDaysToClean = DEFAULT_MAX_EVENT_DAYS_TO_CLEAN;

    eventsDaysToStore = source.getEventsDaysToStore();
    isScheduleActive = source.getIsScheduleActive();
    maxEventDaysToClean = source.getMaxEventDaysToClean();
    daysOfWeek.addAll(source.getDaysOfWeek());
    timesOfDay.addAll(source.getTimesOfDay());
  }

  /**
   * Returns the live set, not a copy; adding or removing weekdays changes this object's schedule
   * and its hashCode.
   */
  @org.jetbrains.annotations.NotNull
  public Set<WeekDays> getDaysOfWeek() {
    return daysOfWeek;
  }
  
  @org.jetbrains.annotations.NotNull
  public Set<LocalTime> getTimesOfDay() {
    return timesOfDay;
  }

  public int getEventsDaysToStore() {
    return eventsDaysToStore;
  }

  public void setEventsDaysToStore(int eventsDaysToStore) {
    this.eventsDaysToStore = eventsDaysToStore;
  }

  public int getMaxEventDaysToClean() {
    return maxEventDaysToClean;
  }

  public void setMaxEventDaysToClean(int maxEventDaysToClean) {
    this.maxEventDaysToClean = maxEventDaysToClean;
  }

  public boolean getIsScheduleActive() {
    return isScheduleActive;
  }

  public void setIsScheduleActive(boolean isScheduleActive) {
    this.isScheduleActive = isScheduleActive;
  }

  /**
   * Returns null when the schedule is off or either set is empty; otherwise returns the earliest
   * chosen weekday-and-time strictly after now. Example: now is Monday 10:00, days {Monday}, times
   * {09:00}. Today's 09:00 has passed and no other day matches until i = 7, so the result is next
   * Monday 09:00.
   */
  @Nullable
  public Date getNextCleanTime() {
    if (!isScheduleActive || daysOfWeek.isEmpty() || timesOfDay.isEmpty()) {
      return null;
    }
    LocalDateTime now = LocalDateTime.now();
    // Sorting makes the first time found after now on a matching day the earliest one on that day.
    List<LocalTime> sortedTimes = timesOfDay.stream().sorted().collect(Collectors.toList());
    //Check today and the next 7 days: a day whose times have passed today comes again a week later
    for (int i = 0; i <= 7; i++) {
      LocalDateTime dayTime = now.plusDays(i);
      LocalDate day = dayTime.toLocalDate();
      WeekDays weekDay = WeekDays.getBy(day.getDayOfWeek());
      if (daysOfWeek.contains(weekDay)) {
        for (LocalTime timeOfDay : sortedTimes) {
          LocalDateTime time = day.atTime(timeOfDay);
          // The comparison is strict, so a time equal to the current instant is skipped.
          if (now.isBefore(time)) {
            return DateUtils.toDate(time);
          }
        }
      }
    }
    return null;
  }

  /**
   * Looks up the EntityManager, reads CafeSetup's stored settings inside a transaction and copies
   * them, so callers do not share the instance CafeSetup holds.
   */
  public static CleanEventsSettings getCopyTransacted() {
    EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

    return entityManager.callTransacted(() -> new CleanEventsSettings(entityManager.getSingleton(CafeSetup.class).getCleanEventsSettings()));
  }

  /**
   * The sets are compared by content, so settings holding the same days or times in a different
   * insertion order are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CleanEventsSettings that = (CleanEventsSettings) o;
    return isScheduleActive == that.isScheduleActive &&
        eventsDaysToStore == that.eventsDaysToStore &&
        maxEventDaysToClean == that.maxEventDaysToClean &&
        Objects.equals(daysOfWeek, that.daysOfWeek) &&
        Objects.equals(timesOfDay, that.timesOfDay);
  }

  @Override
  public int hashCode() {
    return Objects.hash(daysOfWeek, timesOfDay, isScheduleActive, eventsDaysToStore, maxEventDaysToClean);
  }
}
