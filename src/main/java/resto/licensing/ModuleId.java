/*
 * Maps licensed modules and feature switches to fixed integer ids, with UNKNOWN as the fallback
 * for ids not listed. The numbers are neither contiguous nor sorted, so lookups go by value rather
 * than by ordinal.
 */
package resto.licensing;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass(convert = false)
public enum ModuleId implements LocalizableName {
    UNKNOWN(-1),
    SERVER(0),
    FULL_EDITION(10),
    FRONT_OFFICE_FAST_FOOD(100),
    FRONT_OFFICE_TABLE_SERVICE(101),
    BACK_OFFICE(200),
    INTEGRATION(300),
    DELIVERY(400),
    FINANCE(600),
    PERSONNEL(700),
    @Deprecated
    HOSTESS(1100),
    RMS_CHAIN_CONNECTOR(1300),
    CALL_CENTER(1400),
    PBX_CALL_CENTER(1500),
    PBX_FRONT(1501),
    CHECK_OUT(1600),
    LOGISTICS(1700),
    REST_API(2000),
    /// Сотрудники и собственники ресторанов
    API_EMPLOYEES(2100),
    /// Агрегатор и пользователи событий
    API_EVENTS(2200),
    DELIVERY_MOBILE(2300),
    DELIVERY_MOBILE_FISCAL(2301),
    REST_API_V3(2400),
    @Deprecated
    CHAIN_SERVER(9000),
    CHAIN_OPERATION(9001),
    DEVELOPER_SANDBOX_MODE(21009107),
    PLUGIN_DEVELOPER(21009108),
    EGAIS_UTM_SUPPORT(21013307),
    IIKO_CONNECT(21013401),
    DELIVERY_COURIERS_MAP(29006004),
    DELIVERY_RESTRICTIONS(21029902),
    IIKO_CARD5_FRONT(21011218),
    IIKO_CARD5_CALL_CENTER(21011219),
    IIKO_EVOTOR(21009111),
    ADDITIONAL_INFO(21009109),
    REGIONAL_FEATURES(21009110),
    IIKO_CARD_MOBILE(21022007),
    ADDRESS_INTERNATIONAL(21045802),
    ADDRESS_INT_NO_POSTCODE(21045902),
    ADDRESS_LOOKUP_DADATA(21047601),
    ADDRESS_UK_GETADDRESS(21047701),
    FISCALIZE_ZERO_BILL(21051401),
    INDEPENDENT_CASHREGISTER_SESSIONS(21052601),
    TAXCATEGORY_IN_PRICECHANGEORDER(21052802),
    STANDBY_TERMINALS(21053302),
    ONLY_FISCAL_BILL_PRINTERS(21058802),
    ADDRESS_CITY(21071702),
    ADDITIONAL_USER_DATA_IN_CHEQUE(42055101),
    AUTHENTICATE_USER_WITHOUT_PIN_VIA_FRONT_API(21057201),
    GUEST_BILL(21058401);


    /**
     * The id of the constant; no two constants share one, so fromValue finds at most one match.
     */
    private final int value;

    ModuleId(int value) {
        this.value = value;
    }

    /**
     * Scans all constants linearly: fromValue(101) returns FRONT_OFFICE_TABLE_SERVICE,
     * fromValue(5) returns UNKNOWN, and fromValue(-1) also returns UNKNOWN since that is its own
     * id. Deprecated constants such as HOSTESS are still resolved.
     */
    public static ModuleId fromValue(int id) {
        for (final ModuleId moduleId : ModuleId.values()) {
            if (moduleId.getValue() == id)
                return moduleId;
        }
        return ModuleId.UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}
