package resto.db.maintenance.backup.settings;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.hibernate.validator.NotNull;
import org.javatuples.Pair;
import org.jetbrains.annotations.Nullable;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDateTime;

import resto.db.DataClassEntityField;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.utils.DateUtils;

@DataClassEntityField
public class IncrementalBackupSchedule {

    public static final long NOW_BACKUP_TIMEOUT = 180000L;
    /**
     * Приоритет резервного копирования:
     * если для нескольких частей резервных копий наступило или наступит в один
     * и тот же момент, то копируем в первую очередь части с меньшим номером
     */
    public static final DatabaseBackupType[] BACKUP_PART_PRIORITY = new DatabaseBackupType[]{DatabaseBackupType.DATABASE, DatabaseBackupType.DATABASE_DIFFERENTIAL, DatabaseBackupType.LOG};

    /** Базовая дата, от которой отсчитываются интервалы резервного копирования */
    @Nullable
    Date baseDate;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<DatabaseBackupType, Long> intervals = new EnumMap<DatabaseBackupType, Long>(DatabaseBackupType.class);

    @Nullable
    public Date getBaseDate() {
        return baseDate;
    }

    public void setBaseDate(@Nullable Date baseDate) {
        // The date is stored as a copy, so later changes to the caller's Date object do not change
        // the schedule.
        this.baseDate = DateUtils.copyDate(baseDate);
    }

    public void setBackupInterval(DatabaseBackupType backupPart, Long intervalMillis) {
        intervals.put(backupPart, intervalMillis);
    }

    public Long getBackupInterval(DatabaseBackupType backupPart) {
        return intervals.get(backupPart);
    }

    public boolean isFullBackupEnabled() {
        // Full backups need both a base date and a non-zero interval. A negative interval still
        // passes this check, but getNextBackupSchedule then returns null for it.
        return baseDate != null && intervals.get(DatabaseBackupType.DATABASE) != null && intervals.get(DatabaseBackupType.DATABASE) != 0;
    }

    public boolean isLogBackupEnabled() {
        // Log backups depend on full backups being enabled, because log backups need a full backup
        // to build on.
        return isFullBackupEnabled() && intervals.get(DatabaseBackupType.LOG) != null && intervals.get(DatabaseBackupType.LOG) != 0;
    }

    @Nullable
    public Pair<DatabaseBackupType, Date> getNextBackupSchedule(IncrementalBackupState backupState) {
        if (isFullBackupEnabled()) {
            // If no full backup exists yet, one is scheduled for NOW_BACKUP_TIMEOUT milliseconds
            // from now (180000 ms, which is 3 minutes), ahead of the regular schedule.
            if ((backupState == null) || (backupState.getFullBackupDate() == null)) {
                return Pair.with(DatabaseBackupType.DATABASE, new Date(System.currentTimeMillis() + NOW_BACKUP_TIMEOUT));
            }
        }
        return getNextBackupSchedule(new Date());
    }

    @Nullable @SuppressWarnings("ControlFlowStatementWithoutBraces")
    public Pair<DatabaseBackupType, Date> getNextBackupSchedule(Date dateTime) {
        Pair<DatabaseBackupType, Date> result = null;

        for (DatabaseBackupType backupType : BACKUP_PART_PRIORITY) {
            Date nextTime = getNextBackupSchedule(backupType, dateTime);

            if (nextTime != null) {
                // The comparison is strict, so on a tie the part that comes earlier in
                // BACKUP_PART_PRIORITY is kept.
                if ((result == null) || nextTime.before(result.getValue1()))
                    result = Pair.with(backupType, nextTime);
            }
        }

        return result;
    }

    /**
     * @param dateTime задает время текущего момента, следующее за которым время запланированного резервного копирования
     * @return дата и время следующего резервного копирования, или null если конфигурация не задает регулярное резервное копирование
     */
    @Nullable
    public Date getNextBackupSchedule(DatabaseBackupType backupPart, Date dateTime) {
        if (baseDate != null) {
            final Long interval = getBackupInterval(backupPart);
            if (interval != null) {
                // A zero or negative interval turns this backup part off, the same as a null
                // interval.
                if (interval > 0) {
                    // Until the base date has passed, the base date itself is the next backup.
                    if (baseDate.before(dateTime)) {
                        LocalDateTime localNextTime = calculateNextTime(dateTime, interval);

                        try {
                            return localNextTime.toDateTime().toDate();
                        } catch (Exception e) { // переход на летнее/зимнее время
                            return localNextTime.plusHours(1).toDateTime().toDate();
                        }
                    }
                    else {
                        return baseDate;
                    }
                }
            }
        }
        return null;
    }

    /** @param dateTime задает время текущего момента, следующее за которым время запланированного резервного копирования */
    private LocalDateTime calculateNextTime(Date dateTime, long interval) {
        LocalDateTime localBaseTime = LocalDateTime.fromDateFields(baseDate);
        LocalDateTime localCurrentTime = LocalDateTime.fromDateFields(dateTime);

        Interval elapsedTimeInterval = new Interval(localBaseTime.toDateTime(), localCurrentTime.toDateTime());

        LocalDateTime localNextTime;

        // Intervals that are whole days are counted in calendar days, so the backup stays at the
        // base time of day. Other intervals are counted in raw milliseconds.
        if (interval % TimeUnit.DAYS.toMillis(1) == 0) {
            /*
             * Стоит отдельный случай для дней:
             * на переходе на летнее-зимнее время количество миллисекунд между 2 соседними 00:00 не равно 24 часам.
             */
            Days period = Days.days((int) (interval / TimeUnit.DAYS.toMillis(1)));
            Days elapsedDays = Days.daysBetween(localBaseTime, localCurrentTime);
            // Integer division rounds the elapsed days down to a whole number of periods. With a
            // 7-day period and 10 elapsed days this gives base plus 7 days, and the check below
            // moves it on to base plus 14.
            localNextTime = localBaseTime.plus(period.multipliedBy(elapsedDays.getDays() / period.getDays()));

            // A slot that is already behind the current moment is moved one period forward. A slot
            // equal to the current moment is kept as it is.
            if (localNextTime.isBefore(localCurrentTime))
                localNextTime = localNextTime.plus(period);
        }
        else {
            /** Количество миллисекунд между базовой датой и текущим моментом времени */
            long elapsedDuration = elapsedTimeInterval.toDurationMillis();

            //elapsedDuration mod interval -- число миллисекунд, прошедшее от предыдущего запланированного до текущего момента времени
            localNextTime = localCurrentTime.plusMillis((int) interval).minusMillis((int) (elapsedDuration % interval));
        }
        return localNextTime;
    }
}
