/*
 * Fixed ids for predefined entities, one enum constant per entity. A constant is built from an id
 * string alone or from an id string plus a system name. The id string is turned into a Guid once,
 * when the enum class initializes, so getId returns the same instance on every call. Only the role
 * and user constants carry system names, and those names are not unique: ROLE_ADMIN and USER_ADMIN
 * both use "admin". A lookup by system name therefore also needs the kind of entity to tell the
 * two apart.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Постоянные идентификаторы предопределённых сущностей (и системные имена, где они есть).
 */
public enum PredefinedGuids {
    CHAIN_CONNECTION_SETTINGS("fa2cba39-a5da-4d85-a88d-cc6618734ab2"),
    DB_LOCK_GLOBAL("a4660e4a-653a-48c4-be61-f488cbe88b1e"),
    DELIVERY_APPEARANCE_SETTINGS("7e66d71b-291f-4bf0-89fd-7c195bf042b6"),
    DELIVERY_CANCEL_CAUSE_ES_DELETED("eec92035-ca4d-4e10-8c12-e637caf42e20"),
    DISCOUNT_CARD_TYPE_IIKO_NET("6161ae0a-870e-4de6-8743-d8b4625d9983"),
    DISCOUNT_SERVICE_GROUP_GUID("12992b96-736a-4992-817a-a8bd48d9de49"),
    DISCOUNT_TYPE_CORRECTION_DOWN_GUID("41663b70-cd70-4ac6-98df-c08fc9a79db6"),
    DISCOUNT_TYPE_CORRECTION_UP_GUID("0e46927c-5e47-4a8a-abc7-8206afdeb29b"),
    DISCOUNT_TYPE_ROUNDING_DOWN_GUID("e7f6f78b-f727-45f5-837c-610724382df4"),
    DISCOUNT_TYPE_ROUNDING_PRICE_PER_UNIT_GUID("4d58f3e7-fd5a-4b58-97cc-070a260d7129"),
    EDI_SYSTEM_EXTERNAL_API_GUID("f8b18c5f-b857-40f3-a520-f2c32c8381c3"),
    EDI_SYSTEM_INTERNAL_GUID("ec7bc8a1-19d5-4fc3-b37f-05360fd9e063"),
    EDI_SYSTEM_KONTUR_GUID("abe354da-c56f-4d3f-b4bc-acb4d03cd9be"),
    EDI_SYSTEM_UNSPECIFIED_API_GUID("2b0454db-383c-4d41-b2ca-57bff51821e9"),
    EMPTY_STREET_ID("67739ad5-6185-41f2-a2ff-2f601d168001"),
    FRONT_BALANCES("6ddec606-4c94-497a-a038-3158738b1a3f"),
    IIKOCARD51_SETTINGS("a96ce8f8-5135-443c-8c58-fc96dc61fe86"),
    NOTICES_STATE("4a59e25c-2c1b-4efd-90f4-72817620284b"),
    NO_CONCEPTION("517be36c-4abd-4097-a535-db4d7f7ea472"),
    ORDER_CUSTOMER_PERSISTENT_BUFFER("9c5412ea-c3ed-405f-b599-b88acf08dd52"),
    PAYMENT_METHOD_CASH("30059bda-44ca-420f-80e8-70218ddaa7aa"),
    PAYMENT_METHOD_NONCASH("47e163a3-0d5d-4066-9ae6-723b1453c600"),
    PAYMENT_METHOD_POSTPAY("1b3c0bef-8f36-4ff9-80b5-507e8262280a"),
    PAYMENT_METHOD_PREPAY("81b59770-349e-4e27-bb20-2f7b1d821f18"),
    PAYMENT_SYSTEM_IIKO_NET("894b3c59-de34-461b-b414-c405cdf57954"),
    PAYMENT_TYPE_CASH("ece38a69-9a66-404d-bbd7-0874bc7676a0"),
    PAYMENT_TYPE_INCOMING_RETURNED_INVOICE("975f93b1-461e-402a-80b6-04f4c03a49d2"),
    PAYMENT_TYPE_PLAZIUS_BONUS("ab6c9e49-da6e-4d52-87e8-c4b7b4bdb0a8"),
    PAYMENT_TYPE_PLAZIUS_MOBILE("1332a586-de34-4f73-ba4b-5d496e678916"),
    PRODUCT_GROUP_EVOTOR("b673efca-e267-464b-996b-b75ce23fe29d"),
    PRODUCT_GROUP_PLAZIUS("9db2fda5-3590-4649-9dc8-11e8595a3231"),
    PRODUCT_ITEM_CATEGORY_GOODS("0f5b83da-a178-4b5a-9f45-74edaaefa721"),
    PRODUCT_ITEM_CATEGORY_PAYMENT("7a7e6948-6bc7-4da6-8b79-3f78a8f3d1a9"),
    PRODUCT_ITEM_CATEGORY_SERVICE("06d8c977-ffb6-465a-8ea9-1eaf67bed0e6"),
    PRODUCT_PLAZIUS_ACTIVATION("4ab16288-198d-4eb4-8033-6a9d32e11f83"),
    PRODUCT_PLAZIUS_REPLENISH("3fcfb59a-e9d1-4787-b8e7-ca704e103e49"),
    PRODUCT_ROUNDING_DOWN_GUID("3e7b53f7-14dd-4d86-b659-e8cb2767e14a"),
    PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID("46748994-ae41-467e-aa74-0ac896102c77"),
    ROLE_ADMIN("5e5e7714-2b58-42ba-852b-535d9be94fbd", "admin"),
    SERVER_UPGRADE_SETTINGS("cb0dfc29-3bbd-4003-a683-07135318bb81"),
    SERVER_UPGRADE_STATE("0abea7fd-1e67-41b1-8d7f-798b073392b7"),
    SERVICE_FEE_ROUNDING_DOWN_GUID("4487ee03-d0fd-4218-b888-7ee100bed9ee"),
    SERVICE_FEE_ROUNDING_PRICE_PER_UNIT_GUID("57953a25-4f16-462f-9a59-ae60d6b4bfa1"),
    UOC_REPLICATION_STATE("0629579a-7699-49d4-9a37-dabc8e048106"),
    USER_ADMIN("c4b31f9c-e6ad-4806-941c-fd3c2736aaa5", "admin"),
    USER_API_IMPORT("419f0ab7-2759-4c7a-8e00-a830eedaa823", "api"),
    USER_DELIVERY("c54f8b27-ba19-41ae-884d-3d532763447b", "delivery"),
    USER_IIKO("a7e7b20d-b2fd-4148-97be-7f93a56b9570", "support"),
    USER_IIKOMINI("20852b3e-61f0-4be2-98e1-c63b684ba329", "mini"),
    USER_PLUGIN_DEFAULT("2ef697a8-e637-4433-ab3c-613718b075dc", "plugin"),
    USER_SYSTEM("cd23087e-10e2-4d0f-8ad0-8d5aeefa0785", "system"),
    USER_SYSTEM_INTEGRATION("47c64158-b16f-4f0f-a585-9412cd55cb2d", "integration"),
    USER_SYSTEM_REMOTE("8d14e075-242e-4a8b-851e-098208b24456", "remote"),
    USER_TRANSPORT("f713bcd8-9b21-47db-9a04-c1004d9173fc", "transport");

    /**
     * Set in the constructor and never changed, like systemName below.
     */
    @NotNull
    private final Guid id;
    @Nullable
    private final String systemName;

    /**
     * The short form delegates with a null system name, so getSystemName returns null for every
     * constant declared without one.
     */
    PredefinedGuids(@NotNull String id) {
        this(id, null);
    }

    PredefinedGuids(@NotNull String id, @Nullable String systemName) {
        // Parsed once per constant here instead of on each getId call.
        this.id = new Guid(id);
        this.systemName = systemName;
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    /** Системное имя (логин пользователя, код роли); null, если его нет. */
    @Nullable
    public String getSystemName() {
        return systemName;
    }
}
