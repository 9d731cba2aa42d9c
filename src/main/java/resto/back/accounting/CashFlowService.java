package resto.back.accounting;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.CafeSetup;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;

/**
 * Сервис для работы с категориями ДДС.
 */
@RemoteService(name = "CashFlowService")
public class CashFlowService {
    /**
     * Предикат - является ли счет счетом для ДДС.
     */
    public static final Predicate<Account> PREDICATE_IS_CASH_FLOW_ACCOUNT = CashFlowService::isCashFlowAccount;

    private CashFlowService() {
        //NOT USED
    }

    /**
     * Создает одну категорию с учетом вложенности.
     *
     * @param categoryByValue by value ДДС, указывается родительская категория
     * @return созданная категория
     */
    @Op
    @NotNull
    public static CashFlowCategory createCashFlowCategory(
            @Arg("categoryByValue") @NotNull ByValue<CashFlowCategory> categoryByValue) {
        validateCashFlowCategory(categoryByValue.value());
        return EntityUtil.saveEntity(categoryByValue);
    }

    /**
     * Обновляет одну категорию ДДС с учетом вложенности.
     *
     * @param categoryByValue by value ДДС, указывается родительская категория
     * @return обновленная категория
     */
    @Op
    @NotNull
    public static CashFlowCategory updateCashFlowCategory(
            @Arg("categoryByValue") @NotNull ByValue<CashFlowCategory> categoryByValue) {
        validateCashFlowCategory(categoryByValue.value());
        // Child types are synchronised before the parent is saved. Children with a different
        // type are updated, and their descendants in turn.
        updateChildCashFlowTypes(categoryByValue.value());
        return EntityUtil.updateEntity(categoryByValue);
    }

    /**
     * Сеттер флага DELETED для категорий ДДС.
     *
     * @param categories коллекция категорий для пометки
     * @param deleted    значения, до которого необходимо привести данный флаг
     */
    @Op
    public static void setCashFlowCategoriesDeleted(@Arg("categories") @NotNull Collection<CashFlowCategory> categories,
                                                    @Arg("deleted") boolean deleted) {
        // Only the flag is set on each given instance; nothing here saves it or checks whether the
        // category is in use.
        for (CashFlowCategory category : categories) {
            category.setDeleted(deleted);
        }
    }

    /**
     * Обновляет типы дочерних категорий.
     *
     * @param category категория
     */
    private static void updateChildCashFlowTypes(@NotNull CashFlowCategory category) {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Collection<CashFlowCategory> cashFlowCategories = entityManager.getAll(CashFlowCategory.class);
        for (CashFlowCategory childCategory : cashFlowCategories) {
            // Children are matched on the parent's id, not on the instance, because the stored
            // parent and the submitted one are different objects.
            if (childCategory.getParentCategory() != null &&
                    childCategory.getParentCategory().getId().equals(category.getId()) &&
                    childCategory.getType() != category.getType()) {
                // The updating and update calls bracket the change so that the child is written as
                // a normal entity update.
                childCategory.updating();
                childCategory.setType(category.getType());
                childCategory.update();
                updateChildCashFlowTypes(childCategory);
            }
        }
    }

