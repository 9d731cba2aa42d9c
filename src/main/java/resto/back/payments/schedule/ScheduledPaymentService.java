/*
 * Serves remote operations for scheduled outgoing payments and incomings: the requests that
 * describe them, the dated items generated from those requests, the items' paid flag, and the
 * cash-book transactions created from them. Requests are stored as documents, while generated
 * items live in two tables, one per direction. Nearly every operation uses the item's
 * ScheduledPaymentType to pick the table, permission, number source, error message and event.
 * Queries and generation narrow departments through filterDepartments and getActualDepartments.
 * Writes that depend on an existing transaction check for it once to build an error result, then
 * check again inside runTransacted before writing.
 */
package resto.back.payments.schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.accounting.AccountType;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.payments.schedule.result.ChangePaymentStatusResult;
import resto.back.payments.schedule.result.CreateTransactionResult;
import resto.back.payments.schedule.result.DeletePaymentResult;
import resto.back.payments.schedule.result.GeneratePaymentsResult;
import resto.back.payments.schedule.result.GetTransactionResult;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.event.BackEvents;
import resto.index.IntervalCriteria;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.permissions.PermissionHelper;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

@RemoteService(name = "scheduledPayment")
public class ScheduledPaymentService {

    protected ScheduledPaymentService() {
    }

    @Op
    public static List<AbstractScheduledPaymentRequest> getScheduledPaymentsRequests(@Arg("from") @NotNull Date from, @Arg("to") @NotNull Date to, @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        PermissionHelper.checkPermission(Permission.CAN_VIEW_SCHEDULED_PAYMENTS_REQUEST);

        // In a chain, a null argument means all non-deleted departments; outside a chain the
        // argument is ignored and only the current server's department is used.
        Collection<DepartmentEntity> filteredDepartments = filterDepartments(departments);

        // Both ends are inclusive here, unlike getScheduledPayments, which widens the upper bound
        // to the start of the day after to.
        IntervalCriteria<Date> searchInterval = IntervalCriteria.betweenInclusive(from, to);
        // Loads every request and filters in memory. A periodical request is kept when its
        // start-to-end span overlaps the search range at any point, so a request running all year
        // matches a one-week search. A one-off request is kept only when its start date lies
        // inside the range. A request with null departments applies everywhere and always passes
        // the department filter.
        return RestoServiceLocator.get(EntityManager.class).getAll(AbstractScheduledPaymentRequest.class).stream()
                .filter(r -> r.getPeriod().getType().isPeriodical()
                        ? IntervalCriteria.intersects(searchInterval, getInterval(r.getStart(), r.getEnd()))
                        : IntervalCriteria.contains(searchInterval, r.getStart()))
                .filter(r -> r.getDepartments() == null || r.getDepartments().stream().anyMatch(filteredDepartments::contains))
                .collect(Collectors.toList());
    }

    private static IntervalCriteria<Date> getInterval(Date start, Date end) {
        return IntervalCriteria.betweenInclusive(start, end);
    }

