/*
 * Holds one address of a client as a JPA embeddable value. It has text parts, a main-address flag,
 * a link to a Street row and a Region reference. Hibernate reads and writes the fields directly
 * because of field access, so the getters and setters are plain and hold no logic. Identity is by
 * value: equals and hashCode use the same fourteen fields, so two instances with identical parts
 * count as one entry in sets and maps.
 */
package resto.front.address;

import com.google.common.base.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.front.reserve.Region;

/**
 * Field access means Hibernate bypasses the getters and setters when it loads or saves, so any
 * logic added to them does not run on persistence.
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class Address {

    /**
     * Признак того, что это основной адрес (из всех адресов клиента)
     */
    @Column
    private boolean isMainAddress;

    /**
     * Первая строка адреса точки доставки.
     */
    @Column(length = AddressConstants.MAX_ADDRESS_LINE1_LENGTH)
    protected @Nullable String line1;

    /**
     * Вторая строка адреса точки доставки.
     */
    @Column(length = AddressConstants.MAX_ADDRESS_LINE2_LENGTH)
    protected @Nullable String line2;

    /**
     * Улица и номер дома точки доставки.
     */
    @Column(length = AddressConstants.MAX_HOUSE_UAE_LENGTH)
    protected @NotNull @org.jetbrains.annotations.NotNull String house;

    /**
     * Корпус
     */
    @Column
    protected String building;

    /**
     * Квартира
     */
    @Column
    protected String flat;

    /**
     * Entrance and floor, like building, flat and doorphone, use the JPA default string column
     * length of 255, because no length is given. The tighter limits in AddressConstants are not
     * applied by these mappings.
     */
    @Column
    protected String entrance;

    @Column
    protected String floor;

    /**
     * Код домофона
     */
    @Column
    protected String doorphone;

    /**
     * Дополнительная информация для курьера
     */
    @Column(length = AddressConstants.MAX_ADDRESS_ADDITIONAL_INFO_LENGTH)
    protected String additionalInfo;

    /**
     * Улица - дублирование информации которая есть в поле house, однако здесь это поле связанное
     * через внешний ключ с таблицей улиц, что помогает при формировании адресной строки по ключам.
     */
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Street street;

    /**
     * Район
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected Region region;

    /**
     * Идентификатор записи адреса в сервисе картографии
     */
    @Column
    private @Nullable String externalCartographyId;

    /**
     * Nullable. Like every other field it takes part in equals and hashCode, so two addresses that
     * differ only here are different values.
     */
    @Column
    protected @Nullable String index;

    /**
     * JPA builds embeddables through this constructor before it fills the fields. It leaves street
     * and house null despite their NotNull marks, so callers must set both before the object is
     * validated or saved.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public Address() {
    }

    /**
     * Sets only the two required parts. Every other field keeps its default: null for the texts
     * and references, false for the main-address flag.
     */
    public Address(@org.jetbrains.annotations.NotNull Street street, @org.jetbrains.annotations.NotNull String house) {
        this.street = street;
        this.house = house;
    }

    /**
     * The boolean field is named with an is-prefix, so the JavaBeans property seen through this
     * getter and its setter is mainAddress.
     */
    public boolean isMainAddress() {
        return isMainAddress;
    }

    public void setMainAddress(boolean mainAddress) {
        isMainAddress = mainAddress;
    }

    public @Nullable String getLine1() {
        return line1;
    }

    public void setLine1(@Nullable String line1) {
        this.line1 = line1;
    }

    public @Nullable String getLine2() {
        return line2;
    }

    public void setLine2(@Nullable String line2) {
        this.line2 = line2;
    }

    public @org.jetbrains.annotations.NotNull String getHouse() {
        return house;
    }

    public void setHouse(@org.jetbrains.annotations.NotNull String house) {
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

    /**
     * Declared not-null, but it returns null on an instance made with the no-argument constructor
     * until setStreet is called.
     */
    public @org.jetbrains.annotations.NotNull Street getStreet() {
        return street;
    }

    public void setStreet(@org.jetbrains.annotations.NotNull Street street) {
        this.street = street;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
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

    public @Nullable String getExternalCartographyId() {
        return externalCartographyId;
    }

    public void setExternalCartographyId(@Nullable String externalCartographyId) {
        this.externalCartographyId = externalCartographyId;
    }

    public @Nullable String getIndex() {
        return index;
    }

    public void setIndex(@Nullable String index) {
        this.index = index;
    }

    /**
     * Hashes exactly the fields that equals compares, which keeps equal instances in the same hash
     * bucket. Street and region contribute through their own hashCode.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(line1, line2, street, building, house, flat, region, entrance, floor, doorphone, additionalInfo, isMainAddress, externalCartographyId, index);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(obj instanceof Address)) {
            return false;
        }

        Address o = (Address) obj;

        // Compares field by field through the other object's getters. Objects.equal treats two
        // nulls as equal, so two instances with no parts set compare equal.
        return Objects.equal(house, o.getHouse()) &&
                Objects.equal(line1, o.getLine1()) &&
                Objects.equal(line2, o.getLine2()) &&
                Objects.equal(flat, o.getFlat()) &&
                Objects.equal(building, o.getBuilding()) &&
                Objects.equal(entrance, o.getEntrance()) &&
                Objects.equal(floor, o.getFloor()) &&
                Objects.equal(doorphone, o.getDoorphone()) &&
                Objects.equal(additionalInfo, o.getAdditionalInfo()) &&
                Objects.equal(isMainAddress, o.isMainAddress()) &&
                Objects.equal(street, o.getStreet()) &&
                Objects.equal(region, o.getRegion()) &&
                Objects.equal(externalCartographyId, o.getExternalCartographyId()) &&
                Objects.equal(index, o.getIndex());
    }
}
