/*
 * Base for a modifier binding: a product tree entity plus default and free-of-charge amounts, with
 * child bindings of the same kind that a subclass supplies. equals compares the two amounts, the
 * modifier and the child lists while ignoring their order. hashCode uses only the modifier and the
 * two amounts, so equal objects still hash alike. The setters assign fields directly.
 */
package resto.front;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductTreeEntity;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClass
public abstract class AbstractChoiceBinding<TChildModifier extends AbstractChoiceBinding> {
    @Updatable
    @DefaultNumber(0)
    private int defaultAmount = 0;

    /**
     * Holds null only after the no-argument constructor. equals, hashCode and toString all use it,
     * and equals and hashCode call methods on it, so it must be set before those are called.
     */
    @NotNull
    private ProductTreeEntity modifier = null;

    @Updatable
    @DefaultNumber(0)
    private int freeOfChargeAmount = 0;

    protected AbstractChoiceBinding(){}

    protected AbstractChoiceBinding(@NotNull ProductTreeEntity modifier) {
        this.modifier = modifier;
    }

    public int getDefaultAmount() {
        return defaultAmount;
    }

    public void setDefaultAmount(int defaultAmount) {
        this.defaultAmount = defaultAmount;
    }

    @NotNull
    public ProductTreeEntity getModifier() {
        return modifier;
    }

    public void setModifier(@NotNull ProductTreeEntity modifier) {
        this.modifier = modifier;
    }

    public abstract @Nullable List<TChildModifier> getChildModifiers();

    /**
     * Returns the int field boxed. The matching setter unboxes its argument, so passing null there
     * throws NullPointerException.
     */
    public Integer getFreeOfChargeAmount() {
        return freeOfChargeAmount;
    }

    public void setFreeOfChargeAmount(Integer freeOfChargeAmount) {
        this.freeOfChargeAmount = freeOfChargeAmount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractChoiceBinding that = (AbstractChoiceBinding) o;

        if (defaultAmount != that.defaultAmount) return false;
        if (freeOfChargeAmount != that.freeOfChargeAmount) return false;
        if (!modifier.equals(that.modifier)) return false;
        //compare child modifiers if not null
        List<TChildModifier> childModifiers = this.getChildModifiers();
        // A null child list and an empty one count as the same. If this side has no children, the
        // result is simply whether the other side also has none.
        if(childModifiers != null && !childModifiers.isEmpty()){
          //this not empty check that
          if(that.getChildModifiers() == null || that.getChildModifiers().isEmpty()){
              return false;
          }
        }else{
            //this is empty check that
            return that.getChildModifiers() == null || that.getChildModifiers().isEmpty();
        }

        //both not null, not empty, compare
        if(childModifiers.size() != that.getChildModifiers().size())
            return false;
        for(TChildModifier cb : childModifiers){
            if(!that.getChildModifiers().contains(cb))
                return false;
        }
        return true;

    }

    @Override
    public int hashCode() {
        // Standard multiply-by-31 mix of the fields that equals checks first. Child modifiers are
        // left out, so objects that are equal still produce equal hashes.
        int result = modifier.hashCode();
        result = 31 * result + defaultAmount;
        result = 31 * result + freeOfChargeAmount;
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s{modifier=%s}",getClass().getSimpleName(),modifier);
    }
}
