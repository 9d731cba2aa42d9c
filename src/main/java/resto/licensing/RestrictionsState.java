/*
 * Stores restriction values per module, keyed by a pair of module id and restriction id value. A
 * revision counter is bumped on every call to putState, removeRestrictionForAllModules and clear,
 * whether or not anything changed. The dirty flag is separate and changes only through setDirty.
 * Equality and hashing look only at the stored map.
 */
package resto.licensing;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.utils.Pair;

/**
 * Лицензионные ограничения для модулей.
 */
@DataClass(convert = false)
public class RestrictionsState {
    public final static int MAX_STATE_REVISION = 2000000000;

    /**
     * Starts at 1 and stays between 0 and 1999999999 once updated.
     */
    private int stateRevision;
    /**
     * Starts true; no mutating method here touches it.
     */
    private boolean dirty = true;

    /**
     * Пары [Идентификатор модуля]:[идентификатор ограничения]
     * и соответсвующие им значения
     */
    @NotNull
    private final Map<Pair<Integer,Integer>, Object> states = Maps.newLinkedHashMap();

    public RestrictionsState() {
        this.stateRevision = 1;
    }

    /**
     * Example: 1999999999 becomes 2000000000 % MAX_STATE_REVISION, which is 0, so the revision
     * wraps; Math.abs turns a negative value such as -5 into 5 before adding, giving 6.
     */
    private void updateStateRevision() {
        this.stateRevision =  (Math.abs(this.stateRevision) + 1) % MAX_STATE_REVISION;
    }

    /**
     * The restriction is keyed by its numeric value, so keys match removeRestrictionForAllModules,
     * which compares that value with the pair's second element.
     */
    private static Pair<Integer,Integer> buildKey(Integer moduleId, RestrictionId restrictionId) {
        return new Pair<>(moduleId, restrictionId.getValue());
    }

    /**
     * Ревизия ограничений. Изменяется при каждом вызове
     * {@link #putState(java.lang.Integer, resto.licensing.RestrictionId, java.lang.Object)},
     * {@link #removeRestrictionForAllModules(resto.licensing.RestrictionId)} и
     * {@link #clear()}
     */
    public int getStateRevision() {
        return Objects.requireNonNull(this.stateRevision, "Restrictions state not initialized");
    }

    @NotNull
    public Map<Pair<Integer,Integer>, Object> getStates() {
        // Returns the live map, so changes made through it bypass updateStateRevision.
        return this.states;
    }

    public boolean isStatePresentFor(Integer moduleId, RestrictionId restrictionId) {
        return states.containsKey(buildKey(moduleId, restrictionId));
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T> T getState(Integer moduleId, RestrictionId restrictionId) {
        // Throws when the key is absent or mapped to null; the unchecked cast means a wrong type
        // surfaces as ClassCastException at the caller's assignment.
        final Object o = states.get(buildKey(moduleId,restrictionId));
        if (o == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                          "resto/licensing/RestrictionsState", "getState"));
        }
        return (T) o;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <T> T getStateSafe(Integer moduleId, RestrictionId restrictionId, @NotNull T defaultValue) {
        if (defaultValue == null) {
            throw new IllegalArgumentException(String.format(
                    "Argument for @NotNull parameter '%s' of %s.%s must not be null", "defaultValue", "resto/licensing/RestrictionsState", "getStateSafe"));
        }

        final Pair<Integer, Integer> key = buildKey(moduleId, restrictionId);
        // The default is used only when the key is absent; a key that is present but mapped to
        // null still reaches the exception below.
        final Object o = states.containsKey(key) ? states.get(key) : defaultValue;

        if (o == null) {
            throw new IllegalStateException(String.format(
                    "@NotNull method %s.%s must not return null", "resto/licensing/RestrictionsState", "getStateSafe"));
        }

        return (T) o;
    }

    public void putState(Integer moduleId, RestrictionId restrictionId, Object value) {
        this.states.put(buildKey(moduleId, restrictionId), value);
        this.updateStateRevision();
    }

    public void removeRestrictionForAllModules(RestrictionId restrictionId) {
        // Removal goes through the iterator, so the map can change during the loop without a
        // ConcurrentModificationException.
        for (final Iterator<Pair<Integer, Integer>> iterator = this.states.keySet().iterator(); iterator.hasNext(); ) {
            final Pair<Integer, Integer> key = iterator.next();
            if (Objects.equals(restrictionId.getValue(), key.getSecond()))
                iterator.remove();
        }
        this.updateStateRevision();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void clear() {
        this.states.clear();
        this.updateStateRevision();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RestrictionsState that = (RestrictionsState) o;
        return Objects.equals(states, that.states);
    }

    @Override
    public int hashCode() {
        return Objects.hash(states);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("RestrictionsState@").append(stateRevision).append(" Dirty=").append(isDirty()).append("\r\n");
        // Iterates a HashMap copy, so lines are not necessarily in insertion order.
        for (Map.Entry<Pair<Integer, Integer>, Object> entry : Maps.newHashMap(states).entrySet()) {
            sb.append(String.format("[%s,%s]=%s\r\n", entry.getKey().getFirst(), entry.getKey().getSecond(), entry.getValue()));
        }
        return sb.toString();
    }
}
