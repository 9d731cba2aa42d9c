/*
 * Persists licensing data through LicenseService: save writes host access and restriction state,
 * and onShutdown saves data only when license checking is enabled. initialize must run first so
 * that onShutdown is registered with the RuntimeManager.
 */
package resto.licensing;

import resto.RestoProperties;
import resto.ShutdownListener;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;

public class LicenseSaver implements ShutdownListener {
    private static final int MAX_SAVE_INTERVAL = 60 * 60 * 1000;

    public void initialize() {
        RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(this);
    }

    public void save() {
        LicenseService.saveHostAccess(false);
        LicenseService.saveRestrictionsState(false, true);
    }

    @Override
    public void onShutdown() {
        if (RestoServiceLocator.get(RuntimeManager.class).isLicenseCheckEnabled()) {
            LicenseService.saveDataOnShutdown();
        }
    }

    /**
     * A configured interval of zero or less means saving is synchronous.
     */
    public static boolean isSaveSync() {
        return RestoServiceLocator.get(RestoProperties.class).getLicenseDataSaveInterval() <= 0;
    }

    /**
     * Clamps the configured interval to the range 0 to 3,600,000; for example, 5,400,000 becomes
     * 3,600,000, and -1 becomes 0.
     */
    public static int getSaveInterval() {
        return Math.max(0, Math.min(MAX_SAVE_INTERVAL, RestoServiceLocator.get(RestoProperties.class).getLicenseDataSaveInterval()));
    }

    public static int getSaveExceptionInterval() {
        return Math.max(0, Math.min(MAX_SAVE_INTERVAL, RestoServiceLocator.get(RestoProperties.class).getLicenseDataSaveOnExceptionInterval()));
    }
}
