/*
 * Immutable customer address for an external API: a street referenced by UUID, a house string, six
 * optional detail strings and a main-address flag. All fields are final and are set only in the
 * two constructors, and the getters return them exactly as stored.
 */
package resto.customer.address;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;

/**
 * Адрес клиента для внешнего API: улица по идентификатору и поля дома.
 */
public class AddressDto {
    /** Идентификатор улицы */
    @NotNull
    private final UUID streetId;
    @NotNull
    private final String house;
    @Nullable
    private final String building;
    @Nullable
    private final String flat;
    @Nullable
    private final String entrance;
    @Nullable
    private final String floor;
    @Nullable
    private final String doorphone;
    @Nullable
    private final String additionalInfo;
    /** Основной адрес клиента */
    private final boolean mainAddress;

    /**
     * Java requires every final field to be assigned in each constructor, so each one is written
     * out here: every reference field gets null and mainAddress gets false.
     */
    @ConstructorWithoutArgs
    protected AddressDto() {
        this.streetId = null;
        this.house = null;
        this.building = null;
        this.flat = null;
        this.entrance = null;
        this.floor = null;
        this.doorphone = null;
        this.additionalInfo = null;
        this.mainAddress = false;
    }

    /**
     * Stores the arguments as given with no null checks; the NotNull marks on streetId and house
     * are annotations only and are not enforced at run time here.
     */
    public AddressDto(@NotNull UUID streetId, @NotNull String house, @Nullable String building, @Nullable String flat,
                      @Nullable String entrance, @Nullable String floor, @Nullable String doorphone,
                      @Nullable String additionalInfo, boolean mainAddress) {
        this.streetId = streetId;
        this.house = house;
        this.building = building;
        this.flat = flat;
        this.entrance = entrance;
        this.floor = floor;
        this.doorphone = doorphone;
        this.additionalInfo = additionalInfo;
        this.mainAddress = mainAddress;
    }

    @NotNull
    public UUID getStreetId() {
        return streetId;
    }

    @NotNull
    public String getHouse() {
        return house;
    }

    @Nullable
    public String getBuilding() {
        return building;
    }

    @Nullable
    public String getFlat() {
        return flat;
    }

    @Nullable
    public String getEntrance() {
        return entrance;
    }

    @Nullable
    public String getFloor() {
        return floor;
    }

    @Nullable
    public String getDoorphone() {
        return doorphone;
    }

    @Nullable
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     * False for an instance made with the no-argument constructor.
     */
    public boolean isMainAddress() {
        return mainAddress;
    }
}
