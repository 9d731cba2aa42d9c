/*
 * Signals that imported entities fall into closed periods, carrying the database entities that may
 * lie in a closed period and the item sale events with discounts, while the constructor message
 * records only how many of each there are. The static buildMessagePair turns a map of importing to
 * existing entities into two parallel texts, one localized for display and one plain English for
 * logs, choosing a pair of formatters by the importing entity's type. Each formatter substitutes
 * an inconsistent-state text when the existing entity is null.
 */
package resto.replication;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Err;
import resto.RestoException;
import resto.back.accounting.AccountingTransaction;
import resto.back.documents.Document;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeIntervalEntry;
import resto.back.sales.ItemSaleEvent;
import resto.back.timetable.TimeTableItem;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.loaders.TimestampedEntityLoader;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessagesImpl;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Импортируемые сущности попадают в закрытые периоды
 */
public class ImportEntitiesInClosedPeriodException extends RestoException
{
    /**
     * Limit used by buildMessagePair to decide when to cut both texts off with an ellipsis line.
     */
    private static final int MAX_COUNT = 15;

    private final RestoLogger logger;
    /**
     * The given collections are kept as passed, not copied, and are exposed unchanged by the
     * getters at the end of the class.
     */
    private final Collection<CachedEntity> dbMightContainInClosedPeriod;
    private final Collection<ItemSaleEvent> iseWithDiscounts;
    
    public ImportEntitiesInClosedPeriodException(@NotNull RestoLogger logger, @NotNull Collection<CachedEntity> dbMightContainInClosedPeriod, @NotNull Collection<ItemSaleEvent> iseWithDiscounts)
    {
        // The message counts the two collections, e.g. 3 entities and 0 events give "Strict check
        // 3 entities in db and 0 itemSaleEvents with discounts".
        super(Err.RMS_42393_1, null, "Strict check %d entities in db and %d itemSaleEvents with discounts", dbMightContainInClosedPeriod.size(), iseWithDiscounts.size());
        this.logger = logger;
        this.dbMightContainInClosedPeriod = dbMightContainInClosedPeriod;
        this.iseWithDiscounts = iseWithDiscounts;
    }

    /**
     * Returns the display text first and the log text second. Both are built side by side, so line
     * k of one describes the same entry as line k of the other, in the map's iteration order. Keys
     * are the importing entities and values the existing ones, which may be null.
     */
    public static Pair<String, String> buildMessagePair(Map<CachedEntity, CachedEntity> sorted)
    {
        StringBuilder displayableSb = new StringBuilder();
        StringBuilder logsSb = new StringBuilder();
        int count = 0;
        for (Map.Entry<CachedEntity, CachedEntity> entry : sorted.entrySet())
        {
            CachedEntity importing = entry.getKey();
            CachedEntity existing = entry.getValue();

            // The newline goes before every entry but the first, so neither text ends with a line
            // break unless it is cut off.
            if (count != 0)
            {
                displayableSb.append("\n");
                logsSb.append("\n");
            }

            // The existing value is cast to the importing entity's type, so each branch takes both
            // entities as the same kind; types not matched here fall to the generic CachedEntity
            // formatters.
            if (importing instanceof AccountingTransaction)
            {
                displayableSb.append(formatDisplayableAt((AccountingTransaction) importing, (AccountingTransaction) existing));
                logsSb.append(formatAt((AccountingTransaction) importing, (AccountingTransaction) existing));
            } else if (importing instanceof Document)
            {
                displayableSb.append(formatDisplayableDocument((Document) importing, (Document) existing));
                logsSb.append(formatDocument((Document) importing, (Document) existing));
            } else if (importing instanceof EmployeeAttendanceEntry)
            {
                // The display formatter reads the employee name, id and from/to dates, while the
                // log formatter relies on the entries' toString.
                displayableSb.append(formatDisplayableAttendance((EmployeeAttendanceEntry) importing, (EmployeeAttendanceEntry) existing));
                logsSb.append(formatAttendance((EmployeeAttendanceEntry) importing, (EmployeeAttendanceEntry) existing));
            } else if (importing instanceof TimeTableItem)
            {
                displayableSb.append(formatDisplayableTimeTableItem((TimeTableItem) importing, (TimeTableItem) existing));
                logsSb.append(formatTimeTableItem((TimeTableItem) importing, (TimeTableItem) existing));
            } else
            {
                displayableSb.append(formatDisplayableCachedEntity(importing, existing));
                logsSb.append(formatCachedEntity(importing, existing));
            }
            // count is compared before it is incremented: after the 1st entry the test sees 0,
            // after the 17th it sees 16 > 15, so with more than 15 entries output stops after 17
            // entries and both texts end with an ellipsis line; a map of 16 entries ends the loop
            // before the test succeeds.
            if (count++ > MAX_COUNT && sorted.size() > MAX_COUNT)
            {
                return Pair.create(displayableSb.append("\n...").toString(), logsSb.append("\n...").toString());
            }
        }
        return Pair.create(displayableSb.toString(), logsSb.toString());
    }

