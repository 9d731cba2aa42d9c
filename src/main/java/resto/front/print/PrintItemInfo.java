/*
 * A cheque sale line prepared for printing. It adds a product reference, a deleted flag, an
 * initial amount and nested choice lines, each of them another PrintItemInfo. The product itself
 * is looked up by id when needed and is not stored.
 */
package resto.front.print;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.print.cheque.ChequeSale;

@DataClass
public class PrintItemInfo extends ChequeSale {
    @DefaultNull
    private Guid productId;

    @DefaultBool(false)
    private boolean deleted;

    private BigDecimal initialAmount;

    {
        // Starts at zero, so getInitialAmount never returns null unless a caller sets it to null.
        initialAmount = BigDecimal.ZERO;
    }

    @DefaultNull
    private Collection<PrintItemInfo> choices;

    {
        // Every new instance starts with its own empty list, even though the field is marked
        // @DefaultNull.
        choices = Lists.newArrayList();
    }


    /**
     * Gets the EntityManager from the service locator and loads the product by productId on every
     * call. Nothing is cached, so a changed productId takes effect at once.
     */
    public Product getProduct() {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        return entityManager.get(Product.class, productId);
    }

    public Guid getProductId() {
        return productId;
    }

    public void setProductId(Guid productId) {
        this.productId = productId;
    }

    public Collection<PrintItemInfo> getChoices() {
        // A null list, for example after setChoices(null), is replaced with a fresh empty list, so
        // callers can iterate or add without a null check.
        if (choices == null) {
            choices = Lists.newArrayList();
        }

        return choices;
    }

    public void setChoices(Collection<PrintItemInfo> choices) {
        // Stores the caller's collection itself. Later changes made through either reference are
        // seen by both.
        this.choices = choices;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public BigDecimal getInitialAmount() {
        return initialAmount;
    }
    
    public void setInitialAmount(BigDecimal pInitialAmount) {
        initialAmount = pInitialAmount;     
    }
}
