/*
 * Immutable snapshot of one price-list item: ids, validity dates, base price and inclusion flag,
 * per-category prices and inclusion flags keyed by Guid, tax category and a flyer flag. It is
 * built either from raw values or from a PriceListItem entity, whose dates are converted and whose
 * category map keys are turned into Guids. The main constructor copies both category maps into its
 * own HashMaps, and the getters return read-only views of them.
 */
package resto.chain.menu.dto;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.CachedSwitchable;
import resto.back.store.TaxCategory;
import resto.chain.menu.PriceListItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterGenerics;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.utils.DateUtils;
import resto.utils.Functions;

@DataClass
@ConverterGenerics
public class PriceListItemDto {
    /**
     * Carries both the Hibernate validator and the JetBrains NotNull, so it is checked at
     * validation as well as by static analysis.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid id;

    @org.jetbrains.annotations.NotNull
    private final Guid documentId;

    @DefaultNull
    @Nullable
    private final LocalDate dateFrom;

    @DefaultNull
    @Nullable
    private final LocalDate dateTo;

    /**
     * Has no nullness annotation, and the no-arg constructor leaves it null.
     */
    private final BigDecimal price;

    private final boolean included;

    /**
     * Keyed by category Guid, not by category entity.
     */
    @org.jetbrains.annotations.NotNull
    private final Map<Guid, BigDecimal> pricesForCategories;

    @org.jetbrains.annotations.NotNull
    private final Map<Guid, Boolean> includedForCategories;

    @org.jetbrains.annotations.NotNull
    private final CachedSwitchable<TaxCategory> taxCategory;

    @DefaultBool(false)
    private final boolean isFlyerProgram;

    /**
     * Leaves ids, dates and price null despite their NotNull annotations. The maps start empty and
     * both flags false.
     */
    @ConstructorWithoutArgs
    protected PriceListItemDto() {
        pricesForCategories = Maps.newHashMap();
        includedForCategories = Maps.newHashMap();
        id = null;
        documentId = null;
        dateFrom = null;
        dateTo = null;
        price = null;
        // Uses a disabled switchable rather than null, so getTaxCategory's NotNull still holds.
        taxCategory = CachedSwitchable.<TaxCategory>disabled(null);
        included = false;
        isFlyerProgram = false;
    }

    public PriceListItemDto(@org.jetbrains.annotations.NotNull Guid id,
                            @org.jetbrains.annotations.NotNull Guid documentId,
                            @Nullable LocalDate dateFrom,
                            @Nullable LocalDate dateTo,
                            BigDecimal price,
                            boolean included,
                            @org.jetbrains.annotations.NotNull Map<Guid, BigDecimal> pricesForCategories,
                            @org.jetbrains.annotations.NotNull Map<Guid, Boolean> includedForCategories,
                            CachedSwitchable<TaxCategory> taxCategory,
                            boolean isFlyerProgram) {
        // Fresh maps plus putAll copy the caller's entries, so later changes to the argument maps
        // do not reach this object. A null map argument fails in putAll with a
        // NullPointerException.
        this.pricesForCategories = Maps.newHashMap();
        this.includedForCategories = Maps.newHashMap();
        this.id = id;
        this.documentId = documentId;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.price = price;
        this.included = included;
        this.pricesForCategories.putAll(pricesForCategories);
        this.includedForCategories.putAll(includedForCategories);
        // Stored as passed, although this parameter lacks the NotNull that getTaxCategory
        // declares.
        this.taxCategory = taxCategory;
        this.isFlyerProgram = isFlyerProgram;
    }

    /**
     * Converts the entity's dates with DateUtils.toLocalDate and re-keys its category maps with
     * Entity.FUNCTION_ID, producing the Guid-keyed maps the main constructor copies.
     */
    public PriceListItemDto(PriceListItem item) {
        this(item.getId(),
            item.getDocumentId(),
            DateUtils.toLocalDate(item.getDateFrom()),
            DateUtils.toLocalDate(item.getDateTo()),
            item.getPrice(),
            item.isIncluded(),
            Functions.transformKeys(item.getPricesForCategories(), Entity.FUNCTION_ID),
            Functions.transformKeys(item.getIncludeForCategories(), Entity.FUNCTION_ID),
            item.getTaxCategory(),
            item.isFlyerProgram()
        );
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDocumentId() {
        return documentId;
    }

    @Nullable
    public LocalDate getDateFrom() {
        return dateFrom;
    }

    @Nullable
    public LocalDate getDateTo() {
        return dateTo;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public boolean isIncluded() {
        return included;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Guid, BigDecimal> getPricesForCategories() {
        // A read-only view of the internal map: writes throw UnsupportedOperationException, and
        // the view cannot change because the map is never modified after construction.
        return Collections.unmodifiableMap(pricesForCategories);
    }

    @org.jetbrains.annotations.NotNull
    public Map<Guid, Boolean> getIncludedForCategories() {
        return Collections.unmodifiableMap(includedForCategories);
    }

    @org.jetbrains.annotations.NotNull
    public CachedSwitchable<TaxCategory> getTaxCategory() {
        return taxCategory;
    }

    public boolean isFlyerProgram() {
        return isFlyerProgram;
    }
}
