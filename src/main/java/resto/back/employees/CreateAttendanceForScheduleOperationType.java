/*
 * Three-way setting for creating attendances from a schedule item: never, always, or ask. The
 * constructor discards its Russian label string.
 */
package resto.back.employees;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Операция создания посещений по смене
 */
@DataClassEntityField
public enum CreateAttendanceForScheduleOperationType implements LocalizableName
{
    NEVER( "Никогда" ),
    ALWAYS( "Всегда" ),
    QUESTION( "Спрашивать" );

	private CreateAttendanceForScheduleOperationType( final String name )
	{
	}
}
