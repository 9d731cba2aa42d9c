package resto.back.reports.olap;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 * Типы OLAP-отчётов.
 */
@DataClassEntityField
public enum OlapReports {
    SALES("SALES"),
    TRANSACTIONS("TRANSACTIONS"),
    DELIVERIES("DELIVERIES"),
    STOCK("STOCK");

    /** Идентификатор отчёта, хранимый в настройках отчёта. */
    private final String reportId;

    OlapReports(String reportId) {
        this.reportId = reportId;
    }

    public String getReportId() {
        return reportId;
    }

    /**
     * @return тип отчёта по его идентификатору, null — если такого нет
     */
    @Nullable
    public static OlapReports getReportTypeByReportId(@Nullable String reportId) {
        for (OlapReports report : values()) {
            // The lookup compares the constant's id with the argument, so a null or unknown id
            // returns null and never throws.
            if (report.reportId.equals(reportId)) {
                return report;
            }
        }
        return null;
    }
}
