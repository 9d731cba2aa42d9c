/*
 * Device categories, each paired with a fixed type-name string that getDeviceTypeName returns. The
 * field carries not-null annotations from both Hibernate Validator and JetBrains, and every
 * constant passes a literal.
 */
package resto.front;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

@DataClass
public enum DeviceType {
    CASH_REGISTER("CashRegister"),
    PRINTER_DEVICE("PrinterDevice"),
    CAMERA_DEVICE("CameraDevice"),
    CUSTOMER_DISPLAY("CustomerDisplay"),
    CARD_PROCESSING("CardProcessing"),
    SCALE_DEVICE("ScaleDevice"),
    CASH_DRAWER_DEVICE("CashDrawerDevice"),
    POWER_DEVICE("PowerDevice");

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String deviceTypeName;

    DeviceType(@org.jetbrains.annotations.NotNull String deviceTypeName) {
        this.deviceTypeName = deviceTypeName;
    }

    @org.jetbrains.annotations.NotNull
    public String getDeviceTypeName() {
        return deviceTypeName;
    }
}
