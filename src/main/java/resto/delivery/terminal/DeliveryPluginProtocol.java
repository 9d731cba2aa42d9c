/*
 * Numbered versions of the exchange protocol between the delivery server and the front plugin.
 * Each constant pairs a version number with a text description.
 * DeliveryTerminal.isProtocolSupported compares getVersion() with the number a terminal reported,
 * so a terminal at version N supports every constant whose version is N or lower. The version
 * numbers, not declaration order, decide these checks.
 */
package resto.delivery.terminal;

import resto.db.DataClass;

/**
 * <p/>
 * Версии протоколов обмена между сервером доставки и фронтом
 * <p/>
 */
@DataClass
public enum DeliveryPluginProtocol
{
    /**
     * This is the only constant that DeliveryTerminal.isProtocolSupported accepts for a terminal
     * that has reported no protocol version.
     */
    ZERO_VERSION(0, "Protocol of old plugin version"),
    BASIC(1, "Basic protocol"),
    SELF_SERVICE(2, "Self-service"),
    DELIVERY_ORDER_GUESTS(3, "Delivery order guests"),
    STATUSES_CONFIRMATION_AND_DELIVERED_WITH_CLOSED_SPLIT(4, "Statuses split: Confirmation and Delivered/Closed"),
    DELIVERY_DURATION_TIME(5, "Add delivery duration field which calculated by cartography"),
    DELIVERY_NUMBER_SEQUENT(6, "Delivery number sequent generation"),
    MARKETING_SOURCE(7, "Adding marketing source"),
    ORDER_LOCATION(8, "Order location"),
    DELIVERY_FRONT_EVENTS_GENERATION(9, "Delivery events generation on restoFront"),
    ORDER_TYPE(10, "Order type"),
    MULTIPLE_CASH_REGISTERS(11, "Multiple cash registers support for delivery"),
    IIKONET_SIMPLE_AUTHORIZATION_AND_MARKETING_CAMPAIGNS(12, "Call-center integration with Plazius"),
    CUSTOMER_OPINION(13, "Customer opinion"),
    EXTERNAL_PAYMENT_SYSTEMS_WRITEOFF_AND_VOUCHER_SUPPORT(14, "Extended payment types support"),
    DELAY_PREDICTION(15, "Delivery delay prediction"),
    CORPIT_SERVICE(16, "Integration with corpit service moved from resto-net.example to resto-biz.example"),
    IIKO_CARD_5(17, "Integration with restoCard5 in restoCallCenter and restoDelivery"),
    IIKO_CARD_51(18, "Integration with restoCard51"),
    MULTI_DISCOUNTS(19, "Multi discount support in CallCenter"),
    COURIER_ASSIGNATION(20, "Courier assignation support in CallCenter"),
    EXCHANGE_BY_DTOS(21, "Exchange uses DTOs for transfer data, breaking change for serialization"),
    SERVICE_FEE_ROUNDINGS(22, "Service fee roundings support in CallCenter"),
    CUSTOMER_CARD_NUMBER_ANY_SYMBOLS(23, "Customer card number with letters and digits support in CallCenter"),
    ORDER_TYPE_CHANGE(24, "Delivery order type change"),
    UAE_ADDRESSING_SYSTEM(25, "UAE addressing system support"),
    PDP_NEW_CONSENTS(26, "Personal data processing consents"),
    NULLABLE_CUSTOMER(27, "Customer can be null"),
    UAE_ADDRESSING_SYSTEM_INCREASE_DETAILS_LENGTH(28, "UAE addressing system: increase length of address details"),
    ADDRESSLINE1LINE2(29, "Support format address with line 1, line 2."),
    /**
     * This constant shares version 29 with ADDRESSLINE1LINE2. Any isProtocolSupported check
     * against it gives the same answer as a check against that constant.
     */
    LAST_ELEMENT(29, "Dummy version for internal purpose");

    /**
     * The number compared against the terminal's reported version. A new capability given a number
     * at or below an existing one would count as supported by terminals that reported only that
     * older number.
     */
    private final int version;
    private final String description;

    DeliveryPluginProtocol(int version, String description)
    {
        this.version = version;
        this.description = description;
    }

    public int getVersion()
    {
        return version;
    }

    public String getDescription()
    {
        return description;
    }
}
