package resto.devices;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Updatable;

/**
 * Значение "Расчетное место": адрес и место расчетов
 */
@DataClassEntityField
public class SettlementPlace {

    /**
     * Both parts are optional, and null means the value is not set.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String address;

    @Updatable
    @DefaultNull
    @Nullable
    private String place;


}
