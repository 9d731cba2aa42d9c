/*
 * Holds the address an order is delivered to as a JPA embeddable and turns it into one localized
 * line. It has the same parts as a client address, but no main-address flag and no not-null marks.
 * asString picks either a free-form line1/line2 layout or a part-by-part layout, formats each
 * non-blank part through getFormatedFieldWithDelimiter, then trims leftover delimiter characters
 * from both ends. The UAE addressing licence feature changes only the labels of the street and
 * house parts. equals and hashCode work by value, while toString gives a short debug view.
 */
package resto.front.address;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.front.reserve.Region;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;

/**
 * Delivery address.
 */
@Embeddable
@AccessType("field")
public class DeliveryAddress {

    /**
     * первая строка адреса
     */
    @Column(length = AddressConstants.MAX_ADDRESS_LINE1_LENGTH)
    protected String line1;

    /**
     * вторая строка адреса
     */
    @Column(length = AddressConstants.MAX_ADDRESS_LINE2_LENGTH)
    protected String line2;

    /**
     * номер дома
     */
    @Column(length = AddressConstants.MAX_HOUSE_UAE_LENGTH)
    protected String house;

    /**
     * корпус
     */
    @Column
    protected String building;

    /**
     * квартира
     */
    @Column
    protected String flat;

    /**
     * подъезд
     */
    @Column
    protected String entrance;

    /**
     * Uses the JPA default string column length of 255, as do building, flat, entrance and
     * doorphone, because no length is given.
     */
    @Column
    protected String floor;

    /**
     * код домофона
     */
    @Column
    protected String doorphone;

    /**
     * дополнительная информация для курьера
     */
    @Column(length = AddressConstants.MAX_ADDRESS_ADDITIONAL_INFO_LENGTH)
    protected String additionalInfo;

    /**
     * Улица - дублирование информации которая есть в поле {@link DeliveryAddress#house},
     * однако здесь это поле связанное через внешний ключ с таблицей улиц, что помогает при
     * формировании адресной строки по ключам.
     */
    @ManyToOne
    protected Street street;

    /**
     * Район
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Region region;

    /**
     * Nullable. It takes part in equals and hashCode but appears in neither asString nor toString.
     */
    @Column
    private @Nullable String externalCartographyId;

    @Column
    @DefaultNull
    private String index;

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getFlat() {
        return flat;
    }

