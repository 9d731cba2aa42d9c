/*
 * Builds user events about customers and saves each one through the session returned by
 * HibernateSession.get(). fireCustomerEventsIfNecessary compares a customer's new version with its
 * version from before the transaction. It first checks blacklist membership and reason changes,
 * then consent and processing-date changes, and saves one event per detected change. Two other
 * entry points save standalone events, one for an Excel export of the customer list and one for
 * mass processing. None of the methods opens a session of its own.
 */
package resto.front.customer.service;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Op;
import resto.db.hibernate.HibernateSession;
import resto.event.UserEvent;
import resto.event.UserEventBuilder;
import resto.event.UserEventFactory;
import resto.front.customer.Customer;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

/**
 * Методы, формирующие события пользователя, связанные с клиентом
 *
 */
@RemoteService(name = "CustomerEvents")
public class CustomerEvents implements UserEventFactory {
    /**
     * This remote operation is marked so that it sends no entity updates and does not wait for a
     * flush; the saved event carries only its name and no attributes.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @UsesDB(write = true, requiresSync = false)
    public static void fireCustomersListExcelExported(){
        final UserEventBuilder builder = new UserEventBuilder("customersListExcelExport");
        HibernateSession.get().save(builder.getEvent());
    }

    @UsesDB
    protected static void fireMassProcessingEvent(final int processedCustomers, final boolean isSuspendedProcessing, @Nullable final Date consentDateFromNew, @Nullable final Date consentDateToNew, final int newConsentPeriod) {
        // newConsentPeriod is attached only when it is 0 or more, so a negative value such as -1
        // leaves it out, while the two dates are passed even when null.
        final UserEvent event = new UserEventBuilder("massCustomersProcessing")
                .setAttribute("processedCustomers", processedCustomers)
                .setAttribute("consentDateFromNew", consentDateFromNew)
                .setAttribute("consentDateToNew", consentDateToNew)
                .setAttribute("customerProcessingSuspended", isSuspendedProcessing)
                .setAttribute("customerProcessingSuspended", isSuspendedProcessing)
                .setAttributeIfNeeded("newConsentPeriod", newConsentPeriod, newConsentPeriod >= 0)
                .getEvent();
        HibernateSession.get().save(event);
    }


    /**
     * Генерит события связанные с клиентом:
     * - blackListReasonChanged - сменилась причина нахождения в черном списке
     * - addedToBlackList - клиент добавлен в черный список
     * - removedFromBlackList - клиент удален из черного списка
     * - customerConsentChanged - изменились согласие на обработку ПД или его сроки
     * @param newCustomer новая версия клиента
     * @param oldCustomer старая версия клиента до транзакции
     */
    @UsesDB
    protected static void fireCustomerEventsIfNecessary(@NotNull final Customer newCustomer, @Nullable final Customer oldCustomer) {
        // Blacklist events are saved before the consent event, so a call that changes both saves
        // them in that order.
        fireBlackListEvents(newCustomer, oldCustomer);
        fireConsentChangeEvents(newCustomer, oldCustomer);
    }

    /**
     * События связанные с Черным списком
     */
    @UsesDB
    private static void fireBlackListEvents(@NotNull final Customer newCustomer, @Nullable final Customer oldCustomer) {
        // A null old customer or a null blacklist info counts as "not in blacklist" with a null
        // reason, so a newly created customer who is already blacklisted yields addedToBlackList
        // but never blackListReasonChanged.
        final boolean wasInBlackList = oldCustomer != null && oldCustomer.getBlackListInfo() != null && oldCustomer.getBlackListInfo().isInBlackList();
        final String oldBlackListReason = oldCustomer != null && oldCustomer.getBlackListInfo() != null ? oldCustomer.getBlackListInfo().getBlackListReason() : null;
        final boolean isPutToBlackList = isPutToBlackList(newCustomer, wasInBlackList);
        final boolean isRemoveFromBlackList = isRemoveFromBlackList(newCustomer, wasInBlackList);
        final boolean reasonChanged = isReasonChanged(newCustomer, oldBlackListReason);

        // Adding and removal exclude each other, but a reason change is checked separately: for an
        // old version that is out of the list with reason "A" and a new version in the list with
        // reason "B", addedToBlackList and then blackListReasonChanged are both saved.
        if (isPutToBlackList) {
            fireBlackListEvent(newCustomer, "addedToBlackList");
        } else if (isRemoveFromBlackList) {
            fireBlackListEvent(newCustomer, "removedFromBlackList");
        }

        if(reasonChanged) {
            fireBlackListEvent(newCustomer, "blackListReasonChanged");
        }
    }

