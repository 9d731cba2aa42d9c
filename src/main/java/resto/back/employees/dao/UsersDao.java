package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.Role;
import resto.front.User;
import resto.front.UserType;

/**
 * unified data access object
 */
public interface UsersDao {

    /**
     * Predicate that accepts any value, {@code null} included.
     * Use it as a default criteria and if you don't care what Type argument infimum to use.
     */
    Predicate<Object> ANY = Predicates.alwaysTrue();

    /**
     * Counts as an employee only when not deleted, flagged as an employee and holding a main role.
     */
    Predicate<User> EMPLOYEE = (user -> !user.isDeleted() && user.isEmployee() && user.getMainRole() != null);

    @Nullable
    User getUserByLogin(String loginName, @NotNull Predicate<? super User> predicate);

    @NotNull
    Set<User> getNotDeletedUsersByAnyRole(@NotNull Set<Role> nomenclatureManager);

    @Nullable
    User getUserByGln(String gln);

    @Nullable
    User getByFranchiseOuterEntityId(@NotNull Guid outerEntityId);

    @Nullable
    User getUserByCode(String code);

    @Nullable
    User getUserByCodeAndAnyTypes(String code, UserType... userTypes);

    @NotNull
    Set<User> searchByInnAndKpp(@NotNull String inn, @Nullable String kpp);

    Collection<User> getBy(Predicate<? super User> criteria, Ordering<User> ordering);

    Collection<User> getBy(Predicate<? super User> criteria);
}
