/*
 * Carries one row of a cost price change: a product, a department, two dates, and the cost and
 * sale prices on each date. Cost prices are EvaluableDecimalValue, while sale prices are plain
 * BigDecimal. Dates passed to the constructor or the setters go through DateUtils.copyDate,
 * whereas every getter returns its stored field as it is.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.EvaluableDecimalValue;

@DataClass
public class CostPriceChangeItem {
    /**
     * Product, dates and department start null, and the price fields default to null, so an item
     * built with the no-argument constructor has no values.
     */
    private Product product = null;
    private Date dateOne = null, dateTwo = null;
    private EvaluableDecimalValue costPriceOnDateOne, costPriceOnDateTwo;
    private BigDecimal salePriceOnDateOne, salePriceOnDateTwo;
    private DepartmentEntity department = null;
 
    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Date getDateOne() {
        return dateOne;
    }

    /**
     * Routes through DateUtils.copyDate, the same as the constructor does, so both ways of setting
     * the date behave alike.
     */
    public void setDateOne(Date dateOne) {
        this.dateOne = DateUtils.copyDate(dateOne);
    }

    public Date getDateTwo() {
        return dateTwo;
    }

    public void setDateTwo(Date dateTwo) {
        this.dateTwo = DateUtils.copyDate(dateTwo);
    }

    public EvaluableDecimalValue getCostPriceOnDateOne() {
        return costPriceOnDateOne;
    }

    public void setCostPriceOnDateOne(EvaluableDecimalValue costPriceOnDateOne) {
        this.costPriceOnDateOne = costPriceOnDateOne;
    }

    public EvaluableDecimalValue getCostPriceOnDateTwo() {
        return costPriceOnDateTwo;
    }

    public void setCostPriceOnDateTwo(EvaluableDecimalValue costPriceOnDateTwo) {
        this.costPriceOnDateTwo = costPriceOnDateTwo;
    }

    public BigDecimal getSalePriceOnDateOne() {
        return salePriceOnDateOne;
    }

    public void setSalePriceOnDateOne(BigDecimal salePriceOnDateOne) {
        this.salePriceOnDateOne = salePriceOnDateOne;
    }

    public BigDecimal getSalePriceOnDateTwo() {
        return salePriceOnDateTwo;
    }

    public void setSalePriceOnDateTwo(BigDecimal salePriceOnDateTwo) {
        this.salePriceOnDateTwo = salePriceOnDateTwo;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }

    /**
     * Sets every field at once; the dates pass through DateUtils.copyDate and the rest are stored
     * as given.
     */
    public CostPriceChangeItem(Product product, Date dateOne, Date dateTwo, EvaluableDecimalValue costPriceOnDateOne,
                               EvaluableDecimalValue costPriceOnDateTwo, BigDecimal salePriceOnDateOne,
                               BigDecimal salePriceOnDateTwo, DepartmentEntity department) {
        this.product = product;
        this.dateOne = DateUtils.copyDate(dateOne);
        this.dateTwo = DateUtils.copyDate(dateTwo);
        this.costPriceOnDateOne = costPriceOnDateOne;
        this.costPriceOnDateTwo = costPriceOnDateTwo;
        this.salePriceOnDateOne = salePriceOnDateOne;
        this.salePriceOnDateTwo = salePriceOnDateTwo;
        this.department = department;
    }

    /**
     * Leaves all fields null, so callers fill the item through the setters.
     */
    @SuppressWarnings("UnusedDeclaration")
    public CostPriceChangeItem() {
    }
}
