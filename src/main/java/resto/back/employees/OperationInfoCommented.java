/*
 * Embeddable operation record that adds an optional comment of up to 2000 characters to the date
 * and user kept by OperationInfo. equals, hashCode and toString each extend the superclass result
 * with the comment.
 */
package resto.back.employees;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.DataClassEntityField;
import resto.front.User;

/**
 * Фиксирует операцию с комментарием
 */
@DataClassEntityField
@Embeddable
public class OperationInfoCommented extends OperationInfo {

    @Column(length = 2000)
    @Nullable
    private String comment;

    protected OperationInfoCommented() {
    }

    public OperationInfoCommented(@Nullable Date date, @Nullable User user, @Nullable String comment) {
        super(date, user);
        this.comment = comment;
    }

    /**
     * Copies only the date and user out of the given info, which must not be null.
     */
    public OperationInfoCommented(OperationInfo info, @Nullable String comment) {
        super(info.getDate(), info.getUser());
        this.comment = comment;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Because classes must match exactly, an instance never equals a plain OperationInfo with
        // the same date and user.
        if (o == null || getClass() != o.getClass())
            return false;
        if (!super.equals(o))
            return false;

        OperationInfoCommented that = (OperationInfoCommented) o;

        // Two null comments count as equal; null against a non-null comment does not.
        return comment != null ? comment.equals(that.comment) : that.comment == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null comment adds 0, keeping hashCode consistent with equals.
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A missing comment prints as the word null.
        return super.toString() + " " + comment;
    }
}
