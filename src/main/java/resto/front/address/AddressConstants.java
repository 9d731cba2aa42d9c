/*
 * Holds fixed length limits for address text columns, plus two fixed texts for an empty street
 * name and house number. The address classes read these limits in their column mappings.
 */
package resto.front.address;

public class AddressConstants {

    public static final int MAX_ADDRESS_LINE1_LENGTH = 500;
    public static final int MAX_ADDRESS_LINE2_LENGTH = 500;

    /**
     * Flat and house limits come in pairs, a short one of 10 and a wider UAE one. The house column
     * in the address classes is sized with the wider UAE limit of 500.
     */
    public static final int MAX_FLAT_LENGTH = 10;
    public static final int MAX_FLAT_UAE_LENGTH = 100;
    public static final int MAX_HOUSE_LENGTH = 10;
    public static final int MAX_HOUSE_UAE_LENGTH = 500;

    public static final int MAX_BUILDING_LENGTH = 10;
    public static final int MAX_ENTRANCE_LENGTH = 10;
    public static final int MAX_FLOOR_LENGTH = 10;
    public static final int MAX_DOORPHONE_LENGTH = 10;
    public static final int MAX_ADDRESS_ADDITIONAL_INFO_LENGTH = 500;

    public static final int MAX_REGION_NAME_LENGTH = 255;

    public final static int MAX_STREET_NAME_LENGTH = 255;

    public static final String EMPTY_STREET_NAME = "----------";
    public static final String EMPTY_HOUSE_NUMBER = "-";
}
