/*
 * Holds an embeddable customer e-mail entry: a fixed address plus a comment and a main-address
 * flag, both changeable after creation. Equality and hashing cover all three fields, so changing
 * the comment or flag of an instance held in a hash-based collection changes its hash.
 */
package resto.front.customer;

import com.google.common.base.Objects;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 * Адрес электронной почты гостя
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class CustomerEmail {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String email;

    @Nullable
    private String comment;

    /**
     * Является ли главным для гостя
     */
    private boolean isMain;

    /**
     * The no-arg form leaves an empty address, no comment and the main flag false.
     */
    @SuppressWarnings("unused") /* Для Hibernate */
    public CustomerEmail() {
        isMain = false;
        email = "";
        comment = null;
    }

    public CustomerEmail(@org.jetbrains.annotations.NotNull String email) {
        this.email = email;
        isMain = false;
        comment = null;
    }

    public CustomerEmail(@org.jetbrains.annotations.NotNull String email, @Nullable String comment, boolean isMain) {
        this.email = email;
        this.comment = comment;
        this.isMain = isMain;
    }

    @org.jetbrains.annotations.NotNull
    public String getEmail() {
        return email;
    }


    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean isMain) {
        this.isMain = isMain;
    }


    @Override
    public int hashCode() {
        return Objects.hashCode(email, comment, isMain);
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof rather than a class check, so a subclass instance with equal fields
        // compares equal. The other object's values are read through its getters.
        if (!(obj instanceof CustomerEmail)) {
            return false;
        }
        CustomerEmail customerEmail = (CustomerEmail)obj;
        return Objects.equal(email, customerEmail.getEmail()) &&
               Objects.equal(comment, customerEmail.getComment()) &&
               (isMain == customerEmail.isMain());
    }
}
