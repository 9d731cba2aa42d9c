/*
 * Mutable settings for a quality certificate report, stored as an entity data class: a report
 * number kept both as an int and as a string, plus the sez and certificateOfQuality texts. By
 * default the number is 1, its string is "1" and both texts are empty.
 */
package resto.back.store;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class ReportOfQualitySettings {
    /**
     * The int and the string form of the report number are separate fields, and neither setter
     * updates the other.
     */
    private int certificateOfQualityReportNumber = 1;
    private String certificateOfQualityReportNumberStr = "1";
    private String sez = "";
    private String certificateOfQuality = "";

    /**
     * Keeps the field defaults: number 1, string "1" and empty texts.
     */
    public ReportOfQualitySettings() {
    }

    /**
     * Assigns all four values exactly as given, replacing every default, including with null
     * strings.
     */
    public ReportOfQualitySettings(int certificateOfQualityReportNumber,
                                   String certificateOfQualityReportNumberStr,
                                   String sez,
                                   String certificateOfQuality) {
        this.certificateOfQualityReportNumber = certificateOfQualityReportNumber;
        this.certificateOfQualityReportNumberStr = certificateOfQualityReportNumberStr;
        this.sez = sez;
        this.certificateOfQuality = certificateOfQuality;
    }

    public int getCertificateOfQualityReportNumber() {
        return certificateOfQualityReportNumber;
    }

    public void setCertificateOfQualityReportNumber(int certificateOfQualityReportNumber) {
        this.certificateOfQualityReportNumber = certificateOfQualityReportNumber;
    }

    public String getSez() {
        return sez;
    }

    public void setSez(String sez) {
        this.sez = sez;
    }

    public String getCertificateOfQuality() {
        return certificateOfQuality;
    }

    public void setCertificateOfQuality(String certificateOfQuality) {
        this.certificateOfQuality = certificateOfQuality;
    }

    public String getCertificateOfQualityReportNumberStr() {
        return certificateOfQualityReportNumberStr;
    }

    public void setCertificateOfQualityReportNumberStr(String certificateOfQualityReportNumberStr) {
        this.certificateOfQualityReportNumberStr = certificateOfQualityReportNumberStr;
    }
}
