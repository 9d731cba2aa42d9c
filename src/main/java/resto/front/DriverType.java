/*
 * Scale and cash-register driver kinds, each holding a fixed driver-name string returned by
 * getDriverTypeName. The name is set once in the constructor and cannot change. Both Hibernate
 * Validator and JetBrains not-null annotations mark it.
 */
package resto.front;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

@DataClass
public enum DriverType {
    CAS_SCALE("CASScaleDriver"),
    MASSA_SCALE("MassaScaleDriver"),
    SHTRIH_SCALE("ShtrihScaleDriver"),
    SHTRIH_PRINT_SCALE("ShtrihPrintScaleDriver"),
    DIGI_SCALE("DigiScaleDriver"),
    SPARK_CASHREGISTER("SparkDriver"),
    SPARK_FN_CASHREGISTER("SparkFnDriver");

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String driverTypeName;

    DriverType(@org.jetbrains.annotations.NotNull String driverTypeName) {
        this.driverTypeName = driverTypeName;
    }

    @org.jetbrains.annotations.NotNull
    public String getDriverTypeName() {
        return driverTypeName;
    }
}
