/*
 * Keeps one exchange rate of a currency against the main currency for a date span, as a timetable
 * item keyed by that currency. The base class supplies the id and dates. getKey hands back the
 * currency, so the timetable groups rates per currency. validate reports a rate of zero or below
 * to the given ValidationInfo. Both setters wrap the field write in the inherited updating() and
 * update() calls.
 */
package resto.front.currency;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.db.ConstructorWithoutArgs;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
* Объект "Курс валюты". Описывает курс валюты относительно основной валюты
* на интервале дат.
*/
@Entity
@AccessType("field")
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@DependsOn(CurrencyEntity.class)
public class CurrencyRate extends AbstractKeyedTimeTableItem<CurrencyEntity> implements Validatable {

    /**
     * Refers to the currency field by its name, so this string must stay in step with the field
     * below.
     */
    public static final Property<CurrencyEntity> CURRENCY = new Property<>("currency");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CurrencyEntity currency;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal rate;

    /**
     * Leaves both fields null; Hibernate entities need a no-argument constructor, and with field
     * access the fields are filled when the row is loaded.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CurrencyRate() {
        currency = null;
        rate = null;
    }

    public CurrencyRate(@org.jetbrains.annotations.NotNull Guid id, Date from,
                        @org.jetbrains.annotations.NotNull CurrencyEntity currency,
                        @org.jetbrains.annotations.NotNull BigDecimal rate) {
        super(id, from);
        this.currency = currency;
        this.rate = rate;
    }

    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public CurrencyEntity getCurrency() {
        return currency;
    }

    public void setCurrency(@org.jetbrains.annotations.NotNull CurrencyEntity currency) {
        // The write sits between updating() and update(), and any further field writes here should
        // keep that pairing.
        updating();
        this.currency = currency;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(@org.jetbrains.annotations.NotNull BigDecimal rate) {
        updating();
        this.rate = rate;
        update();
    }

    @Override
    public CurrencyEntity getKey() {
        return currency;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // compareTo ignores scale, so 0.00 fails just like 0, while 0.5 passes; the problem is
        // added to info rather than thrown, so other checks can still run.
        if (rate.compareTo(BigDecimal.ZERO) <= 0) {
            info.error(String.format("Incorrect rate %s of currency '%s'. Currency rates must be positive.", rate, currency));
        }
    }

    @Override
    protected String toStringOverride() {
        // The base class text comes first, and the currency and rate are appended to it.
        return super.toStringOverride().concat(MoreObjects
                .toStringHelper(this)
                .add("currency", currency)
                .add("rate", rate)
                .toString()
        );
    }
}
