/*
 * Holds a product's cost figures as of one date: a sliding average cost, a last cost,
 * ingredient-wise sliding and last costs, an operating cost and an output comment. Only the
 * constructor sets the values; after that they are read through getters, and there are no setters.
 * toString renders the product and the cost values through a localized message template.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.EvaluableDecimalValue;

@DataClass
public class ProductCostAndOutput {

    private Date date;

    private Product product;

    private EvaluableDecimalValue  slidingAverageCost;

    /**
     * Unlike the other cost fields, the last cost is a plain BigDecimal and not an
     * EvaluableDecimalValue.
     */
    private BigDecimal lastCost;

    private EvaluableDecimalValue ingredientWiseSlidingCost;

    private EvaluableDecimalValue ingredientWiseLastCost;

    private EvaluableDecimalValue operatingCost;

    private String outputComment;

    /**
     * Protected, so outside the package only subclasses and reflective loaders can create an empty
     * instance; every field stays null.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductCostAndOutput() {
    }

    public ProductCostAndOutput(Product product, Date date, EvaluableDecimalValue slidingAverageCost, BigDecimal lastCost, 
        EvaluableDecimalValue ingredientWiseSlidingCost, EvaluableDecimalValue ingredientWiseLastCost, EvaluableDecimalValue operatingCost, String outputComment) {
        this.product = product;
        this.date = DateUtils.copyDate(date);
        this.slidingAverageCost = slidingAverageCost;
        this.lastCost  = lastCost;
        this.ingredientWiseSlidingCost = ingredientWiseSlidingCost;
        this.ingredientWiseLastCost = ingredientWiseLastCost;
        this.operatingCost = operatingCost;
        this.outputComment = outputComment;
    }

    public Product getProduct() {
        return product;
    }

    public Date getDate() {
        return date;
    }

    public EvaluableDecimalValue getIngredientWiseLastCost() {
        return ingredientWiseLastCost;
    }

    public EvaluableDecimalValue getIngredientWiseSlidingCost() {
        return ingredientWiseSlidingCost;
    }

    public BigDecimal getLastCost() {
        return lastCost;
    }

    public EvaluableDecimalValue getOperatingCost() {
        return operatingCost;
    }

    public EvaluableDecimalValue getSlidingAverageCost() {
        return slidingAverageCost;
    }

    @Override
    public String toString() {
        // Passes the product and the five cost values in field order, then the literal brace
        // strings as the last two arguments for the template to insert. The date and the output
        // comment are left out.
        return LocalizationUtil.getMessage(RestoServerResources.ProductCostAndOutput_toString,
                product,
                slidingAverageCost,
                lastCost,
                ingredientWiseSlidingCost,
                ingredientWiseLastCost,
                operatingCost, 
                "{", "}");
    }
}
