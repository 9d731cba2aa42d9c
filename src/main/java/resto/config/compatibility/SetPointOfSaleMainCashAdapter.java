/*
 * Handles the isMainCash flag of PointOfSale entities in both directions. Upgrade strips the flag
 * from the XML. Downgrade derives it from live Group data loaded through the EntityManager from
 * RestoServiceLocator. The downgraded value therefore depends on the current database state, not
 * only on the entity being converted.
 */
package resto.config.compatibility;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.config.PointOfSale;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Удаляет свойство "главная касса" при апгрейде данных, и вычисляет при даунгрейде.
 */
public class SetPointOfSaleMainCashAdapter implements ModelChangeAdapter {

    private static final Set<String> CLASS = Sets.newHashSet("PointOfSale");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // для XML удаляем поле isMainCash
        if (entity.hasProperty("isMainCash")) {
            entity.deleteProperty("isMainCash");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        //вычисляем isMainCash
        if (entity.hasProperty("isMainCash")) {
            return false;
        }

        // Высчитаем вот такие условия:
        // 1. Группа связана с данной кассой через терминал
        // 2. Данная касса - первая по POINT_OF_SALE_COMPARATOR касса, связанная с данным терминалом, среди прочих.

        boolean isMain = false;
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Every Group is scanned, and groups without a main terminal are skipped. A point of sale
        // becomes main if any one group picks it.
        for (Group group : entityManager.getAll(Group.class)) {
            if (group.getMainTerminal() == null) {
                continue;
            }

            // Keeps non-deleted points of sale whose cash register agent matches the main
            // terminal's agent. Those without a cash register or agent id are dropped before the
            // equals call.
            List<PointOfSale> sortedList = group.getPointsOfSale().stream()
                    .filter(i -> !i.isDeleted())
                    .filter(i -> i.getCashRegister() != null && i.getCashRegister().getAgentId() != null)
                    .filter(i -> i.getCashRegister().getAgentId().equals(group.getMainTerminal().getAgentId()))
                    .sorted(PointOfSale.POINT_OF_SALE_COMPARATOR)
                    .collect(Collectors.toList());

            if (sortedList.isEmpty()) {
                continue;
            }
            // Only the first after sorting counts. For example, if a group's candidates sort as
            // [A, B], entity B is not marked for that group and the loop moves on to the next
            // group.
            PointOfSale firstPOS = sortedList.iterator().next();
            if (Objects.equals(firstPOS.getId(), entity.getId())) {
                isMain = true;
                break;
            }
        }

        // The flag is always written, as false when no group picked this entity, so the downgraded
        // XML always carries it.
        entity.createProperty("isMainCash").setBooleanValue(isMain);

        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "SetPointOfSaleMainCashAdapter";
    }

}
