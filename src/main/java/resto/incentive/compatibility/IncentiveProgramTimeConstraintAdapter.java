/*
 * Converts the stored form of IncentiveProgram objects between model versions that do and do not
 * carry the two time constraint properties. Upgrade obtains both properties through
 * tryCreateProperty and sets each to null, and downgrade deletes both. Each direction returns true
 * on every call, and both getters report the same one-element class set.
 */
package resto.incentive.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class IncentiveProgramTimeConstraintAdapter implements ModelChangeAdapter {

    /**
     * Immutable one-element set returned by both class getters, so upgrade and downgrade apply to
     * exactly the same class.
     */
    public static final Set<String> CLASS = Collections.singleton("IncentiveProgram");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS;
    }

    public static final String TIME_CONSTRAINT_TYPE_FIELD = "timeConstraintType";
    public static final String TIME_CONSTRAINT_PERIOD_FIELD = "timeConstraintPeriod";

    @Override
    public boolean upgrade(@NotNull XMLValue incentiveProgram) {
        incentiveProgram.tryCreateProperty(TIME_CONSTRAINT_TYPE_FIELD).makeNull();
        incentiveProgram.tryCreateProperty(TIME_CONSTRAINT_PERIOD_FIELD).makeNull();
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue incentiveProgram) {
        incentiveProgram.tryDeleteProperty(TIME_CONSTRAINT_TYPE_FIELD);
        incentiveProgram.tryDeleteProperty(TIME_CONSTRAINT_PERIOD_FIELD);
        return true;
    }

    public static final String ID = "IncentiveProgramTimeConstraintAdapter";

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }
}
