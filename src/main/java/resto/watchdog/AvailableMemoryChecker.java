/*
 * Compares the bytes available in the main memory pool against a fatal and a warning threshold on
 * each watchdog check, returning FATAL, WARNING or SUCCESS. At construction a byte array the size
 * of the fatal threshold is held only through a soft reference, so the garbage collector can clear
 * it when memory runs short. The first time a check finds memory below the fatal threshold with
 * that array already collected, the cafe's configured period length is shortened once, inside a
 * transaction. The shorter length comes from the current period's age, scaled by a cutoff ratio
 * and held between a minimum and the existing setting.
 */
package resto.watchdog;

import com.google.common.annotations.VisibleForTesting;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.FileUtil;
import resto.utils.RuntimeUtil;

/**
 * Проверяет доступную память.
 *
 */
public class AvailableMemoryChecker extends AbstractWatchDogChecker {
    /**
     * Threshold in bytes, not megabytes; the constructor converts from megabytes.
     */
    private long warningFreeSpace;
    private long fatalFreeSpace;
    private BigDecimal periodCutoffRatio;
    private int minimalPeriodLengthDays;
    /**
     * Holds a soft reference to the reserve array until the period has been shortened, then
     * becomes null for the rest of this checker's life.
     */
    @Nullable
    private SoftReference<byte[]> softLink;

    public AvailableMemoryChecker(@NotNull RestoProperties props, boolean canRunWhileStarting) {
        this(props.getFreeMemoryCheckWarningMb(),
                props.getFreeMemoryCheckFatalMb(),
                props.getFreeMemoryCheckPeriodCutoffRatio(),
                props.getFreeMemoryCheckMinimalPeriod(),
                canRunWhileStarting);
    }

    public AvailableMemoryChecker(long warningFreeSpaceMb, long fatalFreeSpaceMb,
                                  BigDecimal periodCutoffRatio, int minimalPeriodLengthDays, boolean canRunWhileStarting) {
        // Multiplies by 1024 * 1024 bytes per megabyte, so 200 MB becomes 209715200 bytes.
        this.warningFreeSpace = warningFreeSpaceMb * 1048576L;
        this.fatalFreeSpace = fatalFreeSpaceMb * 1048576L;
        this.periodCutoffRatio = periodCutoffRatio;
        this.minimalPeriodLengthDays = minimalPeriodLengthDays;
        // The reserve is as large as the fatal threshold, so its collection signals that the JVM
        // came under memory pressure around that level.
        softLink = new SoftReference<>(new byte[(int) fatalFreeSpace]);
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {
        // The value is in bytes, matching both thresholds.
        long available = RuntimeUtil.getAvailableMemoryInMainPool().getFirstStrict();
        if (available < fatalFreeSpace) {
            // Shortens the period only when the reserve has been collected and has not already
            // triggered shortening; otherwise the check just reports FATAL.
            if (softLink != null && softLink.get() == null) {
                // Cleared before the transaction, so a second FATAL check never shortens the
                // period again, even if the transaction fails.
                softLink = null;

                RestoServiceLocator.get(EntityManager.class).runTransacted(
                        () -> CafeSetup.getCafe().setPeriodLengthDays(getShorterPeriodLength()));
            }

            return new CheckResult(ProblemSeverity.FATAL,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_MEMORY_FATAL,
                            LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_MEMORY_FATAL)));
        } else if (available < warningFreeSpace) {
            String availableData = FileUtil.formatSizeAsMegabytes(available);
            return new CheckResult(ProblemSeverity.WARNING,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_MEMORY_WARNING, availableData));
        } else
            return CheckResult.SUCCESS;
    }

    @VisibleForTesting
    public Integer getShorterPeriodLength() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Date start = entityManager.getPeriodStartDate();
        Date end = new Date();

        int periodLength = DateUtils.getDaysBetween(start,end);
        // intValue drops the fraction, so 0.5 × 29 days gives 14, not 15.
        int shorterPeriodLength = periodCutoffRatio.multiply(new BigDecimal(periodLength)).intValue();

        if (shorterPeriodLength < minimalPeriodLengthDays)
            shorterPeriodLength = minimalPeriodLengthDays;

        Integer setupPeriodLength = CafeSetup.getCafe().getPeriodLengthDays();
        // A null configured length leaves the computed value unchanged; the result is never larger
        // than a non-null configured length.
        if (setupPeriodLength != null  && setupPeriodLength < shorterPeriodLength) {
            shorterPeriodLength = setupPeriodLength;
        }

        return shorterPeriodLength;
    }

    public long getWarningFreeSpace() {
        return warningFreeSpace;
    }

    /**
     * Takes bytes directly, unlike the constructor, which takes megabytes.
     */
    public void setWarningFreeSpace(long warningFreeSpace) {
        this.warningFreeSpace = warningFreeSpace;
    }

    public long getFatalFreeSpace() {
        return fatalFreeSpace;
    }

    public void setFatalFreeSpace(long fatalFreeSpace) {
        this.fatalFreeSpace = fatalFreeSpace;
    }

    public BigDecimal getPeriodCutoffRatio() {
        return periodCutoffRatio;
    }

    public void setPeriodCutoffRatio(BigDecimal periodCutoffRatio) {
        this.periodCutoffRatio = periodCutoffRatio;
    }

    public int getMinimalPeriodLengthDays() {
        return minimalPeriodLengthDays;
    }

    public void setMinimalPeriodLengthDays(int minimalPeriodLengthDays) {
        this.minimalPeriodLengthDays = minimalPeriodLengthDays;
    }
}