    private static String formatDisplayableAt(@NotNull AccountingTransaction importing, @Nullable AccountingTransaction existing)
    {
        // The type label comes from the localized resource for the entry's enum type, not from the
        // Java class name.
        String name = LocalizationUtil.getMessage(new LocalizedMessagesImpl(LocalizationUtil.getEnumNameResId(importing.getType())));
        // When no existing transaction is given, a localized invalid-references text takes the
        // place of its number and date.
        String existingString = existing == null
                ? LocalizationUtil.getMessage(RestoServerErrors.EntityInDbContainsInvalidReferences)
                : LocalizationUtil.getMessage(RestoServerErrors.DocumentNumberDateIncoming, existing.getNum(), DateUtils.DATETIME_FORMAT.format(existing.getDate()));
        // Both sides use the same number-and-date template, so the importing and existing parts
        // read alike in the message.
        return LocalizationUtil.getMessage(RestoServerErrors.ImportingExistingAccountingTransaction,
                name, importing.getId(), LocalizationUtil.getMessage(RestoServerErrors.DocumentNumberDateIncoming, importing.getNum(), DateUtils.DATETIME_FORMAT.format(importing.getDate())), existingString);
    }

    /**
     * Same layout as the accounting-transaction case, using document number and incoming date
     * instead of num and date.
     */
    private static String formatDisplayableDocument(@NotNull Document<?> importing, @Nullable Document<?> existing)
    {
        String name = LocalizationUtil.getMessage(new LocalizedMessagesImpl(LocalizationUtil.getEnumNameResId(importing.getType())));
        String existingString = existing == null
                ? LocalizationUtil.getMessage(RestoServerErrors.EntityInDbContainsInvalidReferences)
                : LocalizationUtil.getMessage(RestoServerErrors.DocumentNumberDateIncoming, existing.getDocumentNumber(), DateUtils.DATETIME_FORMAT.format(existing.getDateIncoming()));
        return LocalizationUtil.getMessage(RestoServerErrors.ImportingExistingDocument,
                name, importing.getId(), LocalizationUtil.getMessage(RestoServerErrors.DocumentNumberDateIncoming, importing.getDocumentNumber(), DateUtils.DATETIME_FORMAT.format(importing.getDateIncoming())), existingString);
    }

    private static String formatDisplayableAttendance(@NotNull EmployeeIntervalEntry importing, @Nullable EmployeeIntervalEntry existing)
    {
        // The since and until labels come from localized resources, while the separators and
        // spacing are fixed by the format string.
        String existingString = existing == null
                ? LocalizationUtil.getMessage(RestoServerErrors.EntityInDbContainsInvalidReferences)
                : String.format("%s:%s %s:%s", LocalizationUtil.getMessage(RestoServerResources.POBT_SINCE), DateUtils.DATETIME_FORMAT.format(existing.getDateFrom()),
                LocalizationUtil.getMessage(RestoServerResources.POBT_UNTIL), DateUtils.DATETIME_FORMAT.format(existing.getDateTo()));
        return LocalizationUtil.getMessage(RestoServerErrors.ImportingExistingAttendance, importing.getEmployee().getName(), importing.getId(),
                String.format("%s:%s %s:%s", LocalizationUtil.getMessage(RestoServerResources.POBT_SINCE), DateUtils.DATETIME_FORMAT.format(importing.getDateFrom()),
                        LocalizationUtil.getMessage(RestoServerResources.POBT_UNTIL), DateUtils.DATETIME_FORMAT.format(importing.getDateTo())), existingString);
    }

    private static String formatDisplayableTimeTableItem(@NotNull TimeTableItem importing, @Nullable TimeTableItem existing)
    {
        // TimeTableItem is cast to CachedEntity to get its id; on the buildMessagePair path the
        // importing value is always a CachedEntity, so the cast holds there.
        Guid id = ((CachedEntity) importing).getId();
        // Only the date part is printed here, through DATE_FORMAT, unlike the date-time used for
        // the other kinds.
        String existingString = existing == null
                ? LocalizationUtil.getMessage(RestoServerErrors.EntityInDbContainsInvalidReferences)
                : LocalizationUtil.getMessage(RestoServerErrors.TimeTableItemDateFromCachingDate, DateUtils.DATE_FORMAT.format(existing.getDateFrom()), DateUtils.DATE_FORMAT.format(existing.getDateTo()));

        String importingString = LocalizationUtil.getMessage(RestoServerErrors.TimeTableItemDateFromCachingDate, DateUtils.DATE_FORMAT.format(importing.getDateFrom()), DateUtils.DATE_FORMAT.format(importing.getDateTo()));
        // Reuses the generic cached-entity template with the class's simple name as the type
        // label.
        return LocalizationUtil.getMessage(RestoServerErrors.ImportingExistingCachedEntity, importing.getClass().getSimpleName(), id, importingString, existingString);
    }

