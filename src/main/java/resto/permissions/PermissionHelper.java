/*
 * Permission helpers that act on the user of the current terminal session. checkPermission tests a
 * single permission. checkResponsibilityAndPermissions gathers missing permissions, departments
 * outside the user's zones and accounts the user isn't responsible for, then throws them together
 * as one localized DisplayableException. filterDepartmentEntities narrows a collection to the
 * user's permitted departments. getPermittedDepartments supplies that permitted set as the union
 * of assigned and responsibility departments, with null meaning no restriction. getJS and camelize
 * render a permission owner's flags as a JavaScript object literal.
 */
package resto.permissions;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.corporation.MultiDepartmentable;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.Entity;
import resto.db.Guid;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.utils.Named;
import resto.utils.log4j.RestoLogger;

/**
 * Вспомогательные методы для {@linkplain Permission}.
 */
public class PermissionHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Builds an object literal with one camelized key per Permission constant and the owner's
     * boolean for it, e.g. {editOrders: true, viewReports: false}.
     */
    public static String getJS(PermissionOwner permissionOwner) {
        StringBuilder r = new StringBuilder();
        r.append("{");
        for (final Permission permission : Permission.values()) {
            r.append(camelize(permission.name())).append(": ")
                    .append(permissionOwner.hasPermission(permission)).append(", ");
        }
        // Cuts the trailing ", " left by the last entry; with no constants the result is "{}".
        if(Permission.values().length != 0) {
            r.setLength(r.length() - 2);
        }
        r.append("}");
        return r.toString();
    }

    /**
     * Each underscore is dropped and the next character uppercased; every other character is
     * lowercased. For example, "CAN_EDIT_X" gives "canEditX". A trailing underscore disappears,
     * and in "A__B" the second underscore counts as the uppercased letter, giving "a_b".
     */
    public static String camelize(String s) {
        StringBuilder r = new StringBuilder(s.length());
        boolean firstLetterOfWord = false;
        for (char c : s.toCharArray()) {
            if (firstLetterOfWord) {
                r.append(Character.toUpperCase(c));
                firstLetterOfWord = false;
            } else if (c == '_') {
                firstLetterOfWord = true;
            } else {
                r.append(Character.toLowerCase(c));
            }
        }
        return r.toString();
    }

    /**
     * Formats a permission as its code, a space and its localized enum name; this text is used in
     * access-denied messages.
     */
    public static final Function<Permission, String> PERMISSION_STRING_FUNCTION =
            new Function<Permission, String>() {
                @Override
                public String apply(final Permission arg) {
                    return arg.getCode() + " " + (LocalizationUtil.getEnumName(arg));
                }
            };

    /**
     * Проверяет наличие права у текущего пользователя и выбрасывает исключение при отсутствии доступа.
     */
    public static void checkPermission(final Permission what) {
        // A granted permission returns at once; otherwise the message below is built.
        if (TerminalSessionImpl.checkPermission(what)) {
            return;
        }
        final String msg = PERMISSION_STRING_FUNCTION.apply(what);
        // The message is the localized access-denied text, a newline, then the permission's code
        // and name.
        throw new DisplayableException(LocalizationUtil.getMessage(RestoServerErrors.Permission_Denied_Access) + '\n' + msg);
    }

    /**
     * Проверяет текущего пользователя на соответствие набора прав и зон ответственности.
     *
     * @param permissions права доступа к функции
     * @param departments коллекция проверяемых департаментов или {@code null}, если ничего проверять не нужно.
     * @param accounts    коллекция проверяемых счетов или {@code null}, если ничего проверять не нужно.
     * @see #checkResponsibilityAndPermissions(boolean, boolean, Collection, Set,
     * Set)
     */
    public static void checkResponsibilityAndPermissions(@Nullable Set<Permission> permissions, @Nullable final Set<DepartmentEntity> departments, @Nullable final Set<Account> accounts) {
        // Calls the full overload with both flags false, so a null department set is never
        // reported.
        checkResponsibilityAndPermissions(false, false, permissions, departments, accounts);
    }

    /**
     * Проверяет текущего пользователя на соответствие набора прав и зон ответственности.
     *
     * @param allowAssigned         допустима проверка не по полному списку зон ответственности, а по списку из {@linkplain User#getResponsibilityDepartments()}
     *                              и {@linkplain User#getAssignedToDepartments()}.
     * @param strictDepartmentCheck Надо ли проверять зоны ответственности, если список проверяемых департаментов не задан ({@code null})
     * @param permissions           права доступа к функции
     * @param departments           коллекция проверяемых департаментов или {@code null}, если ничего проверять не нужно.
     * @param accounts              коллекция проверяемых счетов или {@code null}, если ничего проверять не нужно.
     * @see User#getResponsibilityDepartments()
     */
    public static void checkResponsibilityAndPermissions(final boolean allowAssigned, final boolean strictDepartmentCheck,
                                                         @Nullable final Collection<Permission> permissions,
                                                         @Nullable final Set<DepartmentEntity> departments,
                                                         @Nullable final Set<Account> accounts) {
        // With no session user the call fails as unauthorized before any other check.
        final User user = TerminalSessionImpl.getUserSafe();
        if (user == null) {
            throw DisplayableException.error(RestoServerErrors.Permission_Denied_Unauthorized);
        }

        // Administrators pass with no permission, department or account check.
        if (user.isAdministrator()) {
            return;
        }

        // The lambda builds the whole denial text; an empty string means access is allowed.
        final String message = RestoServiceLocator.get(RestoExecutor.class).execNow(() -> {
            // Insertion order fixes the order of message sections: permissions, departments, then
            // accounts.
            Map<LocalizedMessages, Iterable<String>> deniedMap = Maps.newLinkedHashMap();
            // Iterables.filter and transform return lazy views, so permission filtering and
            // formatting actually run when the join below iterates them.
            if (permissions != null)
                deniedMap.put(RestoServerErrors.Permission_missed_list, Iterables.transform(Iterables.filter(permissions, Predicates.not(user.createAllowedPermissionPredicate())), PERMISSION_STRING_FUNCTION));

            // валидация департаментов по зонам ответственности
            Set<DepartmentEntity> permittedDepartments = allowAssigned ? getPermittedDepartments(user) : user.getResponsibilityDepartments();
            // A null permitted set means the user has no department restriction, so departments
            // aren't checked at all.
            if (permittedDepartments != null) {
                // указаны ограничения по департаментам
                if (departments == null) {
                    if(strictDepartmentCheck) {
                        deniedMap.put(RestoServerErrors.Permission_denied_departments_all, null);
                    }
                } else {
                    // все проверяемые департаменты должны входить в разрешенные
                    Sets.SetView<DepartmentEntity> difference = Sets.difference(departments, permittedDepartments);
                    // Lists the checked departments outside the permitted set. For example,
                    // checking {A, B} against permitted {A} lists A's name only under... rather,
                    // lists only B's name; an empty difference adds no text.
                    deniedMap.put(RestoServerErrors.Permission_denied_departments_list, Iterables.transform(difference, Named.FUNCTION_NAME));
                }
            }

            // валидация счетов по зонам ответственности
            if (accounts != null) {
                // An account passes when no responsible users are set on it, or when the current
                // user is one of them.
                Predicate<Account> predicate = new Predicate<Account>() {
                    @Override
                    public boolean apply(final Account a) {
                        Set<User> users = a.getResponsibleUsers();
                        return users.isEmpty() || users.contains(user);
                    }
                };
                Iterable<Account> filter = Iterables.filter(accounts, Predicates.not(predicate));
                deniedMap.put(RestoServerErrors.Permission_denied_accounts_list, Iterables.transform(filter, Named.FUNCTION_NAME));
            }

            StringBuilder messageBuilder = new StringBuilder();
            // Entries whose items are null or empty add nothing. Each other entry adds a newline
            // and its localized message, with the items joined by ", ".
            for (Map.Entry<LocalizedMessages, Iterable<String>> entry : deniedMap.entrySet()) {
                Iterable<String> items = entry.getValue();
                if (items != null && !Iterables.isEmpty(items)) {
                    String entryMessage = LocalizationUtil.getMessage(entry.getKey(), new Object[]{Joiner.on(", ").join(items)});
                    messageBuilder.append('\n').append(entryMessage);
                }
            }

            String msg = messageBuilder.toString();
            // Non-empty details get the access-denied header in front; otherwise the result stays
            // empty.
            return StringUtils.hasText(msg) ? LocalizationUtil.getMessage(RestoServerErrors.Permission_Denied_Access) + msg : "";
        });

        // All denials are reported together in one exception rather than stopping at the first.
        if (StringUtils.hasText(message)) {
            throw new DisplayableException(message);
        }
    }

    /**
     * Фильтрует коллекцию сущностей, оставляя в ней только сущности, доступные сотруднику.
     *
     * @param collection фильтруемая коллекция
     * @param <E>        тип сущности
     * @return коллекция сущностей, доступных сотруднику
     */
    @Nullable
    @Contract("null -> null")
    @SuppressWarnings("unchecked")
    public static <E> Collection<E> filterDepartmentEntities(@Nullable Collection<E> collection) {
        // With no session user or a null collection, the input is returned unfiltered.
        final User user = TerminalSessionImpl.getUserSafe();
        if (user == null || collection == null) {
            return collection;
        }

        // A null result means the user's departments aren't fully set, and then nothing is
        // filtered out.
        Collection<DepartmentEntity> allowedDepartments = getPermittedDepartments(user);
        if (allowedDepartments == null)
            return collection;

        // Membership is tested by department id rather than by entity.
        final Collection<Guid> allowedDepartmentIds = new HashSet<Guid>(Collections2.transform(allowedDepartments, Entity.FUNCTION_ID));

        // Collections2.filter returns a live view, so the predicate runs on each iteration and
        // follows changes to the backing collection.
        return Collections2.filter(collection, new Predicate<E>() {
            @Override
            public boolean apply(E e) {
                // Null elements are kept.
                if (e == null) {
                    return true;
                }
                // A Departmentable element with no department is kept.
                if (e instanceof Departmentable) {
                    DepartmentEntity d = ((Departmentable) e).getDepartment();
                    return d == null || allowedDepartmentIds.contains(d.getId());
                }
                // Kept when its department set is null or holds at least one permitted id; an
                // empty set gives false.
                if (e instanceof MultiDepartmentable) {
                    Set<DepartmentEntity> departments = ((MultiDepartmentable) e).getDepartments();
                    if (departments == null)
                        return true;
                    for (DepartmentEntity entity : departments) {
                        if (entity != null && allowedDepartmentIds.contains(entity.getId()))
                            return true;
                    }
                    return false;
                }

                if (e instanceof Store) {
                    return allowedDepartmentIds.contains(((Store) e).getDepartment().getId());
                }

                if (e instanceof DepartmentEntity) {
                    return allowedDepartmentIds.contains(((DepartmentEntity) e).getId());
                }

                // Elements of any other type are not filtered.
                return true;
            }
        });
    }

    @Nullable
    private static Set<DepartmentEntity> getPermittedDepartments(@Nullable User u) {
        // Null when either department set of the user is null; callers treat that as unrestricted.
        if (u == null || u.getAssignedToDepartments() == null || u.getResponsibilityDepartments() == null)
            return null;
        // The union goes into a new set, so the user's own sets are left as they are.
        Set<DepartmentEntity> permittedDepartments = new HashSet<DepartmentEntity>(u.getAssignedToDepartments());
        permittedDepartments.addAll(u.getResponsibilityDepartments());
        return permittedDepartments;
    }

    /**
     * Returns a lazy view that casts each department to CorporatedEntity when read; an element of
     * another type fails with ClassCastException at that point.
     */
    public static Collection<String> getNames(Collection<DepartmentEntity> departments) {
        return Collections2.transform(departments, new Function<DepartmentEntity, String>() {
            @Override
            public String apply(final DepartmentEntity arg) {
                return ((CorporatedEntity) arg).getName();
            }
        });
    }

}
