/*
 * During import on the chain, keeps the container numbers of a product stable. Each incoming
 * container takes the number of the stored container with the same id. Containers that are new, or
 * that were stored without a number, get fresh numbers. When no stored product exists, or the
 * import is not on the chain, the product goes to the base processing with its numbers untouched.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * При импорте на РЦ восстанавливает номера контейнеров товара из уже существующего товара.
 * Если контейнера не было ранее, то присваиваем следующий номер
 */
public class ContainerNumCompatibilityProcessor extends AbstractDataProcessor<Product> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String CHANGESET_ID = "ContainerNumCompatibilityProcessor";

    protected ContainerNumCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product newProduct, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Product oldProduct = em.get(Product.class, newProduct.getId());
            if (oldProduct == null) {
                return super.processReplicatable(newProduct, replicationContext);
            }
            // Indexed by container id for lookup. Maps.uniqueIndex throws IllegalArgumentException
            // if two stored containers share an id.
            Map<Guid, Container> oldContainers = Maps.uniqueIndex(oldProduct.getContainers(), Entity::getId);

            // Zero means no fresh number has been handed out yet in this call. nextContainerNum is
            // asked only for the first one, and later fresh numbers count up from it.
            int newContainerNum = 0;
            for (Container newContainer : newProduct.getContainers()) {
                // сначала проверяем номер текущего контейнера в старом объекте
                Container oldContainer = oldContainers.get(newContainer.getId());
                if(oldContainer == null || oldContainer.getNum().isEmpty()) {
                    // Контейнер не найден, либо у него отсутствует номер, поэтому генерируем новый
                    newContainerNum = newContainerNum == 0 ? oldProduct.nextContainerNum() : newContainerNum + 1;
                    LOG.info(String.format("Assigning container.num = %d to container %s of product %s", newContainerNum, newContainer, newProduct));
                    // Numbers are stored as plain decimal strings, such as "7".
                    newContainer.setNum(String.format("%d", newContainerNum));
                } else {
                    // Контейнер найден, восстанавливаем его номер
                    newContainer.setNum(oldContainer.getNum());
                }
            }
        }
        // Every path returns the result of the base class's processReplicatable, after any
        // renumbering.
        return super.processReplicatable(newProduct, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
