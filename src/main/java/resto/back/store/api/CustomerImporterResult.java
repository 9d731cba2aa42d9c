package resto.back.store.api;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Result of one customer exchange. A successful run fills the counts and maps, while a failed run
 * only carries an error message.
 */
@DataClass
public class CustomerImporterResult {

    private int totalCustomersCount;
    private int exchangedCustomersCount;

    /**
     * Карта неэкспортированных клиентов {id клиента -> причина ошибки экспорта}
     */
    @NotNull
    private Map<String, Collection<String>> notExchangedCustomers;

    /**
     * Номера телефонов в карте iiko не подходящие под формат
     */
    @NotNull
    private Collection<String> invalidPhonesInIikoCard;

    /**
     * Даты рожденя в карте iiko не подходящие под формат
     */
    @NotNull
    private Collection<String> invalidBirthdaysInIikoCard;

    /**
     * Количество клиентов в ресто которых из-за наличии заполненной в них карты iiko
     * не попали в задание на экспорт
     */
    private int filteredOutByIikoCardCustomersQuantity;

    /**
     * В случае ошибки в процессе экспорта содержит текст ошибки.
     */
    @Nullable
    private String errorMessage;

    /**
     * No-arg constructor that leaves notExchangedCustomers null even though the field is marked
     * NotNull, so callers should not rely on that map being present.
     */
    protected CustomerImporterResult() {
        this.totalCustomersCount = 0;
        this.exchangedCustomersCount = 0;
        this.notExchangedCustomers = null;
        this.invalidBirthdaysInIikoCard = Lists.newArrayList();
        this.invalidPhonesInIikoCard = Lists.newArrayList();
        this.filteredOutByIikoCardCustomersQuantity = 0;
    }

    /**
     * Success result. Both invalid-value collections start empty, and the filtered-out count
     * starts at 0.
     */
    public CustomerImporterResult(int totalCustomersCount,
                                  int exchangedCustomersCount,
                                  @NotNull Map<String, Collection<String>> notExchangedCustomers)
    {
        this.totalCustomersCount = totalCustomersCount;
        this.exchangedCustomersCount = exchangedCustomersCount;
        this.notExchangedCustomers = notExchangedCustomers;

        this.invalidBirthdaysInIikoCard = Lists.newArrayList();
        this.invalidPhonesInIikoCard = Lists.newArrayList();
    }

    /**
     * Error result. Every collection field stays null here, so the NotNull getters return null on
     * this path, and the counts stay 0.
     */
    public CustomerImporterResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getExchangedCustomersCount() {
        return exchangedCustomersCount;
    }

    public int getTotalCustomersCount() {
        return totalCustomersCount;
    }

    /**
     * Возвращает коллекцию (id клиента, текст ошибки) неэкспортированных клиентов
     */
    @NotNull
    public Map<String, Collection<String>> getNotExchangedCustomers() {
        // Returns the stored map itself, so changes a caller makes are visible in this result.
        return notExchangedCustomers;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @NotNull
    public Collection<String> getInvalidBirthdaysInIikoCard() {
        return invalidBirthdaysInIikoCard;
    }

    @NotNull
    public Collection<String> getInvalidPhonesInIikoCard() {
        return invalidPhonesInIikoCard;
    }

    public int getFilteredOutByIikoCardCustomersQuantity() {
        return filteredOutByIikoCardCustomersQuantity;
    }

    public void setFilteredOutByIikoCardCustomersQuantity(int filteredOutByIikoCardCustomersQuantity) {
        this.filteredOutByIikoCardCustomersQuantity = filteredOutByIikoCardCustomersQuantity;
    }
}
