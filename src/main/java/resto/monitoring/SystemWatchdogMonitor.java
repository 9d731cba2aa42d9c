/*
 * Exposes the system watchdog's state as JMX attributes and fetches the SystemWatchDog from the
 * service locator on every call instead of keeping a reference. The text attribute is the
 * watchdog's error messages joined into one string. The check-result lists become lines made of
 * checker id, localized severity name and message. The highest severity is offered both as the
 * enum and as its localized name.
 */
package resto.monitoring;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.core.RestoServiceLocator;
import resto.localization.LocalizationUtil;
import resto.watchdog.CheckResult;
import resto.watchdog.ProblemSeverity;
import resto.watchdog.SystemWatchDog;

@ManagedResource
public class SystemWatchdogMonitor {
    /**
     * Looked up anew on each call, so every attribute read reflects whatever instance the locator
     * holds at that moment.
     */
    public SystemWatchDog getWatchdog() {
        return RestoServiceLocator.get(SystemWatchDog.class);
    }

    /**
     * Сообщения об ошибках
     */
    @ManagedAttribute(description="Ошибки и предупреждения сплошным текстом")
    public String getAllErrorMessages(){
        // Messages are joined with a newline so a JMX client shows one message per line.
        return getWatchdog().getAllErrorMessages("\n");
    }

    /**
     * Последние результаты проверки
     */
    @ManagedAttribute(description="Все результаты последней проверки")
    public Collection<String> getLastCheckResults(){
        Collection<CheckResult> checkResults = getWatchdog().getLastCheckResults();
        return transformToStrings(checkResults);
    }

    @ManagedAttribute(description="Все результаты последней проверки, требующие внимания")
    public Collection<String> getNotSucceedResults(){
        Collection<CheckResult> checkResults = getWatchdog().getNotSucceedResults();
        return transformToStrings(checkResults);
    }

    /**
     * The Guava view is copied into a new ArrayList, so the transformation runs once here and not
     * on each traversal by the client. A result with checker id "db", severity WARNING and message
     * "slow" becomes "[db] <localized WARNING> : slow". Null elements map to null entries rather
     * than being dropped.
     */
    private static Collection<String> transformToStrings(Collection<CheckResult> checkResults) {
        return Lists.newArrayList(Iterables.transform(checkResults,
                new Function<CheckResult, String>() {
                    @Override
                    public String apply(@Nullable CheckResult checkResult) {
                        return checkResult != null ? String.format("[%s] %s : %s", checkResult.getCheckerId(),
                                LocalizationUtil.getEnumName(checkResult.getSeverity()),
                                checkResult.getMessage()) : null;
                    }
                }
        ));
    }


    @ManagedAttribute
    public String getMaxSeverity(){
        return LocalizationUtil.getEnumName(getMaxProblemSeverity());
    }

    /**
     * Without the annotation this is not an exposed attribute itself; it serves getMaxSeverity and
     * Java callers with the raw enum.
     */
    public ProblemSeverity getMaxProblemSeverity(){
        return getWatchdog().getMaxSeverity();
    }
}
