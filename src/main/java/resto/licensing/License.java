/*
 * Holds one license: header fields such as ids, names, dates and a serial number, plus
 * restrictions grouped by module id and then restriction id, with module names, signature strings
 * and certificate strings kept beside them. Callers read restrictions through getRestriction and
 * the threshold helpers, and isTariffEnabled and isRegionalFeatureEnabled read an EDITION
 * threshold as a bitmask. formatDataForSigning turns the header fields and every restriction
 * threshold into one canonical comma-joined string. equals and hashCode cover the same header
 * fields and the restriction map, but not module names, signatures, certificates or the
 * certificate expiration date.
 */
package resto.licensing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.apache.commons.collections.CollectionUtils;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.Base64Encoder;
import resto.utils.DateUtils;

@DataClass(convert = false)
public final class License {
    // Когда изменяешь схему, увеличь счетчик, и добавь поле, задающее значение по умолчанию!
    private static final int CURRENT_VERSION = 9;

    public static int getCurrentVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Strings made only of these characters go into the signing string as they are; any other
     * string, such as one with a space or a dot, is written as Base64 in braces.
     */
    @RegExp
    static final String SAFE_CHARS_FOR_SIGNING_PATTERN = "[-_0-9A-Za-z]*";

    private int version;

    // идентификатор
    private Guid id;

    // идентификатор лицензируемого устройства или null
    private String hwId;

    // текстовое наименование
    private String name;

    // имя организации
    private String companyName;

    // идентификатор организации
    private Guid organizationId;

    private Integer crmOrganizationId;

    // текст с какими-нибудь данными
    private String description;

    // время генерации
    private Date generated;

    // время истечения срока действия
    private Date expiration;

    // уникальный (по всем актуальным лицензиям в рамках системы) номер
    private String serialNumber;

    // Хеш пароля пользователя iiko.net для лицензий, которые выдаёт ресторан.
    @Nullable
    private String iikoUserPasswordHash;

    // сами возможности
    private final SortedMap<Integer, Map<Integer, Restriction>> restrictionsByModule = Maps.newTreeMap();
    private final SortedMap<Integer, String> moduleNames = Maps.newTreeMap();

    /**
     * Returns null when the module is absent or when the module has no entry for this restriction
     * id, so callers can tell "not granted" apart from a stored threshold.
     */
    @Nullable
    public Restriction getRestriction(Integer moduleId, @NotNull RestrictionId restrictionId) {
        if (!restrictionsByModule.containsKey(moduleId))
            return null;

        Map<Integer, Restriction> moduleRestrictions = restrictionsByModule.get(moduleId);
        if (!moduleRestrictions.containsKey(restrictionId.getValue()))
            return null;

        return moduleRestrictions.get(restrictionId.getValue());
    }

    public boolean isRestrictionPresent(Integer moduleId, RestrictionId restrictionId) {
        return getRestriction(moduleId, restrictionId) != null;
    }

    public boolean isModulePresent(Integer moduleId) {
        return restrictionsByModule.containsKey(moduleId);
    }

    /**
     * The cast is unchecked, so the default must have the same type as the stored threshold;
     * otherwise the mismatch only shows up where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public @NotNull <T> T getRestrictionThresholdSafe(Integer moduleId,
                                                      @NotNull RestrictionId restrictionId,
                                                      @NotNull T defaultValue) {
        final Restriction restriction = getRestriction(moduleId, restrictionId);

        return restriction == null
                ? defaultValue
                : (T) restriction.getThreshold();
    }

    /**
     * The threshold is read as a decimal bitmask, and the tariff index picks the bit; for example
     * "5" is binary 101, so indexes 0 and 2 are enabled and index 1 is not. An absent or empty
     * threshold disables every tariff, and a non-decimal string makes BigInteger throw
     * NumberFormatException.
     */
    public boolean isTariffEnabled(@NotNull TariffId tariffId) {
        final String bitMaskString = getRestrictionThresholdSafe(
                ModuleId.ADDITIONAL_INFO.getValue(), RestrictionId.EDITION, "");
        if (!bitMaskString.isEmpty()) {
            final BigInteger bitMask = new BigInteger(bitMaskString, 10);
            return bitMask.testBit(tariffId.getIndex());
        } else {
            return false;
        }
    }

    /**
     * Only a threshold beginning with "0x" is parsed, as hex; for example "0x6" is binary 110,
     * which enables indexes 1 and 2. A missing module, an empty value or a value without the
     * prefix falls back to each feature's own isEnabledWhenModuleIsMissing value instead of false.
     */
    public boolean isRegionalFeatureEnabled(@NotNull RegionalFeatureId regionalFeatureId) {
        final String bitMaskString = getRestrictionThresholdSafe(
                ModuleId.REGIONAL_FEATURES.getValue(), RestrictionId.EDITION, "");
        final String marker = "0x";
        if (!bitMaskString.isEmpty() && bitMaskString.startsWith(marker)) {
            final BigInteger bitMask = new BigInteger(
                    bitMaskString.substring(marker.length(), bitMaskString.length()),
                    16);
            return bitMask.testBit(regionalFeatureId.getIndex());
        } else {
            return regionalFeatureId.isEnabledWhenModuleIsMissing();
        }
    }

