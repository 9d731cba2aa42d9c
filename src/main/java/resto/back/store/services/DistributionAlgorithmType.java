/*
 * Persisted choice among three ways to distribute: by sum, by amount, or none chosen.
 */
package resto.back.store.services;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum DistributionAlgorithmType implements LocalizableName{
    DISTRIBUTION_BY_SUM("Распределение по сумме"),
    DISTRIBUTION_BY_AMOUNT("Распределение по количеству"),
    DISTRIBUTION_NOT_SPECIFIED("Не выбран");

    DistributionAlgorithmType(String name){
    }
}
