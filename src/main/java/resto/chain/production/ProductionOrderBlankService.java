/*
 * Exposes create, update and delete operations for production order blanks as a remote service,
 * and builds a lookup from container id to blank. Create and update hand the by-value argument to
 * EntityUtil, while delete only marks the entity deleted.
 */
package resto.chain.production;

import java.util.HashMap;
import java.util.Map;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.rpc.RemoteService;

/**
 * Сервис для работы с {@link ProductionOrderBlank}
 */
@RemoteService(name = "productionOrderBlank")
public class ProductionOrderBlankService
{
    @Op
    public static ProductionOrderBlank createProductionOrderBlank(@Arg("productionOrderBlank") ByValue<ProductionOrderBlank> productionOrderBlank) {
        return EntityUtil.saveEntity(productionOrderBlank);
    }

    @Op
    public static void updateProductionOrderBlank(@Arg("productionOrderBlank")ByValue<ProductionOrderBlank> productionOrderBlank) {
        EntityUtil.updateEntity(productionOrderBlank);
    }

    @Op
    public static void deleteProductionOrderBlank(@Arg("productionOrderBlank") ProductionOrderBlank productionOrderBlank) {
        productionOrderBlank.markDeleted();
    }

    /**
     * Возвращает список всех профилей и по каждому тару - последний найденный ему бланк
     * @return Список всех профилей и по каждому тару - последний найденный ему бланк
     */
    public static Map<Guid, ProductionOrderBlank> buildContainerUsageMap(){
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Map<Guid, ProductionOrderBlank> containerUsages = new HashMap<>();
        em.getAll(ProductionOrderBlank.class).forEach(blank -> {
            blank.getBlankTabs().stream()
                    .flatMap(tab -> tab.getBlankItems().stream())
                    .forEach(blankItem -> {
                // Each item writes its container id into the map, so a later blank overwrites an
                // earlier one. If blanks A and then B both list container C, C maps to B. The
                // result therefore follows getAll's iteration order, and items without a container
                // all share the null key, which HashMap accepts.
                final ProductionOrderBlank previousBlank = containerUsages.put(blankItem.getContainerId(), blank);
            });
        });
        return containerUsages;
    }

}