    public void setFlat(String flat) {
        this.flat = flat;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getDoorphone() {
        return doorphone;
    }

    public void setDoorphone(String doorphone) {
        this.doorphone = doorphone;
    }

    public Street getStreet() {
        return street;
    }

    public void setStreet(Street street) {
        this.street = street;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(@Nullable Region region) {
        this.region = region;
    }

    public @Nullable String getExternalCartographyId() {
        return externalCartographyId;
    }

    public void setExternalCartographyId(@Nullable String externalCartographyId) {
        this.externalCartographyId = externalCartographyId;
    }

    /**
     * Hashes the same fields that equals compares, so equal addresses land in the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(line1, line2, street, building, house, flat, region, entrance, floor, doorphone,
                additionalInfo, externalCartographyId);
    }

    @Override
    public boolean equals(Object obj) {

        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof DeliveryAddress)) {
            return false;
        }

        DeliveryAddress o = (DeliveryAddress) obj;

        // Objects.equal treats two nulls as equal, so two addresses with no parts filled in
        // compare equal.
        return Objects.equal(line1, o.getLine1()) &&
                Objects.equal(line2, o.getLine2()) &&
                Objects.equal(house, o.getHouse()) &&
                Objects.equal(flat, o.getFlat()) &&
                Objects.equal(building, o.getBuilding()) &&
                Objects.equal(entrance, o.getEntrance()) &&
                Objects.equal(floor, o.getFloor()) &&
                Objects.equal(doorphone, o.getDoorphone()) &&
                Objects.equal(additionalInfo, o.getAdditionalInfo()) &&
                Objects.equal(street, o.getStreet()) &&
                Objects.equal(region, o.getRegion()) &&
                Objects.equal(externalCartographyId, o.getExternalCartographyId());
    }

    @Override
    public String toString() {

        // Shows the street by name only and writes null when no street is set. Line1, line2 and
        // region are left out, so this view can differ from what asString prints.
        return MoreObjects.toStringHelper(this)
                .add("street", street == null ? null : street.getName())
                .add("house", house)
                .add("building", building)
                .add("flat", flat)
                .add("entrance", entrance)
                .add("floor", floor)
                .add("doorphone", doorphone)
                .add("additionalInfo", additionalInfo)
                .toString();
    }

    /**
     * Builds a one-line address. When line1 has text, the line1 and line2 format wins and street,
     * house and the other parts are ignored. Otherwise the part-by-part format is used, and a null
     * street then leaves the street part out.
     */
    public String asString() {
        // The licence check runs on every call, so switching the UAE feature changes the street
        // and house labels on the next call without rebuilding the object.
        final boolean isUseUaeAddressingSystem = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.UAE_ADDRESSING_SYSTEM);
        String addressInStringView = "";

        // Only a non-empty line1 selects the free-form layout. A line1 made of spaces still counts
        // as non-empty here, unlike the hasText test that the other parts go through.
        if (!(line1 == null) && !line1.isEmpty()) {
            // line2 is passed raw, not through the helper, so it gets no trimming and no delimiter
            // of its own. additionalInfo gets no label, only trimming and a trailing delimiter.
            addressInStringView = LocalizationUtil.getMessage(RestoServerResources.AddressLine1Format, new Object[]{
                    line1,
                    line2,
                    getFormatedFieldWithDelimiter(null, additionalInfo)
            });
        } else {
            // Each slot gets either its label message filled with the trimmed value plus the
            // delimiter, or an empty string when the part is blank, so filled parts sit side by
            // side without double delimiters. For example, with building blank and flat "12", the
            // building slot is empty and the flat slot is the Flat label filled with "12" followed
            // by the delimiter.
            addressInStringView = LocalizationUtil.getMessage(RestoServerResources.AddressFormat, new Object[]{
                    getFormatedFieldWithDelimiter(isUseUaeAddressingSystem ? RestoServerResources.DeliveryAddress_UaeStreet : RestoServerResources.DeliveryAddress_Street, street == null ? null : street.getName()),
                    getFormatedFieldWithDelimiter(isUseUaeAddressingSystem ? RestoServerResources.DeliveryAddress_UaeAddressDetails : RestoServerResources.DeliveryAddress_House, house),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Building, building),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Flat, flat),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Entrance, entrance),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Floor, floor),
                    getFormatedFieldWithDelimiter(RestoServerResources.DeliveryAddress_Doorphone, doorphone),
                    getFormatedFieldWithDelimiter(null, additionalInfo),
            });
        }

        // StringUtils.strip removes from both ends every character that occurs in the delimiter,
        // not the delimiter as a whole. This drops the delimiter left after the last filled part,
        // but also strips such characters when a value itself begins or ends with them. If the
        // delimiter resolved to ", ", a line ending in "12, " becomes "12".
        return StringUtils.strip(addressInStringView, getAddressPartsDelimiterWithSpace());
    }

    /**
     * Returns the trimmed value, either on its own or as the only argument of the prefixKey
     * message, followed by the delimiter. Null, empty and whitespace-only values give an empty
     * string, so that part vanishes from the line.
     */
    private static String getFormatedFieldWithDelimiter(@Nullable LocalizedMessages prefixKey, @Nullable String value) {
        if (org.springframework.util.StringUtils.hasText(value)) {
            final String trimmedValue = value.trim();
            return String.format("%s%s", prefixKey == null ? trimmedValue :
                    LocalizationUtil.getMessage(prefixKey, new Object[]{trimmedValue}), getAddressPartsDelimiterWithSpace());
        }

        return "";
    }

    /**
     * Looks up the localized delimiter on every call and turns the {space} marker into a real
     * space, so the resource text can carry significant spaces.
     */
    private static String getAddressPartsDelimiterWithSpace() {
        return LocalizationUtil.getMessage(RestoServerResources.AddressPartsDelimiter).replace("{space}", " ");
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
