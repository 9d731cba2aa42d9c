package resto.db.upgrade.script.v4_3;

import java.util.Collections;
import java.util.List;

import resto.db.upgrade.script.olap.FieldUpgradeData;

/**
 * Поля складов прихода и расхода OLAP-отчётов, переименованные в 4.3.
 */
public final class OlapReportSettingStoreInOutUpgrade {

    /** Переименованные поля. */
    public static final List<FieldUpgradeData> FIELDS_TO_CHANGE = Collections.emptyList();

    /**
     * Holder for the field list only; the list is immutable.
     */
    private OlapReportSettingStoreInOutUpgrade() {
    }
}
