/*
 * Watchdog check that compares the free space under the database data directory with two megabyte
 * thresholds. It reports FATAL below the minimal threshold and WARNING below the recommended one.
 * Path and thresholds come from RestoProperties or the second constructor, and the setters can
 * change them between checks. A null path turns the check into a constant success.
 */
package resto.watchdog;

import com.google.common.base.Joiner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

public class DiskSpaceChecker extends AbstractWatchDogChecker {
    public static final RestoLogger LOG = RestoLogger.getLogger(DiskSpaceChecker.class);

    private File dataPath;
    private int recommendedSpaceMb;
    private int minimalSpaceMb;

    public DiskSpaceChecker(@NotNull RestoProperties restoProperties, boolean canRunWhileStarting) {
        // The data path is made absolute when configured; when it is missing the path stays null,
        // which disables the check.
        this(restoProperties.getDbdataPath() != null ? new File(restoProperties.getDbdataPath()).getAbsoluteFile() : null,
                restoProperties.getWarningDiskSpaceMb(),
                restoProperties.getFatalDiskSpaceMb(),
                canRunWhileStarting);
    }

    public DiskSpaceChecker(File dataPath, int recommendedSpaceMb, int minimalSpaceMb, boolean canRunWhileStarting) {
        this.dataPath = dataPath;
        this.recommendedSpaceMb = recommendedSpaceMb;
        this.minimalSpaceMb = minimalSpaceMb;
        this.canRunWhileStarting = canRunWhileStarting;
        if (dataPath == null) {
            LOG.info("dataPath is null, disk space checking is disabled");
        }
    }

    public File getDataPath() {
        return dataPath;
    }

    public void setDataPath(File dataPath) {
        this.dataPath = dataPath;
    }

    public int getRecommendedSpaceMb() {
        return recommendedSpaceMb;
    }

    public void setRecommendedSpaceMb(int recommendedSpaceMb) {
        this.recommendedSpaceMb = recommendedSpaceMb;
    }

    public int getMinimalSpaceMb() {
        return minimalSpaceMb;
    }

    public void setMinimalSpaceMb(int minimalSpaceMb) {
        this.minimalSpaceMb = minimalSpaceMb;
    }

    @Override
    public CheckResult performCheck() {
        if (dataPath == null) {
            // проверка не производится
            return CheckResult.SUCCESS;
        }

        List<String> messages = new ArrayList<String>();
        long freeSpaceMb = FileUtil.getFreeSpaceMb(dataPath);
        String rootPartitionName = FileUtil.getRootPartitionName(dataPath);
        ProblemSeverity severity;

        // A threshold of zero or less disables its level, and the minimal one is tested first;
        // with minimal 500 and recommended 2000, 300 MB free gives FATAL and 1200 MB gives
        // WARNING.
        if (minimalSpaceMb > 0 && freeSpaceMb < minimalSpaceMb) {
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DISK_NO_SPACE, rootPartitionName));
            severity = ProblemSeverity.FATAL;

        } else if (recommendedSpaceMb > 0 && freeSpaceMb < recommendedSpaceMb) {
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DISK_LOW_SPACE));
            messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DISK_MINIMAL_SPACE, minimalSpaceMb));
            severity = ProblemSeverity.WARNING;

        } else {
            return CheckResult.SUCCESS;
        }

        // The free-space line, with the partition name, the free megabytes and the recommended
        // amount, is added for both severities, and all messages are joined with single spaces.
        messages.add(LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DISK_FREE_SPACE, rootPartitionName, freeSpaceMb, recommendedSpaceMb));
        return new CheckResult(severity, Joiner.on(" ").join(messages));
    }
}
