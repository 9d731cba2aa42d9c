/*
 * Checks two parts of licensing. ConnectionsAndExpirationsRestriction decides at its date
 * boundaries whether it is valid for a moment. RestrictionsState stores values per module and
 * restriction id and counts a revision for each change. The date checks sit one minute on either
 * side of each bound.
 */
package resto.licensing;

import static org.junit.Assert.*;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;

/** Сроки действия лицензионных ограничений и хранимое состояние ограничений модулей. */
public class LicenseRestrictionsTest {

    @Test
    public void restrictionValidThroughItsLastDay() {
        // The arguments are valid-from, valid-to and a limit of 5 connections.
        ConnectionsAndExpirationsRestriction r = new ConnectionsAndExpirationsRestriction(
                new LocalDate(2026, 1, 10).toDate(), new LocalDate(2026, 1, 20).toDate(), 5);
        assertTrue(r.isValidForDate(new LocalDateTime(2026, 1, 10, 0, 0)));
        // The end date is stored as midnight, yet a moment late on that same day is still valid,
        // so the last day counts in full.
        assertTrue(r.isValidForDate(new LocalDateTime(2026, 1, 20, 23, 59)));
        assertFalse(r.isValidForDate(new LocalDateTime(2026, 1, 21, 0, 0)));
        assertFalse(r.isValidForDate(new LocalDateTime(2026, 1, 9, 23, 59)));
        ConnectionsAndExpirationsRestriction open = new ConnectionsAndExpirationsRestriction(null, null, 1);
        // Null bounds on both sides leave the restriction valid at any moment, even centuries
        // ahead.
        assertTrue(open.isValidForDate(new LocalDateTime(2400, 1, 1, 12, 0)));
    }

    @Test
    public void restrictionsState() {
        RestrictionsState state = new RestrictionsState();
        // The starting revision is read rather than assumed, because only the increments are
        // checked.
        int revision = state.getStateRevision();
        state.putState(1, RestrictionId.MAX_CONNECTIONS, 3);
        state.putState(2, RestrictionId.MAX_CONNECTIONS, 4);
        state.putState(2, RestrictionId.EXPIRE_DATE, "d");
        // Each putState adds exactly one to the revision. That includes the same restriction
        // stored for a different module, giving three puts and +3.
        assertEquals(revision + 3, state.getStateRevision());
        assertEquals(Integer.valueOf(3), state.getStateSafe(1, RestrictionId.MAX_CONNECTIONS, 0));
        // A module with no stored value gets the supplied default, here 7.
        assertEquals(Integer.valueOf(7), state.getStateSafe(3, RestrictionId.MAX_CONNECTIONS, 7));

        // Removal covers every module but only this restriction id. The expiry value of module 2
        // stays.
        state.removeRestrictionForAllModules(RestrictionId.MAX_CONNECTIONS);
        assertFalse(state.isStatePresentFor(1, RestrictionId.MAX_CONNECTIONS));
        assertFalse(state.isStatePresentFor(2, RestrictionId.MAX_CONNECTIONS));
        assertEquals("d", state.getState(2, RestrictionId.EXPIRE_DATE));
        try {
            // Unlike getStateSafe, getState on an absent entry throws IllegalStateException.
            state.getState(1, RestrictionId.MAX_CONNECTIONS);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
