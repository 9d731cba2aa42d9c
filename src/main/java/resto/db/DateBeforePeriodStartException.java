package resto.db;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.localization.LocalizationUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Дата сущности раньше допустимой границы (начала периода, сегодняшнего дня и т.п.).
 */
public class DateBeforePeriodStartException extends DisplayableException {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The description is the text shown to the user; callers pass it already localized.
     */
    public DateBeforePeriodStartException(@NotNull String description) {
        super(description);
    }

    /**
     * Бросает исключение с локализованным текстом message, если date раньше boundary.
     *
     * @param boundaryName имя границы — для журнала
     */
    public static void assertDate(@NotNull String boundaryName, @NotNull Date boundary, @Nullable Date date,
                                  @Nullable Object entity, @NotNull resto.localization.LocalizedMessages message,
                                  Object[] args) {
        // A null date never throws, and a date equal to the boundary passes, because before() is
        // strict.
        if (date != null && date.before(boundary)) {
            // Logged before the throw so the boundary name and entity stay in the log; the user
            // sees only the localized message.
            LOG.debug.format("Date %s of %s is before %s %s", date, entity, boundaryName, boundary);
            throw new DateBeforePeriodStartException(LocalizationUtil.getMessage(message, args));
        }
    }
}
