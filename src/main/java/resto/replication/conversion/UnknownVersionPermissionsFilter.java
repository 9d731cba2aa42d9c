/*
 * Drops, on downgrade, every permission whose key is not in the fixed set
 * PERMISSIONS_OF_14SP1_TB189, and leaves the listed ones in place. The constructor asks the
 * classes registry once for the names of the SimplePermissionOwner subclasses, and
 * getDowngradeableClasses reports exactly those names. For each entity passed to downgrade, the
 * entries of its "permissions" map are copied into a new map that keeps only listed keys. The
 * property is rewritten only when at least one entry was dropped, and the boolean result tells the
 * caller whether the entity changed. Upgrade never changes anything, and no classes are reported
 * as upgradeable.
 */
package resto.replication.conversion;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.metadata.ClassesRegistry;
import resto.db.upgrade.XMLValue;
import resto.permissions.SimplePermissionOwner;
import resto.utils.log4j.RestoLogger;

/**
 * Permissions conversion adapter.
 * On downgrade, keeps only the permissions listed in {@link #PERMISSIONS_OF_14SP1_TB189} and drops the rest.
 */
class UnknownVersionPermissionsFilter implements ModelChangeAdapter {
    // ------------------------ FIELDS ------------------------

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Names of the SimplePermissionOwner subclasses, taken from the registry at construction and
     * never reassigned; it decides which classes this adapter reports for downgrade.
     */
    private final Set<String> subclassesNames;

    // ------------------------ CONSTRUCTORS ------------------------

    UnknownVersionPermissionsFilter(ClassesRegistry classesRegistry) {
        // The registry is queried only here, once per adapter instance, so a registry change made
        // later is not picked up by an adapter that already exists.
        this.subclassesNames = classesRegistry.getSubclassesNames(SimplePermissionOwner.class);
    }

    // ------------------------ INTERFACE METHODS ------------------------


// --------------------- Interface ModelChangeAdapter ---------------------

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        // Returns the set built in the constructor directly rather than a new set, so every call
        // yields the same instance.
        return subclassesNames;
    }

    /**
     * This adapter does no upgrade work, so it advertises no classes for that direction.
     */
    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        // An empty set means no class names are offered for upgrade, which matches upgrade always
        // returning false.
        return Collections.emptySet();
    }

    /**
     * Constant identifier for this change, separate from the class name so that renaming the class
     * does not alter the id.
     */
    @NotNull
    @Override
    public String getChangeId() {
        // The id is a fixed literal, so it stays the same for every instance and every call.
        return "UnknownVersionPermissionsFilter";
    }

    /**
     * Upgrade is a no-op: the entity is left as it is, and the method reports that nothing
     * changed.
     */
    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // False here signals "not modified" to the caller, in the same sense as the result of
        // downgrade.
        return false;
    }

    /**
     * Keeps only whitelisted permission keys. Worked example: a map of three entries in which two
     * keys are in PERMISSIONS_OF_14SP1_TB189 yields a filtered map of two, 3 != 2, so the property
     * is replaced and the method returns true. If all three keys are listed, sizes match, the
     * property is left untouched and it returns false. An empty map gives 0 == 0, so the result is
     * false.
     */
    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Reads the property named exactly "permissions"; every later step works on this property
        // object, which is also the one written back.
        final XMLValue permissionsProperty = entity.getProperty("permissions");

        // The original map is only read. Filtering goes into a separate map, so the entry set is
        // never changed while it is being iterated.
        final Map<XMLValue, XMLValue> permissions = permissionsProperty.getMapValue();
        // Fresh map that collects the kept entries; it becomes the property's new value only if
        // something was filtered out.
        final Map<XMLValue, XMLValue> filteredPermissions = Maps.newHashMap();

        // Visits every entry once, so the cost grows with the number of permissions on the entity.
        for (Map.Entry<XMLValue,XMLValue> permissionEntry : permissions.entrySet()) {
            // Matching compares the key's string value with the set entries exactly, including
            // case, so a key that differs only in letter case is treated as unknown and dropped.
            if (PERMISSIONS_OF_14SP1_TB189.contains(permissionEntry.getKey().getStringValue())) {
                // The original key and value objects are reused as they are, so kept permissions
                // keep their values unchanged.
                filteredPermissions.put(permissionEntry.getKey(), permissionEntry.getValue());
            }
        }

        // The filtered map can only hold keys taken from the original, so its size differs only
        // when at least one entry was dropped; comparing sizes is therefore enough to detect a
        // change.
        final boolean modified = permissions.size() != filteredPermissions.size();
        // Skipping the write when nothing was dropped leaves an unaffected entity's property
        // exactly as it was, and keeps the result false for it.
        if (modified) {
            // Replaces the whole map at once with the filtered copy instead of removing entries
            // from the original one by one.
            permissionsProperty.setMapValue(filteredPermissions);
        }

        // True only when at least one permission was removed, so callers can tell which entities
        // this downgrade actually changed.
        return modified;
    }

