/*
 * Carries license and state data for a client as nullable hashes and XML strings plus an expiry
 * date, through plain getters and setters. Its one static helper parses license XML into a
 * License, hides fields through the license's own masking and serializes the result back.
 */
package resto.licensing;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.XMLConverter;

/**
 * Лицензия и состояние ограничений для клиента: хэши всегда, данные — только если хэш клиента устарел.
 */
@DataClass
public class LicenseInfoResult {

    @Nullable
    private Integer licenseHash;

    @Nullable
    private String licenseData;

    @Nullable
    private Integer stateHash;

    @Nullable
    private String stateData;

    private Date validTill;

    /**
     * Убирает из XML лицензии скрытые поля (см. {@link License#maskFields()}).
     */
    @Nullable
    public static String maskFieldsLicenseXml(@Nullable String licenseXml) {
        // Null input gives null without parsing.
        if (licenseXml == null) {
            return null;
        }
        // The masked XML is a fresh serialization of the parsed object, not an edit of the input
        // string, so its layout comes from the converter.
        final License license = (License) XMLConverter.INSTANCE.fromXmlString(License.class, licenseXml);
        license.maskFields();
        return XMLConverter.INSTANCE.getXml(license);
    }

    @Nullable
    public Integer getLicenseHash() {
        return licenseHash;
    }

    public void setLicenseHash(@Nullable Integer licenseHash) {
        this.licenseHash = licenseHash;
    }

    @Nullable
    public String getLicenseData() {
        return licenseData;
    }

    public void setLicenseData(@Nullable String licenseData) {
        this.licenseData = licenseData;
    }

    @Nullable
    public Integer getStateHash() {
        return stateHash;
    }

    public void setStateHash(@Nullable Integer stateHash) {
        this.stateHash = stateHash;
    }

    @Nullable
    public String getStateData() {
        return stateData;
    }

    public void setStateData(@Nullable String stateData) {
        this.stateData = stateData;
    }

    public Date getValidTill() {
        return validTill;
    }

    public void setValidTill(Date validTill) {
        this.validTill = validTill;
    }
}
