/*
 * A persisted, cached currency record with the same fields as Currency, exposed through the
 * CurrencyInfo interface. Each setter wraps its assignment in updating() and update(), while
 * getters return the fields directly. isMain is always false. Entities sort by ISO name ignoring
 * case, then by id.
 */
package resto.front.currency;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CurrencyEntity extends PersistedEntity implements CurrencyInfo, Comparable<CurrencyEntity> {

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
     * Used without arguments, it leaves the names and code null, the flags true, the denominations
     * empty and the minimum denomination zero.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CurrencyEntity() {
    }

    /**
     * The id comes from the caller, and no value is checked for null.
     */
    public CurrencyEntity(Guid id, String isoName, String nameForGui, String shortName, String centName, String code) {
        super(id);
        this.isoName = isoName;
        this.shortNameForGui = nameForGui;
        this.shortName = shortName;
        this.centName = centName;
        this.code = code;
    }

    @Override
    public boolean isMain() {
        // Always false, unlike Currency, which always returns true.
        return false;
    }

    @Override
    public String getShortNameForGui() {
        return shortNameForGui;
    }

    @Override
    public void setShortNameForGui(String shortNameForGui) {
        // updating() is called before the assignment and update() after it. Every other setter
        // here keeps the same order.
        updating();
        this.shortNameForGui = shortNameForGui;
        update();
    }

    @Override
    public boolean isShowFractionalPart() {
        return showFractionalPart;
    }

    @Override
    public void setShowFractionalPart(boolean showFractionalPart) {
        updating();
        this.showFractionalPart = showFractionalPart;
        update();
    }

    @Override
    public boolean isShowCurrency() {
        return showCurrency;
    }

    @Override
    public void setShowCurrency(boolean showCurrency) {
        updating();
        this.showCurrency = showCurrency;
        update();
    }

    @Override
    public boolean isShowCurrencyAfterSum() {
        return showCurrencyAfterSum;
    }

    @Override
    public void setsShowCurrencyAfterSum(boolean showCurrencyAfterSum) {
        updating();
        this.showCurrencyAfterSum = showCurrencyAfterSum;
        update();
    }

    @Override
    @NotNull
    public List<Integer> getDenominations() {
        // Returns the stored list itself, not a copy.
        return denominations;
    }

    @Override
    public void setDenominations(@NotNull List<Integer> denominations) {
        updating();
        // Stores the given list reference, not a copy.
        this.denominations = denominations;
        update();
    }

    @Override
    public BigDecimal getMinimumDenomination() {
        return minimumDenomination;
    }

    @Override
    public void setMinimumDenomination(BigDecimal minimumDenomination) {
        updating();
        this.minimumDenomination = minimumDenomination;
        update();
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public void setCode(String code) {
        // Like the other setters, this one calls updating()/update().
        updating();
        this.code = code;
        update();
    }

    @Override
    public String getIsoName() {
        return isoName;
    }

    @Override
    public void setIsoName(String isoName) {
        updating();
        this.isoName = isoName;
        update();
    }

    @Override
    public String getShortName() {
        return shortName;
    }

    @Override
    public void setShortName(String shortName) {
        updating();
        this.shortName = shortName;
        update();
    }

    @Override
    public String getCentName() {
        return centName;
    }

    @Override
    public void setCentName(String centName) {
        updating();
        this.centName = centName;
        update();
    }

    @Override
    public int compareTo(CurrencyEntity o) {
        // A null argument gives -1, which places this entity before null.
        if (o == null) {
            return -1;
        }

        // Equal ids give 0 before any names are read, even if the names differ.
        if (Objects.equals(getId(), o.getId())) {
            return 0;
        }

        // Otherwise the ISO names decide, ignoring case, and equal names fall back to id order, so
        // two entities with different ids never compare as 0. Example: "usd" against "USD" with
        // different ids gives 0 from the names, and the id comparison then decides.
        int result = getIsoName().compareToIgnoreCase(o.getIsoName());
        if (result == 0) {
            result = getId().compareTo(o.getId());
        }
        return result;
    }

    @Override
    public String toStringOverride() {
        // Adds the names and the code to the base text. The flags and denominations are not shown.
        return String.format("%s {%s}", super.toStringOverride(), MoreObjects.toStringHelper(this)
                        .add("isoName", isoName)
                        .add("shortName", shortName)
                        .add("shortNameForGui", shortNameForGui)
                        .add("centName", centName)
                        .add("code", code)
                        .toString()
        );
    }
}
