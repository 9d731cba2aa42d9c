/*
 * The common contract for currency data, implemented by Currency and by CurrencyEntity. It pairs a
 * getter and a setter for each field and adds the read-only isMain and isDeleted.
 */
package resto.front.currency;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public interface CurrencyInfo {

    boolean isMain();

    boolean isDeleted();

    String getIsoName();

    void setIsoName(String isoName);

    String getShortName();

    void setShortName(String shortName);

    String getCentName();

    void setCentName(String centName);

    String getShortNameForGui();

    void setShortNameForGui(String shortNameForGui);

    boolean isShowFractionalPart();

    void setShowFractionalPart(boolean showFractionalPart);

    boolean isShowCurrency();

    void setShowCurrency(boolean showCurrency);

    boolean isShowCurrencyAfterSum();

    void setsShowCurrencyAfterSum(boolean showCurrencyAfterSum);

    /**
     * The denomination list is marked non-null on both the getter and the setter.
     */
    @NotNull
    List<Integer> getDenominations();

    void setDenominations(@NotNull List<Integer> denominations);

    BigDecimal getMinimumDenomination();

    void setMinimumDenomination(BigDecimal minimumDenomination);

    String getCode();

    void setCode(String code);
}
