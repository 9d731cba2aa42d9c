/*
 * Keeps the fields that decide which incoming-service documents merge into one: the revenue
 * account and the department, on top of the date, conception and session held by DocumentHeader. A
 * header is built either from explicit values or from an existing IncomingService. getHashKeys and
 * specificEquals supply the subclass part of hashing and equality. Session id is hashed but not
 * compared in specificEquals. Date and conception are in neither.
 */
package resto.front.processing;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.back.accounting.Account;
import resto.back.store.services.IncomingService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.Guid;

/**
 * Представляет общие атрибуты, таких сервисных документов. Документы, имеющие одинаковые значения полей header группируются
 * в один документ
 *
 * @see DocumentHeader
 */
public class IncomingServiceHeader extends DocumentHeader {
    @NotNull
    private Account revenueAccount;

    @NotNull
    private DepartmentEntity department;

    public IncomingServiceHeader(@NotNull DateTime dateIncoming, @Nullable Conception conception, @NotNull Guid sessionId,
                                 @NotNull Account revenueAccount, @NotNull DepartmentEntity department) {
        super(dateIncoming, conception, sessionId);
        this.revenueAccount = revenueAccount;
        this.department = department;
    }

    /**
     * The department goes through Objects.requireNonNull, so an IncomingService without one throws
     * NullPointerException here. The revenue account is copied without any check.
     */
    public IncomingServiceHeader(@NotNull IncomingService incomingService) {
        super(incomingService.getDateTimeIncoming(), incomingService.getConception(), incomingService.getSessionId());
        this.revenueAccount = incomingService.getRevenueAccount();
        this.department = Objects.requireNonNull(incomingService.getDepartment());
    }

    @Override
    @NotNull
    protected List<Object> getHashKeys() {
        // Headers that differ only in date or conception get the same hash keys.
        return Arrays.asList(getSessionId(), getRevenueAccount(), getDepartment());
    }

    @Override
    protected boolean specificEquals(Object other) {
        if (!(other instanceof IncomingServiceHeader)) return false;

        IncomingServiceHeader otherHeader = (IncomingServiceHeader) other;

        // Fields are read through the getters and are assumed non-null, so a null department on
        // this header throws NullPointerException.
        return getDepartment().equals(otherHeader.getDepartment()) && getRevenueAccount().equals(otherHeader.getRevenueAccount());
    }

    @NotNull
    public Account getRevenueAccount() {
        return this.revenueAccount;
    }

    /**
     * Both setters change fields used by getHashKeys, so changing them while the header sits in a
     * hash-based collection changes its hash.
     */
    public void setRevenueAccount(@NotNull Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    @NotNull
    public DepartmentEntity getDepartment() {
        return this.department;
    }

    public void setDepartment(@NotNull DepartmentEntity department) {
        this.department = department;
    }
}
