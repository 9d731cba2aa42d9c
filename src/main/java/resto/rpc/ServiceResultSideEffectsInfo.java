/*
 * Immutable holder for the side data that travels with a service call result: an entities update,
 * license information and watchdog check results. Each part is set once in the constructor and may
 * be null in any combination, so callers must null-check every getter. The watchdog collection is
 * stored as passed, not copied.
 */
package resto.rpc;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.back.cache.EntitiesUpdate;
import resto.licensing.LicenseInfoResult;
import resto.watchdog.CheckResult;

/**
 * Данные, передаваемые клиенту вместе с результатом вызова: обновления сущностей,
 * сведения о лицензии и результаты проверок watchdog.
 */
public class ServiceResultSideEffectsInfo {

    @Nullable
    private final EntitiesUpdate entitiesUpdate;
    @Nullable
    private final LicenseInfoResult licenseInfo;
    @Nullable
    private final Collection<CheckResult> watchDogCheckResults;

    /**
     * Nothing is validated here; all three values are stored exactly as given.
     */
    public ServiceResultSideEffectsInfo(@Nullable EntitiesUpdate entitiesUpdate,
                                        @Nullable LicenseInfoResult licenseInfo,
                                        @Nullable Collection<CheckResult> watchDogCheckResults) {
        this.entitiesUpdate = entitiesUpdate;
        this.licenseInfo = licenseInfo;
        this.watchDogCheckResults = watchDogCheckResults;
    }

    @Nullable
    public EntitiesUpdate getEntitiesUpdate() {
        return entitiesUpdate;
    }

    @Nullable
    public LicenseInfoResult getLicenseInfo() {
        return licenseInfo;
    }

    @Nullable
    public Collection<CheckResult> getWatchDogCheckResults() {
        return watchDogCheckResults;
    }
}
