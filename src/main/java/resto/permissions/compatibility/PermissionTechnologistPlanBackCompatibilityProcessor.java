/*
 * Passes three permissions, for viewing independent price lists, accessing courier location and
 * CAN_ACCESS_MERCURY, to the superclass processor under the class's simple name, and returns the
 * inherited change id. The class carries the MultipleChangeIdUsage annotation with usageCount 2.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;
import resto.replication.MultipleChangeIdUsage;

/**
 * Добавляет разрешения
 * <ul>
 *     <li/>Ограничить видимость номенклатуры независимых прайс-листов
 *     <li/>Доступ к местоположению курьеров
 *     <li/>Доступ к Меркурию
 * </ul>
 */
@MultipleChangeIdUsage(usageCount = 2)
public class PermissionTechnologistPlanBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor
{
    public PermissionTechnologistPlanBackCompatibilityProcessor(@NotNull EntityManager em)
    {
        super(em, "PermissionTechnologistPlanBackCompatibilityProcessor", NEW_PERMISSIONS);
    }

    @NotNull
    @Override
    public String getChangeId()
    {
        return super.getChangeId();
    }

    /**
     * This set, not the class name, decides what the superclass receives. It is static, so the
     * constructor above already sees it filled.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_VIEW_INDEPENDENT_PRICE_LIST,
            Permission.CAN_ACCESS_COURIER_LOCATION,
            Permission.CAN_ACCESS_MERCURY
    );
}