    // список строк для проверки подписи
    // первая соответствует Generated
    private final List<String> signatures = Lists.newArrayList();

    // список сертификатов
    private final List<String> certificates = Lists.newArrayList();

    /**
     * Returns the same value as hashCode, so it shares that method's caching.
     */
    public int getLicenseHash() {
        return hashCode();
    }

    // Для справки о версии формата лицензии
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    // идентификатор
    public Guid getId() {
        return id;
    }

    // идентификатор лицензируемого устройства или null
    public String getHwId() {
        return hwId;
    }

    // текстовое наименование
    public String getName() {
        return name;
    }

    // имя организации
    public String getCompanyName() {
        return companyName;
    }

    // идентификатор организации
    public Guid getOrganizationId() {
        return organizationId;
    }

    public Integer getCrmOrganizationId() {
        return crmOrganizationId;
    }

    // уникальный (по всем актуальным лицензиям в рамках системы) номер
    public String getSerialNumber() {
        return serialNumber;
    }

    @Nullable
    public String getIikoUserPasswordHash() {
        return iikoUserPasswordHash;
    }

    // текст с какими-нибудь данными
    public String getDescription() {
        return description;
    }

    // время генерации
    public Date getGenerated() {
        return generated;
    }

    // время истечения срока действия
    public Date getExpiration() {
        return expiration;
    }

    // сами возможности
    public SortedMap<Integer, Map<Integer, Restriction>> getRestrictionsByModule() {return restrictionsByModule;}

    // ModuleId --> текстовое имя модуля
    public SortedMap<Integer, String> getModuleNames() {
        return moduleNames;
    }

    // список строк для проверки подписи
    // первая соответствует Generated
    public List<String> getSignatures() {
        return signatures;
    }

    // список сертификатов
    public List<String> getCertificates() {
        return certificates;
    }

    /**
     * Clears the password hash, which changes the string built by formatDataForSigning and the
     * result of equals. It also changes hashCode if no hash has been cached yet.
     */
    public void maskFields() {
        this.iikoUserPasswordHash = null;
    }

    /**
     * This field is transient and is not part of equals, hashCode or the signing string.
     */
    @Nullable
    @Transient
    private transient Date certificateExpirationDate = null;

    @Nullable
    public Date getCertificateExpirationDate() { return certificateExpirationDate; }

    public void setCertificateExpirationDate(@Nullable Date certificateExpirationDate) {
        this.certificateExpirationDate = DateUtils.copyDate(certificateExpirationDate);
    }


    // поля для подписи формируются в порядке возрастания идентификаторов модулей и ограничений
    public String formatDataForSigning() {
        // Field order and formatting here decide the exact string produced, so reordering
        // standardFields or changing any format gives a different string for the same license.
        final Pattern safeChars = Pattern.compile(SAFE_CHARS_FOR_SIGNING_PATTERN);
        final Object[] standardFields = new Object[] {version, id, hwId, name, companyName, organizationId,
                crmOrganizationId, description, generated, expiration, serialNumber, iikoUserPasswordHash};
        final List<String> fields = new ArrayList<>();
        Arrays.stream(standardFields).forEach(f -> fields.add(formatObjectForSigning(f, safeChars)));
        // Copies into TreeMaps so modules and restrictions always come out in ascending key order;
        // for example, module 3 with restriction 1 and threshold 5 adds "(3:1:5)".
        for (Map.Entry<Integer, Map<Integer, Restriction>> module : new TreeMap<>(restrictionsByModule).entrySet()) {
            for (Map.Entry<Integer, Restriction> restriction : new TreeMap<>(module.getValue()).entrySet()) {
                final Object threshold = restriction.getValue().getThreshold();
                fields.add(String.format("(%d:%d:%s)", module.getKey(), restriction.getKey(),
                        formatObjectForSigning(threshold, safeChars)));
            }
        }
        return String.join(",", fields);
    }

