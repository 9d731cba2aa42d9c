/*
 * Persisted entity holding one flat list of group and product entries that together make up an
 * external catalogue tree, plus two queries over that list. Image ids are gathered from every
 * entry's images to satisfy the saved-image interface. The product query reads only product
 * entries and then expands the modifiers of those products.
 */
package resto.back.store.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.validator.NotNull;

import resto.back.images.WithSavedImage;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.ChoiceBinding;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ExternalHierarchy extends PersistedEntity implements WithSavedImage{

    public static final Guid EXTERNAL_HIERARCHY_ID = Guid.named("ExternalHierarchy");


    /**
     * Final and never reassigned, so every change happens in place on the list that getHierarchy
     * returns.
     */
    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private final List<ExternalHierarchyTreeEntity> hierarchy = Lists.newArrayList();

    @Override
    public Set<Guid> getImageIds() {
        // Flattens the images of every entry into one set of ids, so an image shared by two
        // entries appears once.
        return getHierarchy().stream()
                .flatMap(hierarchyTreeEntity -> hierarchyTreeEntity.getImages().stream())
                .map(image -> image.getImage().getImageId()).collect(Collectors.toSet());
    }


    @org.jetbrains.annotations.NotNull public List<ExternalHierarchyTreeEntity> getHierarchy() {
        return hierarchy;
    }

    /**
     * Collects the products of product entries, then adds their modifiers one level deep;
     * modifiers of modifiers are not expanded. Example: product A with single modifier M and a
     * group modifier G that has no child bindings and whose group holds X and Y yields {A, M, X,
     * Y}.
     */
    @org.jetbrains.annotations.NotNull public Set<Product> getAllProducts() {
        final Set<Product> products = Sets.newHashSet();
        for (final ExternalHierarchyTreeEntity entity : getHierarchy()) {
            if (entity instanceof ExternalHierarchyProduct)
                products.add(((ExternalHierarchyProduct)entity).getProduct());
        }
        // Modifiers go into a separate set because adding to products while looping over it would
        // throw a ConcurrentModificationException.
        Set<Product> modifiers = Sets.newHashSet();
        for (Product product : products) {
            for (ChoiceBinding choiceBinding : product.getModifiers()) {
                // A group binding with a null or empty child list contributes the group's whole
                // product list. One with child bindings contributes only the modifiers those
                // bindings name.
                if (choiceBinding.isSingleModifier()) {
                    modifiers.add((Product) choiceBinding.getModifier());
                } else if (choiceBinding.isGroupModifier() && (choiceBinding.getChildModifiers() == null || choiceBinding.getChildModifiers().isEmpty())) {
                    ProductGroup productGroup = (ProductGroup)choiceBinding.getModifier();
                    java.util.Collection<Product> childProducts = productGroup.getChildProducts();
                    modifiers.addAll(childProducts);
                }
                else if (choiceBinding.isGroupModifier() && choiceBinding.getChildModifiers() != null) {
                    for (ChoiceBinding child : choiceBinding.getChildModifiers()) {
                        modifiers.add((Product) child.getModifier());
                    }
                }
            }
        }
        // The set removes duplicates, so a product that is also another product's modifier is
        // returned once.
        products.addAll(modifiers);
        return products;
    }
}
