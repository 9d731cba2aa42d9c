/*
 * Holds a department's card-processing settings as an embedded data-class field, split into two
 * groups that each carry a timestamp. The password group is the password and its generation time;
 * every other field belongs to the OTHER group, tracked by the settings-update time.
 * whichFieldGroupsAreNewerThanIn compares both timestamps with another instance and returns the
 * groups where this one is strictly newer. copyFrom then copies only the requested groups from a
 * source, timestamps included, so its result can be fed into copyFrom to bring one copy up to date
 * group by group. equals and hashCode cover all twelve fields, and toString masks the secrets.
 */
package resto.front.card_processing.iikoCard51;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Updatable;
import resto.utils.DecimalUtils;

@DataClassEntityField
@AccessType("field")
public class IikoCard51DepartmentSettings {
    /**
     * This field starts as SERVER and is declared non-null for both the validator and the IDE; it
     * belongs to the OTHER group.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private IikoCard51PosServerLocation posServerLocation = IikoCard51PosServerLocation.SERVER;

    @Updatable
    private String posServerAddress = "";

    /**
     * This field is in the PASSWORD group together with whenPasswordGenerated; toString never
     * prints it.
     */
    @Updatable
    private String password = "";

    /**
     * This is the timestamp for the PASSWORD group. Because it defaults to 0, any positive value
     * on another instance counts as newer.
     */
    @Updatable
    @DefaultNumber(0)
    private long whenPasswordGenerated;

    @Updatable
    @DefaultBool(false)
    private boolean findFaceEnabled;

    /**
     * This field is nullable. toString prints "null" when it is unset and asterisks otherwise.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String findFaceAuthorizationToken;

    @Updatable
    @DefaultNull
    @Nullable
    private BigDecimal findFaceIdentificationThreshold;

    @Updatable
    @DefaultNull
    @Nullable
    private String findFaceFolder;

    @Updatable
    @DefaultBool(false)
    private boolean requireGuestVerification;

    @Updatable
    @DefaultBool(false)
    private boolean requireCreateGuestVerification;

    @Updatable
    @DefaultBool(false)
    private boolean denyAuthorizationOnVerificationFail;

    /**
     * This is the timestamp for the OTHER group. It covers every field except password and
     * whenPasswordGenerated, and it also defaults to 0.
     */
    @Updatable
    @DefaultNumber(0)
    private long whenSettingsUpdated;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IikoCard51DepartmentSettings() {
    }

    /**
     * @return множество групп полей, время изменения которых у this больше, чем у that
     */
    @org.jetbrains.annotations.NotNull
    public EnumSet<FieldGroup> whichFieldGroupsAreNewerThanIn(@org.jetbrains.annotations.NotNull IikoCard51DepartmentSettings that) {
        // The comparisons are strict, so equal timestamps add nothing. For example, settings times
        // of 200 here and 100 in that, with password times of 50 in both, give {OTHER}.
        boolean thisSettingsIsNewer = that.getWhenSettingsUpdated() < this.getWhenSettingsUpdated();
        boolean thisPasswordIsNewer = that.getWhenPasswordGenerated() < this.getWhenPasswordGenerated();

        // This is a fresh mutable set that stays empty when neither group is newer, and it can be
        // passed straight to copyFrom.
        EnumSet<FieldGroup> result = EnumSet.noneOf(FieldGroup.class);

        if (thisSettingsIsNewer) {
            result.add(FieldGroup.OTHER);
        }

        if (thisPasswordIsNewer) {
            result.add(FieldGroup.PASSWORD);
        }

        return result;
    }