    @Op
    public static List<AbstractScheduledPayment> getScheduledPayments(@Arg("from") @NotNull Date from,
                                                                      @Arg("to") @NotNull Date to,
                                                                      @Arg("type") @Nullable ScheduledPaymentType type,
                                                                      @Arg("isPaid") @Nullable Boolean isPaid,
                                                                      @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        Collection<AbstractScheduledPayment> result = new ArrayList<>();
        // exclusive upper bound: start of the day after "to"
        Date strictTo = DateUtils.toDate(DateUtils.toLocalDate(to).plusDays(1));
        // With no type, both tables are read, so both view permissions are checked; with a
        // specific type, only that table and its permission are used.
        if (type == null) {
            PermissionHelper.checkPermission(Permission.CAN_VIEW_SCHEDULED_PAYMENTS);
            PermissionHelper.checkPermission(Permission.CAN_VIEW_SCHEDULED_INCOMINGS);
            // The table query narrows by interval, but the stream below still requires each item's
            // own due date to lie inside the search range.
            result.addAll(RestoServiceLocator.get(ScheduledPaymentTable.class).getAllByIntersection(from, strictTo));
            result.addAll(RestoServiceLocator.get(ScheduledIncomingTable.class).getAllByIntersection(from, strictTo));
        }
        else if (type == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT) {
            PermissionHelper.checkPermission(Permission.CAN_VIEW_SCHEDULED_PAYMENTS);
            result.addAll(RestoServiceLocator.get(ScheduledPaymentTable.class).getAllByIntersection(from, strictTo));
        }
        else if (type == ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT) {
            PermissionHelper.checkPermission(Permission.CAN_VIEW_SCHEDULED_INCOMINGS);
            result.addAll(RestoServiceLocator.get(ScheduledIncomingTable.class).getAllByIntersection(from, strictTo));
        }

        Collection<DepartmentEntity> filteredDepartments = filterDepartments(departments);
        // Half-open range from from up to strictTo: if to is 15:00 on some day, strictTo is
        // midnight starting the next day, so an item due at 23:59 on the to day is kept and one
        // due at 00:00 the next day is not.
        IntervalCriteria<Date> searchInterval = IntervalCriteria.betweenIncludingLower(from, strictTo);
        return result.stream()
                .filter(p -> IntervalCriteria.contains(searchInterval, p.getDueDate()))
                .filter(p -> filteredDepartments.contains(p.getDepartment()))
                .filter(p -> type == null || p.getPaymentType().equals(type))
                .filter(p -> isPaid == null || isPaid.equals(p.isPaid()))
                .collect(Collectors.toList());
    }

