/*
 * Converts serialized ProductionOrderBlank XML between two forms of each blank item's container
 * reference: an embedded container element and a plain containerId guid. upgrade walks blankTabs,
 * then blankItems, and replaces each container with a containerId holding its id. downgrade
 * rebuilds a full container element from the product found through the entity manager. Both return
 * whether any item changed, and they skip items that lack the source property.
 */
package resto.chain.production.compatibility;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.Container;
import resto.back.store.Product;
import resto.chain.production.ProductionOrderBlank;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.log4j.RestoLogger;

public class ProductionOrderBlankContainerIdAdapter implements ModelChangeAdapter {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Both directions apply only to ProductionOrderBlank, matched by its simple class name.
     */
    private static final Set<String> APPLICABLE_CLASSES =
            ImmutableSet.of(ProductionOrderBlank.class.getSimpleName());

    public static final String ID = "ProductionOrderBlankContainerIdAdapter";
    
    private final EntityManager entityManager;
    
    public ProductionOrderBlankContainerIdAdapter(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        XMLValue blankTabs = entity.tryGetProperty("blankTabs");
        if (blankTabs == null)
            return false;

        boolean changed = false;
        for (XMLValue blankTab : blankTabs.getCollectionValue()) {
            XMLValue blankItems = blankTab.tryGetProperty("blankItems");
            if (blankItems == null)
                continue;

            for (XMLValue blankItem : blankItems.getCollectionValue()) {
                XMLValue container = blankItem.tryGetProperty("container");
                if (container == null)
                    continue;

                    // The id is read before the container node is deleted, since it comes from
                    // that node.
                    Guid id = container.getId();

                    XMLValue containerId = blankItem.tryCreateProperty("containerId");
                    containerId.setGuidValue(id);
                    // With the old property removed, a second upgrade run finds no container and
                    // reports no change for the item.
                    container.deleteFromParent();

                    changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue blankTabs = entity.tryGetProperty("blankTabs");
        if (blankTabs == null)
            return false;

        boolean changed = false;
        for (XMLValue blankTab : blankTabs.getCollectionValue()) {
            XMLValue blankItems = blankTab.tryGetProperty("blankItems");
            if (blankItems == null)
                continue;

            for (XMLValue blankItem : blankItems.getCollectionValue()) {
                XMLValue containerId = blankItem.tryGetProperty("containerId");
                if (containerId == null)
                    continue;

                // Three cases follow: a null id writes a null container, the empty guid gets a
                // container built locally, and any other id is resolved through the item's
                // product.
                Guid id = containerId.getGuidValue();
                Container container = null;
                if (id != null) {
                    if (id.equals(Guid.EMPTY)) {
                        // For the empty guid no product lookup happens; a container with that id
                        // and zero numeric values is built here.
                        container = new Container(Guid.EMPTY, "1", "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
                    } else {
                        // An item is skipped and not counted as changed if its product node,
                        // product id, stored product or container can't be found; all but the
                        // first case are logged.
                        XMLValue productValue = blankItem.tryGetProperty("product");
                        if (productValue == null)
                            continue;

                        Guid productId = productValue.getGuidValue();
                        if (productId == null) {
                            LOG.error.format("Null product id in %s", entity);
                            continue;
                        }
                        Product product = entityManager.get(Product.class, productId);
                        if (product == null) {
                            LOG.error.format("No such product: %s when downgrading %s", productId, entity);
                            continue;
                        }
                        container = product.getContainerById(id);
                        if (container == null) {
                            LOG.error.format("Container %s not found in product %s when downgrading %s", id, product, entity);
                            continue;
                        }
                    }
                }

                // The item's container node is then filled either with a null guid or with the
                // container's full XML.
                XMLValue containerValue = blankItem.tryCreateProperty("container");
                if (container == null) {
                    containerValue.setGuidValue(null);
                } else {
                    // The eid attribute carries the id, and the children of the root of the
                    // container's own XML serialization become this node's content, so the element
                    // has the shape of an embedded Container.
                    Element element = containerValue.getElement();
                    element.addAttribute("eid", container.getId().toString());
                    String containerXml = XMLConverter.INSTANCE.getXml(Container.class, container);
                    Document document;
                    try {
                        document = DocumentHelper.parseText(containerXml);
                    } catch (DocumentException e) {
                        // A parse failure aborts the whole downgrade with an exception naming the
                        // container id and its XML.
                        throw RestoException.wrap(e).format("Could not parse container '%s' xml:\n%s", id.toString(), containerXml);
                    }
                    element.setContent(document.getRootElement().content());
                }

                // Reached for null, empty and resolved ids alike, so each of these counts as a
                // change.
                changed = true;
            }
        }
        return changed;
    }
}
