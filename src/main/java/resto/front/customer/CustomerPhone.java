/*
 * Holds an embeddable customer phone entry: a fixed number and comment plus a main-number flag,
 * which is the only field that can change after creation. Equality and hashing include the flag,
 * so calling setMain on an instance held in a hash-based collection changes its hash.
 */
package resto.front.customer;

import com.google.common.base.Objects;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 * Номер телефона гостя
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class CustomerPhone {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String phoneNumber;

    @Nullable
    private final String comment;

    /**
     * Является ли главным для гостя
     */
    private boolean isMain;

    /**
     * The no-arg form leaves an empty number, no comment and the main flag false.
     */
    @SuppressWarnings("unused") /* Для Hibernate */
    protected CustomerPhone() {
        phoneNumber = "";
        comment = null;
        isMain = false;
    }

    /**
     * @param phoneNumber номер телефона
     */
    public CustomerPhone(@org.jetbrains.annotations.NotNull String phoneNumber) {
        this.phoneNumber = phoneNumber;
        this.comment = null;
        this.isMain = false;
    }

    /**
     * @param phoneNumber номер телефона
     * @param comment     комментарий номера телефона
     * @param isMain      является ли номер главным для гостя
     */
    public CustomerPhone(@org.jetbrains.annotations.NotNull String phoneNumber, @Nullable String comment, boolean isMain) {
        this.phoneNumber = phoneNumber;
        this.comment = comment;
        this.isMain = isMain;
    }

    @org.jetbrains.annotations.NotNull
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(phoneNumber, comment, isMain);
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof check lets subclass instances with equal fields compare equal. The other
        // object's values are read through its getters.
        if (!(obj instanceof CustomerPhone)) {
            return false;
        }
        CustomerPhone customerPhone = (CustomerPhone) obj;
        // For example, two entries with the same number are unequal if one comment is null and the
        // other is "work", or if they differ only in the main flag.
        return  Objects.equal(phoneNumber, customerPhone.getPhoneNumber()) &&
                Objects.equal(comment, customerPhone.getComment()) &&
                (isMain == customerPhone.isMain());
    }
}
