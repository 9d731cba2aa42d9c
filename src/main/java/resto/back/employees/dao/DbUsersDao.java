/*
 * Answers user lookups by scanning every User the entity manager returns and keeping the ones that
 * pass a predicate. The single-result finders hand a one-field match to the inherited chooseFirst
 * helper. getBy asserts that it runs inside the executor context before filtering, and its ordered
 * overload sorts that result.
 */
package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.Role;
import resto.front.User;
import resto.front.UserType;

public class DbUsersDao extends AbstractUsersDao {
    public DbUsersDao(EntityManager entityManager) {
        super(entityManager);
    }

    @Override
    @Nullable
    public User getUserByLogin(final String loginName, @NotNull final Predicate<? super User> predicate) {
        // The argument is the receiver of equals, so a null loginName throws NullPointerException,
        // while a user with no login simply fails to match; the extra predicate is consulted only
        // after the login agrees.
        return chooseFirst(entityManager.getAll(User.class), employee -> loginName.equals(employee.getLoginName()) &&
                predicate.apply(employee));
    }

    @Override
    @Nullable
    public User getUserByGln(final String gln) {
        return chooseFirst(entityManager.getAll(User.class), employee -> gln.equals(employee.getGln()));
    }

    @Override
    @Nullable
    public User getUserByCode(final String code) {
        return chooseFirst(entityManager.getAll(User.class), employee -> code.equals(employee.getCode()));
    }

    @Override
    @NotNull
    public Set<User> getNotDeletedUsersByAnyRole(@NotNull final Set<Role> roles) {
        // Reads the not-deleted copy and keeps users holding at least one listed role; an empty
        // roles set matches nobody and yields an empty set.
        return entityManager.getAllNotDeletedCopy(User.class).stream()
                .filter(employee -> roles.stream().anyMatch(role -> employee.getRoles().contains(role))).collect(Collectors.toSet());
    }

    @Override
    @Nullable
    public User getUserByCodeAndAnyTypes(final String code, final UserType... userTypes) {
        throw new NotImplementedException("getUserByCodeAndAnyTypes not implemented for db-mode");
    }

    @Override
    public Collection<User> getBy(final Predicate<? super User> criteria, final Ordering<User> ordering) {
        return ordering.sortedCopy(getBy(criteria));
    }

    @Override
    public Collection<User> getBy(final Predicate<? super User> criteria) {
        final RestoExecutor restoExecutor = RestoServiceLocator.get(RestoExecutor.class);
        restoExecutor.assertInsideContext();
        final Collection<User> all = entityManager.getAll(User.class);
        // Collections2.filter returns a lazy view over this collection rather than a copy, so the
        // criteria run again on each iteration.
        return Collections2.filter(all, criteria);
    }
}
