/*
 * Three chart version states: OK for the new version, INFO for an old one, WARN for an old one
 * whose write-off may be wrong.
 */
package resto.back.store;

import resto.db.DataClass;
import resto.localization.enums.LocalizableDescription;

@DataClass
public enum AssemblyChartVersionWarning implements LocalizableDescription {
    OK("Все хорошо. Новая версия технологической карты."),
    INFO("Старая версия технологической карты."),
    WARN("Внимание! Старая версия технологической карты. Возможно неверное списание.");

    AssemblyChartVersionWarning(String description){

    }
}
