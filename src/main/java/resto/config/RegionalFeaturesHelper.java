/*
 * Checks and enforces the settings that licensed regional features require. validate maps each
 * enabled feature to messages about settings that break it. An empty list means the feature is
 * enabled and already satisfied, and a missing key means the feature is disabled. validateAndLog
 * only logs this result. applyAndLog also calls apply when any message exists, then re-validates
 * through validateAndLog, so its result shows the state after applying. Both public methods do
 * their work inside EntityManager.callTransacted.
 */
package resto.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.devices.CashRegister;
import resto.front.CafeSetup;
import resto.front.sessionSettings.CafeSessionCloseOpenOrdersSetup;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.generated.RestoServerResources;
import resto.replication.ServerInstance;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

import static resto.front.sessionSettings.CafeSessionCloseOpenOrdersSetup.TRANSFER_ALL;
import static resto.licensing.RegionalFeatureId.ENFORCE_BELARUS_FISCALIZATION;
import static resto.licensing.RegionalFeatureId.ENFORCE_TRANFER_ORDERS_ON_SESSION_CLOSE;
import static resto.localization.LocalizationUtil.getEnumName;
import static resto.localization.LocalizationUtil.getMessage;

public class RegionalFeaturesHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    public static Map<RegionalFeatureId, List<String>> validateAndLog(@Nullable String reason) {
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            Map<RegionalFeatureId, List<String>> validationResult = validate();
            // This is true both when the map is empty and when every enabled feature has an empty
            // list. The isEmpty check below tells those two cases apart.
            boolean allValuesEmpty = validationResult.values().stream().flatMap(Collection::stream).count() == 0;

            // There are three outcomes: no features enabled; some settings unmet, with each
            // message logged at warn level; or all enabled features already satisfied.
            if (validationResult.isEmpty()) {
                LOG.info("No regional features enabled");
            } else if (!allValuesEmpty) {
                LOG.warn.format("Some regional features are enabled but not applied yet (%s)", reason);
                validationResult.values().stream().flatMap(Collection::stream).forEach(LOG::warn);
            } else {
                LOG.info("Some regional features enabled and already applied");
            }

            return validationResult;
        });
    }

    @NotNull
    public static Map<RegionalFeatureId, List<String>> applyAndLog(@Nullable String reason) {
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            Map<RegionalFeatureId, List<String>> validationResult = validate();
            boolean allValuesEmpty = validationResult.values().stream().flatMap(Collection::stream).count() == 0;

            if (validationResult.isEmpty()) {
                LOG.info("No regional features enabled, nothing to do");
            } else if (!allValuesEmpty) {
                LOG.warn.format("Applying regional features (%s)...", reason);
                validationResult.values().stream().flatMap(Collection::stream).forEach(LOG::warn);
                apply();
            } else {
                LOG.info("Some regional features enabled and already applied");
            }

            // The nested validateAndLog runs inside the outer transaction lambda after apply. The
            // returned map therefore lists only the requirements that are still unmet.
            return validateAndLog(reason);
        });
    }

    @Transactional
    @NotNull
    private static Map<RegionalFeatureId, List<String>> validate() {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // EnumMap iterates its keys in enum declaration order, so messages are logged grouped by
        // feature in that order.
        final Map<RegionalFeatureId, List<String>> validationResult = new EnumMap<>(RegionalFeatureId.class);

        if (LicenseService.isRegionalFeatureEnabled(ENFORCE_BELARUS_FISCALIZATION)) {
            List<String> resultPart = new ArrayList<>();

            for (Corporation corporation : entityManager.getAll(Corporation.class)) {
                BigDecimal minimumDenomination = corporation.getCurrency().getMinimumDenomination();
                // Any nonzero minimum denomination, for example 0.01, adds one message naming the
                // corporation and that value. A zero value adds nothing.
                if (!DecimalUtils.isZero(minimumDenomination)) {
                    resultPart.add(getMessage(RestoServerResources.RegionalFeatures_Belarus_NoMinimalDenomination,
                            corporation.getName(),
                            minimumDenomination));
                }
            }

            for (CashRegister cashRegister : entityManager.getAll(CashRegister.class)) {
                // Each cash register with NDS printing switched off adds a message with its number
                // and name.
                if (!cashRegister.isPrintNds()) {
                    resultPart.add(getMessage(RestoServerResources.RegionalFeatures_Belarus_MandatoryPrintNds,
                            cashRegister.getNumber(),
                            cashRegister.getName()));
                }
            }

            // The list is stored even when it is empty, which marks the feature as enabled and
            // satisfied rather than disabled.
            validationResult.put(ENFORCE_BELARUS_FISCALIZATION, resultPart);
        }

        if (LicenseService.isRegionalFeatureEnabled(ENFORCE_TRANFER_ORDERS_ON_SESSION_CLOSE)) {
            List<String> resultPart = new ArrayList<>();
            CafeSessionCloseOpenOrdersSetup ordersSetup = CafeSetup.getCafe().getCafeSessionSetup().getOpenOrdersSetup();
            // Any open-orders mode other than TRANSFER_ALL is reported with its localized enum
            // name.
            if (ordersSetup != TRANSFER_ALL) {
                resultPart.add(getMessage(RestoServerResources.RegionalFeatures_Common_EnforceTransferOrdersOnSessionClose,
                        CafeSetup.getCompanyName(),
                        getEnumName(ordersSetup)));
            }

            validationResult.put(ENFORCE_TRANFER_ORDERS_ON_SESSION_CLOSE, resultPart);
        }

        return validationResult;
    }

    @SuppressWarnings("ConstantConditions")
    @Transactional
    private static void apply() {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        if (LicenseService.isRegionalFeatureEnabled(ENFORCE_BELARUS_FISCALIZATION)) {
            // Corporations are changed on a chain server, or on a non-chain server whose current
            // instance reports isReplicatingRMS as false.
            if (ServerInstance.isChain() || !ServerInstance.getCurrent().isReplicatingRMS()) {
                for (Corporation corporation : entityManager.getAll(Corporation.class)) {
                    // The updating() and update() calls bracket the currency change, the same
                    // pattern Table.setNum uses.
                    corporation.updating();
                    corporation.getCurrency().setMinimumDenomination(BigDecimal.ZERO);
                    corporation.update();
                }
            }

            // Cash registers and restaurant sections are changed only on non-chain servers.
            if (!ServerInstance.isChain()) {
                for (CashRegister cashRegister : entityManager.getAll(CashRegister.class)) {
                    cashRegister.setPrintNds(true);
                }
            }

            if (!ServerInstance.isChain()) {
                for (RestaurantSection section : entityManager.getAll(RestaurantSection.class)) {
                    // Every section loses its bill printer, whatever printer it had before.
                    section.setBillPrinter(null);
                }
            }
        }

        if (LicenseService.isRegionalFeatureEnabled(ENFORCE_TRANFER_ORDERS_ON_SESSION_CLOSE)) {
            CafeSetup cafeSetup = CafeSetup.getCafe();
            // The change to the session setup is bracketed by updating() and update() on the cafe
            // setup.
            cafeSetup.updating();
            cafeSetup.getCafeSessionSetup().setOpenOrdersSetup(TRANSFER_ALL);
            cafeSetup.update();
        }
    }
}
