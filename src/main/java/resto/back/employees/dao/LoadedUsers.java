/*
 * Looks up users in memory through four views registered with the entity manager in the
 * constructor: login, roles, code and GLN. Login and code views accept every user. The role view
 * leaves out deleted users, and the GLN view leaves out users without a GLN and users that
 * represent a store. Lookups by code with types prefer non-deleted users and throw when a code is
 * ambiguous. Predicate searches bypass the views and filter every User held by the entity manager
 * found through the service locator.
 */
package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.comparators.ReverseComparator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.Role;
import resto.front.User;
import resto.front.UserType;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedView;
import resto.index.MultiIndexedView;
import resto.localization.generated.RestoServerResources;

/**
 * DAO сотрудников в памяти с индексами по логину, ролям, коду и GLN.
 */
public class LoadedUsers extends AbstractUsersDao {

    /**
     * Users sharing a login are ordered by modification date with a reversed natural comparator,
     * and getUserByLogin gives them in that order to chooseFirst.
     */
    private final IndexedView<User, String, Date> loginUserIndex =
            new DefaultIndexedView<>("User_login",
                    user -> user.getLoginName(),
                    IndexHashingStrategy.EQUALITY, Predicates.<User>alwaysTrue(),
                    User.FUNCTION_ID, Ordering.natural(), PersistedEntity.FUNCTION_MODIFIED, new ReverseComparator(Ordering.natural()));

    /**
     * A user is indexed under each of its roles. Null and deleted users are filtered out, so role
     * lookups need no further deletion check. Roles are hashed by identity.
     */
    private final MultiIndexedView<User, Role, Guid, Guid> rolesUserIndex =
            new MultiIndexedView<>("User_role_notDeleted",
                    user -> user.getRoles(),
                    IndexHashingStrategy.IDENTITY,
                    user -> !(user == null || user.isDeleted()),
                    user -> user.getId(), Ordering.<Guid>natural(),
                    role -> role.getId(), Ordering.<Guid>natural());
    private final IndexedView<User, String, Date> codeUserIndex =
            new DefaultIndexedView<>("User_code",
                    user -> user.getCode(),
                    IndexHashingStrategy.EQUALITY, Predicates.<User>alwaysTrue(),
                    User.FUNCTION_ID, Ordering.natural(), PersistedEntity.FUNCTION_MODIFIED, new ReverseComparator(Ordering.natural()));

    /**
     * Users that represent a store, or have no GLN, are not in this view, so getUserByGln never
     * returns them.
     */
    private final IndexedView<User, String, Date> glnUserIndex =
            new DefaultIndexedView<>("User_gln",
                    user -> user.getGln(),
                    IndexHashingStrategy.EQUALITY,
                    user -> user.getGln() != null && !user.isRepresentsStore(),
                    User.FUNCTION_ID,
                    Ordering.natural(), PersistedEntity.FUNCTION_MODIFIED, new ReverseComparator(Ordering.natural()), true);

    public LoadedUsers(AbstractMemoryEntityManager entityManager) {
        super(entityManager);

        entityManager.addIndexedView(User.class, loginUserIndex);
        entityManager.addIndexedView(User.class, rolesUserIndex);
        entityManager.addIndexedView(User.class, codeUserIndex);
        entityManager.addIndexedView(User.class, glnUserIndex);
    }

    @Nullable
    @Override
    public User getUserByLogin(String loginName, @NotNull Predicate<? super User> predicate) {
        return chooseFirst(loginUserIndex.getAll(loginName), predicate);
    }

    @NotNull
    @Override
    public Set<User> getNotDeletedUsersByAnyRole(@NotNull final Set<Role> roles) {
        // Copies into a new HashSet, so the caller gets a modifiable set and users matched through
        // several roles appear once.
        return new HashSet<>(rolesUserIndex.getAll(roles));
    }

    @Nullable
    @Override
    public User getUserByCode(String code) {
        return codeUserIndex.getUniqueElement(code);
    }

    @Nullable
    @Override
    public User getUserByCodeAndAnyTypes(String code, @NotNull final UserType... userTypes) {
        // Matches of the wanted types are split into non-deleted and deleted lists, keeping the
        // index order.
        final List<User> actualSubSet = new ArrayList<>();
        final List<User> deletedSubSet = new ArrayList<>();

        codeUserIndex.getAll(code).stream().filter(u -> u.isInstanceOfAnyType(userTypes)).forEachOrdered(p -> {
            if (p.isDeleted()) deletedSubSet.add(p);
            else actualSubSet.add(p);
        });

        // Non-deleted users win: deleted ones are only considered when no non-deleted user
        // matches. For example, one active user and two deleted users with the same code return
        // the active user without an error. Two active users throw UserCodeNotUnique, and no
        // matches give null.
        if (actualSubSet.size() == 1) return actualSubSet.get(0);
        if (actualSubSet.size() > 1) {
            throw DisplayableException.message(RestoServerResources.UserCodeNotUnique, code)
                    .format("One user expected for code=%s but %d found: %s", code, actualSubSet.size(), actualSubSet);
        }
        if (deletedSubSet.size() == 1) return deletedSubSet.get(0);
        if (deletedSubSet.size() > 1) {
            throw DisplayableException.message(RestoServerResources.UserCodeNotUnique, code)
                    .format("One user expected for code=%s but %d found: %s", code, deletedSubSet.size(), deletedSubSet);
        }
        return null;
    }

    @Nullable
    @Override
    public User getUserByGln(String gln) {
        return glnUserIndex.getUniqueElement(gln);
    }

    @Override
    public Collection<User> getBy(Predicate<? super User> criteria, Ordering<User> ordering) {

        // sortedCopy returns a new list in the given order, leaving the filtered collection
        // untouched.
        return ordering.sortedCopy(getBy(criteria));
    }

    @Override
    public Collection<User> getBy(Predicate<? super User> criteria) {
        // The call must run inside the executor context; the check happens before any users are
        // read.
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertInsideContext();

        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        Collection<User> allUsers = entityManager.getAll(User.class);

        // Collections2.filter returns a live view over all users, not a copy.
        return Collections2.filter(allUsers, criteria);
    }
}
