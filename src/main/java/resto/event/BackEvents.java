/*
 * Records audit entries for back-office actions. Each public method turns a business object or an
 * outcome into a UserEvent, whose type is a fixed string and whose details are named attributes
 * set on a UserEventBuilder. Most paths build the event and hand it to fireEvent, which saves it
 * inside a transaction run by the EntityManager looked up from RestoServiceLocator. Several
 * builders instead call save on the event directly, so no transaction is opened for them here. The
 * private create helpers return a partly filled builder, so a caller can add a user or a deleted
 * flag before firing. No state is kept between calls.
 */
package resto.event;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Interval;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.PayInOutType;
import resto.back.accounting.TipsType;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.MedicalAnalysisType;
import resto.back.employees.OperationInfoCommented;
import resto.back.employees.PenaltyOrBonusTransaction;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.PersonalSessionClosedEvent;
import resto.back.employees.ScheduleType;
import resto.back.payments.schedule.AbstractScheduledPaymentRequest;
import resto.back.payments.schedule.ScheduledIncoming;
import resto.back.payments.schedule.ScheduledPayment;
import resto.back.pricing.ClientPriceCategory;
import resto.back.sales.OrderType;
import resto.back.store.AllergenGroup;
import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductItemCategory;
import resto.back.store.ProductScale;
import resto.back.store.Store;
import resto.back.store.TaxCategory;
import resto.back.template.reports.TemplateReportItem;
import resto.caller.BackSession;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CentralOffice;
import resto.chain.corporation.CentralStore;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.chain.corporation.Manufacture;
import resto.chain.corporation.OrgDevelopment;
import resto.chain.corporation.SalePoint;
import resto.chain.monitoring.SynchroEntity;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.devices.AgentDevice;
import resto.devices.agent.AgentServlet;
import resto.front.Role;
import resto.front.ServiceFee;
import resto.front.User;
import resto.front.card.AuthData;
import resto.front.card.DiscountCard;
import resto.front.card.DiscountCardType;
import resto.front.order.RemovalType;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;
import resto.front.reserve.Reserve;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.permissions.PermissionState;
import resto.replication.ReplicationConfig;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;

/**
 * Every member is static, so callers reach it through the class name and never need an instance.
 */
public class BackEvents implements UserEventFactory {
    /**
     * This is the single persistence point for most events in the class. The save runs as a method
     * reference inside runTransacted, and the EntityManager is looked up from the service locator
     * on every call rather than cached.
     */
    public static void fireEvent(final UserEvent event) {
        RestoServiceLocator.get(EntityManager.class).runTransacted(event::save);
    }

    /**
     * The typed login is stored even when success is false, so failed attempts are recorded
     * together with the name that was entered.
     */
    public static void fireBackLogin(final String login, final boolean success) {
        final UserEventBuilder builder = new UserEventBuilder("backLogin");
        builder.setAttribute("userName", login);
        builder.setAttribute("success", success);
        fireEvent(builder.getEvent());
    }

    /**
     * The event carries no attributes; its type alone marks the logout.
     */
    public static void fireBackLogout() {
        fireEvent(new UserEventBuilder("backLogout").getEvent());
    }

    /**
     * The event type is built from three parts: penalty or bonus from the type, then Front when
     * auth is given or Back otherwise, then Assigned. For example, a penalty with auth gives
     * penaltyFrontAssigned, and a bonus without auth gives bonusBackAssigned.
     */
    public static void firePenaltyOrBonusAssigned(@Nullable AuthData auth, BigDecimal sum, User employee,
                                                  String comment, PenaltyOrBonusType penaltyOrBonusType) {
        String eventType;
        if (penaltyOrBonusType.isPenalty()) {
            eventType = "penalty";
        } else {
            eventType = "bonus";
        }

        if (auth != null) {
            eventType += "Front";
        } else {
            eventType += "Back";
        }

        eventType += "Assigned";
        // The employee is stored as the User object itself, while the penalty or bonus type is
        // stored only by its id.
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("sum", sum);
        builder.setAttribute("employee", employee);
        builder.setAttribute("comment", comment);
        builder.setAttribute("penaltyOrBonusType", penaltyOrBonusType.getId());
        // The auth attribute is added only on the front path, so back events have no auth
        // attribute at all rather than a null one.
        if (auth != null) {
            builder.setAttribute("auth", auth);
        }
        fireEvent(builder.getEvent());
    }

    /**
     * The event type is penaltyCanceled or bonusCanceled, chosen by the transaction's type. The
     * transaction itself must still be readable, because its sum, counteragent and modification
     * info are copied into the event.
     */
    public static void firePenaltyOrBonusCanceled(PenaltyOrBonusTransaction transaction, OperationInfoCommented cancelInfo) {
        PenaltyOrBonusType penaltyOrBonusType = transaction.getPenaltyOrBonusType();
        UserEventBuilder builder;
        if (penaltyOrBonusType.isPenalty()) {
            builder = new UserEventBuilder("penaltyCanceled");
        } else {
            builder = new UserEventBuilder("bonusCanceled");
        }

        builder.setAttribute("sum", transaction.getSum());
        builder.setAttribute("employee", transaction.getCounteragent());
        builder.setAttribute("penaltyOrBonusType", penaltyOrBonusType.getId());
        // createdComment, createdUser and createdDate come from the transaction and its last
        // modification info. The comment attribute holds the text supplied with the cancellation,
        // so both texts end up in one event.
        builder.setAttribute("createdComment", transaction.getComment());
        builder.setAttribute("createdUser", transaction.getModifiedInfo().getUser());
        builder.setAttribute("createdDate", transaction.getModifiedInfo().getDate());
        builder.setAttribute("comment", cancelInfo.getComment());

        fireEvent(builder.getEvent());
    }

    /**
     * Same shape as the cancel event but without the creation details. Here comment is the
     * transaction's current comment, read at call time.
     */
    public static void firePenaltyOrBonusUpdated(PenaltyOrBonusTransaction transaction) {
        PenaltyOrBonusType penaltyOrBonusType = transaction.getPenaltyOrBonusType();
        UserEventBuilder builder;
        if (penaltyOrBonusType.isPenalty()) {
            builder = new UserEventBuilder("penaltyUpdated");
        } else {
            builder = new UserEventBuilder("bonusUpdated");
        }

        builder.setAttribute("sum", transaction.getSum());
        builder.setAttribute("employee", transaction.getCounteragent());
        builder.setAttribute("penaltyOrBonusType", penaltyOrBonusType.getId());
        builder.setAttribute("comment", transaction.getComment());

        fireEvent(builder.getEvent());
    }

    /**
     * The user is stored as a name string rather than as the User object. The terminal attribute
     * is set explicitly to null, so it is present but empty.
     */
    public static void fireReserveClosed(Reserve reserve, User user) {
        UserEventBuilder buidler = new UserEventBuilder("reserveSystemClosed");
        buidler.setAttribute("reserveId", reserve.getId());
        buidler.setAttribute("user", user.getName());
        buidler.setAttribute("terminal", null);
        fireEvent(buidler.getEvent());
    }

    /**
     * The account is stored by id, while the employee is stored as the User. The sum and comment
     * are taken from the arguments as given.
     */
    public static void fireAdvanceMade(User employee, Account account, BigDecimal sum, String comment) {
        final UserEventBuilder builder = new UserEventBuilder("advanceMade");
        builder.setAttribute("employee", employee);
        builder.setAttribute("account", account.getId());
        builder.setAttribute("sum", sum);
        builder.setAttribute("comment", comment);
        fireEvent(builder.getEvent());
    }

    /**
     * Uses the same four attributes as fireAdvanceMade; only the salaryMade event type differs.
     */
    public static void fireSalaryMade(User employee, Account account, BigDecimal sum, String comment) {
        final UserEventBuilder builder = new UserEventBuilder("salaryMade");
        builder.setAttribute("employee", employee);
        builder.setAttribute("account", account.getId());
        builder.setAttribute("sum", sum);
        builder.setAttribute("comment", comment);
        fireEvent(builder.getEvent());
    }

    /**
     * The create, update and delete events share one helper and differ only in type. On delete,
     * the deleted attribute comes from the entity's own flag, so that flag must already be set
     * when this is called.
     */
    public static void fireTaxCategoryCreated(TaxCategory taxCategory) {
        fireTaxCategoryEvent("taxCategoryCreated", taxCategory);
    }

    public static void fireTaxCategoryUpdated(TaxCategory taxCategory) {
        fireTaxCategoryEvent("taxCategoryUpdated", taxCategory);
    }

    public static void fireTaxCategoryDeleted(TaxCategory taxCategory) {
        fireTaxCategoryEvent("taxCategoryDeleted", taxCategory);
    }

