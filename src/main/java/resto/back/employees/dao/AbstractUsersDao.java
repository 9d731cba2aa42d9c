package resto.back.employees.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.front.User;
import resto.utils.Functions;
import resto.utils.HashUtils;

/**
 * Абстрактное DAO логинов
 */
public abstract class AbstractUsersDao implements UsersDao {

    /**
     * Менеджер сущностей
     */
    protected final EntityManager entityManager;

    @NotNull
    @Override
    public Set<User> searchByInnAndKpp(@NotNull String taxpayerIdNumber, @Nullable String accountingReasonCode) {
        // Reads through the service locator's EntityManager, not the injected field, and only
        // non-deleted users; a null INN on a user never matches the non-null argument.
        Set<User> usersWithInn = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(User.class)
                .stream()
                .filter(u -> Objects.equals(u.getTaxpayerIdNumber(), taxpayerIdNumber))
                .collect(Collectors.toSet());

        // A null KPP means "any KPP", not "KPP must be null", so every user with the INN is
        // returned.
        if (accountingReasonCode == null) {
            return usersWithInn;
        }

        return usersWithInn.stream()
                .filter(u -> Objects.equals(u.getAccountingReasonCode(), accountingReasonCode))
                .collect(Collectors.toSet());
    }

    protected AbstractUsersDao(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Sorts by modification time descending; reversing a nulls-first ordering puts users with no
     * modification time last.
     */
    private final static Ordering<PersistedEntity> USER_COMPARATOR = Ordering.<java.util.Date>natural().nullsFirst()
            .onResultOf(PersistedEntity.FUNCTION_MODIFIED)
            .reverse();

    /**
     * Из коллекции пользователей выбрать первого по сортировке (фильтр - предикат)
     * Сначала идут пользователи с более поздней датой изменения.
     *
     * @param users
     *            коллекция пользователей
     * @param predicate
     *            предикат
     * @return первый подходящий пользователь
     */
    @Nullable
    public static User chooseFirst(Collection<User> users, Predicate<? super User> predicate) {
        // Copies first so the caller's collection is never reordered; an empty collection gives
        // null.
        List<User> usersSorted = Lists.newArrayList(users);
        Collections.sort(usersSorted, USER_COMPARATOR);
        return Functions.chooseFirst(usersSorted, predicate);

    }

    @Override
    @Nullable
    public User getByFranchiseOuterEntityId(@NotNull Guid id) {
        // Includes deleted users, unlike searchByInnAndKpp; among several representatives the most
        // recently modified wins.
        return chooseFirst(entityManager.getAll(User.class), user -> id.equals(user.getRepresentedFranchiseOuterEntityId()));
    }

    /**
     * Возвращает SHA1 от карты доступа
     * @param user
     *            логин
     * @return SHA1 от карты доступа
     * */
    protected static String getUserCardHash(User user) {
        // Null when there is no card or the card has no slip, so a user without a card gets no
        // hash.
        if (user.getAuthCard() != null && user.getAuthCard().getSlip() != null) {
            return HashUtils.sha1Hash(user.getAuthCard().getSlip());
        }
        return null;
    }

    /**
     * Возвращает SHA1 от пин-кода для локального аккаунта
     * @param user
     *            логин
     * @return SHA1 от пин-кода для локального аккаунта
     * */
    protected static String getUserPinHash(User user) {
        // Null when no PIN is set; the raw PIN itself is never returned.
        return user.getPin() != null ? HashUtils.sha1Hash(user.getPin()) : null;
    }
}