    @Op
    public static AbstractScheduledPaymentRequest saveScheduledPaymentRequest(@Arg("paymentRequest") @NotNull AbstractScheduledPaymentRequest paymentRequest) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS_REQUEST);

        // A number is assigned only when the current one is empty, so resaving an existing request
        // keeps its number.
        if(paymentRequest.getDocumentNumber().isEmpty()) {
            paymentRequest.setDocumentNumber(getNextPaymentRequestNumber(paymentRequest));
        }

        // Existence has to be read before saving, because afterwards the request would always be
        // found and every save would fire the update event instead of the created one.
        boolean exists = RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPaymentRequest.class, paymentRequest.getId()) != null;
        // Requests are always saved with PROCESSED status, the same status undelete restores.
        DocumentService.saveDocumentWithStatus(paymentRequest, DocumentStatus.PROCESSED);

        // Every type other than outgoing, incoming included, takes the incoming request events.
        if (paymentRequest.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT) {
            if (exists) BackEvents.fireSchedulePaymentRequestUpdatedEvent(paymentRequest);
            else BackEvents.fireSchedulePaymentRequestCreatedEvent(paymentRequest);
        }
        else {
            if (exists) BackEvents.fireScheduleIncomingRequestUpdatedEvent(paymentRequest);
            else BackEvents.fireScheduleIncomingRequestCreatedEvent(paymentRequest);
        }

        return paymentRequest;
    }

    @Op
    public static void deleteScheduledPaymentsRequests(@Arg("paymentRequestsIds") @NotNull List<Guid> requestsIds) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS_REQUEST);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Ids are handled in order, each with its own delete and event; the event is chosen by
        // document type, and anything other than the incoming request type is treated as an
        // outgoing request.
        for (Guid id : requestsIds) {
            AbstractScheduledPaymentRequest request = em.getStrict(AbstractScheduledPaymentRequest.class, id);
            DocumentService.deleteIncomingDocument(id, request.getType());
            if (request.getType() == DocumentType.SCHEDULED_INCOMING_REQUEST)
                BackEvents.fireScheduleIncomingRequestDeletedEvent(request);
            else
                BackEvents.fireSchedulePaymentRequestDeletedEvent(request);
        }
    }

    @Op
    public static void undeleteScheduledPaymentsRequests(@Arg("paymentRequestsIds") @NotNull List<Guid> requestsIds) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS_REQUEST);

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (Guid id : requestsIds) {
            AbstractScheduledPaymentRequest request = em.getStrict(AbstractScheduledPaymentRequest.class, id);
            // Restores the document with PROCESSED status, matching what
            // saveScheduledPaymentRequest writes.
            DocumentService.unDeleteIncomingDocumentWithStatus(id, request.getType(), DocumentStatus.PROCESSED);
            if (request.getType() == DocumentType.SCHEDULED_INCOMING_REQUEST)
                BackEvents.fireScheduleIncomingRequestUndeletedEvent(request);
            else
                BackEvents.fireSchedulePaymentRequestUndeletedEvent(request);
        }
    }

    @Op
    public static List<GeneratePaymentsResult> generateScheduledPayments(@Arg("paymentRequests") @NotNull List<AbstractScheduledPaymentRequest> paymentRequests, @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        // Permissions are checked per type present in the batch, so a batch of only incoming
        // requests needs only the incoming edit permission; an empty list checks nothing and
        // returns an empty result.
        Set<ScheduledPaymentType> types = paymentRequests.stream().map(AbstractScheduledPaymentRequest::getPaymentType).distinct().collect(Collectors.toSet());
        if (types.contains(ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT))
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS);
        if (types.contains(ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT))
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_INCOMINGS);

        Collection<DepartmentEntity> filteredDepartments = filterDepartments(departments);
        List<GeneratePaymentsResult> result = new ArrayList<>();

        for (AbstractScheduledPaymentRequest request : paymentRequests) {
            boolean isPayment = request.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
            // Each request gets its own iterator over the due dates its period settings produce.
            ScheduledPeriodIterator iterator = new ScheduledPeriodIterator(request);
            // The request's departments are intersected with the caller's; null request
            // departments mean all of the caller's departments.
            Collection<DepartmentEntity> actualDepartments = getActualDepartments(request.getDepartments(), filteredDepartments);
            while (iterator.hasNext()) {
                Date dueDate = iterator.next();
                // One item per due date and department: 3 due dates over 2 departments give 6
                // items, each with a new Guid and its own number drawn for that department.
                for (DepartmentEntity department : actualDepartments) {
                    String number = isPayment ? getNextPaymentNumber(department) : getNextIncomingNumber(department);

                    if(isPayment) {
                        ScheduledPayment payment = new ScheduledPayment(Guid.next(), number, dueDate, department, request);
                        RestoServiceLocator.get(ScheduledPaymentTable.class).insertOrUpdateItem(payment, true);
                        // Results come out ordered by request, then due date, then department.
                        result.add(new GeneratePaymentsResult(request, payment));
                    } else {
                        ScheduledIncoming incoming = new ScheduledIncoming(Guid.next(), number, dueDate, department, request);
                        RestoServiceLocator.get(ScheduledIncomingTable.class).insertOrUpdateItem(incoming, true);
                        result.add(new GeneratePaymentsResult(request, incoming));
                    }

                }
            }
            // Fired once per request after the loop with the iterator count times the department
            // count, the same figure getGenerateScheduledPaymentsCount adds up for that request.
            if(isPayment) BackEvents.fireSchedulePaymentsGeneratedEvent(request, iterator.getCount() * actualDepartments.size());
            else BackEvents.fireScheduleIncomingGeneratedEvent(request, iterator.getCount() * actualDepartments.size());
        }
        return result;
    }


    /**
     * Predicts how many items generateScheduledPayments would create, using the same permission
     * checks and department resolution but never calling next or writing anything; figures are
     * summed over requests, so requests yielding 6 and 4 give 10.
     */
    @Op
    public static int getGenerateScheduledPaymentsCount(@Arg("paymentRequests") @NotNull List<AbstractScheduledPaymentRequest> paymentRequests, @Arg("departments") @Nullable Collection<DepartmentEntity> departments) {
        Set<ScheduledPaymentType> types = paymentRequests.stream()
                .map(AbstractScheduledPaymentRequest::getPaymentType)
                .collect(Collectors.toSet());
        if (types.contains(ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT))
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS);
        if (types.contains(ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT))
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_INCOMINGS);

        Collection<DepartmentEntity> filteredDepartments = filterDepartments(departments);

        int result = 0;
        for (AbstractScheduledPaymentRequest request : paymentRequests) {
            Collection<DepartmentEntity> actualDepartments = getActualDepartments(request.getDepartments(), filteredDepartments);
            ScheduledPeriodIterator iterator = new ScheduledPeriodIterator(request);
            result += iterator.getCount() * actualDepartments.size();
        }
        return result;
    }

    @Op
    @UsesDB
    public static List<ChangePaymentStatusResult> changePaidStatusOfScheduledPayments(@Arg("payments") @NotNull List<AbstractScheduledPayment> payments, @Arg("isPaid") boolean isPaid) {
        // Edit permissions follow the types present in the batch, so an empty list checks nothing
        // and returns an empty list.
        Set<ScheduledPaymentType> types = payments.stream()
                .map(AbstractScheduledPayment::getPaymentType)
                .distinct()
                .collect(Collectors.toSet());
        if (types.contains(ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT))
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS);
        if (types.contains(ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT))
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_INCOMINGS);

        List<ChangePaymentStatusResult> result = new ArrayList<>();
        for (AbstractScheduledPayment payment : payments) {
            ChangePaymentStatusResult paymentResult = new ChangePaymentStatusResult(payment);

            boolean isPayment = payment.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
            // A transaction can only be found for a numbered item, so an empty number skips the
            // check. When a transaction exists, marking paid reports that it already exists and
            // unmarking reports that modification is not allowed; either way the item is not
            // written.
            if(!payment.getNumber().isEmpty() && isTransactionExists(payment)) {
                if(isPaid) {
                    String message = isPayment
                            ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentTransactionAlreadyExists, payment.getName(), payment.getNumber())
                            : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingTransactionAlreadyExists, payment.getName(), payment.getNumber());
                    paymentResult.addError(message);
                } else {
                    String message = isPayment
                            ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed, payment.getName(), payment.getNumber())
                            : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed, payment.getName(), payment.getNumber());
                    paymentResult.addError(message);
                }
            }
            // The check is repeated inside runTransacted so that the decision and the write see
            // the same state; errors added inside still reach the result because paymentResult is
            // shared with the lambda.
            if (!paymentResult.isHasErrors()) {
                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                    // An unnumbered item is numbered here, in the same transaction as the write,
                    // so the stored item carries a number.
                    if(payment.getNumber().isEmpty()) {
                        String number = isPayment ? getNextPaymentNumber(payment.getDepartment()) : getNextIncomingNumber(payment.getDepartment());
                        payment.setNumber(number);
                    }
                    else if (isTransactionExists(payment)) {
                        if(isPaid) {
                            String message = isPayment
                                    ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentTransactionAlreadyExists, payment.getName(), payment.getNumber())
                                    : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingTransactionAlreadyExists, payment.getName(), payment.getNumber());
                            paymentResult.addError(message);
                        } else {
                            String message = isPayment
                                    ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed, payment.getName(), payment.getNumber())
                                    : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed, payment.getName(), payment.getNumber());
                            paymentResult.addError(message);
                        }
                    }

                    if (!paymentResult.isHasErrors()) {
                        // The paid flag is set on the object returned by deepClone, and that
                        // object is what gets stored, sent in the event and returned; any number
                        // assigned above was set on payment before the clone was taken.
                        AbstractScheduledPayment modifiedPayment = EntityUtil.deepClone(payment);
                        modifiedPayment.setPaid(isPaid);

                        if(isPayment) RestoServiceLocator.get(ScheduledPaymentTable.class).insertOrUpdateItem((ScheduledPayment) modifiedPayment, true);
                        else RestoServiceLocator.get(ScheduledIncomingTable.class).insertOrUpdateItem((ScheduledIncoming) modifiedPayment, true);
                        // The request is looked up by id only so it can be passed with the
                        // status-changed event.
                        AbstractScheduledPaymentRequest paymentRequest = RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPaymentRequest.class, payment.getPaymentRequestId());

                        if(isPayment) BackEvents.fireScheduledPaymentStatusChanged(paymentRequest, (ScheduledPayment) modifiedPayment);
                        else BackEvents.fireScheduledIncomingStatusChanged(paymentRequest, (ScheduledIncoming) modifiedPayment);

                        paymentResult.setResult(modifiedPayment);
                    }
                });
            }

            // Each input yields exactly one result, in input order, holding either error messages
            // or the modified item.
            result.add(paymentResult);
        }

        return result;
    }

    @Op
    @UsesDB
    public static List<CreateTransactionResult> createScheduledPaymentsTransactions(@Arg("payments") @NotNull List<AbstractScheduledPayment> payments) {
        // Only the cash book edit permission is checked, whatever the item types in the batch.
        PermissionHelper.checkPermission(Permission.CAN_EDIT_CASH_BOOK);

        List<CreateTransactionResult> result = new ArrayList<>();
        for (AbstractScheduledPayment payment : payments) {
            CreateTransactionResult paymentResult = new CreateTransactionResult(payment);

            boolean isPayment = payment.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
            // All three checks run even after one fails, so a single result can carry several
            // messages: missing accounts, an existing transaction, and a due date in the
            // department's closed period.
            if(!isValidPaymentFields(payment)) {
                String message = isPayment
                        ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentMissingRequiredFields, payment.getName(), payment.getNumber())
                        : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingMissingRequiredFields, payment.getName(), payment.getNumber());
                paymentResult.addError(message);
            }

            if (!payment.getNumber().isEmpty() && isTransactionExists(payment)) {
                String message =  isPayment
                        ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentTransactionAlreadyExists, payment.getName(), payment.getNumber())
                        : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingTransactionAlreadyExists, payment.getName(), payment.getNumber());
                paymentResult.addError(message);
            }

            // The closed-period test uses the item's own department and its due date.
            if (payment.getDepartment().isDateInClosedPeriod(payment.getDueDate())) {
                String message = isPayment
                        ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentTransactionNotAllowedInClosedPeriod,  payment.getName(), payment.getNumber())
                        : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingTransactionNotAllowedInClosedPeriod,  payment.getName(), payment.getNumber());
                paymentResult.addError(message);
            }

            if (!paymentResult.isHasErrors()) {
                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                    // As in the other write paths, the number is assigned inside the transaction,
                    // and the existing-transaction check is repeated only for items that already
                    // had a number.
                    if(payment.getNumber().isEmpty()) {
                        String number = isPayment ? getNextPaymentNumber(payment.getDepartment()) : getNextIncomingNumber(payment.getDepartment());
                        payment.setNumber(number);
                    }
                    else if (isTransactionExists(payment)) {
                        String message =  isPayment
                                ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentTransactionAlreadyExists, payment.getName(), payment.getNumber())
                                : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingTransactionAlreadyExists, payment.getName(), payment.getNumber());
                        paymentResult.addError(message);
                    }

                    if (!paymentResult.isHasErrors()) {
                        // The order number stays empty unless money moves through a cash account:
                        // the write-off account for an outgoing item, the expense account for an
                        // incoming one, each numbered through its own order stub.
                        String orderNumber = "";
                        if (isPayment && payment.getWriteoffAccount() != null && payment.getWriteoffAccount().getType() == AccountType.CASH) orderNumber = getNextPaymentOrderNumber(payment.getDepartment());
                        if (!isPayment && payment.getExpenseAccount() != null && payment.getExpenseAccount().getType() == AccountType.CASH) orderNumber = getNextIncomingOrderNumber(payment.getDepartment());

                        String comment = isPayment
                                ? LocalizationUtil.getMessage(RestoServerResources.SCHEDULEDPAYMENTTRANSACTION_COMMENT, payment.getName(), payment.getNumber())
                                : LocalizationUtil.getMessage(RestoServerResources.SCHEDULEDINCOMINGTRANSACTION_COMMENT, payment.getName(), payment.getNumber());

                        // The transaction is built from the item and saved before the item is
                        // marked paid, so both writes happen inside the same runTransacted block.
                        ScheduledPaymentTransaction tx = new ScheduledPaymentTransaction(Guid.next(), orderNumber, payment);
                        tx.setComment(comment);
                        tx.save();

                        // Here the item passed in is itself marked paid and stored, unlike
                        // changePaidStatusOfScheduledPayments; a status-changed event and then a
                        // transaction-created event follow.
                        payment.setPaid(true);
                        AbstractScheduledPaymentRequest request = RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPaymentRequest.class, payment.getPaymentRequestId());

                        if(isPayment) {
                            RestoServiceLocator.get(ScheduledPaymentTable.class).insertOrUpdateItem((ScheduledPayment) payment, true);
                            BackEvents.fireScheduledPaymentStatusChanged(request, (ScheduledPayment)payment);
                            BackEvents.fireScheduledPaymentTransactionCreated(request, (ScheduledPayment)payment);
                        }
                        else {
                            RestoServiceLocator.get(ScheduledIncomingTable.class).insertOrUpdateItem((ScheduledIncoming) payment, true);
                            BackEvents.fireScheduledIncomingStatusChanged(request, (ScheduledIncoming)payment);
                            BackEvents.fireScheduledIncomingTransactionCreated(request, (ScheduledIncoming)payment);
                        }

                        // The result holds the saved transaction, which
                        // getExistsScheduledPaymentsTransactions can later find for the same item.
                        paymentResult.setResult(tx);
                    }
                });
            }

            result.add(paymentResult);
        }

        return result;
    }

    @Op
    @UsesDB
    public static List<GetTransactionResult> getExistsScheduledPaymentsTransactions(@Arg("payments") @NotNull List<AbstractScheduledPayment> payments) {
        List<GetTransactionResult> result = new ArrayList<>();
        for (AbstractScheduledPayment payment : payments) {
            GetTransactionResult paymentResult = new GetTransactionResult(payment);

            // Only transactions in the item's own department count; when several exist the first
            // one in the list is returned, and with none the result carries no transaction.
            List<ScheduledPaymentTransaction> transactions = getTransactions(payment);
            if (!transactions.isEmpty()) {
                paymentResult.setResult(transactions.get(0));
            }

            result.add(paymentResult);
        }

        return result;
    }

    @Op
    @UsesDB
    public static AbstractScheduledPayment saveScheduledPayment(@Arg("payment") @NotNull AbstractScheduledPayment payment) {
        // Any type other than outgoing needs the incoming edit permission.
        boolean isPayment = payment.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
        if(isPayment) PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS);
        else PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_INCOMINGS);

        // Unlike the batch operations, a blocking transaction here throws DisplayableException
        // instead of adding to a result list; the same check runs again inside the transaction
        // before the write.
        if (!payment.getNumber().isEmpty() && isTransactionExists(payment)) {
            String message = isPayment
                    ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed, payment.getName(), payment.getNumber())
                    : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed, payment.getName(), payment.getNumber());
            throw new DisplayableException(message);
        }

        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            if(payment.getNumber().isEmpty()) {
                String number = isPayment ? getNextPaymentNumber(payment.getDepartment()) : getNextIncomingNumber(payment.getDepartment());
                payment.setNumber(number);
            }
            else if (isTransactionExists(payment)) {
                String message = isPayment
                        ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed, payment.getName(), payment.getNumber())
                        : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed, payment.getName(), payment.getNumber());
                throw new DisplayableException(message);
            }

            // The stored version is read before the write so a change of the paid flag can be
            // detected; for a new item it is null, so only the update event fires and no status
            // event.
            AbstractScheduledPayment oldPayment = RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPayment.class, payment.getId());
            boolean isStatusChanged = oldPayment != null && !Objects.equals(payment.isPaid(), oldPayment.isPaid());

            AbstractScheduledPaymentRequest paymentRequest = RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPaymentRequest.class, payment.getPaymentRequestId());

            if(isPayment) {
                RestoServiceLocator.get(ScheduledPaymentTable.class).insertOrUpdateItem((ScheduledPayment) payment, true);
                BackEvents.fireSchedulePaymentUpdatedEvent(paymentRequest, (ScheduledPayment)payment);
                if(isStatusChanged) BackEvents.fireScheduledPaymentStatusChanged(paymentRequest, (ScheduledPayment)payment);
            }
            else {
                RestoServiceLocator.get(ScheduledIncomingTable.class).insertOrUpdateItem((ScheduledIncoming) payment, true);
                BackEvents.fireScheduleIncomingUpdatedEvent(paymentRequest, (ScheduledIncoming)payment);
                if(isStatusChanged) BackEvents.fireScheduledIncomingStatusChanged(paymentRequest, (ScheduledIncoming)payment);
            }
        });

        return payment;
    }

    @Op
    @UsesDB
    public static List<DeletePaymentResult> deleteScheduledPayments(@Arg("paymentsIds") @NotNull List<Guid> paymentsIds) {
        PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_PAYMENTS);
        // The outgoing edit permission is always required; the incoming one is added when any id
        // resolves to an incoming item, and ids that resolve to nothing add no requirement.
        if (paymentsIds.stream()
                .map(id -> RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPayment.class, id))
                .anyMatch(p -> p != null && p.getPaymentType() == ScheduledPaymentType.SCHEDULED_INCOMING_PAYMENT))
            PermissionHelper.checkPermission(Permission.CAN_EDIT_SCHEDULED_INCOMINGS);

        List<DeletePaymentResult> result = new ArrayList<>();
        for (Guid id : paymentsIds) {
            DeletePaymentResult paymentResult = new DeletePaymentResult(id);
            AbstractScheduledPayment payment = RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPayment.class, id);
            // An unknown id gets a result with no errors, and nothing is deleted for it.
            if(payment == null) {
                result.add(paymentResult);
                continue;
            }

            boolean isPayment = payment.getPaymentType() == ScheduledPaymentType.SCHEDULED_OUTGOING_PAYMENT;
            // An item with a transaction in its department is not deleted and gets a
            // modification-not-allowed message instead.
            if (isTransactionExists(payment)) {
                String message = isPayment
                        ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed, payment.getName(), payment.getNumber())
                        : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed, payment.getName(), payment.getNumber());
                paymentResult.addError(message);
            }

            if (!paymentResult.isHasErrors()) {
                RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
                    // Rechecked inside the transaction so the delete only happens if still no
                    // transaction exists at write time.
                    if (isTransactionExists(payment)) {
                        String message = isPayment
                                ? LocalizationUtil.getMessage(RestoServerErrors.ScheduledPaymentModificationNotAllowed, payment.getName(), payment.getNumber())
                                : LocalizationUtil.getMessage(RestoServerErrors.ScheduledIncomingModificationNotAllowed, payment.getName(), payment.getNumber());
                        paymentResult.addError(message);
                    }

                    if (!paymentResult.isHasErrors()) {
                        if (isPayment) {
                            RestoServiceLocator.get(ScheduledPaymentTable.class).deleteItem(id, true);
                            // The request is read after the delete, using the request id held on
                            // the in-memory item, and is passed with the deleted event.
                            AbstractScheduledPaymentRequest paymentRequest = RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPaymentRequest.class, payment.getPaymentRequestId());
                            BackEvents.fireSchedulePaymentDeletedEvent(paymentRequest, (ScheduledPayment)payment);
                        }
                        else {
                            RestoServiceLocator.get(ScheduledIncomingTable.class).deleteItem(id, true);
                            AbstractScheduledPaymentRequest paymentRequest = RestoServiceLocator.get(EntityManager.class).get(AbstractScheduledPaymentRequest.class, payment.getPaymentRequestId());
                            BackEvents.fireScheduleIncomingDeletedEvent(paymentRequest, (ScheduledIncoming)payment);
                        }
                    }
                });
            }

            result.add(paymentResult);
        }

        return result;
    }


    @NotNull
    private static String getNextPaymentRequestNumber(@Arg("paymentRequest") @NotNull AbstractScheduledPaymentRequest paymentRequest) {
        // A request is numbered from its own document; the helpers below pass a stub document
        // built from a department, because generated items and orders have no document of their
        // own to number.
        return RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(paymentRequest);
    }

    @NotNull
    private static String getNextPaymentNumber(@Arg("department") @NotNull DepartmentEntity department) {
        return RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(getPaymentStub(department));
    }

    @NotNull
    private static String getNextIncomingNumber(@Arg("department") @NotNull DepartmentEntity department) {
        return RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(getIncomingStub(department));
    }

    @NotNull
    private static String getNextPaymentOrderNumber(@Arg("department") @NotNull DepartmentEntity department) {
        return RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(getPaymentOrderStub(department));
    }

    @NotNull
    private static String getNextIncomingOrderNumber(@Arg("department") @NotNull DepartmentEntity department) {
        return RestoServiceLocator.get(DocumentNumberManager.class).generateNewAndIncrement(getIncomingOrderStub(department));
    }

    @NotNull
    private static AbstractDocument getPaymentStub(@NotNull DepartmentEntity department) {
        // Each kind of number has its own stub class: outgoing items, incoming items, outgoing
        // orders and incoming orders.
        return new ScheduledPaymentStubDocument(department);
    }

    @NotNull
    private static AbstractDocument getIncomingStub(@NotNull DepartmentEntity department) {
        return new ScheduledIncomingStubDocument(department);
    }

    @NotNull
    private static AbstractDocument getPaymentOrderStub(@NotNull DepartmentEntity department) {
        return new OutgoingScheduledPaymentOrderStubDocument(department);
    }

    @NotNull
    private static AbstractDocument getIncomingOrderStub(@NotNull DepartmentEntity department) {
        return new IncomingScheduledPaymentOrderStubDocument(department);
    }

    @NotNull
    private static Collection<DepartmentEntity> filterDepartments(@Nullable Collection<DepartmentEntity> departments) {
        // In a chain, null means every department from EntityManager, and deleted departments are
        // always removed, so an empty argument yields an empty list. Outside a chain, the current
        // server's department is the only entry, so the result is never null.
        if (ServerInstance.isChain()) {
            Collection<DepartmentEntity> actualDepartments = departments == null ? RestoServiceLocator.get(EntityManager.class).getAll(DepartmentEntity.class) : departments;
            return actualDepartments.stream().filter(d -> !d.isDeleted()).collect(Collectors.toList());
        }

        return Collections.singletonList(ServerInstance.getCurrent().getRmsDepartment());
    }

    @NotNull
    private static Collection<DepartmentEntity> getActualDepartments(@Nullable Collection<DepartmentEntity> paymentRequestDepartments, @Nullable Collection<DepartmentEntity> userDepartments) {
        Collection<DepartmentEntity> result;
        // Null on either side means no restriction from that side; with both null every department
        // is loaded, and a null from getAll becomes an empty list.
        if(paymentRequestDepartments == null && userDepartments == null) {
            Collection<DepartmentEntity> allDepartments = RestoServiceLocator.get(EntityManager.class).getAll(DepartmentEntity.class);
            result = allDepartments != null ? allDepartments : Collections.emptyList();
        }
        else if (paymentRequestDepartments == null) {
            result = userDepartments;
        }
        else if (userDepartments == null) {
            result = paymentRequestDepartments;
        }
        else {
            // With both present, keeps the request departments that also appear in the caller's
            // list, in request order, so {A, B, C} and {B, C, D} give [B, C].
            result = paymentRequestDepartments.stream().filter(userDepartments::contains).collect(Collectors.toList());
        }

        return result;
    }

    private static boolean isValidPaymentFields(AbstractScheduledPayment payment) {
        // Both accounts must be set before a transaction can be created;
        // createScheduledPaymentsTransactions reports a missing-fields message when either is
        // null.
        return payment.getWriteoffAccount() != null && payment.getExpenseAccount() != null;
    }

    private static boolean isTransactionExists(AbstractScheduledPayment payment) {
        // Used both to block edits and deletes of items that already have a transaction and to
        // block creating a second transaction for the same item.
        List<ScheduledPaymentTransaction> transactions = getTransactions(payment);
        return !transactions.isEmpty();
    }

    @UsesDB
    private static List<ScheduledPaymentTransaction> getTransactions(AbstractScheduledPayment payment) {
        // Transactions found for the item are kept only when their department is set and equals
        // the item's department, so one with a null department never counts.
        return RestoServiceLocator.get(TransactionsDao.class).getByScheduledPayment(payment).stream()
                .filter(t -> t.getDepartment() != null && t.getDepartment().equals(payment.getDepartment())).collect(Collectors.toList());
    }
}
