/*
 * Records one charge to a guest account tied to a hotel-system card as three strings: guest name,
 * guest identifier and room number. Each can be set at construction or changed later through
 * setters.
 */
package resto.front.order.pastorder;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Информация о транзакции списания средств со счета гостя, привязанного к карте гостиничной системы.
 */
@DataClass
public class PastOrderHrsTransaction {

    /**
     * The NotNull annotations in this class are not checked by the constructor or setters, which
     * store whatever they receive.
     */
    @NotNull
    private String guestName;

    /**
     * Основной идентификатор постояльца.
     */
    @NotNull
    private String guestHrsIdentifier;

    /**
     * Номер комнаты постояльца.
     */
    @NotNull
    private String roomNumber;


    /**
     * Leaves all three strings null until the setters run.
     */
    @ConstructorWithoutArgs
    protected PastOrderHrsTransaction() {
    }

    /**
     * Arguments go in the order name, identifier, room; all three are String, so swapped arguments
     * still compile.
     */
    public PastOrderHrsTransaction(@NotNull String guestName, @NotNull String guestHrsIdentifier,
                                   @NotNull String roomNumber) {
        this.guestName = guestName;
        this.guestHrsIdentifier = guestHrsIdentifier;
        this.roomNumber = roomNumber;
    }


    @NotNull
    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(@NotNull String guestName) {
        this.guestName = guestName;
    }

    @NotNull
    public String getGuestHrsIdentifier() {
        return guestHrsIdentifier;
    }

    public void setGuestHrsIdentifier(@NotNull String guestHrsIdentifier) {
        this.guestHrsIdentifier = guestHrsIdentifier;
    }

    @NotNull
    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(@NotNull String roomNumber) {
        this.roomNumber = roomNumber;
    }
}
