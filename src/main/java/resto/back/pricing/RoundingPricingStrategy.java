/*
 * Wraps another PricingStrategy and passes its result through a RoundRule, so rounding always
 * happens after the inner strategy has computed the price; wrappers can be stacked, since this
 * class is itself a PricingStrategy.
 */
package resto.back.pricing;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.chain.menu.RoundRule;
import resto.db.DataClass;

/**
 * Делегат PricingStrategy с округлением стоимости.
 */
@DataClass
public class RoundingPricingStrategy implements PricingStrategy {

	@NotNull
	@org.jetbrains.annotations.NotNull
	private final PricingStrategy baseStrategy;

	@NotNull
	@org.jetbrains.annotations.NotNull
	private final RoundRule roundRule;

	/**
	 * Leaves both fields null, so calling calculatePrice on an instance built this way throws
	 * NullPointerException.
	 */
	protected RoundingPricingStrategy() {
		baseStrategy = null;
		roundRule = null;
	}
	
	public RoundingPricingStrategy(@org.jetbrains.annotations.NotNull PricingStrategy baseStrategy, @org.jetbrains.annotations.NotNull RoundRule roundRule) {
		this.baseStrategy = baseStrategy;
		this.roundRule = roundRule;
	}

	@org.jetbrains.annotations.NotNull
	@Override
	public BigDecimal calculatePrice(@org.jetbrains.annotations.NotNull BigDecimal basePrice) {
		// The inner strategy receives the unrounded base price; only its output is rounded.
		return roundRule.round(baseStrategy.calculatePrice(basePrice));
	}

	@org.jetbrains.annotations.NotNull
	public PricingStrategy getBaseStrategy() {
		return baseStrategy;
	}

	@org.jetbrains.annotations.NotNull
	public RoundRule getRoundRule() {
		return roundRule;
	}
}
