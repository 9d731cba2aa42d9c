/*
 * Card reader device for discount cards that hands card recognition and lookup to its driver and,
 * on creation, links the driver back to itself. Whether it acts as an agent device is also decided
 * by the driver. A system flag stops the device from being deleted.
 */
package resto.front.order.discount;

import resto.DisplayableException;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.AgentDevice;
import resto.front.card_processing.MagnetTrackData;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;

/**
 * Карт-ридер для работы со скидочными картами.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DiscountDevice extends AgentDevice<DiscountDriver> implements IDiscountDriver {
    /**
     * Является ли данное устройство системным (такое устройство нельзя удалить).
     */
    @DefaultBool(false)
    private Boolean system = false;

    protected DiscountDevice() {
    }

    public DiscountDevice(Guid agentId, Guid deviceId, DiscountDriver driver, String friendlyName) {
        super(agentId, deviceId, driver, friendlyName);
        // Each public constructor calls afterCreated so the driver points back to this device; the
        // no-arg constructor does not.
        afterCreated();
    }

    public DiscountDevice(Guid agentId, LocalizedMessages resourceId, Guid deviceId, DiscountDriver driver) {
        super(agentId, resourceId, deviceId, driver);
        afterCreated();
    }

    @Override
    public String getDeviceName() {
        return "Discount";
    }

    @Override
    public void detachAndMarkDeleted() {
        // A system device throws a displayable error and is not marked deleted.
        if (isSystem()) {
            throw DisplayableException.error(RestoServerErrors.System_device_cant_be_deleted, getName());
        }
        markDeleted();
    }

    @Override
    public void afterCreated() {
        // связываем драйвер и устройство
        getDriver().setDevice(this);
    }

    @Override
    public boolean isAgentDevice() {
        // Depends on the driver: with DiscountCardDriver this is false.
        return getDriver().isAgentDriver();
    }

    @Override
    public boolean hasCard(MagnetTrackData trackData) {
        return getDriver().hasCard(trackData);
    }

    @Override
    public BaseDiscountCard getCard(MagnetTrackData trackData) {
        // May return null when the driver finds no matching card.
        return getDriver().getCard(trackData);
    }

    public boolean isSystem() {
        // system is a boxed Boolean, so a null value is treated as false instead of failing on
        // unboxing.
        if (null == system)
            return false;
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }
}
