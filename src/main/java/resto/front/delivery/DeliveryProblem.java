/*
 * Immutable value that records whether a delivery has a problem, plus optional problem text,
 * embedded as columns of its owning entity with field access. Equality and hashing use both the
 * flag and the text.
 */
package resto.front.delivery;

import com.google.common.base.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField
@Embeddable
@AccessType("field")
public class DeliveryProblem {
    public static final int MAX_PROBLEM_LENGTH = 1000;
    private final boolean hasProblem;
    /**
     * The text column is sized by MAX_PROBLEM_LENGTH, 1000 characters.
     */
    @Column(length = MAX_PROBLEM_LENGTH)
    @Nullable
    private final String problem;

    /**
     * The no-argument form that embeddable mapping needs; it yields no problem and no text.
     */
    public DeliveryProblem() {
        this.hasProblem = false;
        this.problem = null;
    }

    /**
     * Flag and text are independent: text may be null while the flag is true, or present while it
     * is false.
     */
    public DeliveryProblem(@Nullable String problem, boolean hasProblem) {
        this.problem = problem;
        this.hasProblem = hasProblem;
    }

    public boolean hasProblem() {
        return hasProblem;
    }

    @Nullable
    public String getProblem() {
        return problem;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(hasProblem, problem);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null; unlike a getClass check, it lets a subclass instance
        // compare equal.
        if (!(obj instanceof DeliveryProblem))
            return false;
        DeliveryProblem deliveryProblem = (DeliveryProblem) obj;
        return hasProblem == deliveryProblem.hasProblem() && Objects.equal(problem, deliveryProblem.getProblem());
    }
}
