/*
 * Turns a stalled self-diagnostic into a visible warning. Each recorded result stamps a monotonic
 * time, and reading the last result becomes a warning once no result has arrived for at least one
 * whole minute. Both overridden methods share that timestamp under the instance lock.
 */
package resto.watchdog;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

public class SelfDiagnosticWatchDogMessageProcessor extends WatchDogMessageProcessor {

	private static final long POLL_PERIOD_NS = TimeUnit.MILLISECONDS.toNanos(10000);
	
	@Nullable
	private Long lastCheckTimeNs = null;

	public SelfDiagnosticWatchDogMessageProcessor(WatchDogChecker checker) {
		super(checker);
	}

	public SelfDiagnosticWatchDogMessageProcessor(WatchDogChecker checker, int notifyIntervalSeconds) {
		super(checker, notifyIntervalSeconds);
	}

	@Override
	public synchronized void setLastResult(CheckResult lastResult) {
		super.setLastResult(lastResult);
		lastCheckTimeNs = System.nanoTime();
	}

	@Override
	public synchronized CheckResult getLastResult() {
		// Before any result is recorded, success is reported with this checker's id set on a new
		// result, so the shared SUCCESS instance is left as it is.
		if(lastCheckTimeNs == null) {
			CheckResult checkResult = new CheckResult(ProblemSeverity.NORMAL, null);
			checkResult.setCheckerId(checker.getId());
			return checkResult;
		}

		final long durationNs = System.nanoTime() - lastCheckTimeNs;
		if(durationNs > POLL_PERIOD_NS) {
			// toMinutes truncates, so 45 s elapsed gives 0 and the stored result is returned,
			// while 130 s gives 2 and a warning naming 2 minutes.
			long durationMinutes = TimeUnit.NANOSECONDS.toMinutes(durationNs);
			if (durationMinutes >= 1) {
				CheckResult checkResult = new CheckResult(ProblemSeverity.WARNING,
						LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SELF_DIAGNOSTIC_STUCK_WARNING, durationMinutes));
				checkResult.setCheckerId(checker.getId());
				return checkResult;
			}
		}
		return super.getLastResult();
	}
}