    /**
     * Records the id, name, VAT percent and deleted flag as they are at call time; later edits to
     * the entity do not change the saved event.
     */
    private static void fireTaxCategoryEvent(String eventType, TaxCategory taxCategory) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("taxCategoryId", taxCategory.getId());
        builder.setAttribute("name", taxCategory.getName());
        builder.setAttribute("vatPercent", taxCategory.getVatPercent());
        builder.setAttribute("deleted", taxCategory.isDeleted());
        fireEvent(builder.getEvent());
    }

    /**
     * Uses the regular product attributes, but the user attribute is a new User built around a
     * freshly generated Guid, so the event refers to no loaded user.
     */
    public static void fireProductImportedFromApi(Product product) {
        final UserEventBuilder builder = createProductEvent("productCreated", product);
        builder.setAttribute("user", new User(Guid.next()));
        fireEvent(builder.getEvent());
    }

    /**
     * Repeats the attributes of createProductEvent inline under the productCreated type, then adds
     * the given user.
     */
    public static void fireProductCreatedCustomUser(Product product, User user) {
        final UserEventBuilder builder = new UserEventBuilder("productCreated");
        builder.setAttribute("productId", product.getId());
        builder.setAttribute("productTreeEntityNum", product.getNum());
        builder.setAttribute("name", product.getName());
        builder.setAttribute("productTreeEntityCode", product.getCode());
        builder.setAttribute("deleted", product.isDeleted());
        builder.setAttribute("user", user);
        fireEvent(builder.getEvent());
    }

    /**
     * The deleted value comes from the argument, not from the product, so the logged flag is
     * whatever the caller passes.
     */
    public static void fireProductDeletedCustomUser(Product product, boolean deleted, User user) {
        UserEventBuilder builder = createProductDeletedEvent(product, deleted);
        builder.setAttribute("user", user);
        fireEvent(builder.getEvent());
    }

    /**
     * Shared by the plain and the custom-user product deletion events. It returns the builder
     * without saving, so the caller can add a user before firing.
     */
    private static UserEventBuilder createProductDeletedEvent(Product product, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("productDeleted");
        builder.setAttribute("productId", product.getId());
        builder.setAttribute("name", product.getName());
        builder.setAttribute("deleted", deleted);
        return builder;
    }

    /**
     * Group counterpart of the custom-user product methods: the user attribute is added after the
     * shared group attributes.
     */
    public static void fireProductGroupCreatedCustomUser(ProductGroup group, User user) {
        UserEventBuilder builder = createProductGroupEvent("productGroupCreated", group);
        builder.setAttribute("user", user);
        fireEvent(builder.getEvent());
    }

    public static void fireProductGroupDeletedCustomUser(ProductGroup group, boolean deleted, User user) {
        UserEventBuilder builder = createProductGroupDeletedEvent(group, deleted);
        builder.setAttribute("user", user);
        fireEvent(builder.getEvent());
    }

    /**
     * Returns an unsaved builder holding the id, the name and the passed deleted value; the caller
     * fires it.
     */
    private static UserEventBuilder createProductGroupDeletedEvent(ProductGroup group, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("productGroupDeleted");
        builder.setAttribute("groupId", group.getId());
        builder.setAttribute("name", group.getName());
        builder.setAttribute("deleted", deleted);
        return builder;
    }

    public static void fireProductCreated(Product product) {
        fireProductEvent("productCreated", product);
    }

    /**
     * Fires the deletion builder as it is, so this variant carries no user attribute.
     */
    public static void fireProductDeleted(Product product, boolean deleted) {
        final UserEventBuilder builder = createProductDeletedEvent(product, deleted);
        fireEvent(builder.getEvent());
    }

    public static void fireProductUpdated(Product product) {
        fireProductEvent("productUpdated", product);
    }

    private static void fireProductEvent(String eventType, Product product) {
        final UserEventBuilder builder = createProductEvent(eventType, product);
        fireEvent(builder.getEvent());
    }

    /**
     * Returns the builder so that callers such as fireProductImportedFromApi can add attributes
     * before firing. Here deleted is read from the product itself.
     */
    private static UserEventBuilder createProductEvent(String eventType, Product product) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("productId", product.getId());
        builder.setAttribute("productTreeEntityNum", product.getNum());
        builder.setAttribute("name", product.getName());
        builder.setAttribute("productTreeEntityCode", product.getCode());
        builder.setAttribute("deleted", product.isDeleted());
        return builder;
    }

    public static void fireProductGroupCreated(ProductGroup group) {
        fireProductGroupEvent("productGroupCreated", group);
    }

    public static void fireProductGroupUpdated(ProductGroup group) {
        fireProductGroupEvent("productGroupUpdated", group);
    }

    public static void fireProductGroupDeleted(ProductGroup group, boolean deleted) {
        final UserEventBuilder builder = createProductGroupDeletedEvent(group, deleted);
        fireEvent(builder.getEvent());
    }

    private static void fireProductGroupEvent(String eventType, ProductGroup group) {
        final UserEventBuilder builder = createProductGroupEvent(eventType, group);
        fireEvent(builder.getEvent());
    }

    /**
     * Builds the shared group attributes. The group's num and code are stored under the same
     * productTreeEntity names that product events use.
     */
    private static UserEventBuilder createProductGroupEvent(String eventType, ProductGroup group) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("groupId", group.getId());
        builder.setAttribute("productTreeEntityNum", group.getNum());
        builder.setAttribute("name", group.getName());
        builder.setAttribute("productTreeEntityCode", group.getCode());
        // The parent id and name are added only for groups with a parent, so a root group's event
        // has no parent attributes rather than null ones.
        if (group.getParent() != null) {
            builder.setAttribute("parentGroupId", group.getParent().getId());
            builder.setAttribute("parentGroupName", group.getParent().getName());
        }
        builder.setAttribute("deleted", group.isDeleted());
        return builder;
    }

    /**
     * Assembly chart events record only the product id and name, whichever of the three event
     * types is used.
     */
    public static void fireAssemblyChartCreated(Product product) {
        fireAssemblyChartEvent("assemblyChartCreated", product);
    }

    public static void fireAssemblyChartUpdated(Product product) {
        fireAssemblyChartEvent("assemblyChartUpdated", product);
    }

    public static void fireAssemblyChartDeleted(Product product) {
        fireAssemblyChartEvent("assemblyChartDeleted", product);
    }

    /**
     * Calls save on the event directly instead of fireEvent, so no runTransacted call wraps this
     * write here.
     */
    private static void fireAssemblyChartEvent(String eventType, Product product) {
        UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("productId", product.getId());
        builder.setAttribute("name", product.getName());
        builder.getEvent().save();
    }

    /**
     * The product's current default sale price is stored as price, and the caller's value as
     * priceOld. The old value must therefore be captured before the product is changed. The event
     * is saved directly, not through fireEvent.
     */
    public static void fireDefaultSalePriceChanged(Product product, BigDecimal defaultSalePricOld) {
        UserEventBuilder builder = new UserEventBuilder("defaultSalePriceChanged");
        builder.setAttribute("productId", product.getId());
        builder.setAttribute("name", product.getName());
        builder.setAttribute("price", product.getDefaultSalePrice());
        builder.setAttribute("priceOld", defaultSalePricOld);
        builder.getEvent().save();
    }

    /**
     * The event has no attributes; its type alone tells which bulk import took place.
     */
    public static void fireProductsImportedFromRKeeper() {
        UserEventBuilder builder = new UserEventBuilder("productsImportedFromRKeeper");
        fireEvent(builder.getEvent());
    }

    public static void fireProductsImportedFromFile() {
        UserEventBuilder builder = new UserEventBuilder("productsImportedFromFile");
        fireEvent(builder.getEvent());
    }

    /**
     * Delegates to fireEventWithPath, so the export location is stored under the path attribute.
     */
    public static void fireExportedTo1C(String path) {
        fireEventWithPath("exportedTo1C", path);
    }

    /**
     * Each optional argument becomes an attribute only when it is non-null. For example, success
     * null, a comment given and file null yields an event with only the comment attribute. The
     * file goes under path, the same key that fireEventWithPath uses.
     */
    public static void fireImportEvent(String eventName, Boolean success, String comment, String file) {
        final UserEventBuilder eventBuilder = new UserEventBuilder(eventName);

        if (comment != null) {
            eventBuilder.setAttribute("comment", comment);
        }

        if (success != null) {
            eventBuilder.setAttribute("success", success);
        }

        if (file != null) {
            eventBuilder.setAttribute("path", file);
        }

        fireEvent(eventBuilder.getEvent());
    }

    /**
     * Shared by the export events; path is the only attribute they carry.
     */
    private static void fireEventWithPath(String eventName, String path) {
        fireEvent(new UserEventBuilder(eventName)
                .setAttribute("path", path)
                .getEvent());
    }

    public static void fireStoreCreated(Store store) {
        fireStoreEvent("storeCreated", store);
    }

    public static void fireStoreUpdated(Store store) {
        fireStoreEvent("storeUpdated", store);
    }

    /**
     * Store create and update share this helper. Besides the id and name it records the
     * description and the entity's own deleted flag.
     */
    private static void fireStoreEvent(String eventType, Store store) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("storeId", store.getId());
        builder.setAttribute("name", store.getName());
        builder.setAttribute("description", store.getDescription());
        builder.setAttribute("deleted", store.isDeleted());
        fireEvent(builder.getEvent());
    }

    /**
     * Deletion takes the deleted flag from the argument rather than from the store, and it omits
     * the description.
     */
    public static void fireStoreDeleted(Store store, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("storeDeleted");
        builder.setAttribute("storeId", store.getId());
        builder.setAttribute("name", store.getName());
        builder.setAttribute("deleted", deleted);

        fireEvent(builder.getEvent());
    }

    public static void fireDiscountTypeCreated(DiscountType discountType) {
        fireDiscountTypeEvent("discountTypeCreated", discountType);
    }

    public static void fireDiscountTypeUpdated(DiscountType discountType) {
        fireDiscountTypeEvent("discountTypeUpdated", discountType);
    }

    /**
     * Create and update record the id, the name and the entity's deleted flag.
     */
    private static void fireDiscountTypeEvent(String eventType, DiscountType discountType) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("discountTypeId", discountType.getId());
        builder.setAttribute("name", discountType.getName());
        builder.setAttribute("deleted", discountType.isDeleted());
        fireEvent(builder.getEvent());
    }

    /**
     * Unlike fireDiscountTypeEvent, the deleted flag here is taken from the argument.
     */
    public static void fireDiscountTypeDeleted(DiscountType discountType, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("discountTypeDeleted");
        builder.setAttribute("discountTypeId", discountType.getId());
        builder.setAttribute("name", discountType.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    public static void fireRoleCreated(Role role) {
        fireRoleEvent("roleCreated", role);
    }

    public static void fireRoleUpdated(Role role) {
        fireRoleEvent("roleUpdated", role);
    }

    /**
     * The role parameter is named amanageRoles. The id, code, name, comment, hourly payment and
     * deleted flag are copied from it.
     */
    private static void fireRoleEvent(String eventType, Role amanageRoles) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);

        builder.setAttribute("roleId", amanageRoles.getId());
        builder.setAttribute("roleCode", amanageRoles.getCode());
        builder.setAttribute("roleName", amanageRoles.getName());
        builder.setAttribute("comment", amanageRoles.getComment());
        builder.setAttribute("rolePaymentPerHour", amanageRoles.getPaymentPerHour());
        // The schedule type is stored as the localized enum name returned for
        // getScheduleTypeButNotSteadySalary, so the log holds display text rather than the enum
        // constant.
        builder.setAttribute("roleScheduleType", LocalizationUtil.getEnumName(amanageRoles.getScheduleTypeButNotSteadySalary()));
        builder.setAttribute("deleted", amanageRoles.isDeleted());

        fireEvent(builder.getEvent());
    }

    /**
     * Role deletion records only the id and the passed flag, without the role's name.
     */
    public static void fireRoleDeleted(Role role, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("roleDeleted");
        builder.setAttribute("roleId", role.getId());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    public static void fireUserCreated(User user) {
        fireUserEvent("userCreated", user);
    }

    public static void fireUserUpdated(User user) {
        fireUserEvent("userUpdated", user);
    }

    /**
     * Records the user's identity fields, among them code, login name and PIN. A user with no main
     * role gets a null userMainRole rather than a failure.
     */
    private static void fireUserEvent(String eventType, User user) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);

        builder.setAttribute("userId", user.getId());
        builder.setAttribute("userCode", user.getCode());
        builder.setAttribute("userLoginName", user.getLoginName());
        Role mainRole = user.getMainRole();
        builder.setAttribute("userMainRole", mainRole != null ? mainRole.getName() : null);
        builder.setAttribute("employeeName", user.getName());
        builder.setAttribute("userPin", user.getPin());
        builder.setAttribute("deleted", user.isDeleted());

        fireEvent(builder.getEvent());
    }

    /**
     * Deletion records the id, the name, the login name and the passed flag, but no role or PIN.
     */
    public static void fireUserDeleted(User user, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("userDeleted");
        builder.setAttribute("userId", user.getId());
        builder.setAttribute("employeeName", user.getName());
        builder.setAttribute("userLoginName", user.getLoginName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    public static void fireScheduleTypeCreated(ScheduleType scheduleType) {
        fireScheduleTypeEvent("scheduleTypeCreated", scheduleType);
    }

    public static void fireScheduleTypeUpdated(ScheduleType scheduleType) {
        fireScheduleTypeEvent("scheduleTypeUpdated", scheduleType);
    }

    /**
     * Logs the schedule type's name, local notation, comment, tariff, length in minutes and
     * deleted flag, together with its start and session end.
     */
    private static void fireScheduleTypeEvent(String eventType, ScheduleType scheduleType) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);

        builder.setAttribute("scheduleTypeId", scheduleType.getId());
        builder.setAttribute("scheduleTypeName", scheduleType.getName());
        builder.setAttribute("scheduleTypeNotation", scheduleType.getNotationLocal());
        builder.setAttribute("scheduleTypeComment", scheduleType.getComment());
        // A missing start or end is logged as 0. A value of 0 in the log can therefore mean either
        // an unset time or a time whose getMinutes is 0.
        builder.setAttribute("scheduleTypeStart", scheduleType.getStart() != null ? scheduleType.getStart().getMinutes() : 0);
        builder.setAttribute("scheduleTypeEnd", scheduleType.getSessionEnd() != null ? scheduleType.getSessionEnd().getMinutes() : 0);
        builder.setAttribute("scheduleTypeTariff", scheduleType.getTariff());
        builder.setAttribute("scheduleTypeLength", scheduleType.getLengthInMinutes());
        builder.setAttribute("deleted", scheduleType.isDeleted());

        fireEvent(builder.getEvent());
    }

    /**
     * Deletion records only the id, the name and the passed flag.
     */
    public static void fireScheduleTypeDeleted(ScheduleType scheduleType, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("scheduleTypeDeleted");
        builder.setAttribute("scheduleTypeId", scheduleType.getId());
        builder.setAttribute("scheduleTypeName", scheduleType.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    /**
     * Create and delete pass no old interval, so attendanceEntryOldFrom and attendanceEntryOldTo
     * are written as null.
     */
    public static void fireAttendanceEntryCreated(EmployeeAttendanceEntry entry) {
        fireAttendanceEntryUpdateEvent("attendanceEntryCreated", entry);
    }

    /**
     * The caller must read the old bounds before changing the entry, because the new bounds are
     * read from the entry itself when the event is built.
     */
    public static void fireAttendanceEntryUpdated(Date oldFrom, Date oldTo, EmployeeAttendanceEntry entry) {
        fireAttendanceEntryUpdateEvent("attendanceEntryUpdated", entry, oldFrom, oldTo);
    }

    public static void fireAttendanceEntryDeleted(EmployeeAttendanceEntry entry) {
        fireAttendanceEntryUpdateEvent("attendanceEntryDeleted", entry);
    }

    /**
     * Chooses the action label and the comment by how the entry was formed. Entries from a
     * personal session that were not confirmed manually get a delete, open-session or
     * closed-session comment. All other entries get the back-attendance comment, which shows both
     * the entry's bounds and the new interval's bounds.
     */
    public static void fireAttendanceEntryMerge(EmployeeAttendanceEntry entry, Interval newInterval, boolean delete) {
        // When delete is true the deleted-by-merge label is used, otherwise the merge label.
        String action = delete ? LocalizationUtil.getMessage(RestoServerResources.AttendanceEntryEvent_deleted_by_merge) :
                LocalizationUtil.getMessage(RestoServerResources.AttendanceEntryEvent_merge);

        String comment;

        if (entry.isByPersonalSession() && !entry.isConfirmedManually()) {
            if (delete) {
                comment = buildMergeWithDeleteComment(entry, newInterval);
            } else if (entry.getPersonalSessionEnd() == null) {
                comment = buildMergeWithUpdatePersonalOpenSessionEndComment(entry, newInterval);
            } else {
                comment = buildMergeWithUpdateComment(entry, newInterval);
            }
        } else {
            comment = buildMergeWithBackAttendanceComment(entry, newInterval);
        }

        UserEventBuilder builder = new UserEventBuilder("attendanceEntryMerged");
        // The old bounds are passed as null, so the merge details live only in the action and
        // comment attributes.
        buildAttendanceEntryEvent(builder, entry, null, null, action);
        builder.setAttribute("comment", comment);
        fireEvent(builder.getEvent());
    }

    /**
     * The localized comment receives the employee name, the role name or the text null, the
     * entry's start, the auto-close moment and maximumDays. Both dates are formatted with
     * DATETIME_FORMAT.
     */
    public static void fireAttendanceEntryAutoClosed(EmployeeAttendanceEntry attendance, int maximumDays, Date autoClosedDate) {
        String action = LocalizationUtil.getMessage(RestoServerResources.AttendanceEntryEvent_autoclosed);
        String comment = LocalizationUtil.getMessage(RestoServerResources.AttendanceEntryEvent_autoclosed_comment,
                new Object[]{attendance.getEmployee().getName(),
                        attendance.getEffectiveRole() == null ? "null" : attendance.getEffectiveRole().getName(),
                        DateUtils.format(DateUtils.DATETIME_FORMAT, attendance.getDateFrom()),
                        DateUtils.format(DateUtils.DATETIME_FORMAT, autoClosedDate),
                        maximumDays
                });

        UserEventBuilder builder = new UserEventBuilder("attendanceEntryAutoclosed");
        buildAttendanceEntryEvent(builder, attendance, null, null, action);
        builder.setAttribute("comment", comment);
        fireEvent(builder.getEvent());
    }

    /**
     * Days is computed from the session's opened and closed dates and appears next to maximumDays
     * in the comment. For example, a session open for 5 days against a limit of 3 shows both
     * numbers.
     */
    public static void fireIgnoreEvent(PersonalSessionClosedEvent event, int maximumDays) {
        int days = DateUtils.getDaysBetween(event.getDateOpened(), event.getDateClosed());
        String comment = LocalizationUtil.getMessage(RestoServerResources.Ignoring_PersonalSessionClosedEvent_from_front_comment,
                new Object[]{event.getEmployee().getName(),
                        event.getRole() == null ? "null" : event.getRole().getName(),
                        DateUtils.format(DateUtils.DATETIME_FORMAT, event.getDateOpened()),
                        days,
                        maximumDays
                });

        UserEventBuilder builder = new UserEventBuilder("ignoringPersonalSessionClosedEvent");
        // All three ignore variants share the type ignoringPersonalSessionClosedEvent and the same
        // attributes; only the comment text differs.
        builder.setAttribute("userId", event.getEmployee().getId());
        builder.setAttribute("userName", event.getEmployee().getName());
        // roleName receives the object returned by getRole, while the comment text uses that
        // role's name or the text null.
        builder.setAttribute("roleName", event.getRole());
        builder.setAttribute("comment", comment);
        fireEvent(builder.getEvent());
    }

    /**
     * Variant for sessions that fall in a closed period. clientPeriodStartDate is passed to the
     * message as a Date, not pre-formatted with DATETIME_FORMAT like the open date.
     */
    public static void fireIgnoreEvent(PersonalSessionClosedEvent event, Date clientPeriodStartDate) {
        String comment = LocalizationUtil.getMessage(RestoServerResources.Ignoring_PersonalSessionClosedEvent_in_closed_period_comment,
                new Object[]{event.getEmployee().getName(),
                        event.getRole() == null ? "null" : event.getRole().getName(),
                        DateUtils.format(DateUtils.DATETIME_FORMAT, event.getDateOpened()),
                        clientPeriodStartDate
                });

        UserEventBuilder builder = new UserEventBuilder("ignoringPersonalSessionClosedEvent");
        builder.setAttribute("userId", event.getEmployee().getId());
        builder.setAttribute("userName", event.getEmployee().getName());
        builder.setAttribute("roleName", event.getRole());
        builder.setAttribute("comment", comment);
        fireEvent(builder.getEvent());
    }

    /**
     * Used when the attendance was already auto-closed. The comment shows that attendance's start
     * and end rather than the session's dates.
     */
    public static void fireIgnoreEventAssignedAutoClosedAttendance(PersonalSessionClosedEvent event, EmployeeAttendanceEntry attendance) {
        String comment = LocalizationUtil.getMessage(RestoServerResources.Ignoring_PersonalSessionClosedEvent_for_autoclosed_attendance_comment,
                new Object[]{event.getEmployee().getName(),
                        event.getRole() == null ? "null" : event.getRole().getName(),
                        DateUtils.format(DateUtils.DATETIME_FORMAT, attendance.getDateFrom()),
                        DateUtils.format(DateUtils.DATETIME_FORMAT, attendance.getDateTo()),
                });

        UserEventBuilder builder = new UserEventBuilder("ignoringPersonalSessionClosedEvent");
        builder.setAttribute("userId", event.getEmployee().getId());
        builder.setAttribute("userName", event.getEmployee().getName());
        builder.setAttribute("roleName", event.getRole());
        builder.setAttribute("comment", comment);
        fireEvent(builder.getEvent());
    }

    /**
     * Formats the role name, the entry's current from and to, and the new interval's start and
     * end. The Joda DateTime values are converted with toDate before DATETIME_FORMAT formats them.
     */
    private static String buildMergeWithBackAttendanceComment(EmployeeAttendanceEntry entry, Interval newInterval) {
        return LocalizationUtil.getMessage(RestoServerResources.AttendanceEntryEvent_merge_front_intervals_comment,
                new Object[]{entry.getRole() == null ? "null" : entry.getRole().getName(),
                        DateUtils.DATETIME_FORMAT.format(entry.getDateFrom()),
                        DateUtils.DATETIME_FORMAT.format(entry.getDateTo()),
                        DateUtils.DATETIME_FORMAT.format(newInterval.getStart().toDate()),
                        DateUtils.DATETIME_FORMAT.format(newInterval.getEnd().toDate()),
                });
    }

    /**
     * Uses the personal session start instead of the entry's date from. A null interval end is
     * shown as an empty string instead of being formatted.
     */
    private static String buildMergeWithDeleteComment(EmployeeAttendanceEntry entry, Interval newInterval) {
        String to = newInterval.getEnd() == null ? "" : DateUtils.DATETIME_FORMAT.format(newInterval.getEnd().toDate());
        return LocalizationUtil.getMessage(RestoServerResources.AttendanceEntryEvent_merge_with_delete_comment,
                new Object[]{entry.getRole() == null ? "null" : entry.getRole().getName(),
                        DateUtils.DATETIME_FORMAT.format(entry.getPersonalSessionStart()),
                        DateUtils.DATETIME_FORMAT.format(newInterval.getStart().toDate()),
                        to,
                });
    }

    /**
     * Shows both personal session bounds, so it relies on getPersonalSessionEnd being non-null,
     * which fireAttendanceEntryMerge checks before choosing it.
     */
    private static String buildMergeWithUpdateComment(EmployeeAttendanceEntry entry, Interval newInterval) {
        return LocalizationUtil.getMessage(RestoServerResources.AttendanceEntryEvent_merge_with_update_comment,
                new Object[]{entry.getRole() == null ? "null" : entry.getRole().getName(),
                        DateUtils.DATETIME_FORMAT.format(entry.getPersonalSessionStart()),
                        DateUtils.DATETIME_FORMAT.format(entry.getPersonalSessionEnd()),
                        DateUtils.DATETIME_FORMAT.format(newInterval.getStart().toDate()),
                        DateUtils.DATETIME_FORMAT.format(newInterval.getEnd().toDate()),
                });
    }

    /**
     * Omits the personal session end, which is null on the path that selects this builder.
     */
    private static String buildMergeWithUpdatePersonalOpenSessionEndComment(EmployeeAttendanceEntry entry, Interval newInterval) {
        return LocalizationUtil.getMessage(RestoServerResources.AttendanceEntryEvent_merge_with_update_without_personal_session_end_comment,
                new Object[]{entry.getRole() == null ? "null" : entry.getRole().getName(),
                        DateUtils.DATETIME_FORMAT.format(entry.getPersonalSessionStart()),
                        DateUtils.DATETIME_FORMAT.format(newInterval.getStart().toDate()),
                        DateUtils.DATETIME_FORMAT.format(newInterval.getEnd().toDate()),
                });
    }

    /**
     * Passes null old bounds and no action, so only the entry's own data is logged.
     */
    private static void fireAttendanceEntryUpdateEvent(@NonNls String type, EmployeeAttendanceEntry entry) {
        UserEventBuilder builder = new UserEventBuilder(type);
        buildAttendanceEntryEvent(builder, entry, null, null, null);
        fireEvent(builder.getEvent());
    }

    /**
     * Passes the caller's old bounds but no action, so the action attribute is left out.
     */
    private static void fireAttendanceEntryUpdateEvent(@NonNls String type, EmployeeAttendanceEntry entry,
                                                       Date oldFrom, Date oldTo) {
        UserEventBuilder builder = new UserEventBuilder(type);
        buildAttendanceEntryEvent(builder, entry, oldFrom, oldTo, null);
        fireEvent(builder.getEvent());
    }

    /**
     * Fills the attributes that every attendance event shares. The old bounds are always set, even
     * when null, so readers find the keys present with empty values.
     */
    private static void buildAttendanceEntryEvent(UserEventBuilder builder, EmployeeAttendanceEntry entry,
                                                  @Nullable Date oldFrom, @Nullable Date oldTo, @Nullable String action) {

        builder.setAttribute("attendanceEntryId", entry.getId());
        builder.setAttribute("userId", entry.getEmployee().getId());
        builder.setAttribute("userName", entry.getEmployee().getName());
        builder.setAttribute("attendanceEntryOldFrom", oldFrom);
        builder.setAttribute("attendanceEntryOldTo", oldTo);
        builder.setAttribute("attendanceEntryFrom", entry.getDateFrom());
        builder.setAttribute("attendanceEntryTo", entry.getDateTo());
        builder.setAttribute("attendanceEntryTo", entry.getDateTo());
        // StringUtils.isEmpty treats null and the empty string alike, so in both cases the action
        // attribute is not added at all.
        if (!StringUtils.isEmpty(action))
            builder.setAttribute("action", action);
    }

    /**
     * The penaltyType or bonusType prefix comes from isPenalty; for example, creating a penalty
     * type logs penaltyTypeCreated.
     */
    public static void firePenaltyOrBonusTypeCreated(PenaltyOrBonusType type) {
        firePenaltyOrBonusEvent(type.isPenalty() ? "penaltyTypeCreated" : "bonusTypeCreated", type);
    }

    public static void firePenaltyOrBonusTypeUpdated(PenaltyOrBonusType type) {
        firePenaltyOrBonusEvent(type.isPenalty() ? "penaltyTypeUpdated" : "bonusTypeUpdated", type);
    }

    /**
     * The deletion event name is chosen the same way, but it records only the id, the name and the
     * passed flag.
     */
    public static void firePenaltyOrBonusTypeDeleted(PenaltyOrBonusType type, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder(type.isPenalty()
                ? "penaltyTypeDeleted" : "bonusTypeDeleted");
        builder.setAttribute("penaltyOrBonusTypeId", type.getId());
        builder.setAttribute("name", type.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    /**
     * Records the local comment and notation, the type's sum and the isPenalty flag, so one event
     * type can be read without knowing the name prefix.
     */
    private static void firePenaltyOrBonusEvent(String eventType, PenaltyOrBonusType type) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("penaltyOrBonusTypeId", type.getId());
        builder.setAttribute("name", type.getName());
        builder.setAttribute("comment", type.getCommentLocal());
        builder.setAttribute("penaltyOrBonusTypeNotation", type.getNotationLocal());
        builder.setAttribute("sum", type.getSum());
        builder.setAttribute("penaltyOrBonusTypePenalty", type.isPenalty());

        fireEvent(builder.getEvent());
    }

    public static void fireTemplateReportItemCreated(TemplateReportItem templateReportItem) {
        UserEventBuilder builder = createTemplateReportItemEvent("templateReportItemCreated", templateReportItem);
        fireEvent(builder.getEvent());
    }

    public static void fireTemplateReportItemUpdated(TemplateReportItem templateReportItem) {
        UserEventBuilder builder = createTemplateReportItemEvent("templateReportItemUpdated", templateReportItem);
        fireEvent(builder.getEvent());
    }

    /**
     * Only deletion adds the deleted attribute, on top of the shared attributes; create and update
     * events carry none.
     */
    public static void fireTemplateReportItemDeleted(TemplateReportItem templateReportItem, boolean deleted) {
        UserEventBuilder builder = createTemplateReportItemEvent("templateReportItemDeleted", templateReportItem);
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    /**
     * Model types are stored as the single string from getModelTypesAsString, and the version is
     * recorded alongside the id and name.
     */
    private static UserEventBuilder createTemplateReportItemEvent(String eventType, TemplateReportItem templateReportItem) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("templateReportItemId", templateReportItem.getId());
        builder.setAttribute("name", templateReportItem.getName());
        builder.setAttribute("templateReportItemVersion", templateReportItem.getVersion());
        builder.setAttribute("templateReportItemModelTypes", templateReportItem.getModelTypesAsString());
        return builder;
    }

    public static void firePayInOutTypeCreated(PayInOutType type) {
        firePayInOutTypeEvent("payInOutTypeCreated", type);
    }

    public static void firePayInOutTypeUpdated(PayInOutType type) {
        firePayInOutTypeEvent("payInOutTypeUpdated", type);
    }

    /**
     * The type must have an account, because getId is called on it. The transaction type is stored
     * as its localized enum name.
     */
    private static void firePayInOutTypeEvent(String eventType, PayInOutType type) {
        final UserEventBuilder builder = new UserEventBuilder(eventType)
                .setAttribute("payInOutType", type.getId())
                .setAttribute("name", type.getName())
                .setAttribute("account", type.getAccount().getId())
                .setAttribute("comment", type.getComment())
                .setAttribute("transactionType", LocalizationUtil.getEnumName(type.getTransactionType()))
                .setAttribute("limit", type.getLimit())
                .setAttribute("deleted", type.isDeleted());

        fireEvent(builder.getEvent());
    }

    public static void firePayInOutTypeDeleted(PayInOutType type, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("payInOutTypeDeleted")
                .setAttribute("payInOutType", type.getId())
                .setAttribute("name", type.getName())
                .setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    /**
     * Create and update of removal types record the same three attributes, with the write-off flag
     * stored under isWriteOff.
     */
    public static void fireRemovalTypeCreated(RemovalType type) {
        final UserEventBuilder builder = new UserEventBuilder("removalTypeCreated")
                .setAttribute("removalType", type.getId())
                .setAttribute("name", type.getName())
                .setAttribute("isWriteOff", type.isWriteoff());
        fireEvent(builder.getEvent());
    }

    public static void fireRemovalTypeUpdated(RemovalType type) {
        final UserEventBuilder builder = new UserEventBuilder("removalTypeUpdated")
                .setAttribute("removalType", type.getId())
                .setAttribute("name", type.getName())
                .setAttribute("isWriteOff", type.isWriteoff());
        fireEvent(builder.getEvent());
    }

    /**
     * Deletion swaps isWriteOff for the passed deleted flag.
     */
    public static void fireRemovalTypeDeleted(RemovalType type, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("removalTypeDeleted")
                .setAttribute("removalType", type.getId())
                .setAttribute("name", type.getName())
                .setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    /**
     * Payment type events record only the id and the name, plus the passed flag on deletion.
     */
    public static void firePaymentTypeCreated(PaymentType type) {
        final UserEventBuilder builder = new UserEventBuilder("paymentTypeCreated")
                .setAttribute("paymentType", type.getId())
                .setAttribute("name", type.getName());
        fireEvent(builder.getEvent());
    }

    public static void firePaymentTypeUpdated(PaymentType type) {
        final UserEventBuilder builder = new UserEventBuilder("paymentTypeUpdated")
                .setAttribute("paymentType", type.getId())
                .setAttribute("name", type.getName());
        fireEvent(builder.getEvent());
    }

    public static void firePaymentTypeDeleted(PaymentType type, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("paymentTypeDeleted")
                .setAttribute("paymentType", type.getId())
                .setAttribute("name", type.getName())
                .setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    public static void fireDiscountCardCreated(DiscountCard card) {
        fireDiscountCardEvent("discountCardCreated", card);
    }

    public static void fireDiscountCardUpdated(DiscountCard card) {
        fireDiscountCardEvent("discountCardUpdated", card);
    }

    public static void fireDiscountCardDeleted(DiscountCard card) {
        fireDiscountCardEvent("discountCardDeleted", card);
    }

    /**
     * Card number, card type and price category are each null-checked. The card's toString is used
     * when a card is present, and the type and category are stored by name, so a missing one logs
     * null.
     */
    private static void fireDiscountCardEvent(String eventType, DiscountCard card) {
        final DiscountCardType cardType = card.getType();
        final ClientPriceCategory priceCategory = card.getPriceCategory();
        final UserEventBuilder builder = new UserEventBuilder(eventType)
                .setAttribute("discountCard", card.getId())
                .setAttribute("cardNumber", card.getCard() != null ? card.getCard().toString() : null)
                .setAttribute("ownerName", card.getOwnerName())
                .setAttribute("discountCardType", cardType != null ? cardType.getName() : null)
                .setAttribute("priceCategory", priceCategory != null ? priceCategory.getName() : null);
        fireEvent(builder.getEvent());
    }

    /**
     * Takes only the invoice Guid and the paid sum; the invoice itself is not passed in.
     */
    public static void fireInvoicePaid(Guid invoiceId, BigDecimal sum) {
        fireEvent(new UserEventBuilder("invoicePaid")
                .setAttribute("invoice", invoiceId)
                .setAttribute("sum", sum)
                .getEvent());
    }

    public static void fireAccountCreated(Account account) {
        fireAccountEvent("accountCreated", account);
    }

    public static void fireAccountUpdated(Account account) {
        fireAccountEvent("accountUpdated", account);
    }

    /**
     * The account's description is stored under comment, and the starting balance sum and date are
     * recorded with it.
     */
    private static void fireAccountEvent(String eventType, Account account) {
        fireEvent(new UserEventBuilder(eventType)
                .setAttribute("account", account.getId())
                .setAttribute("name", account.getName())
                .setAttribute("comment", account.getDescription())
                .setAttribute("code", account.getCode())
                .setAttribute("startBalanceSum", account.getStartBalanceSum())
                .setAttribute("startBalanceDate", account.getStartBalanceDate())
                .setAttribute("deleted", account.isDeleted())
                .getEvent());
    }

    /**
     * Deletion records only the id, the name and the passed flag.
     */
    public static void fireAccountDeleted(Account account, boolean deleted) {
        fireEvent(new UserEventBuilder("accountDeleted")
                .setAttribute("account", account.getId())
                .setAttribute("name", account.getName())
                .setAttribute("deleted", deleted)
                .getEvent());
    }

    /**
     * Records only the user's id and name; nothing about the password is stored.
     */
    public static void firePasswordChanged(User user) {
        fireEvent(new UserEventBuilder("passwordChanged")
                .setAttribute("userId", user.getId())
                .setAttribute("userName", user.getName())
                .getEvent());
    }

    /**
     * The removed backup's file name is the only attribute.
     */
    public static void fireDatabaseBackupRemoved(String filename) {
        fireEvent(new UserEventBuilder("dbBackupRemoved")
                .setAttribute("fileName", filename)
                .getEvent());
    }

    /**
     * Сделали резервную копию БД
     */
    public static void fireDbBackupNow() {
        // Like the other database maintenance events below, it carries no attributes; the type
        // alone identifies the action.
        fireEvent(new UserEventBuilder("dbBackupNow").getEvent());
    }

    /**
     * Перестроили индексы БД
     */
    public static void fireDbIndexesRebuilt() {
        fireEvent(new UserEventBuilder("dbIndexesRebuilt").getEvent());
    }

    /**
     * Автоматически перестроили индексы БД
     */
    public static void fireDbIndexesAutoRebuilt() {
        fireEvent(new UserEventBuilder("dbIndexesAutoRebuilt").getEvent());
    }

    /**
     * Очистили журнал событий БД
     */
    public static void fireDbLogCleared() {
        fireEvent(new UserEventBuilder("dbLogCleared").getEvent());
    }

    /**
     * Очистили БД
     */
    public static void fireDbCleared() {
        fireEvent(new UserEventBuilder("dbCleared").getEvent());
    }

    /**
     * Очистили события БД
     */
    public static void fireDbEventsCleaned() {
        fireEvent(new UserEventBuilder("dbEventsCleaned").getEvent());
    }

    /**
     * Перезапустили БД
     */
    public static void fireDbRestarted() {
        fireEvent(new UserEventBuilder("dbRestarted").getEvent());
    }

    /**
     * Поменяли настройки резервных копий
     */
    public static void fireDbBackupSettingsChanged() {
        fireEvent(new UserEventBuilder("dbBackupSettingsChanged").getEvent());
    }

    /**
     * Сделали резервную копию БД или дистрибутива
     */
    public static void fireDbBackupEventOccurs(@NotNull final DatabaseBackupType backupType) {
        // Stores the enum constant's name(), so the log keeps the constant name rather than
        // localized text.
        fireEvent(new UserEventBuilder("dbBackup")
                .setAttribute("dbBackupType", backupType.name())
                .getEvent());
    }

    /**
     * Сделали резервную копию БД или дистрибутива
     */
    public static void fireDbBackupEventOccurs(@NotNull final DatabaseBackupType backupType,
                                               @NotNull final Throwable exc) {
        // Строим подробное сообщение об ошибке.
        final SQLException sqlExc = RestoException.getCauseOfType(exc, SQLException.class);

        // firstNotNull is given the SQL cause from exc's chain, then exc, then the fixed text
        // UNDETERMINED, and toString of the result becomes the description. requireNonNull fails
        // fast should that result ever be null.
        fireEvent(new UserEventBuilder("dbBackup")
                .setAttribute("dbBackupType", backupType.name())
                .setAttribute(
                        "dbBackupErrorDescription",
                        Objects.requireNonNull(CollectionsUtil.firstNotNull(sqlExc, exc, "UNDETERMINED"))
                                .toString()).getEvent());
    }

    /**
     * Задали разрешение роли
     */
    public static void firePermissionChanged(Role role, Permission permission, PermissionState state) {
        // A single permission change records the role, the permission code and the toString of the
        // new state.
        fireEvent(new UserEventBuilder("rolePermissionChanged")
                .setAttribute("role", role.getId())
                .setAttribute("roleName", role.getName())
                .setAttribute("permissionCode", permission.getCode())
                .setAttribute("permissionState", state.toString())
                .getEvent());
    }

    /**
     * Uses the same rolePermissionChanged type but omits permissionCode and permissionState. Bulk
     * changes are told apart from single ones only by those missing attributes.
     */
    public static void firePermissionsChanged(Role role) {
        fireEvent(new UserEventBuilder("rolePermissionChanged")
                .setAttribute("role", role.getId())
                .setAttribute("roleName", role.getName())
                .getEvent());
    }

    /**
     * Задали разрешение пользователю
     */
    public static void firePermissionChanged(User user, Permission permission, PermissionState state) {
        fireEvent(new UserEventBuilder("userPermissionChanged")
                .setAttribute("userId", user.getId())
                .setAttribute("userName", user.getName())
                .setAttribute("permissionCode", permission.getCode())
                .setAttribute("permissionState", state.toString())
                .getEvent());
    }

    /**
     * User counterpart of the bulk role variant, under userPermissionChanged and without
     * permission details.
     */
    public static void firePermissionsChanged(User user) {
        fireEvent(new UserEventBuilder("userPermissionChanged")
                .setAttribute("userId", user.getId())
                .setAttribute("userName", user.getName())
                .getEvent());
    }

    public static void fireDeviceCreated(AgentDevice device) {
        fireDeviceEvent("deviceCreated", device);
    }

    public static void fireDeviceDeleted(AgentDevice device) {
        fireDeviceEvent("deviceDeleted", device);
    }

    public static void fireDeviceUpdated(AgentDevice device) {
        fireDeviceEvent("deviceUpdated", device);
    }

    /**
     * Create, update and delete share the device attributes and differ only in event type.
     */
    private static void fireDeviceEvent(String eventType, AgentDevice device) {
        fireEvent(createDeviceEventBuilder(eventType, device).getEvent());
    }

    /**
     * The action attribute is a localized message text rather than a fixed code, so stored values
     * follow the localization in use.
     */
    public static void fireDeviceTested(AgentDevice device) {
        fireDeviceActionEvent(LocalizationUtil.getMessage(RestoServerResources.DeviceActionEvent_test), device);
    }

    public static void fireDeviceStopped(AgentDevice device) {
        fireDeviceActionEvent(LocalizationUtil.getMessage(RestoServerResources.DeviceActionEvent_stop), device);
    }

    public static void fireDeviceStarted(AgentDevice device) {
        fireDeviceActionEvent(LocalizationUtil.getMessage(RestoServerResources.DeviceActionEvent_start), device);
    }

    /**
     * Adds the agent id on top of the shared device attributes.
     */
    public static void fireGetConnectionCode(AgentDevice device) {
        fireEvent(createDeviceEventBuilder("getDeviceConnectionCode", device)
                .setAttribute("agentId", device.getAgentId())
                .getEvent());
    }

    private static void fireDeviceActionEvent(String action, AgentDevice device) {
        fireEvent(createDeviceEventBuilder("deviceActionPerformed", device)
                .setAttribute("action", action)
                .getEvent());
    }

    /**
     * Records the friendly name, the driver's model only when a driver is set, the device name as
     * deviceType, and the addresses AgentServlet returns for the device's agent id.
     */
    private static UserEventBuilder createDeviceEventBuilder(String eventType, AgentDevice device) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("name", device.getFriendlyName());
        if (device.getDriver() != null) {
            builder.setAttribute("deviceModel", device.getDriver().getFriendlyModel());
        }
        builder.setAttribute("deviceType", device.getName());
        builder.setAttribute("server", AgentServlet.getAgentAddresses(device.getAgentId()));
        return builder;
    }

    public static void fireExportedToStoreHouse(String exportPath) {
        fireEventWithPath("exportedToStoreHouse", exportPath);
    }

    /**
     * License and the three import outcome events below each record only the success flag.
     */
    public static void fireLicensePosted(boolean success) {
        fireEvent(new UserEventBuilder("licensePosted")
                .setAttribute("success", success)
                .getEvent());
    }

    public static void fireImportMenu(boolean success) {
        fireEvent(new UserEventBuilder("importMenu")
                .setAttribute("success", success)
                .getEvent());
    }

    public static void fireImportStuff(boolean success) {
        fireEvent(new UserEventBuilder("importStuff")
                .setAttribute("success", success)
                .getEvent());
    }

    public static void fireImportDiscount(boolean success) {
        fireEvent(new UserEventBuilder("importDiscount")
                .setAttribute("success", success)
                .getEvent());
    }

    /**
     * Request-level events pass null for both the payment and the count; only
     * fireSchedulePaymentsGeneratedEvent passes a count.
     */
    public static void fireSchedulePaymentRequestCreatedEvent(AbstractScheduledPaymentRequest paymentRequest) {
        fireSchedulePaymentEvent("scheduledPaymentRequestCreated", paymentRequest, null, null);
    }

    public static void fireSchedulePaymentRequestUpdatedEvent(AbstractScheduledPaymentRequest paymentRequest) {
        fireSchedulePaymentEvent("scheduledPaymentRequestUpdated", paymentRequest, null, null);
    }

    public static void fireSchedulePaymentRequestDeletedEvent(AbstractScheduledPaymentRequest paymentRequest) {
        fireSchedulePaymentEvent("scheduledPaymentRequestDeleted", paymentRequest, null, null);
    }

    public static void fireSchedulePaymentRequestUndeletedEvent(AbstractScheduledPaymentRequest paymentRequest) {
        fireSchedulePaymentEvent("scheduledPaymentRequestUndeleted", paymentRequest, null, null);
    }

    public static void fireSchedulePaymentsGeneratedEvent(AbstractScheduledPaymentRequest paymentRequest, int count) {
        fireSchedulePaymentEvent("scheduledPaymentsGenerated", paymentRequest, null, count);
    }

    /**
     * Payment-level events may get a null request, in which case requestName and requestNumber are
     * logged as empty strings.
     */
    public static void fireSchedulePaymentUpdatedEvent(@Nullable AbstractScheduledPaymentRequest paymentRequest,
                                                       ScheduledPayment payment) {
        fireSchedulePaymentEvent("scheduledPaymentUpdated", paymentRequest, payment, null);
    }

    public static void fireScheduledPaymentStatusChanged(@Nullable AbstractScheduledPaymentRequest paymentRequest,
                                                         ScheduledPayment payment) {
        fireSchedulePaymentEvent("scheduledPaymentStatusChanged", paymentRequest, payment, null);
    }

    public static void fireSchedulePaymentDeletedEvent(@Nullable AbstractScheduledPaymentRequest paymentRequest,
                                                       ScheduledPayment payment) {
        fireSchedulePaymentEvent("scheduledPaymentDeleted", paymentRequest, payment, null);
    }

    public static void fireScheduledPaymentTransactionCreated(@Nullable AbstractScheduledPaymentRequest paymentRequest,
                                                              ScheduledPayment payment) {
        fireSchedulePaymentEvent("scheduledPaymentTransactionCreated", paymentRequest, payment, null);
    }

    /**
     * Incoming events mirror the payment events one for one, but go through
     * fireScheduleIncomingEvent with incoming attribute names.
     */
    public static void fireScheduleIncomingRequestCreatedEvent(AbstractScheduledPaymentRequest paymentRequest) {
        fireScheduleIncomingEvent("scheduledIncomingRequestCreated", paymentRequest, null, null);
    }

    public static void fireScheduleIncomingRequestUpdatedEvent(AbstractScheduledPaymentRequest paymentRequest) {
        fireScheduleIncomingEvent("scheduledIncomingRequestUpdated", paymentRequest, null, null);
    }

    public static void fireScheduleIncomingRequestDeletedEvent(AbstractScheduledPaymentRequest paymentRequest) {
        fireScheduleIncomingEvent("scheduledIncomingRequestDeleted", paymentRequest, null, null);
    }

    public static void fireScheduleIncomingRequestUndeletedEvent(AbstractScheduledPaymentRequest paymentRequest) {
        fireScheduleIncomingEvent("scheduledIncomingRequestUndeleted", paymentRequest, null, null);
    }

    public static void fireScheduleIncomingGeneratedEvent(AbstractScheduledPaymentRequest paymentRequest, int count) {
        fireScheduleIncomingEvent("scheduledIncomingsGenerated", paymentRequest, null, count);
    }

    public static void fireScheduleIncomingUpdatedEvent(@Nullable AbstractScheduledPaymentRequest paymentRequest,
                                                        ScheduledIncoming incoming) {
        fireScheduleIncomingEvent("scheduledIncomingUpdated", paymentRequest, incoming, null);
    }

    public static void fireScheduledIncomingStatusChanged(@Nullable AbstractScheduledPaymentRequest paymentRequest,
                                                          ScheduledIncoming incoming) {
        fireScheduleIncomingEvent("scheduledIncomingStatusChanged", paymentRequest, incoming, null);
    }

    public static void fireScheduleIncomingDeletedEvent(@Nullable AbstractScheduledPaymentRequest paymentRequest,
                                                        ScheduledIncoming incoming) {
        fireScheduleIncomingEvent("scheduledIncomingDeleted", paymentRequest, incoming, null);
    }

    public static void fireScheduledIncomingTransactionCreated(@Nullable AbstractScheduledPaymentRequest paymentRequest,
                                                               ScheduledIncoming incoming) {
        fireScheduleIncomingEvent("scheduledIncomingTransactionCreated", paymentRequest, incoming, null);
    }

    /**
     * A missing request gives an empty name and number. paymentNumber is offered only with a
     * payment, and paymentsCount only with a count.
     */
    private static void fireSchedulePaymentEvent(@NotNull String type, @Nullable AbstractScheduledPaymentRequest paymentRequest,
                                                 @Nullable ScheduledPayment payment, @Nullable Integer count) {
        String requestName = paymentRequest != null ? paymentRequest.getName() : "";
        String requestNumber = paymentRequest != null ? paymentRequest.getDocumentNumber() : "";

        // String.valueOf on a null Integer yields the text null, so the count != null flag is what
        // separates the two cases. The user and the event date come from the current terminal
        // session, so the event is dated with getOpDate. For example, a count of 12 is stored as
        // the string 12.
        UserEvent userEvent = new UserEventBuilder(type)
                .setAttribute("requestName", requestName)
                .setAttribute("requestNumber", requestNumber)
                .setAttributeIfNeeded("paymentNumber", payment != null ? payment.getNumber() : "", payment != null)
                .setAttributeIfNeeded("paymentsCount", String.valueOf(count), count != null)
                .setAttribute("user", TerminalSessionImpl.getUserSafe())
                .setDate(TerminalSessionImpl.getOpDate())
                .getEvent();

        BackEvents.fireEvent(userEvent);
    }

    /**
     * Same flow as fireSchedulePaymentEvent, using the incomingNumber and incomingsCount keys.
     */
    private static void fireScheduleIncomingEvent(@NotNull String type, @Nullable AbstractScheduledPaymentRequest incomingRequest,
                                                  @Nullable ScheduledIncoming incoming, @Nullable Integer count) {
        String requestName = incomingRequest != null ? incomingRequest.getName() : "";
        String requestNumber = incomingRequest != null ? incomingRequest.getDocumentNumber() : "";

        UserEvent userEvent = new UserEventBuilder(type)
                .setAttribute("requestName", requestName)
                .setAttribute("requestNumber", requestNumber)
                .setAttributeIfNeeded("incomingNumber", incoming != null ? incoming.getNumber() : "", incoming != null)
                .setAttributeIfNeeded("incomingsCount", String.valueOf(count), count != null)
                .setAttribute("user", TerminalSessionImpl.getUserSafe())
                .setDate(TerminalSessionImpl.getOpDate())
                .getEvent();

        BackEvents.fireEvent(userEvent);
    }

    public static void fireSynchroEntityCreated(SynchroEntity synchroEntity) {
        fireSynchroEntityEvent("synchroEntityCreated", synchroEntity);
    }

    /**
     * Saves directly on the built event, without the runTransacted wrapper of fireEvent.
     */
    private static void fireSynchroEntityEvent(String type, SynchroEntity synchroEntity) {
        final UserEventBuilder builder = new UserEventBuilder(type);
        builder.setAttribute("synchroEntityId", synchroEntity.getId());
        builder.getEvent().save();
    }

    public static void fireCorporationCreated(Corporation corporation) {
        fireCorporationEvent("corporationCreated", corporation);
    }

    public static void fireCorporationUpdated(Corporation corporation) {
        fireCorporationEvent("corporationUpdated", corporation);
    }

    /**
     * Records the corporation id and name and saves directly instead of calling fireEvent.
     */
    private static void fireCorporationEvent(String eventType, Corporation corporation) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("corporationId", corporation.getId());
        builder.setAttribute("name", corporation.getName());
        builder.getEvent().save();
    }

    /**
     * Only the corporation id and the two consent periods are logged, with no name.
     */
    public static void fireCorporationConsentPeriodEvent(Corporation corporation, int oldConsentPeriod, int newConsentPeriod) {
        UserEvent userEvent = new UserEventBuilder("corporationConsentPeriodChanged")
                .setAttribute("corporationId", corporation.getId())
                .setAttribute("oldConsentPeriod", oldConsentPeriod)
                .setAttribute("newConsentPeriod", newConsentPeriod)
                .getEvent();
        BackEvents.fireEvent(userEvent);

    }

    public static void fireCorporationDeleted(Corporation corporation, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("corporationDeleted");
        builder.setAttribute("corporationId", corporation.getId());
        builder.setAttribute("name", corporation.getName());
        builder.setAttribute("deleted", deleted);
        builder.getEvent().save();
    }

    public static void firePeriodCloseDateUpdated(DepartmentEntity department) {
        firePeriodDateEvent("periodCloseDateUpdated", department, department.getPeriodCloseDate());
    }

    public static void firePeriodClosingDateUpdated(DepartmentEntity department) {
        firePeriodDateEvent("periodClosingDateUpdated", department, department.getPeriodClosingDate());
    }

    /**
     * Logs the day before the stored date. A date at the start of day N is shown as day N-1
     * through Joda plusDays(-1), and a null date stays null. The department is both an attribute
     * and set on the event itself, and the event is saved directly.
     */
    private static void firePeriodDateEvent(String eventType, DepartmentEntity department, @Nullable Date newDate) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("department", department);
        if (newDate != null) {
            newDate = new DateTime(newDate).plusDays(-1).toDate();
        }
        builder.setAttribute("newDate", newDate);
        builder.getEvent().setDepartment(department);
        builder.getEvent().save();
    }

    /**
     * Both precisions are stored as plain ints next to the corporation id.
     */
    public static void fireMoneyPrecisionChanged(Corporation corporation, int oldPrecision, int newPrecision) {
        final UserEventBuilder builder = new UserEventBuilder("moneyPrecisionChanged");
        builder.setAttribute("corporationId", corporation.getId());
        builder.setAttribute("oldMoneyPrecision", oldPrecision);
        builder.setAttribute("newMoneyPrecision", newPrecision);
        fireEvent(builder.getEvent());
    }

    public static void fireJurPersonCreated(JurPerson jurPerson) {
        fireJurPersonEvent("jurPersonCreated", jurPerson);
    }

    public static void fireJurPersonUpdated(JurPerson jurPerson) {
        fireJurPersonEvent("jurPersonUpdated", jurPerson);
    }

    /**
     * Each chain entity below, including legal persons, org developments, manufactures, central
     * stores, central offices and sale points, records its id and name, and adds the passed flag
     * on deletion.
     */
    private static void fireJurPersonEvent(String eventType, JurPerson jurPerson) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("jurPersonId", jurPerson.getId());
        builder.setAttribute("name", jurPerson.getName());
        fireEvent(builder.getEvent());
    }

    public static void fireJurPersonDeleted(JurPerson jurPerson, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("jurPersonDeleted");
        builder.setAttribute("jurPersonId", jurPerson.getId());
        builder.setAttribute("name", jurPerson.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    public static void fireOrgDevelopmentCreated(OrgDevelopment orgDevelopment) {
        fireOrgDevelopmentEvent("orgDevelopmentCreated", orgDevelopment);
    }

    public static void fireOrgDevelopmentUpdated(OrgDevelopment orgDevelopment) {
        fireOrgDevelopmentEvent("orgDevelopmentUpdated", orgDevelopment);
    }

    private static void fireOrgDevelopmentEvent(String eventType, OrgDevelopment orgDevelopment) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("orgDevelopmentId", orgDevelopment.getId());
        builder.setAttribute("name", orgDevelopment.getName());
        fireEvent(builder.getEvent());
    }

    public static void fireOrgDevelopmentDeleted(OrgDevelopment orgDevelopment, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("orgDevelopmentDeleted");
        builder.setAttribute("orgDevelopmentId", orgDevelopment.getId());
        builder.setAttribute("name", orgDevelopment.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }
    public static void fireDepartmentCreated(Department department) {
        fireDepartmentEvent("departmentCreated", department);
    }

    public static void fireDepartmentUpdated(Department department) {
        fireDepartmentEvent("departmentUpdated", department);
    }

    /**
     * The department object itself is the attribute, while the other chain entities store getId.
     */
    private static void fireDepartmentEvent(String eventType, Department department) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("department", department);
        builder.setAttribute("name", department.getName());
        fireEvent(builder.getEvent());
    }

    public static void fireDepartmentDeleted(Department department, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("departmentDeleted");
        builder.setAttribute("department", department);
        builder.setAttribute("name", department.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    public static void fireManufactureCreated(Manufacture manufacture) {
        fireManufactureEvent("manufactureCreated", manufacture);
    }

    public static void fireManufactureUpdated(Manufacture manufacture) {
        fireManufactureEvent("manufactureUpdated", manufacture);
    }

    private static void fireManufactureEvent(String eventType, Manufacture manufacture) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("manufactureId", manufacture.getId());
        builder.setAttribute("name", manufacture.getName());
        fireEvent(builder.getEvent());
    }

    public static void fireManufactureDeleted(Manufacture manufacture, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("manufactureDeleted");
        builder.setAttribute("manufactureId", manufacture.getId());
        builder.setAttribute("name", manufacture.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    public static void fireCentralStoreCreated(CentralStore centralStore) {
        fireCentralStoreEvent("centralStoreCreated", centralStore);
    }

    public static void fireCentralStoreUpdated(CentralStore centralStore) {
        fireCentralStoreEvent("centralStoreUpdated", centralStore);
    }

    private static void fireCentralStoreEvent(String eventType, CentralStore centralStore) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("centralStoreId", centralStore.getId());
        builder.setAttribute("name", centralStore.getName());
        fireEvent(builder.getEvent());
    }

    public static void fireCentralStoreDeleted(CentralStore centralStore, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("centralStoreDeleted");
        builder.setAttribute("centralStoreId", centralStore.getId());
        builder.setAttribute("name", centralStore.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    public static void fireCentralOfficeCreated(CentralOffice centralOffice) {
        fireCentralOfficeEvent("centralOfficeCreated", centralOffice);
    }

    public static void fireCentralOfficeUpdated(CentralOffice centralOffice) {
        fireCentralOfficeEvent("centralOfficeUpdated", centralOffice);
    }

    private static void fireCentralOfficeEvent(String eventType, CentralOffice centralOffice) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("centralOfficeId", centralOffice.getId());
        builder.setAttribute("name", centralOffice.getName());
        fireEvent(builder.getEvent());
    }

    public static void fireCentralOfficeDeleted(CentralOffice centralOffice, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("centralOfficeDeleted");
        builder.setAttribute("centralOfficeId", centralOffice.getId());
        builder.setAttribute("name", centralOffice.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    public static void fireSalePointCreated(SalePoint salePoint) {
        fireSalePointEvent("salePointCreated", salePoint);
    }

    public static void fireSalePointUpdated(SalePoint salePoint) {
        fireSalePointEvent("salePointUpdated", salePoint);
    }

    private static void fireSalePointEvent(String eventType, SalePoint salePoint) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("salePointId", salePoint.getId());
        builder.setAttribute("name", salePoint.getName());
        fireEvent(builder.getEvent());
    }

    public static void fireSalePointDeleted(SalePoint salePoint, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("salePointDeleted");
        builder.setAttribute("salePointId", salePoint.getId());
        builder.setAttribute("name", salePoint.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    /**
     * The success and failure events carry only the import type name; the event type tells the
     * outcome.
     */
    public static void fireImportFinishedSuccessfully(String importTypeName) {
        final UserEventBuilder builder = new UserEventBuilder("importFinishedSuccessfully");
        builder.setAttribute("importTypeName", importTypeName);
        fireEvent(builder.getEvent());
    }

    public static void fireImportFaild(String importTypeName) {
        final UserEventBuilder builder = new UserEventBuilder("importFailed");
        builder.setAttribute("importTypeName", importTypeName);
        fireEvent(builder.getEvent());
    }

    public static void fireReplicationConfigCreated(ReplicationConfig replicationConfig) {
        fireReplicationConfigEvent("replicationConfigCreated", replicationConfig);
    }

    public static void fireReplicationConfigUpdated(ReplicationConfig replicationConfig) {
        fireReplicationConfigEvent("replicationConfigUpdated", replicationConfig);
    }

    /**
     * Create and update record the entity's own deleted flag; deletion uses the passed one.
     */
    private static void fireReplicationConfigEvent(String eventType, ReplicationConfig replicationConfig) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("replicationConfigId", replicationConfig.getId());
        builder.setAttribute("name", replicationConfig.getName());
        builder.setAttribute("deleted", replicationConfig.isDeleted());
        fireEvent(builder.getEvent());
    }

    public static void fireReplicationConfigDeleted(ReplicationConfig replicationConfig, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("replicationConfigDeleted");
        builder.setAttribute("replicationConfigId", replicationConfig.getId());
        builder.setAttribute("name", replicationConfig.getName());
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    /**
     * Registration and unregistration store only the department object.
     */
    public static void fireDepartmentRegistration(DepartmentEntity department) {
        final UserEventBuilder builder = new UserEventBuilder("slaveDepartmentRegistered");
        builder.setAttribute("department", department);
        fireEvent(builder.getEvent());
    }

    public static void fireDepartmentUnregistration(DepartmentEntity department) {
        final UserEventBuilder builder = new UserEventBuilder("slaveDepartmentUnregistered");
        builder.setAttribute("department", department);
        fireEvent(builder.getEvent());
    }

    public static void fireDataReplicationSucceeded(String replicationConfigName, DepartmentEntity department) {
        fireDataReplicationEvent(replicationConfigName, department, true);
    }

    /**
     * The date is the current time at firing. The success flag is the only difference between the
     * two public methods that call this.
     */
    private static void fireDataReplicationEvent(String replicationConfigName, DepartmentEntity department, boolean succeeded) {
        final UserEventBuilder builder = new UserEventBuilder("dataReplicationResult");
        builder.setAttribute("name", replicationConfigName);
        builder.setAttribute("department", department);
        builder.setAttribute("success", succeeded);
        builder.setAttribute("date", new Date());
        fireEvent(builder.getEvent());
    }

    public static void fireDataReplicationFailed(String replicationConfigName, DepartmentEntity department) {
        fireDataReplicationEvent(replicationConfigName, department, false);
    }

    /**
     * When deps is given, departmentCount is its size. When deps is null, it is the number of all
     * not-deleted Department entities, loaded as a copy just to be counted.
     */
    public static void fireExportToFinForma(Date operDay, List<DepartmentEntity> deps, int periodInDays,
                                            String pathToExport, boolean isManuallyStart, boolean success) {
        final UserEventBuilder builder = new UserEventBuilder("exportToFinForma");
        builder.setAttribute("path", pathToExport);
        builder.setAttribute("success", success);
        builder.setAttribute("manual", isManuallyStart);
        builder.setAttribute("operDay", operDay);
        builder.setAttribute("departmentCount", deps != null ? deps.size() :
                RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Department.class).size());
        builder.setAttribute("exportedDays", periodInDays);
        // A department attribute is set only for exactly one department. With a list of 1 it is
        // deps.get(0); with a list of 3 only the count 3 is logged.
        if (deps != null && deps.size() == 1)
            builder.setAttribute("department", deps.get(0));
        fireEvent(builder.getEvent());
    }

    public static void fireFastMenuChanged(final RestaurantSection section) {
        fireQuickLabelsEvent(section, "quickLabelChanged");
    }

    public static void fireFastMenuCreated(final RestaurantSection section) {
        fireQuickLabelsEvent(section, "quickLabelForRoomCreated");
    }

    public static void fireFastMenuDeleted(final RestaurantSection section) {
        fireQuickLabelsEvent(section, "quickLabelForRoomRemoved");
    }

    /**
     * Building is delegated to FrontEvents.generateQuickLabelsEvent with null as its first
     * argument; this class only fires the result.
     */
    private static void fireQuickLabelsEvent(final RestaurantSection section, String eventType) {
        UserEventBuilder builder = FrontEvents.generateQuickLabelsEvent(null, section, eventType);
        fireEvent(builder.getEvent());
    }

    public static void fireAccountingTransactionEdited(AccountingTransaction transaction, final boolean isToPart) {
        fireAccountingTransactionEvent("accountingTransactionUpdated", transaction, isToPart);
    }

    public static void fireAccountingTransactionAdded(AccountingTransaction transaction, final boolean isToPart) {
        fireAccountingTransactionEvent("accountingTransactionCreated", transaction, isToPart);
    }

    public static void fireAccountingTransactionDeleted(AccountingTransaction transaction, final boolean isToPart) {
        fireAccountingTransactionEvent("accountingTransactionDeleted", transaction, isToPart);
    }

    /**
     * isToPart picks the main side: its account, counteragent and product are logged, and the
     * opposite part's account and counteragent are logged as corr values. The sum keeps its sign
     * for the to side and is negated otherwise; a 150 transaction logged from the from side
     * records -150.
     */
    private static void fireAccountingTransactionEvent(String eventType, AccountingTransaction transaction, final boolean isToPart) {
        AccountingTransactionPart transactionPart = transaction.getPart(isToPart);
        AccountingTransactionPart transactionCorrPart = transaction.getPart(!isToPart);
        fireEvent(new UserEventBuilder(eventType)
                .setAttribute("date", transaction.getDate())
                .setAttribute("dateSecondary", transaction.getDateSecondary())
                .setAttribute("transactionType", LocalizationUtil.getEnumName(transaction.getType()))
                .setAttribute("account", transactionPart.getAccount())
                .setAttribute("corrAccount", transactionCorrPart.getAccount())
                .setAttribute("counterAgent", transactionPart.getCounteragent())
                .setAttribute("corrCounterAgent", transactionCorrPart.getCounteragent())
                .setAttribute("productId", transactionPart.getProduct())
                .setAttribute("sum", isToPart ? transaction.getSum() : transaction.getSum().negate())
                .getEvent());
    }

    public static void fireIikoCardObjectCreated(String objectName) {
        fireIikoCardEvent("iikoCardObjectCreated", objectName);
    }

    public static void fireIikoCardObjectModified(String objectName) {
        fireIikoCardEvent("iikoCardObjectModified", objectName);
    }

    public static void fireIikoCardObjectDeleted(String objectName) {
        fireIikoCardEvent("iikoCardObjectDeleted", objectName);
    }

    /**
     * Protected, unlike the other private helpers. The given object name is stored under comment.
     */
    protected static void fireIikoCardEvent(String type, String comment) {
        fireEvent(new UserEventBuilder(type).setAttribute("comment", comment).getEvent());
    }

    public static void fireOrderTypeCreated(final OrderType type) {
        fireOrderTypeEvent("orderTypeCreated", type);
    }

    public static void fireOrderTypeUpdated(final OrderType type) {
        fireOrderTypeEvent("orderTypeUpdated", type);
    }

    /**
     * Create and update record the entity's deleted flag; deletion takes it from the argument.
     */
    private static void fireOrderTypeEvent(String eventType, OrderType type) {
        final UserEventBuilder builder = new UserEventBuilder(eventType)
                .setAttribute("orderType", type.getId())
                .setAttribute("name", type.getName())
                .setAttribute("deleted", type.isDeleted());
        fireEvent(builder.getEvent());
    }

    public static void fireOrderTypeDeleted(final OrderType type, boolean deleted) {
        final UserEventBuilder builder = new UserEventBuilder("orderTypeDeleted")
                .setAttribute("orderType", type.getId())
                .setAttribute("name", type.getName())
                .setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    /**
     * @param filename имя запускаемого jsp-скрипта
     * @param comment  комментарий к событию
     */
    public static void fireJspExecuted(@NotNull String filename, String comment) {
        // Reads the user from the back session of the current terminal session, and logs an empty
        // userName when there is none.
        BackSession back = TerminalSessionImpl.get().back();
        User user = back.getUserSafe();

        UserEventBuilder builder = new UserEventBuilder("jspExecuted")
                .setAttribute("userName", user == null ? "" : user.getName())
                .setAttribute("scriptName", filename)
                .setAttribute("description", comment);
        fireEvent(builder.getEvent());
        // After the event is saved, the same filename and comment are written at INFO level to a
        // java.util.logging Logger named after the filename, as filename: comment.
        Logger.getLogger(filename).info(String.format("%s: %s", filename, comment));
    }

    public static void fireMedicalAnalysisCreated(final MedicalAnalysisType entity) {
        final UserEventBuilder builder = createMedicalAnalysisEvent("medicalAnalysisTypeCreated", entity);
        fireEvent(builder.getEvent());
    }

    public static void fireMedicalAnalysisUpdated(final MedicalAnalysisType entity) {
        final UserEventBuilder builder = createMedicalAnalysisEvent("medicalAnalysisTypeUpdated", entity);
        fireEvent(builder.getEvent());
    }

    public static void fireMedicalAnalysisSetDeleted(final MedicalAnalysisType entity, boolean deleted) {
        final UserEventBuilder builder = createMedicalAnalysisEvent("medicalAnalysisTypeSetDeleted", entity);
        builder.setAttribute("deleted", deleted);
        fireEvent(builder.getEvent());
    }

    /**
     * Returns an unsaved builder with the id, name, duration and code, so the set-deleted variant
     * can add its flag before firing.
     */
    private static UserEventBuilder createMedicalAnalysisEvent(String eventType,
                                                               MedicalAnalysisType entity) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("medicalAnalysisTypeId", entity.getId());
        builder.setAttribute("name", entity.getName());
        builder.setAttribute("medicalAnalysisTypeDuration", entity.getDuration());
        builder.setAttribute("medicalAnalysisTypeCode", entity.getCode());
        return builder;
    }

    public static void fireProductScaleCreated(ProductScale productScale) {
        fireProductScaleEvent("productScaleCreated", productScale);
    }

    public static void fireProductScaleUpdated(ProductScale productScale) {
        fireProductScaleEvent("productScaleUpdated", productScale);
    }

    public static void fireProductScaleSetDeleted(ProductScale productScale) {
        fireProductScaleEvent("productScaleSetDeleted", productScale);
    }

    /**
     * Product scale events record only the id, the name and the scale's own deleted flag, so the
     * set-deleted call needs that flag already set.
     */
    private static void fireProductScaleEvent(String eventType, ProductScale productScale) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("productScaleId", productScale.getId());
        builder.setAttribute("name", productScale.getName());
        builder.setAttribute("deleted", productScale.isDeleted());
        fireEvent(builder.getEvent());
    }

    public static void fireAllergenCreated(AllergenGroup allergenGroup) {
        fireAllergenEvent("allergenCreated", allergenGroup);
    }

    public static void fireAllergenUpdated(AllergenGroup allergenGroup) {
        fireAllergenEvent("allergenUpdated", allergenGroup);
    }

    public static void fireAllergenSetDeleted(AllergenGroup allergenGroup) {
        fireAllergenEvent("allergenSetDeleted", allergenGroup);
    }

    /**
     * Allergen group events record the code as well, with deleted read from the group itself.
     */
    private static void fireAllergenEvent(String eventType, AllergenGroup allergenGroup) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("allergenGroupId", allergenGroup.getId());
        builder.setAttribute("allergenGroupCode", allergenGroup.getCode());
        builder.setAttribute("allergenGroupName", allergenGroup.getName());
        builder.setAttribute("deleted", allergenGroup.isDeleted());
        fireEvent(builder.getEvent());
    }


    public static void fireItemCategoryCreated(ProductItemCategory itemCategory) {
        fireItemCategoryEvent("productItemCategoryCreated", itemCategory);
    }

    public static void fireItemCategoryUpdated(ProductItemCategory itemCategory) {
        fireItemCategoryEvent("productItemCategoryUpdated", itemCategory);
    }

    public static void fireItemCategorySetDeleted(ProductItemCategory itemCategory) {
        fireItemCategoryEvent("productItemCategorySetDeleted", itemCategory);
    }

    /**
     * Item category events follow the allergen pattern: id, code, name and the category's own
     * deleted flag.
     */
    private static void fireItemCategoryEvent(String eventType, ProductItemCategory itemCategory) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("productItemCategoryId", itemCategory.getId());
        builder.setAttribute("productItemCategoryCode", itemCategory.getCode());
        builder.setAttribute("productItemCategoryName", itemCategory.getName());
        builder.setAttribute("deleted", itemCategory.isDeleted());
        fireEvent(builder.getEvent());
    }

    public static void fireServiceFeeCreated(@NotNull ServiceFee serviceFee) {
        fireServiceFeeEvent("serviceFeeCreated", serviceFee);
    }

    public static void fireServiceFeeUpdated(ServiceFee serviceFee) {
        fireServiceFeeEvent("serviceFeeUpdated", serviceFee);
    }

    public static void fireServiceFeeDeleted(ServiceFee serviceFee, boolean deleted) {
        fireServiceFeeEvent("serviceFeeSetDeleted", serviceFee);
    }

    /**
     * Records the service fee's id, its name and the deleted flag read from the fee itself.
     */
    private static void fireServiceFeeEvent(String eventType, ServiceFee serviceFee) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("serviceFeeId", serviceFee.getId());
        builder.setAttribute("name", serviceFee.getName());
        builder.setAttribute("deleted", serviceFee.isDeleted());
        fireEvent(builder.getEvent());
    }

    public static void fireTipsTypeCreated(TipsType tipsType) {
        fireTipsTypeEvent("tipsTypeCreated", tipsType);
    }

    public static void fireTipsTypeUpdated(TipsType tipsType) {
        fireTipsTypeEvent("tipsTypeUpdated", tipsType);
    }

    public static void fireTipsTypeSetDeleted(TipsType tipsType) {
        fireTipsTypeEvent("tipsTypeSetDeleted", tipsType);
    }

    /**
     * Tips type events record the id, the name and the type's own deleted flag, so setting it must
     * come before the set-deleted call.
     */
    private static void fireTipsTypeEvent(String eventType, TipsType tipsType) {
        final UserEventBuilder builder = new UserEventBuilder(eventType);
        builder.setAttribute("tipsTypeId", tipsType.getId());
        builder.setAttribute("name", tipsType.getName());
        builder.setAttribute("deleted", tipsType.isDeleted());
        fireEvent(builder.getEvent());
    }

}
