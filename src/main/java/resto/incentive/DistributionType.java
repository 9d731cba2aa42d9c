package resto.incentive;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Only matters when the same participant occurs more than once. For example, a 300 bonus over
 * three duplicate entries pays 300 each under EVERYONE and 100 each under UNIFORM.
 */
@DataClassEntityField
public enum DistributionType implements LocalizableName {

    /**
     * Начислять каждому участнику начисления к вознаграждению полную сумму бонуса, даже если есть дублирование.
     */
    EVERYONE("начислять каждому"),
    /**
     * В случае наличия <bean>CalculationsParticipant</bean> нескольких раз одинаковых, распределить сумму вознаграждения на всех.
     */
    UNIFORM("распределять между участниками");

    DistributionType(String name) {}

}
