/*
 * Describes the Smart Sale card-processing driver to the rest of the system: it reports a
 * localized display name and declares itself not an agent driver. Asking it for an agent model or
 * a driver name raises a RestoException instead of returning a value. Code that reaches either of
 * those methods for this driver therefore gets an exception rather than a string.
 */
package resto.front.card_processing.smartsale;

import resto.RestoException;
import resto.config.PointOfSale;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.card_processing.CardProcessingDriver;
import resto.front.card_processing.pulsar.PulsarSettings;
import resto.front.card_processing.pulsar.PulsarTerminalSettings;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class SmartSaleDriver extends CardProcessingDriver {
    public static final String SMART_SALE_SERVICE_NAME = "smartsalePaymentSystem";
    public static final String SMART_SALE_PAYMENT_SYSTEM_NAME = "smartsale";
    public static final String SMART_SALE_FRIENDLY_NAME = "Smart Sale";
    private PulsarSettings settings;
    private PulsarTerminalSettings terminalSettings;
    private PointOfSale pointOfSale;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected SmartSaleDriver() {
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.SmartsalePaymentSystem);
    }

    @Override
    public String getAgentModel() {
        // Both agent-related getters fail with the same message, consistent with isAgentDriver
        // returning false.
        throw RestoException.format("Smart Sale driver cannot be created on service.");
    }

    @Override
    public String getDriverName() {
        throw RestoException.format("Smart Sale driver cannot be created on service.");
    }

    @Override
    public boolean isAgentDriver() {
        return false;
    }
}