    /**
     * Formats null as "(null)", Integers in decimal, Guids through format(), and Dates as
     * year-month-day only. Each ConnectionsAndExpirations entry is formatted recursively as
     * "(count:from:to)", and the entries are joined in square brackets. Any other type throws
     * RestoException, so a new threshold type needs a branch here before it can be signed.
     */
    @NotNull
    private String formatObjectForSigning(@Nullable Object x, @NotNull Pattern safeCharsPattern) {
        String ret;
        if (x == null) {
            ret = "(null)";
        } else if (x instanceof String) {
            final String s = (String)x;
            ret = safeCharsPattern.matcher(s).matches()
                ? s
                : String.format("{%s}", Base64Encoder.bytesToBase64String(s.getBytes(StandardCharsets.UTF_8)));
        } else if (x instanceof Integer) {
            ret = String.valueOf(x);
        } else if (x instanceof Guid) {
            ret = ((Guid)x).format();
        } else if (x instanceof Date) {
            // только дата, без времени
            ret = String.format("%tF", (Date)x);
        } else if (x instanceof ConnectionsAndExpirations) {
            final ConnectionsAndExpirations cae = (ConnectionsAndExpirations)x;
            ret = cae.getList().stream()
                    .map(caeRestriction -> String.format("(%s:%s:%s)",
                            formatObjectForSigning(caeRestriction.getConnectionsCount(), safeCharsPattern),
                            formatObjectForSigning(caeRestriction.getFrom(), safeCharsPattern),
                            formatObjectForSigning(caeRestriction.getTo(), safeCharsPattern)))
                    .collect(Collectors.joining(",", "[", "]"));
        } else {
            throw RestoException.format("Unknown class in license data: %s of %s", x.getClass(), x);
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        License that = (License) o;
        return Objects.equals(version, that.version) &&
                Objects.equals(id, that.id) &&
                Objects.equals(hwId, that.hwId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(companyName, that.companyName) &&
                Objects.equals(organizationId, that.organizationId) &&
                Objects.equals(crmOrganizationId, that.crmOrganizationId) &&
                Objects.equals(description, that.description) &&
                Objects.equals(generated, that.generated) &&
                Objects.equals(expiration, that.expiration) &&
                Objects.equals(serialNumber, that.serialNumber) &&
                Objects.equals(iikoUserPasswordHash, that.iikoUserPasswordHash) &&
                Objects.equals(restrictionsByModule, that.restrictionsByModule);
    }

    /**
     * Computed on the first hashCode call and then reused, so the cached value reflects the fields
     * as they were at that moment.
     */
    @Transient
    private transient Integer hashCode = null;

    @Override
    public int hashCode() {
        if (hashCode == null)
            recalculateHash();
        return hashCode;
    }

    private void recalculateHash() {
        // The restriction map enters the hash through the hash of its toString text rather than
        // through its own hashCode.
        hashCode = Objects.hash(version, id, hwId, name, companyName, organizationId, crmOrganizationId, description,
                generated, expiration, serialNumber, iikoUserPasswordHash, restrictionsByModule.toString().hashCode());
        // Remaps a hash of 0 to 1, so hashCode never returns 0.
        hashCode = hashCode == 0 ? 1 : hashCode;
    }

    /**
     * Builds a multi-line text report with CRLF line endings. It shows the header and signature
     * counts, then one line per module in ascending id order. A module with no entry in
     * moduleNames is shown as 'null'.
     */
    @Override
    public String toString() {
        final String keyValueFormat = "%s: %s\r\n";
        final StringBuilder sb = new StringBuilder();
        sb.append(String.format("iikoLicense v%d%s\r\n", version, CollectionUtils.isEmpty(signatures) ? "" : " (signed)"));
        sb.append(String.format(keyValueFormat, "Company", companyName));
        sb.append(String.format(keyValueFormat, "HardwareId", hwId));
        sb.append(String.format(keyValueFormat, "OrganizationId", organizationId));
        sb.append(String.format(keyValueFormat, "CrmOrganizationId", crmOrganizationId));
        sb.append(String.format(keyValueFormat, "SerialNumber",
                serialNumber == null ? "null, it is offline license" : serialNumber));
        if (description != null)
            sb.append(String.format(keyValueFormat, "Description", description));
        sb.append(String.format(keyValueFormat, "Generated",
                generated == null ? "unknown" : String.format("%tF %<tT", generated)));
        sb.append(String.format(keyValueFormat, "Expiration",
                expiration == null ? "unknown" : String.format("%tF %<tT", expiration)));
        if (signatures != null || certificates != null) {
            sb.append(String.format(keyValueFormat, "Signed",
                    String.format("%d signature(s) and %d certificate(s)",
                            signatures == null ? 0 : signatures.size(),
                            certificates == null ? 0 : certificates.size())));
        }
        for (Map.Entry<Integer, Map<Integer, Restriction>> module : new TreeMap<>(restrictionsByModule).entrySet()) {
            final String moduleName = moduleNames.get(module.getKey());
            sb.append(String.format("%-32s %-44s %s",
                    String.format("%s(%d)", ModuleId.fromValue(module.getKey()), module.getKey()),
                    "'" + moduleName + "'",
                    new TreeMap<>(module.getValue())));
            sb.append("\r\n");
        }
        return sb.toString();
    }
}
