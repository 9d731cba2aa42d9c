/*
 * Finds exactly one system measure unit matching a SystemMeasureUnit value.
 */
package resto.back.store;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;

public class MeasureUnitHelper {
    @Transactional
    @NotNull
    public static MeasureUnit getSystemMeasureUnitStrict(@NotNull SystemMeasureUnit systemMeasureUnit) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Loads every measure unit and filters in memory; a unit must have the system flag and a
        // system name mapping to the requested constant.
        final Collection<MeasureUnit> measureUnits = em.getAll(MeasureUnit.class).stream()
                .filter(u -> u.getSystem() && systemMeasureUnit == u.getSystemMeasureUnit())
                .collect(Collectors.toList());
        // Zero matches throws "not found", one match is returned, and two or more throw with the
        // full list of matches in the message.
        switch (measureUnits.size()) {
            case 0:
                throw RestoException.format(
                        "System MeasureUnit not found: '%s'",
                        systemMeasureUnit
                );
            case 1:
                return measureUnits.iterator().next();
            default:
                throw RestoException.format(
                        "Too many system MeasureUnits '%s': %s",
                        systemMeasureUnit,
                        measureUnits
                );
        }
    }
}
