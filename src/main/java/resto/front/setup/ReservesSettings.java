/*
 * Holds reservation settings: allowed lateness and preparation time in minutes, plus the default
 * reserve start. Once constructed, the values can only be read.
 */
package resto.front.setup;

import resto.db.DataClassEntityField;
import resto.utils.DayTime;

@DataClassEntityField
public class ReservesSettings {
    private int allowedLateMinutes;
	private int preparedTimeMinutes;
	private DayTime defaultReserveStart;

    protected ReservesSettings() {}

    public ReservesSettings(int allowedLateMinutes, int preparedTimeMinutes, DayTime defaultReserveStart) {
		this.defaultReserveStart = defaultReserveStart;
        this.allowedLateMinutes = allowedLateMinutes;
        this.preparedTimeMinutes = preparedTimeMinutes;
	}

	public int getAllowedLateMinutes() {
	    return allowedLateMinutes;
    }

    public int getPreparedTimeMinutes() {
        return preparedTimeMinutes;
    }

    public DayTime getDefaultReserveStart() {
        // If no start was set, as after the protected constructor, a new DayTime(19, 0) is built
        // on each call; it is never stored.
        return defaultReserveStart != null ? defaultReserveStart : new DayTime(19, 0);
    }
}
