/*
 * Reports whether franchise replication, when it is enabled in the properties, has managed to
 * initialize. An enabled but uninitialized manager yields ERROR. Otherwise the result is NORMAL
 * with no message.
 */
package resto.watchdog;

import resto.RestoException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.core.RestoServiceLocator;
import resto.franchise.FranchiseReplicationManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

public class FranchiseChecker extends AbstractWatchDogChecker {

    public FranchiseChecker(boolean canRunWhileStarting) {
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {
        FranchiseReplicationManager franchiseReplicationComponent =
            RestoServiceLocator.get(FranchiseReplicationManager.class);
        // When replication is disabled, the manager's initialization state is never looked at.
        if (RestoServiceLocator.get(RestoProperties.class).isFranchiseReplicationEnabled() &&
            !franchiseReplicationComponent.isInitialized()) {
            String header = LocalizationUtil.getMessage(
                RestoServerResources.WATCHDOG_FRANCHISE_REPLICATION_UNAVAILABLE, BrandInfo.FZ_MODULE);
            Throwable initializationException = franchiseReplicationComponent.getInitializationException();
            // When an initialization exception exists, its cause messages follow the header, each
            // on its own line.
            String message = initializationException == null ? header :
                header + "\n" + RestoException.getAllCausesMessage("\n", initializationException);
            return new CheckResult(ProblemSeverity.ERROR, message);
        }
        return new CheckResult(ProblemSeverity.NORMAL, null);
    }
}
