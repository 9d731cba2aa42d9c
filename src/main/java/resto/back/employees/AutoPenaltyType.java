/*
 * Penalty or bonus type whose amount can depend on a base value. The configured sum is combined
 * with the base through a CalcStrategy, and the result is rounded with the money rounding rule.
 */
package resto.back.employees;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.Role;
import resto.localization.LocalizedMessages;
import resto.utils.DecimalUtils;
import resto.utils.math.CalcStrategy;

@DataClass
public abstract class AutoPenaltyType extends PenaltyOrBonusType
{
	@Updatable @DefaultNull
	private CalcStrategy calcType = CalcStrategy.ABSOLUTE;

	protected AutoPenaltyType()
	{

	}
	
	protected AutoPenaltyType( final Guid id, final boolean penalty, final String name, final String notation, final BigDecimal sum, @Nullable final Role role, final boolean systemType )
	{
		super( id, penalty, name, notation, sum, role, systemType );
	}

	protected AutoPenaltyType( Guid id, LocalizedMessages resourceId, boolean penalty,
							   LocalizedMessages notation, BigDecimal sum,
							   @Nullable Role role, boolean systemType )
	{
		super( id, resourceId, penalty, notation, sum, role, systemType );
	}
	
	public void setCalcType( final CalcStrategy calcStrategy )
	{
		this.calcType = calcStrategy;
	}
	
	public BigDecimal calculcateSumFor( final BigDecimal base )
	{
		// With no strategy, the configured sum is returned as is, without money rounding.
		if ( calcType == null)
			return getSum();
		
		return DecimalUtils.MATH_MONEY_STRATEGY.round( calcType.calc( base, getSum() ) );
	}
}
