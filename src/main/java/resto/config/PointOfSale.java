/*
 * A persisted, localizable-named point of sale that ties together an optional cash register, a
 * conception, a receipt printer and a default flag. The constructors that take an id save the
 * entity at once. Group membership is not stored here: getGroup scans every Group for one listing
 * this point. isMainCash builds on getGroup, compares the cash register's agent with the group's
 * main terminal, and breaks ties among points sharing that agent with POINT_OF_SALE_COMPARATOR.
 */
package resto.config;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.IgnoreParseError;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.devices.CashRegister;
import resto.devices.IPrinterDevice;
import resto.devices.Terminal;
import resto.localization.LocalizedMessages;
import resto.utils.Named;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PointOfSale extends LocalizableNamePersistedEntity {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * A Guava function that reads the conception field directly, so it yields null for points
     * whose conception is still at its null default.
     */
    public static final com.google.common.base.Function<PointOfSale, Conception> FUNCTION_CONCEPTION =
            new com.google.common.base.Function<PointOfSale, Conception>() {

                @Override
                public Conception apply(PointOfSale pointOfSale) {
                    return pointOfSale.conception;
                }
            };
    /**
     * Reverse order on the boolean puts default points (true) first, then sorts by name, then by
     * id, so every pair of points gets a definite order.
     */
    public static final Comparator<PointOfSale> POINT_OF_SALE_COMPARATOR = Comparator
            .comparing(PointOfSale::isDefault, Comparator.reverseOrder())
            .thenComparing(Named.COMPARATOR)
            .thenComparing(Entity::getId);

    @Updatable
    @Nullable
    private CashRegister cashRegister;

    @DefaultNull
    @Updatable
    private Conception conception;

    @DefaultNull
    @Updatable
    @IgnoreParseError
    private IPrinterDevice receiptPrinter;

    @Updatable
    @DefaultBool(false)
    private boolean isDefault = false;


    @ConstructorWithoutArgs(publicInSharp = true)
    protected PointOfSale() {

    }

    /**
     * Passes an empty string as the name and saves before the constructor returns.
     */
    public PointOfSale(final Guid id) {
        super(id, "");
        this.save();
    }

    public PointOfSale(final Guid id, final LocalizedMessages resourceId) {
        super(id, resourceId);
        this.save();
    }


    @Nullable
    public CashRegister getCashRegister() {
        return cashRegister;
    }

    public void setCashRegister(@Nullable CashRegister cashRegister) {
        this.cashRegister = cashRegister;
    }

    public boolean isDefault() { return isDefault; }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public void setConception(Conception conception) {
        this.conception = conception;
    }

    @Nullable
    public IPrinterDevice getReceiptPrinter() {
        return receiptPrinter;
    }

    public void setReceiptPrinter(IPrinterDevice printer) {
        this.receiptPrinter = printer;
    }

    @Deprecated
    public boolean isMainCash() {
        // Returns false at the first missing link: no register, no single group, no main terminal,
        // or an agent that differs from the main terminal's.
        if (cashRegister == null) return false;

        Group currentGroup = this.getGroup();
        if (currentGroup == null) return false;

        Terminal mainTerminal = currentGroup.getMainTerminal();
        if (mainTerminal == null) return false;

        Guid agentId = cashRegister.getAgentId();
        if (!mainTerminal.getAgentId().equals(agentId)) return false;

        // Maps each agent id to the point that sorts first for it. For example, if points A
        // (default) and B both use agent X, the map holds X→A, so only A reports true.
        Map<Guid, Guid> agentIdToPointOfSaleId = currentGroup.getPointsOfSale().stream()
                .filter(i -> !i.isDeleted())
                .filter(i -> i.getCashRegister() != null && i.getCashRegister().getAgentId() != null)
                .sorted(POINT_OF_SALE_COMPARATOR)
                .collect(Collectors.toMap(i -> i.getCashRegister().getAgentId(),
                        Entity::getId,
                        (id1, id2) -> id1)); // при нескольких точках продаж с одним агентом берём первую по порядку сортировки

        return this.getId().equals(agentIdToPointOfSaleId.get(agentId));
    }

    @Nullable
    public Group getGroup() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Scans all groups on every call; no match and more than one match (logged as a warning)
        // both return null.
        Set<Group> groups = em.getAll(Group.class).stream().filter(g -> g.getPointsOfSale().contains(this)).collect(Collectors.toSet());
        if (groups.isEmpty()) {
            return null;
        }
        if (groups.size() > 1) {
            LOG.warn.format("Multiple groups contain the same point of sale %s: %s", this, groups);
            return null;
        }
        return groups.iterator().next();
    }

    @Override
    protected String toStringOverride() {
        // Prints the cash register through defaultToString, or null when there is none.
        return String.format("{%s, cashRegister={%s}, isDefault=%s}", super.toStringOverride(),
                cashRegister == null ? null : cashRegister.defaultToString(), isDefault);
    }
}
