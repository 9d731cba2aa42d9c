package resto.db.upgrade.script.v4_2;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import resto.db.upgrade.script.olap.FieldUpgradeData;

/**
 * Поля дат OLAP-отчётов, ставшие в 4.2 датами вместо строк.
 */
public final class OlapReportSettingDateFieldUpgrade {

    /** Переименованные поля дат. */
    public static final List<DateFieldUpgradeData> FIELDS_TO_CHANGE = Collections.emptyList();

    private OlapReportSettingDateFieldUpgrade() {
    }

    /** Поле даты и формат, в котором прежнее поле хранило дату строкой. */
    public static class DateFieldUpgradeData extends FieldUpgradeData {

        /**
         * SimpleDateFormat pattern in which the old field stored the date as a string.
         */
        private final String oldDateFormat;

        public DateFieldUpgradeData(String olapReportsName, String oldFieldName, String newFieldName, String oldDateFormat) {
            super(olapReportsName, oldFieldName, newFieldName);
            this.oldDateFormat = oldDateFormat;
        }

        /** Дата строкой прежнего поля. */
        public String dateToString(Date date) {
            // A new formatter per call, since SimpleDateFormat is not thread-safe. Formatting uses
            // the default time zone and locale; a null date throws.
            return new SimpleDateFormat(oldDateFormat).format(date);
        }
    }
}
