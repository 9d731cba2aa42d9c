/*
 * Stores the replication schedule state for one target: the last revision reached, the period
 * between runs in minutes and an optional web address. Each setter wraps its change in updating()
 * and update(). The caching policy keeps this entity out of the listed contexts.
 */
package resto.replication;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = {
        "FRONT_FF",
        "FRONT_TS",
        "SERVER",
        "INTEGRATION",
        "INTEGRATION_LIGHT",
        "DELIVERY",
        "UPDATER",
        "RESTAPI",
})
public class UocReplicationState extends PersistedEntity {

    // Starts at -1 and keeps that value until setLastRevision stores another one.
    @NotNull
    private int lastRevision = -1;

    // The field initializer and @DefaultNumber both give 10, so objects built in code and rows
    // filled from defaults agree; change both together.
    @NotNull
    @DefaultNumber(value = 10)
    private int schedulePeriodInMinutes = 10;

    // Null until set.
    @DefaultNull
    @Nullable
    private String iikoWebAddress;

    protected UocReplicationState(){}

    public UocReplicationState(final Guid id) {
        super(id);
    }

    public int getLastRevision() {
        return lastRevision;
    }

    public void setLastRevision(final int lastRevision) {
        updating();
        this.lastRevision = lastRevision;
        update();
    }

    public int getSchedulePeriodInMinutes() {
        return schedulePeriodInMinutes;
    }

    public void setSchedulePeriodInMinutes(final int schedulePeriodInMinutes) {
        updating();
        this.schedulePeriodInMinutes = schedulePeriodInMinutes;
        update();
    }

    public @Nullable String getIikoWebAddress() {
        return iikoWebAddress;
    }

    public void setIikoWebAddress(final @Nullable String iikoWebAddress) {
        updating();
        this.iikoWebAddress = iikoWebAddress;
        update();
    }

    @Override
    public String toStringOverride(){
        // Lists all three fields after the base description; an unset address prints as 'null'
        // inside the quotes.
        final String membersToString = String.format("{lastRevision=%s, schedulePeriodInMinutes=%s, iikoWebAddress='%s'}", lastRevision, schedulePeriodInMinutes, iikoWebAddress);
        return String.format("%s %s", super.toStringOverride(), membersToString);
    }
}