    /**
     * Проверяет, изменилось ли состояние блаклиста с 0 на 1
     *
     * @param customer клиент, который проверяется на изменение блаклиста
     */
    private static boolean isPutToBlackList(@NotNull final Customer customer, final boolean wasInBlackList) {
        // When the new customer has null blacklist info, this returns false and so does
        // isRemoveFromBlackList, so no membership event fires even if the old version was
        // blacklisted.
        return customer.getBlackListInfo() != null &&
                customer.getBlackListInfo().isInBlackList() && !wasInBlackList;
    }

    /**
     * Проверяет, изменилось ли состояние блаклиста с 1 на 0
     *
     * @param customer клиент, который проверяется на изменение блаклиста
     */
    private static boolean isRemoveFromBlackList(@NotNull Customer customer, boolean wasInBlackList) {
        return customer.getBlackListInfo() != null &&
                !customer.getBlackListInfo().isInBlackList() && wasInBlackList;
    }

    /**
     * Проверяет, изменилась ли причина блаклиста
     *
     * @param customer клиент, которого проверяем
     */
    private static boolean isReasonChanged(@NotNull final Customer customer, @Nullable final String oldBlackListReason) {
        // A null old reason never counts as a change, even if a reason is now set; an old reason
        // "A" with a new null reason does count, because StringUtils.equals(null, "A") is false.
        return customer.getBlackListInfo() != null &&
                oldBlackListReason != null &&
                !StringUtils.equals(customer.getBlackListInfo().getBlackListReason(), oldBlackListReason);
    }

    /**
     * Формирует новое событие по клиенту и добавляет его в базу.
     *
     * @param customer  клиент, для которого генерится собыите
     * @param eventName имя события
     */
    @UsesDB
    private static void fireBlackListEvent(@NotNull final Customer customer, @NotNull final String eventName) {
        // Every check that leads here requires non-null blacklist info on the new customer, so in
        // practice the reason attribute is always attached, even when it is null.
        final UserEventBuilder builder = new UserEventBuilder(eventName);

        builder.setAttribute("customer", customer);
        if (customer.getBlackListInfo() != null) {
            builder.setAttribute("blackListReason", customer.getBlackListInfo().getBlackListReason());
        }

        HibernateSession.get().save(builder.getEvent());
    }

    /**
     * Формирует события связанные с изменением значений ПД или сроков действия согласия.
     */
    @UsesDB
    private static void fireConsentChangeEvents(@NotNull final Customer newCustomer, @Nullable final Customer oldCustomer) {
        // A customer with no previous version never gets a consent event, whatever its consent
        // fields hold.
        if (oldCustomer == null) {
            return;
        }

        // Consent is compared with Objects.equals and each of the four dates with
        // DateUtils.areEqual. A difference in any one of the five fields saves a single event that
        // records the new consent and the old and new values of all four dates.
        if (!Objects.equals(newCustomer.getPersonalDataConsent(), oldCustomer.getPersonalDataConsent()) ||
                !DateUtils.areEqual(newCustomer.getConsentDateFrom(), oldCustomer.getConsentDateFrom()) ||
                !DateUtils.areEqual(newCustomer.getConsentDateTo(), oldCustomer.getConsentDateTo()) ||
                !DateUtils.areEqual(newCustomer.getProcessingDateFrom(), oldCustomer.getProcessingDateFrom()) ||
                !DateUtils.areEqual(newCustomer.getProcessingDateTo(), oldCustomer.getProcessingDateTo())) {
            final UserEvent event = new UserEventBuilder("customerConsentChanged")
                    .setAttribute("customer", newCustomer)
                    .setAttribute("consent", newCustomer.getPersonalDataConsent())
                    .setAttribute("consentDateFromOld", oldCustomer.getConsentDateFrom())
                    .setAttribute("consentDateFromNew", newCustomer.getConsentDateFrom())
                    .setAttribute("processingDateFromOld", oldCustomer.getProcessingDateFrom())
                    .setAttribute("processingDateFromNew", newCustomer.getProcessingDateFrom())
                    .setAttribute("consentDateToOld", oldCustomer.getConsentDateTo())
                    .setAttribute("consentDateToNew", newCustomer.getConsentDateTo())
                    .setAttribute("processingDateToOld", oldCustomer.getProcessingDateTo())
                    .setAttribute("processingDateToNew", newCustomer.getProcessingDateTo())
                    .getEvent();

            HibernateSession.get().save(event);
        }
    }
}