    @org.jetbrains.annotations.NotNull
    public <S extends Set<FieldGroup>> S copyFrom(@org.jetbrains.annotations.NotNull IikoCard51DepartmentSettings source,
            @org.jetbrains.annotations.NotNull S fieldGroups) {
        // The OTHER fields are split into two blocks around the password block. The order has no
        // effect because every setter writes a different field. The set passed in is returned
        // unchanged, so calls can be chained.
        if (fieldGroups.contains(FieldGroup.OTHER)) {
            this.setPosServerLocation(source.getPosServerLocation());
            this.setPosServerAddress(source.getPosServerAddress());
        }

        if (fieldGroups.contains(FieldGroup.PASSWORD)) {
            this.setPassword(source.getPassword());
            // The timestamp is copied along with the password, so a later
            // whichFieldGroupsAreNewerThanIn between source and this no longer reports PASSWORD.
            this.setWhenPasswordGenerated(source.getWhenPasswordGenerated());
        }

        if (fieldGroups.contains(FieldGroup.OTHER)) {
            this.setFindFaceEnabled(source.isFindFaceEnabled());
            this.setFindFaceAuthorizationToken(source.getFindFaceAuthorizationToken());
            this.setFindFaceIdentificationThreshold(source.getFindFaceIdentificationThreshold());
            this.setFindFaceFolder(source.getFindFaceFolder());
            this.setRequireGuestVerification(source.isRequireGuestVerification());
            this.setRequireCreateGuestVerification(source.isRequireCreateGuestVerification());
            this.setDenyAuthorizationOnVerificationFail(source.isDenyAuthorizationOnVerificationFail());

            // Copying the timestamp makes both instances equal in time for OTHER. With source at
            // 200 and this at 100, after the copy both are at 200, and neither reports OTHER as
            // newer.
            this.setWhenSettingsUpdated(source.getWhenSettingsUpdated());
        }

        return fieldGroups;
    }

    @org.jetbrains.annotations.NotNull
    public IikoCard51PosServerLocation getPosServerLocation() {
        return posServerLocation;
    }

    public void setPosServerLocation(@org.jetbrains.annotations.NotNull IikoCard51PosServerLocation posServerLocation) {
        this.posServerLocation = posServerLocation;
    }

    public String getPosServerAddress() {
        return posServerAddress;
    }

