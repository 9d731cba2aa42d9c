/*
 * A value object that describes a currency: its ISO name, GUI and short names, minor-unit name and
 * ISO code, three display flags, denominations and a minimum denomination. It implements
 * CurrencyInfo with plain setters that assign fields directly. It always reports itself as main
 * and never as deleted. It defines value equality over its fields. CurrencyEntity implements the
 * same interface as a persisted entity.
 */
package resto.front.currency;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Updatable;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class Currency implements CurrencyInfo {

    /**
     * Название валюты с использованием кода ISO 4217
     */
    @Updatable
    private String isoName;
    /**
     * Короткое название для интерфейса
     */
    @Updatable
    private String shortNameForGui;
    /**
     * Сокращенное наименование валюты
     */
    @Updatable
    private String shortName;
    /**
     * Сокращенное наименование минорной части ед. валюты
     */
    @Updatable
    private String centName;

    @Updatable
    @DefaultBool(true)
    private boolean showFractionalPart = true;

    @Updatable
    @DefaultBool(true)
    private boolean showCurrency = true;

    @Updatable
    @DefaultBool(true)
    private boolean showCurrencyAfterSum = true;

    /**
     * Номиналы монет/банкнот
     */
    @Updatable
    @NotNull
    private List<Integer> denominations = Lists.newArrayList();

    /**
     * Минимальный номинал банкноты
     */
    @Updatable
    @DefaultNumber(0)
    private BigDecimal minimumDenomination = BigDecimal.ZERO;

    /**
     * Код валюты стандарта ISO 4217
     */
    @Updatable
    @DefaultString("")
    private String code;

    /**
     * Used without arguments, it leaves the names null and code null (not ""), the flags true, the
     * denominations empty and the minimum denomination zero.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Currency() {
    }

    public Currency(String isoName, String nameForGui, String shortName, String centName) {
        this(isoName, nameForGui, shortName, centName, "");
    }

    /**
     * nameForGui is stored as shortNameForGui. No argument is checked for null.
     */
    public Currency(String isoName, String nameForGui, String shortName, String centName, String code) {
        this.isoName = isoName;
        this.shortNameForGui = nameForGui;
        this.shortName = shortName;
        this.centName = centName;
        this.code = code;
    }

    @Override
    public String getIsoName() {
        return isoName;
    }

    @Override
    public void setIsoName(String isoName) {
        this.isoName = isoName;
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    @Override
    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    @Override
    public String getCentName() {
        return centName;
    }

    @Override
    public void setCentName(String centName) {
        this.centName = centName;
    }

    /**
     * CurrencyEntity returns false from this same method.
     */
    @Override
    public boolean isMain() {
        // считаем, что могут быть только основные валюты
        return true;
    }

    @Override
    public boolean isDeleted() {
        // удаляться не могут
        return false;
    }

    @Override
    public String getShortNameForGui() {
        return shortNameForGui;
    }

    @Override
    public void setShortNameForGui(String shortNameForGui) {
        this.shortNameForGui = shortNameForGui;
    }

    @Override
    public boolean isShowFractionalPart() {
        return showFractionalPart;
    }

    @Override
    public void setShowFractionalPart(boolean showFractionalPart) {
        this.showFractionalPart = showFractionalPart;
    }

    @Override
    public boolean isShowCurrency() {
        return showCurrency;
    }

    @Override
    public void setShowCurrency(boolean showCurrency) {
        this.showCurrency = showCurrency;
    }

    @Override
    public boolean isShowCurrencyAfterSum() {
        return showCurrencyAfterSum;
    }

    @Override
    public void setsShowCurrencyAfterSum(boolean showCurrencyAfterSum) {
        this.showCurrencyAfterSum = showCurrencyAfterSum;
    }

    @Override
    @NotNull
    public List<Integer> getDenominations() {
        // Returns the stored list itself, so changes made through it alter this currency and its
        // equality.
        return denominations;
    }

    @Override
    public void setDenominations(@NotNull List<Integer> denominations) {
        // Keeps the given list reference rather than a copy.
        this.denominations = denominations;
    }

    @Override
    public BigDecimal getMinimumDenomination() {
        return minimumDenomination;
    }

    @Override
    public void setMinimumDenomination(BigDecimal minimumDenomination) {
        this.minimumDenomination = minimumDenomination;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so neither a subclass instance nor a CurrencyEntity with
        // identical values ever equals a Currency.
        if (o == null || getClass() != o.getClass()) return false;

        Currency currency = (Currency) o;

        if (showCurrency != currency.showCurrency) return false;
        if (showCurrencyAfterSum != currency.showCurrencyAfterSum) return false;
        if (showFractionalPart != currency.showFractionalPart) return false;
        // Strings are compared null-safely, so two nulls count as equal.
        if (centName != null ? !centName.equals(currency.centName) : currency.centName != null) return false;
        if (code != null ? !code.equals(currency.code) : currency.code != null) return false;
        if (!denominations.equals(currency.denominations)) return false;
        // minimumDenomination is compared through DecimalUtils.areEqual and hashed through
        // DecimalUtils.hashCode, so these two must agree for the same value.
        if (!DecimalUtils.areEqual(minimumDenomination, currency.minimumDenomination)) return false;
        if (isoName != null ? !isoName.equals(currency.isoName) : currency.isoName != null) return false;
        if (shortName != null ? !shortName.equals(currency.shortName) : currency.shortName != null) return false;
        if (shortNameForGui != null ? !shortNameForGui.equals(currency.shortNameForGui) : currency.shortNameForGui != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Only the five strings and the minimum denomination are hashed. The flags and
        // denominations are left out, but equal objects still hash equally because equals checks a
        // superset of these fields. Example: two currencies that differ only in showCurrency hash
        // alike yet are not equal.
        int result = isoName != null ? isoName.hashCode() : 0;
        result = 31 * result + (shortNameForGui != null ? shortNameForGui.hashCode() : 0);
        result = 31 * result + (shortName != null ? shortName.hashCode() : 0);
        result = 31 * result + (centName != null ? centName.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + DecimalUtils.hashCode(minimumDenomination);
        return result;
    }

    @Override
    public String toString() {
        // The text form lists only the names and the code. The flags and denominations are
        // omitted.
        return MoreObjects.toStringHelper(this)
                .add("isoName", isoName)
                .add("shortNameForGui", shortNameForGui)
                .add("shortName", shortName)
                .add("centName", centName)
                .add("code", code)
                .toString();
    }
}