    private static String formatDisplayableCachedEntity(@NotNull CachedEntity importing, @Nullable CachedEntity existing)
    {
        // Both sides start from the no-caching-by-date text and get a real date only when the
        // class's loader is a TimestampedEntityLoader, which supplies the date function.
        String importingDate = LocalizationUtil.getMessage(RestoServerErrors.EntityNoCachingByDate);
        String existingDate = LocalizationUtil.getMessage(RestoServerErrors.EntityNoCachingByDate);
        CachedEntityLoader loader = AllEntityLoaders.getEntityLoader(importing.getClass());
        if (loader instanceof TimestampedEntityLoader)
        {
            Function<CachedEntity, Date> dateFunction = ((TimestampedEntityLoader) loader).getDateFunction();
            importingDate = DateUtils.DATETIME_FORMAT.format(dateFunction.apply(importing));
            // The existing date is read only when there is an existing entity; otherwise the
            // invalid-references text below is used instead.
            if (existing != null)
            {
                existingDate = DateUtils.DATETIME_FORMAT.format(dateFunction.apply(existing));
            }
        }
        String existingString = existing == null ? LocalizationUtil.getMessage(RestoServerErrors.EntityInDbContainsInvalidReferences) : existingDate;
        return LocalizationUtil.getMessage(RestoServerErrors.ImportingExistingCachedEntity, importing.getClass().getSimpleName(), importing.getId(), importingDate, existingString);
    }

    /**
     * Format message when importing an accounting transaction
     */
    private static String formatAt(@NotNull AccountingTransaction importing, @Nullable AccountingTransaction existing)
    {
        // Log texts are fixed English. The existing date goes through DATETIME_FORMAT, while the
        // importing date is printed through the Date's own string form.
        String existingString = existing == null ? "inconsistent state in DB" : String.format("№%s, from %s", existing.getNum(), DateUtils.DATETIME_FORMAT.format(existing.getDate()));
        return String.format(
                "%s[%s] importing: №%s, from %s, existing: %s.",
                importing.getClass().getSimpleName(),
                importing.getId(),
                importing.getNum(),
                importing.getDate(),
                existingString);
    }

    private static String formatDocument(@NotNull Document<?> importing, @Nullable Document<?> existing)
    {
        // Documents and attendance entries are logged through their toString, so how much detail
        // reaches the log depends on those classes.
        return String.format(
                "importing: %s, existing: %s.",
                importing,
                existing == null ? "inconsistent state in DB" : existing);
    }

    private static String formatAttendance(@NotNull EmployeeIntervalEntry importing, @Nullable EmployeeIntervalEntry existing)
    {
        return String.format(
                "importing: %s, existing: %s.",
                importing,
                existing == null ? "inconsistent state in DB" : existing);
    }

    private static String formatTimeTableItem(@NotNull TimeTableItem importing, @Nullable TimeTableItem existing)
    {
        Guid id = ((CachedEntity) importing).getId();
        // The second value printed is getDateTo, labelled as the caching date, for both sides.
        String existingString = existing == null ? "inconsistent state in DB" : String.format("from %s, caching date %s", existing.getDateFrom(), existing.getDateTo());
        String importingString = String.format("from %s, caching date %s", importing.getDateFrom(), importing.getDateTo());
        return String.format(
                "%s[%s] importing: %s, existing: %s.",
                importing.getClass().getSimpleName(),
                id,
                importingString,
                existingString);
    }

    private static String formatCachedEntity(@NotNull CachedEntity importing, @Nullable CachedEntity existing)
    {
        // Mirrors formatDisplayableCachedEntity with English placeholders: without a
        // TimestampedEntityLoader both sides read "not cached by date", and a null existing entity
        // reads "inconsistent state in DB".
        String importingDate = "not cached by date";
        String existingDate = "not cached by date";
        CachedEntityLoader loader = AllEntityLoaders.getEntityLoader(importing.getClass());
        if (loader instanceof TimestampedEntityLoader)
        {
            Function<CachedEntity, Date> dateFunction = ((TimestampedEntityLoader) loader).getDateFunction();
            importingDate = DateUtils.DATETIME_FORMAT.format(dateFunction.apply(importing));
            if (existing != null)
            {
                existingDate = DateUtils.DATETIME_FORMAT.format(dateFunction.apply(existing));
            }
        }
        String existingString = existing == null ? "inconsistent state in DB" : existingDate;
        return String.format(
                "%s[%s] importing: %s, existing: %s.",
                importing.getClass().getSimpleName(),
                importing.getId(),
                importingDate,
                existingString);
    }

    public RestoLogger getLogger()
    {
        return logger;
    }

    public Collection<CachedEntity> getDbMightContainInClosedPeriod()
    {
        return dbMightContainInClosedPeriod;
    }

    public Collection<ItemSaleEvent> getIseWithDiscounts()
    {
        return iseWithDiscounts;
    }
}
