/*
 * Describes where the foodcost report looks for prices: a date range plus two flags that choose
 * invoices, price lists or both. The dates pass through DateUtils.copyDate on the way in, and the
 * getters return the stored objects.
 */
package resto.back.reports.foodcost;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class FoodcostPricesSource {

    @NotNull
    private final Date dateFrom;
    @NotNull
    private final Date dateTo;
    /**
     * Both flags may be false at once; nothing here requires at least one source.
     */
    private final boolean searchInInvoices;
    private final boolean searchInPriceLists;

    @ConstructorWithoutArgs
    protected FoodcostPricesSource() {
        this.dateFrom = null;
        this.dateTo = null;
        this.searchInInvoices = false;
        this.searchInPriceLists = false;
    }

    /**
     * No check that dateFrom comes before dateTo; the range is stored as given.
     */
    public FoodcostPricesSource(@NotNull Date dateFrom, @NotNull Date dateTo, boolean searchInInvoices, boolean searchInPriceLists) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
        this.searchInInvoices = searchInInvoices;
        this.searchInPriceLists = searchInPriceLists;
    }

    @NotNull
    public Date getDateFrom() {
        return dateFrom;
    }

    @NotNull
    public Date getDateTo() {
        return dateTo;
    }

    public boolean isSearchInInvoices() {
        return searchInInvoices;
    }

    public boolean isSearchInPriceLists() {
        return searchInPriceLists;
    }
}
