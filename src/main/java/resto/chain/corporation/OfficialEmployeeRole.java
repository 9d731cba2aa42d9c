/*
 * The four roles used as keys of a legal entity's official-employee map.
 */
package resto.chain.corporation;

import resto.db.DataClassEntityField;

/**
 * Роль служебного лица.
 */
@DataClassEntityField
public enum OfficialEmployeeRole {

    ACCOUNTANT,
    LEADER,
    TECHNOLOGIST,
    WORKS_MANAGER
}
