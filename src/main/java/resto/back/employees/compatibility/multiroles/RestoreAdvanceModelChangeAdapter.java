/*
 * Downgrades serialized PaymentStrategy values for older receivers by adding an "advance" property
 * copied from the referenced employee whenever the value lacks it. It returns whether the value
 * was changed.
 */
package resto.back.employees.compatibility.multiroles;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.front.User;
import resto.replication.conversion.AbstractModelChangeAdapter;

public class RestoreAdvanceModelChangeAdapter extends AbstractModelChangeAdapter {

    /**
     * PaymentStrategy is the only class name offered for downgrade.
     */
    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of("PaymentStrategy");
    private static final String CHANGE_ID = "RestoreAdvanceModelChangeAdapter";

    private final EntityManager entityManager;

    public RestoreAdvanceModelChangeAdapter(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue xmlAdvance = entity.tryGetProperty("advance");
        // A value that already carries the property is left as it is and reported as unchanged.
        if (xmlAdvance != null) {
            // Значит, поле уже присутствует
            return false;
        }
        final Guid employeeId = entity.getProperty("employee").getGuidValue();
        // getStrict loads the user named by the value's "employee" reference, and the new property
        // receives that user's current advance.
        final User employee = entityManager.getStrict(User.class, employeeId);
        xmlAdvance = entity.createProperty("advance");
        xmlAdvance.setBigDecimalValue(employee.getAdvance());
        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return CHANGE_ID;
    }

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return APPLICABLE_CLASSES;
    }
}