    /**
     * Осуществляет валидацию категории по ее коду, имени и родительской категории.
     *
     * @param categoryToCheck категория
     * @throws resto.DisplayableException при невалидных данных
     */
    private static void validateCashFlowCategory(@NotNull CashFlowCategory categoryToCheck)
            throws DisplayableException {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Collection<CashFlowCategory> cashFlowCategories = entityManager.getAll(CashFlowCategory.class);
        // Code and name must be non-empty before the uniqueness loop. Otherwise two categories
        // with no code would be reported as a code clash.
        if (Strings.isNullOrEmpty(categoryToCheck.getCode())) {
            throw DisplayableException.error(RestoServerErrors.CashFlowService_code_is_not_set);
        }
        if (Strings.isNullOrEmpty(categoryToCheck.getName())) {
            throw DisplayableException.error(RestoServerErrors.CashFlowService_name_is_not_set);
        }
        // The category's own stored row is skipped by id, so an update that keeps its name and
        // code is not flagged as a duplicate.
        for (CashFlowCategory category : cashFlowCategories) {
            if (Objects.equal(categoryToCheck.getId(), category.getId())) {
                continue;
            }
            // The combined name-and-code clash is tested first so it gets its own message. Deleted
            // categories still count as taken, with a separate error so the user can restore them.
            if (Objects.equal(categoryToCheck.getName(), category.getName()) &&
                    Objects.equal(categoryToCheck.getCode(), category.getCode())) {
                throw category.isDeleted()
                        ? DisplayableException.error(RestoServerErrors.CashFlowService_deleted_category_with_code_and_name_exists)
                        : DisplayableException.error(RestoServerErrors.CashFlowService_category_with_code_and_name_exists);
            } else if (Objects.equal(categoryToCheck.getName(), category.getName())) {
                throw category.isDeleted()
                        ? DisplayableException.error(RestoServerErrors.CashFlowService_deleted_category_with_name_exists)
                        : DisplayableException.error(RestoServerErrors.CashFlowService_category_with_name_exists);
            } else if (Objects.equal(categoryToCheck.getCode(), category.getCode())) {
                throw category.isDeleted()
                        ? DisplayableException.error(RestoServerErrors.CashFlowService_deleted_category_with_code_exists)
                        : DisplayableException.error(RestoServerErrors.CashFlowService_category_with_code_exists);
            }
        }
        // The full cycle walk runs only for a new category or when the parent has changed. Without
        // a new parent link, no new loop can form.
        CashFlowCategory originalCategory = entityManager.get(CashFlowCategory.class, categoryToCheck.getId());
        if (originalCategory == null || !Objects.equal(categoryToCheck.getParentCategory(), originalCategory.getParentCategory())) {
            validateForCyclicDependencies(categoryToCheck);
        }
    }

    /**
     * Осуществляет проверку категории на наличие циклических зависимостей.
     *
     * @param categoryToCheck категория, которую необходимо проверить
     * @throws resto.DisplayableException при наличии циклически зависимостей
     */
    private static void validateForCyclicDependencies(CashFlowCategory categoryToCheck)
            throws DisplayableException {
        CashFlowCategory fastPointer = categoryToCheck.getParentCategory();
        CashFlowCategory slowPointer = categoryToCheck;
        while (fastPointer != null) {
            assert slowPointer != null;
            // When a category names itself as parent, the first comparison already matches (the
            // parent's id equals its own id) and the check fails at once.
            if (Objects.equal(fastPointer.getId(), slowPointer.getId())) {
                throw DisplayableException.error(RestoServerErrors.CashFlowService_cyclic_dependency_found);
            }
            // Any ancestor whose id matches the category being checked is swapped for the
            // submitted instance, so the check follows its new, unsaved parent rather than the
            // stored one.
            fastPointer = getSecondIfIdEquals(fastPointer.getParentCategory(), categoryToCheck);
            if (fastPointer == null) {
                return;
            }
            if (Objects.equal(fastPointer.getId(), slowPointer.getId())) {
                throw DisplayableException.error(RestoServerErrors.CashFlowService_cyclic_dependency_found);
            }
            fastPointer = getSecondIfIdEquals(fastPointer.getParentCategory(), categoryToCheck);
            slowPointer = getSecondIfIdEquals(slowPointer.getParentCategory(), categoryToCheck);
        }
    }

    /**
     * Возвращает второй аргумент, если id первого и второго аргумента совпадают, иначе первый; null, если первый null.
     * Так как в этом методе будут сравниваться объекты по id, объект {@code second} может быть не в базе (создаваемый),
     * поэтому его поля могут быть не заданны.
     *
     * @param first  первый аргумент, если null вернется null
     * @param second второй аргумент
     * @return {@code second}, если id совпадают, иначе {@code first}
     */
    @Nullable
    private static CashFlowCategory getSecondIfIdEquals(@Nullable CashFlowCategory first, @NotNull CashFlowCategory second) {
        if (first == null) {
            return null;
        }
        // Comparison is by id alone because the second object may not be persisted yet and may
        // have other fields unset.
        return Objects.equal(first.getId(), second.getId())
                   ? second
                   : first;
    }

    /**
     * Статический метод, проверяющий, является ли аккаунт аккаунтом для ДДС.
     *
     * @param account аккаунт для проверки
     * @return является ли аккаунт аккаунтом для ДДС
     */
    public static boolean isCashFlowAccount(Account account) {
        // Cash-type accounts count, and so do the supplier advance account and the
        // money-on-account account from the current cafe's chart of accounts.
        return account.getType() == AccountType.CASH ||
               account.equals(CafeSetup.getCafe().getChartOfAccounts().getSuppliersAdvancePaymentAccount()) ||
               account.equals(CafeSetup.getCafe().getChartOfAccounts().getMoneyGivenOnAccount());
    }
}
