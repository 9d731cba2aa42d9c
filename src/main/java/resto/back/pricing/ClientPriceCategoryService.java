/*
 * Exposes remote operations to create and update client price categories, flag them deleted or
 * restored, and hand out new category codes. Create and update first run validateCategory, which
 * rejects a code or name already used by another stored category, and then save through
 * EntityUtil. Marking categories deleted is refused while any user or non-deleted discount card
 * still refers to one of them. New codes come from the shared CODE_COUNTER, which
 * ClientPriceCategoryServiceInitializer seeds from the stored codes.
 */
package resto.back.pricing;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.employees.dao.UsersDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.front.User;
import resto.front.card.DiscountCard;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.rpc.RemoteService;

@RemoteService(name = "clientPriceCategory")
public class ClientPriceCategoryService {

    /**
     * Shared by all callers and seeded by the initializer; getAndIncrement is atomic, so
     * concurrent calls to generateNextCode each get a different number.
     */
    static final AtomicLong CODE_COUNTER = new AtomicLong();

    @Op
    public static ClientPriceCategory createCategory(@Arg("category") ByValue<ClientPriceCategory> category) throws DisplayableException {
        validateCategory(category.value());
        return EntityUtil.saveEntity(category);
    }

    @Op
    public static ClientPriceCategory updateCategory(@Arg("category") ByValue<ClientPriceCategory> category) throws DisplayableException {
        validateCategory(category.value());
        return EntityUtil.updateEntity(category);
    }

    @Op
    public static void setCategoriesDeleted(@Arg("categories") Collection<ClientPriceCategory> categories,
                                            @Arg("deleted") boolean deleted) throws DisplayableException {
        // Only deletion is checked; restoring categories needs no check, because it cannot leave a
        // user or card pointing at a deleted category.
        if (deleted) {
            validateCategoriesBeforeDeletion(categories);
        }

        // Flags are set only after validation passes, so if it throws, none of the categories is
        // changed.
        for (ClientPriceCategory category : categories) {
            category.setDeleted(deleted);
        }
    }

    private static void validateCategoriesBeforeDeletion(Collection<ClientPriceCategory> categories) throws DisplayableException {
        // Users without a price category are dropped by notNull before the membership test against
        // the categories being deleted.
        final Collection<User> users = RestoServiceLocator.get(UsersDao.class).getBy(Predicates.compose(Predicates.and(Predicates.notNull(), Predicates.in(categories)), User.PRICE_CATEGORY_FUNCTION));
        if (!users.isEmpty()) {
            // Users are checked before cards, so when both are linked only the user names are
            // reported, joined with ", ".
            throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerErrors.LINKED_USERS_EXIST),
                    Joiner.on(", ").join(Iterables.transform(users, User.FUNCTION_NAME))));
        } else {
            // Cards that are already deleted do not block deletion.
            Iterable<DiscountCard> cards = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DiscountCard.class);
            cards = Iterables.filter(cards, Predicates.compose(Predicates.and(Predicates.notNull(), Predicates.in(categories)), DiscountCard.PRICE_CATEGORY_FUNCTION));
            if (!Iterables.isEmpty(cards)) {
                throw new DisplayableException(String.format(LocalizationUtil.getMessage(RestoServerResources.LINKED_CARDS_EXIST),
                        Joiner.on(", ").join(Iterables.transform(cards, DiscountCard.FUNCTION_NAME))));
            }
        }
    }

    @Op
    public static String generateNextCode() {
        // Returns the current value and then advances it; with the counter at 5 the call returns
        // "5" and the next one "6". Uniqueness against stored codes is enforced only later, by
        // validateCategory on save.
        return Long.toString(CODE_COUNTER.getAndIncrement());
    }

    private static void validateCategory(@NotNull ClientPriceCategory category) throws DisplayableException {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ClientPriceCategory existingCategory = em.get(ClientPriceCategory.class, category.getId());
        // The full scan runs for a new category (no stored copy under its id) or when the code or
        // name changed; saving an unchanged category skips it.
        if (existingCategory == null || !existingCategory.getCode().equals(category.getCode()) || !existingCategory.getName().equals(category.getName())) {
            for (ClientPriceCategory testedCategory : em.getAll(ClientPriceCategory.class)) {
                // The category's own stored copy is skipped so it does not clash with itself; the
                // code is tested before the name, so a code clash is reported first.
                if ( !testedCategory.getId().equals(category.getId()) ) {
                    if ( testedCategory.getCode().equals(category.getCode()) ) {
                        throw new DisplayableException( String.format( LocalizationUtil.getMessage( RestoServerErrors.CODE_NOT_UNIQUE ), category.getCode() ) );
                    }
                    if ( testedCategory.getName().equals(category.getName()) ) {
                        throw new DisplayableException( String.format( LocalizationUtil.getMessage( RestoServerErrors.NAME_NOT_UNIQUE ), category.getName() ) );
                    }
                }
            }
        }
    }
}
