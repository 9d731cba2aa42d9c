package resto.back.employees;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PenaltyOverride extends PersistedEntity {

    @Updatable
    @NotNull
    private Guid scheduleItemId;

    @Updatable
    private final Map<PenaltyOrBonusType, BigDecimal> penaltyMap = Maps.newHashMap();

    @SuppressWarnings({"UnusedDeclaration"})
    public PenaltyOverride() {
    }

    public PenaltyOverride(Guid id) {
        super(id);
    }

    /**
     * Map of penalty type override.
     * By default all override types are set by default. If type is added to this map
     * it will override default value to a sum specified in this map.
     * @return type overrides
     */
    public Map<PenaltyOrBonusType, BigDecimal> getPenaltyMap() {
        // Returns the live map; changes made through it bypass updating()/update().
        return penaltyMap;
    }

    public void addOverride(PenaltyOrBonusType type, BigDecimal sum) {
        updating();
        penaltyMap.put(type, sum);
        update();
    }

    public void clear() {
        updating();
        // Each mutator wraps the change in updating()/update() so it is persisted.
        penaltyMap.clear();
        update();
    }

    @NotNull
    public Guid getScheduleItemId() {
        return scheduleItemId;
    }

    public void setScheduleItemId(@NotNull Guid scheduleItemId) {
        updating();
        this.scheduleItemId = scheduleItemId;
        update();
    }

    public void remove(PenaltyOrBonusType type) {
        updating();
        penaltyMap.remove(type);
        update();
    }

    public boolean isEmpty() {
        // An empty map means every type uses its default sum.
        return penaltyMap.isEmpty();
    }
}
