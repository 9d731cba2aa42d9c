/*
 * Abstract base for drivers of one discount type: it reports itself as an agent driver, holds its
 * bound DiscountDevice and finds its discount type among the non-deleted ones.
 */
package resto.front.order.discount;

import java.util.List;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.devices.AgentDriver;

/**
 * Базовый драйвер для скидки данного типа.
 */
@DataClass
public abstract class DiscountDriver implements AgentDriver, IDiscountDriver  {

    private DiscountDevice device;

    public boolean isAgentDriver() {
        return true;
    }

    /**
     * Compares exact runtime classes, so an instance of a subclass does not match; returns null
     * when nothing fits.
     */
    protected <T extends DiscountType> DiscountType findType(Class<T> instantce) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        List<DiscountType> types = em.getAllNotDeletedCopy(DiscountType.class);
        for (DiscountType type : types)
            if (instantce.equals(type.getClass()))
                return type;
        return null;
    }

    public DiscountDevice getDevice() {
        return device;
    }

    void setDevice(DiscountDevice device) {
        this.device = device;
    }
}
