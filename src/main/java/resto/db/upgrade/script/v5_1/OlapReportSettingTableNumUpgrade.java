package resto.db.upgrade.script.v5_1;

import java.util.Collections;
import java.util.List;

import resto.db.upgrade.script.olap.FieldUpgradeData;

/**
 * Поля номера стола OLAP-отчётов, ставшие в 5.1 числовыми.
 */
public final class OlapReportSettingTableNumUpgrade {

    /** Переименованные поля. */
    public static final List<FieldUpgradeData> FIELDS_TO_CHANGE = Collections.emptyList();

    /**
     * Holder for the field list only; the list is immutable.
     */
    private OlapReportSettingTableNumUpgrade() {
    }
}