    public void setPosServerAddress(String posServerAddress) {
        this.posServerAddress = posServerAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getWhenPasswordGenerated() {
        return whenPasswordGenerated;
    }

    public void setWhenPasswordGenerated(long whenPasswordGenerated) {
        this.whenPasswordGenerated = whenPasswordGenerated;
    }

    public boolean isFindFaceEnabled() {
        return findFaceEnabled;
    }

    public void setFindFaceEnabled(boolean findFaceEnabled) {
        this.findFaceEnabled = findFaceEnabled;
    }

    @Nullable
    public String getFindFaceAuthorizationToken() {
        return findFaceAuthorizationToken;
    }

    public void setFindFaceAuthorizationToken(@Nullable String findFaceAuthorizationToken) {
        this.findFaceAuthorizationToken = findFaceAuthorizationToken;
    }

    @Nullable
    public BigDecimal getFindFaceIdentificationThreshold() {
        return findFaceIdentificationThreshold;
    }

    public void setFindFaceIdentificationThreshold(@Nullable BigDecimal findFaceIdentificationThreshold) {
        this.findFaceIdentificationThreshold = findFaceIdentificationThreshold;
    }

    @Nullable
    public String getFindFaceFolder() {
        return findFaceFolder;
    }

    public void setFindFaceFolder(@Nullable String findFaceFolder) {
        this.findFaceFolder = findFaceFolder;
    }

    /**
     * Если установлен флаг, требуется верификация гостя.
     * По умолчанию функция выключена.
     */
    public boolean isRequireGuestVerification() {
        return requireGuestVerification;
    }

    public void setRequireGuestVerification(boolean requireGuestVerification) {
        this.requireGuestVerification = requireGuestVerification;
    }

    /**
     * Если установлен флаг, требуется верификация при создании гостя.
     * По умолчанию функция выключена.
     */
    public boolean isRequireCreateGuestVerification() {
        return requireCreateGuestVerification;
    }

    public void setRequireCreateGuestVerification(boolean requireCreateGuestVerification) {
        this.requireCreateGuestVerification = requireCreateGuestVerification;
    }

    public boolean isDenyAuthorizationOnVerificationFail() {
        return denyAuthorizationOnVerificationFail;
    }

    public void setDenyAuthorizationOnVerificationFail(boolean denyAuthorizationOnVerificationFail) {
        this.denyAuthorizationOnVerificationFail = denyAuthorizationOnVerificationFail;
    }

    public long getWhenSettingsUpdated() {
        return whenSettingsUpdated;
    }

    public void setWhenSettingsUpdated(long whenSettingsUpdated) {
        this.whenSettingsUpdated = whenSettingsUpdated;
    }


    @Override
    public boolean equals(Object o) {
        // All twelve fields are compared, timestamps included, so two instances with the same
        // values but different update times are not equal.
        if (this == o) return true;
        if (!(o instanceof IikoCard51DepartmentSettings)) return false;
        IikoCard51DepartmentSettings that = (IikoCard51DepartmentSettings) o;
        return getWhenPasswordGenerated() == that.getWhenPasswordGenerated() &&
                isFindFaceEnabled() == that.isFindFaceEnabled() &&
                isRequireGuestVerification() == that.isRequireGuestVerification() &&
                isRequireCreateGuestVerification() == that.isRequireCreateGuestVerification() &&
                isDenyAuthorizationOnVerificationFail() == that.isDenyAuthorizationOnVerificationFail() &&
                getWhenSettingsUpdated() == that.getWhenSettingsUpdated() &&
                getPosServerLocation() == that.getPosServerLocation() &&
                Objects.equals(getPosServerAddress(), that.getPosServerAddress()) &&
                Objects.equals(getPassword(), that.getPassword()) &&
                Objects.equals(getFindFaceAuthorizationToken(), that.getFindFaceAuthorizationToken()) &&
                DecimalUtils.areEqual(getFindFaceIdentificationThreshold(), that.getFindFaceIdentificationThreshold()) &&
                Objects.equals(getFindFaceFolder(), that.getFindFaceFolder());
    }

    @Override
    public int hashCode() {
        // This hashes the same twelve fields that equals compares, in declaration order.
        return Objects.hash(
                getPosServerLocation(),
                getPosServerAddress(),
                getPassword(),
                getWhenPasswordGenerated(),
                isFindFaceEnabled(),
                getFindFaceAuthorizationToken(),
                getFindFaceIdentificationThreshold(),
                getFindFaceFolder(),
                isRequireGuestVerification(),
                isRequireCreateGuestVerification(),
                isDenyAuthorizationOnVerificationFail(),
                getWhenSettingsUpdated()
        );
    }

    @Override
    public String toString() {
        // The password is always printed as asterisks, even when empty. The token is masked only
        // when it is non-null, so an unset token still shows as null.
        return "IikoCard51DepartmentSettings{" +
                "posServerLocation=" + posServerLocation +
                ", posServerAddress='" + posServerAddress + '\'' +
                ", password='***'" +
                ", whenPasswordGenerated=" + whenPasswordGenerated +
                ", findFaceEnabled=" + findFaceEnabled +
                ", findFaceAuthorizationToken=" + (findFaceAuthorizationToken == null ? "null" : "'***'") +
                ", findFaceIdentificationThreshold=" + findFaceIdentificationThreshold +
                ", findFaceFolder='" + findFaceFolder + '\'' +
                ", requireGuestVerification=" + requireGuestVerification +
                ", requireCreateGuestVerification=" + requireCreateGuestVerification +
                ", denyAuthorizationOnVerificationFail=" + denyAuthorizationOnVerificationFail +
                ", whenSettingsUpdated=" + whenSettingsUpdated +
                '}';
    }

    /**
     * These are the two groups used by whichFieldGroupsAreNewerThanIn and copyFrom. Each group has
     * its own timestamp field.
     */
    public enum FieldGroup {
        PASSWORD,
        OTHER
    }
}
