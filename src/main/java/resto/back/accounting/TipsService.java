/*
 * Static operations for listing, creating, editing and soft-deleting tips types. Every write first
 * refuses to run on a replicating server instance. Create and update then check the name, order
 * service types and payment infos together, collecting every error before failing. Only after that
 * do they save the entity and fire the matching back event. Listing reads through the
 * EntityManager inside a transaction.
 */
package resto.back.accounting;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.back.sales.OrderServiceType;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.event.BackEvents;
import resto.front.payment.PaymentType;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfo;
import resto.validate.ValidationInfoUtils;

public class TipsService {

    /**
     * true uses em.getAll and false uses em.getAllNotDeletedCopy; either call runs inside
     * em.callTransacted.
     */
    public static Collection<TipsType> getAll(boolean includeDeleted) {
        EntityManager em = RestoServiceLocator.<EntityManager>get(EntityManager.class);

        return em.callTransacted(() -> {
            return includeDeleted  ?
                    em.getAll(TipsType.class) :
                    em.getAllNotDeletedCopy(TipsType.class);
        });
    }


    /**
     * departments may be null and is handed to TipsType as is. Validation runs before the entity
     * is constructed, so rejected input never reaches save() or the created event.
     */
    public static TipsType createTipsType(@NotNull String name,
                                          @Nullable Set<DepartmentEntity> departments,
                                          @NotNull Set<OrderServiceType> orderServiceTypes,
                                          @NotNull Set<TipsPaymentInfo> tipsPaymentInfos ) {


        assertChainOrStandaloneRMS();

        validateReceivedData(name, orderServiceTypes, tipsPaymentInfos);

        TipsType createdTipsType = new TipsType(name, departments, orderServiceTypes, tipsPaymentInfos);
        createdTipsType.save();

        BackEvents.fireTipsTypeCreated(createdTipsType);

        return createdTipsType;
    }


    /**
     * Changes are applied to the given instance and then persisted by mergeSaveOrUpdate. Because
     * validation comes first, a rejected call leaves tipsType unmodified.
     */
    public static TipsType updateTipsType(@NotNull TipsType tipsType,
                                          @NotNull String name,
                                          @Nullable Set<DepartmentEntity> departments,
                                          @NotNull Set<OrderServiceType> orderServiceTypes,
                                          @NotNull Set<TipsPaymentInfo> tipsPaymentInfos) {

        assertChainOrStandaloneRMS();

        validateReceivedData(name, orderServiceTypes, tipsPaymentInfos);

        tipsType.setNameLocal(name);
        tipsType.setAllowedDepartments(departments);
        tipsType.setOrderServiceTypes(orderServiceTypes);
        tipsType.setTipsPaymentInfos(tipsPaymentInfos);
        tipsType.mergeSaveOrUpdate();

        BackEvents.fireTipsTypeUpdated(tipsType);

        return tipsType;
    }


    /**
     * Пометить TipsType как удаленный или восстановить его (set deleted = true or false)
     */
    public static TipsType deleteOrRestoreTipsType(@NotNull TipsType tipsType, boolean delete) {
        assertChainOrStandaloneRMS();

        // Only a real state change is saved and announced. Deleting an already deleted type, or
        // restoring an active one, returns it without saving or firing an event.
        if(tipsType.isDeleted() != delete) {
            tipsType.setDeleted(delete);
            tipsType.mergeSaveOrUpdate();

            BackEvents.fireTipsTypeSetDeleted(tipsType);
        }

        return tipsType;
    }

    private static void assertChainOrStandaloneRMS() {
        // Выбрасываем исключение поскольку пытаться редактировать сетевой tipsType на replication RMS
        if (ServerInstance.getCurrentUnsafe().isReplicatingRMS()) {
            throw DisplayableException.error(RestoServerErrors.TipsType_cant_be_edited_on_replicating_rms, BrandInfo.CHAIN_APP_WIN, BrandInfo.SERVER_INSTANCE);
        }
    }

    private static void validateReceivedData(@NotNull String name,
                                             @NotNull Set<OrderServiceType> orderServiceTypes,
                                             @NotNull Set<TipsPaymentInfo> tipsPaymentInfos) {
        // Errors from every check collect in one SimpleValidationInfo, so all problems are
        // reported together when assertNoErrors checks it at the end.
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();

        // hasText rejects null, empty and whitespace-only names such as "   ".
        if(!StringUtils.hasText(name))
            validationInfo.error("TipsType's name cannot be empty");

        if(orderServiceTypes.isEmpty())
            validationInfo.error("orderServiceType cannot be empty");

        validatePaymentTypes(tipsPaymentInfos, validationInfo);

        ValidationInfoUtils.assertNoErrors(validationInfo);
    }

    private static void validatePaymentTypes(@NotNull Set<TipsPaymentInfo> tipsPaymentInfos,
                                             @NotNull ValidationInfo validationInfo) {
        // An empty set records one error and skips the rest, since there are no accounts or
        // payment types to inspect.
        if (tipsPaymentInfos.isEmpty()) {
            validationInfo.error("tipsPaymentInfo cannot be empty");
            return;
        }

        // Each info's account must be INCOME or OTHER_INCOME. Every offending account is listed
        // once as id(type), with entries joined by " ,".
        final EnumSet<AccountType> allowedAccountTypes = EnumSet.of(AccountType.INCOME, AccountType.OTHER_INCOME);

        Set<Account> wrongTypes = tipsPaymentInfos.stream()
                .map(TipsPaymentInfo::getAccount)
                .filter(account -> !allowedAccountTypes.contains(account.getType()))
                .collect(Collectors.toSet());

        if (!wrongTypes.isEmpty()) {
            String accountsString = wrongTypes.stream()
                    .map(account -> String.format("%s(%s)", account.getId(), account.getType()))
                    .collect(Collectors.joining(" ,"));

            validationInfo.error(String.format("tipsPaymentInfo contains accounts with wrong type: %s, allowed types:%s", accountsString, allowedAccountTypes));

        }


        // Counts infos per payment type. For example, two infos sharing one payment type and one
        // info with another give counts 2 and 1, and only the first produces an error. This check
        // runs even when account errors were already recorded.
        Map<PaymentType, Long> paymentInfoCountMap = tipsPaymentInfos.stream()
                .map(TipsPaymentInfo::getPaymentType)
                .collect(Collectors.groupingBy(
                        Function.identity(),
                        Collectors.counting()));

        for (Map.Entry<PaymentType, Long> entry : paymentInfoCountMap.entrySet()) {
            if (entry.getValue() > 1) {
                validationInfo.error(String.format("tipsPaymentInfo have %d duplicated payment types: %s", entry.getValue(), entry.getKey()));
            }
        }
    }
}
