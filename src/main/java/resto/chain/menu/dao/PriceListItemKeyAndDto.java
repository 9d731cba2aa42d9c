/*
 * Adapts a price list key and its DTO into a read-only KeyedTimeTableItem. Dates come from the
 * DTO, and the date limit is always DateUtils.MAX_DATE. Every setter throws
 * NotImplementedException after checking its argument, created and modified info are always null,
 * and validate only rejects a null argument.
 */
package resto.chain.menu.dao;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.timetable.KeyedTimeTableItem;
import resto.caller.OperationInfo;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dto.PriceListItemDto;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.validate.ValidationInfo;

/**
 * Implements the raw KeyedTimeTableItem type, which is why getKey returns Object.
 */
class PriceListItemKeyAndDto implements KeyedTimeTableItem {
    @NotNull
    protected final PriceListItemKey key;
    @NotNull
    protected final PriceListItemDto dto;

    public PriceListItemKeyAndDto(@NotNull PriceListItemKey key, @NotNull PriceListItemDto dto) {
        this.key = key;
        this.dto = dto;
    }

    @NotNull
    public PriceListItemKey getPriceListItemKey() {
        //noinspection ConstantConditions
        if (key == null) throw new IllegalStateException();
        return key;
    }

    /**
     * A DTO without a date-from makes requireNonNull throw NullPointerException before
     * DateUtils.toDate converts the value.
     */
    @Override
    public Date getDateFrom() {
        //FIXME null dates
        return DateUtils.toDate(Objects.requireNonNull(dto.getDateFrom()));
    }

    /**
     * A null argument gives IllegalArgumentException; any other value gives
     * NotImplementedException.
     */
    @Override
    public void setDateFrom(@NotNull Date dateFrom) {
        //noinspection ConstantConditions
        if (dateFrom == null) throw new IllegalArgumentException();
        throw new NotImplementedException("PriceListItemKeyAndDto.dateFrom()");
    }

    /**
     * Like getDateFrom, a missing DTO date-to throws NullPointerException.
     */
    @Override
    public Date getDateTo() {
        //FIXME null dates
        return DateUtils.toDate(Objects.requireNonNull(dto.getDateTo()));
    }

    @Override
    public void setDateTo(@NotNull Date dateTo) {
        //noinspection ConstantConditions
        if (dateTo == null) throw new IllegalArgumentException();
        throw new NotImplementedException("PriceListItemKeyAndDto.setDateTo()");
    }

    @Override
    public void extendDateTo(@NotNull Date newDateTo) {
        //noinspection ConstantConditions
        if (newDateTo == null) throw new IllegalArgumentException();
        throw new NotImplementedException("PriceListItemKeyAndDto.extendDateTo()");
    }

    /**
     * Ignores the DTO and returns the global maximum date.
     */
    @Override
    @NotNull
    public Date getDateToLimit() {
        //noinspection ConstantConditions
        if(DateUtils.MAX_DATE == null) throw new IllegalStateException();
        return DateUtils.MAX_DATE;
    }

    /**
     * Built from both getters, so it throws if either DTO date is missing.
     */
    @Override
    public DateInterval getDateInterval() {
        return new DateInterval(getDateFrom(), getDateTo());
    }

    /**
     * Adds nothing to info; it only rejects a null argument.
     */
    @Override
    public void validate(@NotNull ValidationInfo info) {
        //noinspection ConstantConditions
        if (info == null) throw new IllegalArgumentException();
    }

    @Nullable
    @Override
    public OperationInfo getCreatedInfo() {
        return null;
    }

    @Nullable
    @Override
    public OperationInfo getModifiedInfo() {
        return null;
    }

    @Override
    public void setCreatedInfo(OperationInfo info) {
        throw new NotImplementedException("PriceListItemKeyAndDto.setCreatedInfo()");

    }

    @Override
    public void setModifiedInfo(OperationInfo info) {
        throw new NotImplementedException("PriceListItemKeyAndDto.setModifiedInfo()");
    }

    /**
     * Returns the same object as getPriceListItemKey, typed as Object because the interface is
     * used raw.
     */
    @NotNull
    @Override
    public Object getKey() {
        //noinspection ConstantConditions
        if (getPriceListItemKey() == null) throw new IllegalStateException();
        return getPriceListItemKey();
    }

}
