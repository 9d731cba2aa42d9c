/*
 * On import, merges the containers of an incoming product with those of the locally stored product
 * that has the same id. Every stored container whose id is absent from the incoming list is
 * appended to it, so an import adds containers but never removes them. Containers are matched by
 * id, and a clash of numbers is only logged. When anything was restored, the product is flagged
 * not to change its last-modify node, and the base processor then decides the replication action.
 */
package resto.replication.processor;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

public class ProductContainersMergeProcessor extends AbstractDataProcessor<Product> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected ProductContainersMergeProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product product, ReplicationContext replicationContext) {
        if (isImporting(replicationContext)) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Product oldProduct = em.get(Product.class, product.getId());
            if (oldProduct != null) {
                boolean productUpdated = false;
                // The id set records ids seen so far. The number map serves only to detect
                // duplicate numbers; when two incoming containers share a number, the later one
                // overwrites the earlier in the map.
                Set<Guid> productContainersGuids = Sets.newHashSet();
                Map<String, Container> productContainersNums = Maps.newHashMap();
                product.getContainers().stream().forEach(c -> {
                    productContainersGuids.add(c.getId());
                    productContainersNums.put(c.getNum(), c);
                });
                for (Container container: oldProduct.getContainers()) {
                    if (!productContainersGuids.contains(container.getId())) {
                        LOG.info(String.format("Restoring container %s to product %s", container, product));
                        String containerNum = container.getNum();
                        if (productContainersNums.containsKey(containerNum)) {
                            LOG.warn.format("Containers with duplicated nums %s were found for %s: %s, %s",
                                    containerNum, product, container, productContainersNums.get(containerNum));
                        }
                        // Adding the id stops a stored container listed twice from being appended
                        // twice.
                        productContainersGuids.add(container.getId());
                        // The incoming product's own collection is changed, so the restored
                        // container is replicated along with it.
                        product.getContainers().add(container);
                        productUpdated = true;
                    }
                }

                if (productUpdated) {
                    //продукт с восстановленными контейнерами не меняет узел последнего изменения
                    product.setChangeLastModifyNode(false);
                }
            }
        }
        return super.processReplicatable(product, replicationContext);
    }
}
