/*
 * Holds the inputs for one pricing run and checks in validate that they fit together. The inputs
 * are the products, a date, a rounding rule, optional percentages and three mode flags. Callers
 * fill the object through its setters and then call validate. validate reports every conflicting
 * combination to the ValidationInfo rather than stopping at the first one. getDate and setDate
 * both pass the value through DateUtils.copyDateNotNull, and the DefaultNull and DefaultBool
 * annotations give the defaults for the optional fields.
 */
package resto.back.pricing;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.chain.menu.RoundRule;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.utils.DateUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClassEntityField
public class PricingParameters implements Validatable {

	/**
	 * products, date and roundRule are declared required, but validate does not check them, so
	 * callers must set all three before the object is used.
	 */
	@NotNull
	@org.jetbrains.annotations.NotNull
	private Collection<Product> products;

	@NotNull
	@org.jetbrains.annotations.NotNull
	private Date date;

	@NotNull
	@org.jetbrains.annotations.NotNull
	private RoundRule roundRule;

	@DefaultNull
	@Nullable
	private BigDecimal customMarkupPercent;

	@DefaultNull
	@Nullable
	private BigDecimal customNdsPercent;

	/**
	 * Если this.byPriceList == true, то это поле должно быть равно VatValueSource.PRODUCT.
	 */
	@DefaultNull
	@Nullable
	private VatValueSource ndsSource;

	@DefaultNull
	@Nullable
	private Map<Product, BigDecimal> ndsPercentsByDocument;

	@DefaultNull
	@Nullable
	private BigDecimal thresholdPercent;

	/**
	 * The three flags start as false, in line with their DefaultBool(false) annotations, so a new
	 * instance has every mode switched off.
	 */
	@DefaultBool(false)
	private boolean byLastShipment = false;

	@DefaultBool(false)
	private boolean includeNdsInMarkup = false;

	@DefaultBool(false)
	private boolean byPriceList = false;

	@Override
	public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
		// With includeNdsInMarkup set, neither customNdsPercent nor ndsPercentsByDocument may be
		// given, and one error covers the case where either or both are present.
		if (includeNdsInMarkup) {
			if (customNdsPercent != null || ndsPercentsByDocument != null) {
				info.error(String.format("customNdsPercent and ndsPercentsByDocument must be null if includeNdsInMarkup==true, but were [customNdsPercent=%2f,ndsPercentsByDocument=%s]",
						customNdsPercent, ndsPercentsByDocument));
			}
		} else {
			// Without includeNdsInMarkup, at most one NDS source may be set: customNdsPercent=18
			// together with a non-null map is an error, while either one alone or both null
			// passes.
			if (customNdsPercent != null && ndsPercentsByDocument != null) {
				info.error(String.format("one of customNdsPercent and ndsPercentsByDocument must be null if includeNdsInMarkup==false, but were [customNdsPercent=%2f,ndsPercentsByDocument=%s]",
						customNdsPercent, ndsPercentsByDocument));
			}
		}

		// A thresholdPercent conflicts with byLastShipment mode, so having both set is reported,
		// while a threshold alone is accepted.
		if (byLastShipment && thresholdPercent != null) {
			info.error(String.format("thresholdPercent should be null if byLastShipment==true, but was %2f", thresholdPercent));
		}

		// In price-list mode ndsSource must be exactly PRODUCT, so a null ndsSource fails this
		// check as well.
		if (byPriceList && ndsSource != VatValueSource.PRODUCT) {
			info.error(String.format("ndsSource should be PRODUCT if byPriceList==true, but was %s", ndsSource));
		}
	}

	@org.jetbrains.annotations.NotNull
	public Collection<Product> getProducts() {
        return products;
    }

	public void setProducts(@org.jetbrains.annotations.NotNull Collection<Product> products) {
		this.products = products;
	}

	@org.jetbrains.annotations.NotNull
	public Date getDate() {
        return DateUtils.copyDateNotNull(date);
    }

	public void setDate(@org.jetbrains.annotations.NotNull Date date) {
		this.date = DateUtils.copyDateNotNull(date);
	}

	@org.jetbrains.annotations.NotNull
	public RoundRule getRoundRule() {
        return roundRule;
    }

	public void setRoundRule(@org.jetbrains.annotations.NotNull RoundRule roundRule) {
		this.roundRule = roundRule;
	}

	@Nullable
	public BigDecimal getCustomMarkupPercent() {
		return customMarkupPercent;
	}

	public void setCustomMarkupPercent(@Nullable BigDecimal customMarkupPercent) {
		this.customMarkupPercent = customMarkupPercent;
	}

	@Nullable
	public BigDecimal getCustomNdsPercent() {
		return customNdsPercent;
	}

	public void setCustomNdsPercent(@Nullable BigDecimal customNdsPercent) {
		this.customNdsPercent = customNdsPercent;
	}

	@Nullable
	public Map<Product, BigDecimal> getNdsPercentsByDocument() {
		return ndsPercentsByDocument;
	}

	public void setNdsPercentsByDocument(@Nullable Map<Product, BigDecimal> ndsPercentsByDocument) {
		this.ndsPercentsByDocument = ndsPercentsByDocument;
	}

	@Nullable
	public BigDecimal getThresholdPercent() {
		return thresholdPercent;
	}

	public void setThresholdPercent(@Nullable BigDecimal thresholdPercent) {
		this.thresholdPercent = thresholdPercent;
	}

	public boolean isByLastShipment() {
		return byLastShipment;
	}

	public void setByLastShipment(boolean byLastShipment) {
		this.byLastShipment = byLastShipment;
	}

	public boolean isIncludeNdsInMarkup() {
		return includeNdsInMarkup;
	}

	public void setIncludeNdsInMarkup(boolean includeNdsInMarkup) {
		this.includeNdsInMarkup = includeNdsInMarkup;
	}

	@Nullable
	public VatValueSource getNdsSource() {
		return ndsSource;
	}

	public void setNdsSource(@Nullable VatValueSource ndsSource) {
		this.ndsSource = ndsSource;
	}

	/**
	 * Если true, то данные берутся из прайс-листов
	 */
	public boolean isByPriceList() {
		// When this returns true, validate requires ndsSource to be VatValueSource.PRODUCT.
		return byPriceList;
	}

}
