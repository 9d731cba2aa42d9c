/*
 * Reports overlapping schedules as a displayable error. The header resource id supplies both the
 * id handed to the base class and its localized header text. The warning flag picks the error
 * group and marks severity.
 */
package resto.chain.menu;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;

/**
 *
 * Ошибка пересечения расписаний.
 *
 */
public class TimeTableIntersectionException extends DisplayableException {
    protected static final int MAX_ITEMS_SHOW = 100;

    public TimeTableIntersectionException(@NotNull RestoServerErrors headerResId,
                                          boolean warning,
                                          String message) {
        super(Err.class, null, ErrorGroup.of(warning), null,
                headerResId, warning, LocalizationUtil.getMessage(headerResId), message);
    }
}
