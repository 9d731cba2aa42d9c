/*
 * Taxation regimes as a localizable enum with no fields; the constants differ only by name.
 */
package resto.front.print;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum TaxationSystem implements LocalizableName
{
    COMMON,
    SIMPLIFIED1,
    SIMPLIFIED2,
    SINGLETAXONIMPUTEDINCOME,
    SINGLEAGRICULTURALTAX,
    PATENT;
}
