/*
 * Holds a single enum constant that carries the same default retention values CleanEventsSettings
 * declares: 60 days to store and 7 days per cleaning run.
 */
package resto.db.cleaning.events;

import resto.db.DataClass;

@DataClass
public enum CleanEventsDefaults {
  DEFAULT_SETTINGS(CleanEventsSettings.DEFAULT_EVENTS_DAYS_TO_STORE, CleanEventsSettings.DEFAULT_MAX_EVENT_DAYS_TO_CLEAN);

  private final int eventsDaysToStore;
  private final int maxEventDaysToClean;

  CleanEventsDefaults(int eventsDaysToStore, int maxEventDaysToClean) {
    this.eventsDaysToStore = eventsDaysToStore;
    this.maxEventDaysToClean = maxEventDaysToClean;
  }
}
