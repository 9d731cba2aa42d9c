/*
 * Three guest-handling options, combining guest registration with whether campaigns are applied.
 */
package resto.config;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum IikoNetAutomationOption implements LocalizableName {
    REGISTER_GUEST_APPLY_CAMPAIGNS,
    REGISTER_GUEST_NO_CAMPAIGNS,
    NO_REGISTER_NO_CAMPAIGNS
}
