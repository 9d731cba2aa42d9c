/*
 * Holds the settings for calculating preliminarily cooked products: how many columns the product
 * grid has, which products are included, whether the cashier sees the remaining cooked counts, and
 * which account receives production. Each field has a plain getter and setter that reads or
 * replaces it directly, with no checks or copying.
 */
package resto.front.setup;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Updatable;

/**
 * Настройки для расчёта заготовок
 */
@DataClassEntityField
public class PreliminaryCookedProductsSettings {

    /**
     * Keeps the field initializers: 4 columns, an empty product list, false for the cashier flag
     * and no account.
     */
    public PreliminaryCookedProductsSettings() {}

    /**
     * Overwrites all four fields, so the initializer defaults apply only through the no-arg
     * constructor; the given list is stored as is, so later changes to the caller's list show up
     * here.
     */
    public PreliminaryCookedProductsSettings (int productsGridColumnsCount, List<Product> products, boolean showCookedProductsCountForCashier, Account accountTo) {
        this.productsGridColumnsCount = productsGridColumnsCount;
        this.products = products;
        this.showCookedProductsCountForCashier = showCookedProductsCountForCashier;
        this.accountTo = accountTo;
    }

    /**
     * Количество столбиков в таблице с заготовками
     */
    @Updatable
    @DefaultNumber(4)
    private int productsGridColumnsCount = 4;

    /**
     * Список продуктов для расчёта заготовок
     */
    @Updatable
    @NotNull
    private List<Product> products = new ArrayList<>();

    /**
     * Показывать ли кассиру остатки заготовленных блюд
     */
    @Updatable
    @DefaultBool(false)
    private boolean showCookedProductsCountForCashier;

    /**
     * Счёт-получатель для производства для расчёта заготовленных блюд
     */
    @Updatable
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Account accountTo;

    public int getProductsGridColumnsCount() {
        return productsGridColumnsCount;
    }

    public void setProductsGridColumnsCount(int productsGridColumnsCount) {
        this.productsGridColumnsCount = productsGridColumnsCount;
    }

    /**
     * Returns the stored list itself, so adding or removing products through it changes these
     * settings.
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * Replaces the list reference with the one passed in rather than copying its elements.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public boolean isShowCookedProductsCountForCashier() {
        return showCookedProductsCountForCashier;
    }

    public void setShowCookedProductsCountForCashier(boolean showCookedProductsCountForCashier) {
        this.showCookedProductsCountForCashier = showCookedProductsCountForCashier;
    }

    public Account getAccountTo() {
        return accountTo;
    }

    /**
     * Null is allowed and is also the value a new instance starts with.
     */
    public void setAccountTo(Account accountTo) {
        this.accountTo = accountTo;
    }
}
