/*
 * Watchdog checker that always reports success and may be allowed to run during startup.
 */
package resto.watchdog;

public class SelfDiagnosticChecker extends AbstractWatchDogChecker {
	public SelfDiagnosticChecker(boolean canRunWhileStarting) {
		this.canRunWhileStarting = canRunWhileStarting;
	}

	@Override
	public CheckResult performCheck() {
		return CheckResult.SUCCESS;
	}

}
