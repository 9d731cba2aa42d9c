package resto.iikobiz;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Carries an optional error code and description alongside the message; both stay null unless the
 * three-argument constructor is used.
 */
public class IikoBizRequestProcessException extends RestoException {
    /**
     * Codes are string values, so callers compare them with equals, not by identity or as numbers.
     */
    public static final String CODE_COMMON = "100";
    public static final String CODE_ILLEGAL_DELIVERY_STATUS = "101";
    /**
     * Two constants share the value "103", so a receiver cannot tell an empty customer name from a
     * missing or inactive product by code alone.
     */
    public static final String CODE_CUSTOMER_NAME_IS_EMPTY = "103";
    /**
     * Same value as CODE_CUSTOMER_NAME_IS_EMPTY; a switch on these two constants would not compile
     * because of the duplicate label.
     */
    public static final String CODE_PRODUCT_NOT_FOUND_OR_INACTIVE = "103";
    public static final String CODE_ORDER_NOT_FOUND = "110";
    public static final String CODE_CONCEPTION_NOT_FOUND = "113";

    /** Вносимый заказ уже найден в базе (дубликат). */
    public static final String CODE_ORDER_DUPLICATE_ID = "117";

    public static final String CODE_CANT_FIND_TERMINAL_BY_ID = "118";

    public static final String CODE_TERMINAL_UNREGISTERED_OR_DELETED = "119";

    public static final String CODE_INVALID_PHONE = "120";

    public static final String CODE_MODIFIER_NOT_UNIQUE = "121";

    public static final String CODE_PRODUCT_CAN_BUY_FROM_CASHDESK = "122";

    public static final String CODE_DELIVERY_OPINION_MARK_INVALID = "123";

    public static final String CODE_WRONG_DELIVERY_STATUS_FOR_OPINION = "124";

    public static final String CODE_OPINION_COMMENT_TOO_LONG = "125";

    public static final String CODE_SURVEY_ITEM_NOT_FOUND = "126";

    public static final String CODE_PAYMENT_TYPE_CAN_NOT_BE_USED_AS_EXTERNAL = "127";

    public static final String CODE_ADDRESS_NOT_FOUND = "128";

    public static final String CODE_HOME_NOT_FOUND = "129";

    /**
     * Codes 130 to 132 cover the same three payment failures as 135 to 137, under a different
     * payment prefix.
     */
    public static final String CODE_IIKONET_PAYMENT_ADDITIONAL_DATA_CAN_NOT_BE_PARSED = "130";
    public static final String CODE_IIKONET_PAYMENT_EXTERNAL_ID_NOT_FOUND = "131";
    public static final String CODE_IIKONET_PAYMENT_SUM_LESS_THAN_MARKETING_DISCOUNT = "132";

    public static final String CODE_DISCOUNT_CARD_TYPE_NOT_FOUND = "133";

    public static final String CODE_DISCOUNT_CARD_TYPE_MODE_FORBIDDEN = "134";

    public static final String CODE_IIKOCARD5_PAYMENT_ADDITIONAL_DATA_CAN_NOT_BE_PARSED = "135";
    public static final String CODE_IIKOCARD5_PAYMENT_EXTERNAL_ID_NOT_FOUND = "136";
    public static final String CODE_IIKOCARD5_PAYMENT_SUM_LESS_THAN_MARKETING_DISCOUNT = "137";
    public static final String CODE_IIKOCARD5_PAYMENT_CAN_NOT_CREATE_CUSTOM_DATA = "138";

    /** Передаваемый id курьера не существует в системе, либо не является курьером. */
    public static final String CODE_COURIER_ID_DOES_NOT_EXIST = "140";

    /** Заказ не принадлежит указанному курьеру. */
    public static final String CODE_COURIER_DOES_NOT_OWN_ORDER = "141";

    /** Недопустимый статус доставки для запрошенных действий. */
    public static final String CODE_WRONG_DELIVERY_STATUS = "142";

    /** Курьера нельзя назначить на заказ. */
    public static final String CODE_CAN_NOT_ASSIGN_COURIER_TO_ORDER = "143";

    /** Не передано время фактической доставки для доставленного заказа. */
    public static final String CODE_ACTUAL_DELIVERY_TIME_DOES_NOT_SPECIFIED_FOR_DELIVERED_ORDER = "144";

    /** Попытка передать время фактической доставки для заказа, который не был помечен как доставленный. */
    public static final String CODE_ACTUAL_DELIVERY_TIME_SPECIFIED_FOR_UNDELIVERED_ORDER = "145";

    /** Не найден сотрудник по внешнему паролю. */
    public static final String CODE_USER_NOT_FOUND_BY_EXTERNAL_PASSWORD = "150";

    /** Не найден сотрудник по id. */
    public static final String CODE_USER_NOT_FOUND_BY_ID = "151";

    /**
     * Codes 160 to 162 form another payment group with their own prefix; the additional-data parse
     * failure has a separate code in each group.
     */
    public static final String CODE_IIKOCARD51_PAYMENT_ADDITIONAL_DATA_CAN_NOT_BE_PARSED = "160";
    public static final String CODE_IIKOCARD51_PAYMENT_CREDENTIAL_NOT_FOUND = "161";
    public static final String CODE_IIKOCARD51_PAYMENT_SEARCH_SCOPE_NOT_FOUND = "162";

    /**
     * В одном заказе передается два комбо (или больше)
     * с одинаковыми id.
     */
    public static final String CODE_ORDER_COMBO_DUPLICATE_ID = "163";

    /**
     * переданный заказ содержит ссылку на несуществующее в этом заказе
     * комбо
     */
    public static final String CODE_ORDER_INVALID_REFERENCE_TO_COMBO = "164";

    /**
     * переданный заказ содержит комбо, вмонтированные друг в друга.
     */
    public static final String CODE_ORDER_INVALID_COMBO = "165";

    /** Нулевая или отрицательная сумма оплаты. */
    public static final String CODE_PAYMENT_ITEM_SUM_LESS_OR_EQUAL_THAN_ZERO = "166";

    public static final String CODE_ORDER_TYPE_NOT_FOUND = "170";

    public static final String CODE_ORDER_SERVICE_TYPE_DOES_NOT_MATCH_SELF_SERVICE_MODE = "171";

    /**
     * Code 180 stands apart from the 17x order-type codes.
     */
    public static final String CODE_ORDER_CUSTOMER_NULL = "180";

    /**
     * Null when built from a cause or a bare message, so callers must check for null before
     * matching against the constants.
     */
    @Nullable
    private final String code;
    @Nullable
    private final String description;

    /**
     * Leaves code and description null; only the message or cause of the wrapped throwable is
     * kept.
     */
    public IikoBizRequestProcessException(Throwable throwable) {
        super(throwable);
        this.code = null;
        this.description = null;
    }

    public IikoBizRequestProcessException(@NonNls String message) {
        super(message);
        this.code = null;
        this.description = null;
    }

    /**
     * Code and description are stored as given, with no check that the code is one of the
     * constants above.
     */
    public IikoBizRequestProcessException(@NonNls String message, @Nullable String code, @Nullable String description) {
        super(message);
        this.code = code;
        this.description = description;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    @Nullable
    public String getDescription() {
        return description;
    }
}
