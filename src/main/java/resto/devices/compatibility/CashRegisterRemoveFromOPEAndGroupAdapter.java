/*
 * On upgrade, removes cashRegister references that point to no existing CashRegister from Group,
 * OrderPaymentEvent, PayInOutEvent and PointOfSale entities. upgrade dispatches on the concrete
 * class name to upgradeClass. upgradeClass looks the referenced GUID up through the EntityManager
 * and deletes the property when the lookup returns null. No class is downgradeable and downgrade
 * does nothing, so the removal is one-way.
 */
package resto.devices.compatibility;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.PayInOutEvent;
import resto.back.sales.OrderPaymentEvent;
import resto.config.Group;
import resto.config.PointOfSale;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.devices.CashRegister;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.log4j.RestoLogger;

public class CashRegisterRemoveFromOPEAndGroupAdapter implements ModelChangeAdapter {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String GROUP_CLASS_NAME = "Group";
    private static final String OPE_CLASS_NAME = "OrderPaymentEvent";
    private static final String PIOE_CLASS_NAME = "PayInOutEvent";
    private static final String POS_CLASS_NAME = "PointOfSale";

    private static final String CASH_REGISTER_FIELD_NAME = "cashRegister";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        // A new set is built on each call. It lists the same four names as the switch in upgrade,
        // and a name added here without a matching case falls to default and reports no change.
        return Sets.newHashSet(
                GROUP_CLASS_NAME,
                OPE_CLASS_NAME,
                PIOE_CLASS_NAME,
                POS_CLASS_NAME);
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {

        // The cases differ only in the class passed to upgradeClass, which uses it solely for the
        // log message.
        switch (entity.getConcreteClassName()) {
            case GROUP_CLASS_NAME:
                return upgradeClass(Group.class, entity);
            case OPE_CLASS_NAME:
                return upgradeClass(OrderPaymentEvent.class, entity);
            case PIOE_CLASS_NAME:
                return upgradeClass(PayInOutEvent.class, entity);
            case POS_CLASS_NAME:
                return upgradeClass(PointOfSale.class, entity);
            default:
                return false;
        }
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "CashRegisterRemoveFromOPEAndGroupAdapter";
    }

    private <T extends CachedEntity> boolean upgradeClass(@NotNull Class<T> cls, @NotNull XMLValue entity) {
        Guid id = entity.getId();
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        boolean changed = false;
        XMLValue cashRegisterProperty = entity.tryGetProperty(CASH_REGISTER_FIELD_NAME);
        // All four checks must pass. For example, a property holding a GUID that em.get cannot
        // find is deleted. An absent property, a null value or a null GUID is left as is.
        if (cashRegisterProperty != null && !cashRegisterProperty.isNull()
                && cashRegisterProperty.getGuidValue() != null
                && em.get(CashRegister.class, cashRegisterProperty.getGuidValue()) == null) {
            // The isDebugEnabled guard skips building the formatted string when debug logging is
            // off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Can not set %s to %s[id=%s].",
                        CASH_REGISTER_FIELD_NAME,
                        cls.getSimpleName(),
                        id));
            }
            // The whole property node is removed from its parent rather than set to null, and
            // changed becomes true so the caller sees the change.
            cashRegisterProperty.deleteFromParent();
            changed = true;
        }
        return changed;
    }
}