// ------------------------ STATIC FIELDS ------------------------

    static final Set<String> PERMISSIONS_OF_14SP1_TB189 = Sets.newHashSet(
                            "CAN_SUBSTITUTE_CARD",
                            "CAN_VIEW_FRONT_REPORTS",
                            "CAN_HAVE_ORDERS",
                            "CAN_DELETE_PRINTED",
                            "CAN_PRINT_AGAIN",
                            "CAN_EDIT_TERMINAL_SETTINGS",
                            "CAN_DELETE_FROM_BILL",
                            "CAN_CLOSE_SESSION",
                            "CAN_ACCESS_OTHERS_TABLES",
                            "CAN_CHANGE_ORDER_WAITER",
                            "CAN_AUTHORIZE_EMERGENCY_CANCEL",
                            "CAN_OPEN_SESSION_IN_EMERGENCY",
                            "CAN_CLOSE_SESSION_IN_EMERGENCY",
                            "CAN_AUTH_PAYMENT",
                            "CAN_MOVE_FROM_BILL",
                            "CAN_PRINT_BILL_AGAIN",
                            "CAN_INCREASE_AND_DISCOUNT",
                            "CAN_INCREASE_AND_DISCOUNT_BY_GUEST_CARD",
                            "CAN_REPEAT_CHEQUE",
                            "CAN_OPEN_CAFE_SESSION",
                            "CAN_CLOSE_ON_CREDIT",
                            "CAN_CLOSE_ON_THE_HOUSE",
                            "CAN_VIEW_Z_REPORT",
                            "CAN_VIEW_CLOSED_ORDERS",
                            "CAN_STORN_CLOSED_ORDERS",
                            "CAN_REMOVE_PREPAY",
                            "CAN_PROCESS_PREPAY",
                            "CAN_PROCESS_PENALTY",
                            "CAN_KICK_FROM_SESSION",
                            "CAN_VIEW_OPENED_SESSIONS",
                            "CAN_EDIT_MENU",
                            "CAN_DELETE_NOT_PRINTED_ITEMS",
                            "DANGEROUS_OPS_BY_PIN",
                            "CAN_VIEW_FRONT_CLIENT",
                            "CAN_EDIT_FRONT_CLIENT",
                            "CAN_AUTH_PAY_IN_OUT",
                            "CAN_EDIT_TIMETABLE",
                            "CAN_OPEN_PESONAL_SESSION_BY_PIN",
                            "CAN_RECALCULATE_AND_X_REPORT",
                            "CAN_VIEW_RESERVES_REPORTS",
                            "CAN_OPEN_DRAWER",
                            "CAN_VIEW_RESERVES",
                            "CAN_EDIT_RESERVES",
                            "CAN_VIEW_DELIVERY",
                            "CAN_EDIT_DELIVERY",
                            "CAN_APPROVE_DELIVERY",
                            "CAN_RUN_OFFICE",
                            "CAN_RUN_DJ",
                            "CAN_SEE_WAITERS_AMOUNT",
                            "CAN_MOVE_PRINTED",
                            "OPEN_MULTIPLE_ORDERS_ON_TABLE",
                            "CAN_CANCEL_BILL",
                            "CAN_MERGE_PRINTED",
                            "CAN_CLOSE_SESSION_WITH_UNCLOSED_ORDERS",
                            "CAN_CLOSE_SESSION_WITH_UNCLOSED_UNBILLED_ORDERS",
                            "CAN_SHUTDOWN_TERMINAL",
                            "AUTO_CLOSE_ORDERS_IN_CREDIT",
                            "EXCEED_CHECK_LIMIT",
                            "CAN_ACCESS_FINANCES",
                            "CAN_VIEW_CHART_OF_ACCOUNTS",
                            "CAN_EDIT_CHART_OF_ACCOUNTS",
                            "CAN_VIEW_CASH_BOOK",
                            "CAN_EDIT_CASH_BOOK",
                            "CAN_ACCESS_INVENTORY",
                            "CAN_EDIT_NOMENCLATURE",
                            "CAN_VIEW_NOMENCLATURE",
                            "CAN_WRITEOFF_TO_NEGATIVE_BALANCES",
                            "CAN_INCOME_ON_NEGATIVE_BALANCES",
                            "CAN_TRANSACT_INVOICE_WITH_DEVIATED_PRICE",
                            "CAN_VIEW_ALLTYPES_IN_DOCUMENT",
                            "CAN_CHANGE_PRICE_LISTS",
                            "CAN_ACCESS_WRITEOFF_CREATE",
                            "CAN_ACCESS_WRITEOFF_VIEW",
                            "CAN_ACCESS_WRITEOFF_REALIZATION",
                            "CAN_ACCESS_TRANSFORMATION_CREATE",
                            "CAN_ACCESS_TRANSFORMATION_VIEW",
                            "CAN_ACCESS_TRANSFORMATION_REALIZATION",
                            "CAN_ACCESS_PRODUCTION_CREATE",
                            "CAN_ACCESS_PRODUCTION_VIEW",
                            "CAN_ACCESS_PRODUCTION_REALIZATION",
                            "CAN_ACCESS_SALES_CREATE",
                            "CAN_ACCESS_SALES_VIEW",
                            "CAN_ACCESS_SALES_REALIZATION",
                            "CAN_ACCESS_INTERNAL_INVOICES_CREATE",
                            "CAN_ACCESS_INTERNAL_INVOICES_VIEW",
                            "CAN_ACCESS_INTERNAL_INVOICES_REALIZATION",
                            "CAN_CREATE_MULTIDEPARTMENT_INTERNAL_INVOICES",
                            "CAN_ACCESS_INVOICE_CREATE",
                            "CAN_ACCESS_INVOICE_VIEW",
                            "CAN_ACCESS_INVOICE_REALIZATION",
                            "CAN_ACCESS_RETURNEDINVOICE_CREATE",
                            "CAN_ACCESS_RETURNEDINVOICE_VIEW",
                            "CAN_ACCESS_RETURNEDINVOICE_REALIZATION",
                            "CAN_EDIT_BACKDATE_DOCUMENTS",
                            "CAN_EDIT_DOCUMENT_NUMBER",
                            "CAN_EDIT_DOCUMENT_TIME",
                            "CAN_CLOSE_PERIOD",
                            "CAN_ACCESS_PRODUCTION",
                            "CAN_ACCESS_PRODUCTION_ORDERS_FROM",
                            "CAN_ACCESS_PRODUCTION_ORDERS_TO",
                            "CAN_ACCESS_PRODUCTION_BLANKS",
                            "CAN_ACCESS_CONSOLIDATED_ORDERS",
                            "CAN_ACCESS_OVERDUE_ORDERS",
                            "CAN_READ_MENU_ORDERS",
                            "CAN_ACCESS_MENU_ORDERS",
                            "CAN_FILL_INVENTORY_BY_REMAINS",
                            "CAN_ACCESS_PERSONNEL",
                            "CAN_ACCESS_GUEST",
                            "CAN_ACCESS_SUPPLIER",
                            "CAN_READ_EMPLOYEES_PAYMENT",
                            "CAN_EDIT_EMPLOYEES_PAYMENT",
                            "CAN_EDIT_EMPLOYEES",
                            "CAN_VIEW_EMPLOYEES",
                            "CAN_VIEW_PERMISSIONS",
                            "CAN_EDIT_PERMISSIONS",
                            "CAN_VIEW_ROLES",
                            "CAN_VIEW_SESSION_TYPES",
                            "CAN_VIEW_ATTENDANCE_TYPES",
                            "CAN_VIEW_PENALTIE_TYPES",
                            "CAN_VIEW_BONUS_TYPES",
                            "CAN_VIEW_EMPLOYEES_JOURNAL",
                            "CAN_USE_DISCOUNT_SYSTEM",
                            "CAN_ACCESS_COUNTERAGENTS",
                            "CAN_ACCESS_ADMINISTRATION",
                            "CAN_ACCESS_EXCHANGE",
                            "CAN_IMPORT_FROM_R_KEEPER",
                            "CAN_SETUP_IMPORT_FROM_R_KEEPER",
                            "CAN_EXPORT_TO_STORE_HOUSE",
                            "CAN_SETUP_EXPORT_TO_STORE_HOUSE",
                            "CAN_ACCESS_REPORTS",
                            "CAN_ACCESS_SALES",
                            "CAN_ACCESS_TO_CASH_OPERATIONS",
                            "CAN_ACCESS_TO_PAY_IN_OUT",
                            "CAN_ACCESS_TO_PAYMENT_TYPES",
                            "CAN_VIEW_DELETIONS_REASONS",
                            "CAN_VIEW_LIVE_VIDEO",
                            "CAN_VIEW_TRANSACTIONS_JOURNAL",
                            "CAN_LAUNCH_FRONT_OFFICE",
                            "CAN_LAUNCH_IIKO_DJ",
                            "CAN_ACCESS_SALES_REPORTS",
                            "CAN_VIEW_INVENTORY",
                            "CAN_EDIT_INVENTORY",
                            "CAN_EDIT_INVENTORY_DATE_AND_STORE",
                            "CAN_PROCESS_INVENTORY",
                            "CAN_VIEW_STORE_REST",
                            "CAN_VIEW_CASH_SESSIONS",
                            "CAN_ACCEPT_CASH_SESSIONS",
                            "CAN_IMPORT_MENU",
                            "CAN_IMPORT_SALES",
                            "CAN_EDIT_SCHEME",
                            "CAN_EDIT_CONFIGURATION",
                            "CAN_EDIT_ASSEMBLY_CHART",
                            "DB_ADMINISTRATOR",
                            "IIKOCARD_CAN_USE_IIKOCARD",
                            "IIKOCARD_CAN_ADD_CARDS",
                            "IIKOCARD_CAN_ADD_GROUP_OF_CARDS",
                            "IIKOCARD_CAN_ADD_GROUP_OF_CARDS_WITH_OPERATIONS_PROCESSING",
                            "IIKOCARD_CAN_ACTIVATE_CARDS",
                            "IIKOCARD_CAN_DEACTIVATE_CARDS",
                            "IIKOCARD_CAN_BLOCK_CARDS",
                            "IIKOCARD_CAN_DELETE_CARDS",
                            "IIKOCARD_CAN_UNDO_CARDS_DELETION",
                            "IIKOCARD_CAN_UNBLOCK_CARDS",
                            "IIKOCARD_CAN_REPLENISH",
                            "IIKOCARD_CAN_SET_INITIAL_BALANCE",
                            "IIKOCARD_CAN_WRITEOFF",
                            "IIKOCARD_CAN_TRANSFER_BETWEEN_ORGANIZATIONS",
                            "IIKOCARD_CAN_IMPORT_FROM_FILE",
                            "IIKOCARD_CAN_CANCEL_OPERATION",
                            "IIKOCARD_CAN_VIEW_CARDS_REPORT",
                            "IIKOCARD_CAN_VIEW_ORGANIZATIONS_REPORT",
                            "IIKOCARD_CAN_VIEW_OPERATIONS_REPORT",
                            "IIKOCARD_CAN_VIEW_PAYMENTS_PER_CARD_REPORT",
                            "IIKOCARD_CAN_VIEW_TURNOVER_REPORT",
                            "IIKOCARD_CAN_VIEW_ORG_TURNOVER_REPORT",
                            "IIKOCARD_CAN_VIEW_CASH_FLOW_REPORT",
                            "IIKOCARD_CAN_VIEW_CARD_USAGE_REPORT",
                            "IIKOCARD_CAN_ADMINISTRATE",
                            "IIKOCARD_CAN_VIEW_EVENTS_JOURNAL",
                            "CAN_ACCESS_API",
                            "PAYMENT_SYSTEM_ADMINISTRATION",
                            "CAN_AUTH_TERMINALS");
}
