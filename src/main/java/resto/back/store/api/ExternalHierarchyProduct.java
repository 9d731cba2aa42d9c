/*
 * Hierarchy entry that points at one catalogue product; the hierarchy's product query collects
 * these and expands their modifiers.
 */
package resto.back.store.api;

import org.hibernate.validator.NotNull;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.db.DefaultBool;

@DataClass
public class ExternalHierarchyProduct extends ExternalHierarchyTreeEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;

    /**
     * Defaults to false when no value is stored.
     */
    @DefaultBool(false)
    private boolean needUpdateByNomenclature;


    @org.jetbrains.annotations.NotNull public Product getProduct() {
        return product;
    }


    public boolean isNeedUpdateByNomenclature() {
        return needUpdateByNomenclature;
    }
}
