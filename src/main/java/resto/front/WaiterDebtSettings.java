/*
 * Holds waiter and courier debt settings: the pay-in, pay-out and courier-change pay-out types,
 * whether a service cheque prints on pay-out, which sums are allowed, and the courier debt
 * thresholds. Every field is @Updatable, and each default annotation matches its field's
 * initialiser.
 */
package resto.front;

import org.hibernate.validator.NotNull;

import resto.back.accounting.PayInOutType;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Updatable;
import resto.utils.math.Decimal;

@DataClassEntityField
public class WaiterDebtSettings {

    @Updatable
    private PayInOutType payInType = null;

    @Updatable
    private PayInOutType payOutType = null;

    @Updatable
    private PayInOutType payOutForCourierChangeType = null;

    /**
     * Defaults to true, so a service cheque prints on pay-out unless it is turned off.
     */
    @Updatable
    @DefaultBool(true)
    private boolean needPrintServiceChequeOnPayOut = true;

    @Updatable
    @DefaultBool(false)
    private boolean isExactSumAllowed = false;

    @Updatable
    @DefaultBool(true)
    private boolean isGreaterThanDebtSumAllowed = true;

    @Updatable
    @DefaultBool(false)
    private boolean isWaiterDebtAllowed = false;

    @Updatable
    @DefaultBool(false)
    private boolean isCourierDebtAllowed = false;

    @Updatable
    @DefaultBool(false)
    private boolean checkSumDebtForCourier = false;

    /**
     * Defaults to zero and is marked not null by both the Hibernate and JetBrains annotations.
     */
    @Updatable
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private Decimal warningThresholdOfDebtSumForCourier = Decimal.ZERO;

    /**
     * Kept separate from the warning threshold. Both thresholds start at zero.
     */
    @Updatable
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private Decimal blockingThresholdOfDebtSumForCourier = Decimal.ZERO;

    protected WaiterDebtSettings() {}
}
