/*
 * Choices for a preset's period filter: calendar periods, last-period windows and OFFSET_MINUTES,
 * the only constant created with its flag set to true.
 */
package resto.event;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum EventsJournalPresetTimeFilter {
	CURRENT_DAY, CURRENT_WEEK, CURRENT_MONTH, CURRENT_YEAR,
	LAST_DAY, LAST_WEEK, LAST_MONTH,
	OFFSET_MINUTES(true);
	
	private boolean offest;
	
	EventsJournalPresetTimeFilter() {
		this.offest = false;
	}
	
	EventsJournalPresetTimeFilter(boolean offest) {
		this.offest = offest;
	}
}
