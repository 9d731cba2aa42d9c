/*
 * Holds what a front client already has cached, so a backup of front entities for a group can be
 * narrowed: delivery and reserve ids to exclude, plus known revisions of streets, customers and
 * cities. The public constructor copies the given id collections into its own hash sets, and the
 * getters hand those sets out directly. createEmptyForGroup builds the baseline request with no
 * exclusions and zero revisions, and toString reports set sizes rather than ids.
 */
package resto.frontnet.cache;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class FrontEntitiesBackupRequest {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Guid> excludedDeliveries;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Guid> excludedReserves;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Group group;

    // версии кэша на фронте, по которым с сервера будут дотягиваться только актуальные данные
    @Nullable
    private final Integer streetsKnownRevision;
    /**
     * Like streetsKnownRevision, null means no revision is known; the local revisions below are
     * Long, while these two are Integer.
     */
    @Nullable
    private final Integer customersKnownRevision;
    @Nullable
    private final Long streetsKnownLocalRevision;
    @Nullable
    private final Long customersKnownLocalRevision;

    /**
     * Primitive, so it can never be absent: the no-arg constructor uses -1 and createEmptyForGroup
     * uses 0 in its place.
     */
    private final int citiesKnownRevision;

    @ConstructorWithoutArgs
    protected FrontEntitiesBackupRequest() {
        // Only the two exclusion sets start non-null here; group and every nullable revision stay
        // null and citiesKnownRevision is -1.
        excludedDeliveries = Sets.newHashSet();
        excludedReserves = Sets.newHashSet();
        this.group = null;
        this.streetsKnownRevision = null;
        this.customersKnownRevision = null;
        this.citiesKnownRevision = -1;
        this.streetsKnownLocalRevision = null;
        this.customersKnownLocalRevision = null;
    }

    public FrontEntitiesBackupRequest(@org.jetbrains.annotations.NotNull Group group,
                                      @org.jetbrains.annotations.NotNull Collection<Guid> excludedDeliveries,
                                      @org.jetbrains.annotations.NotNull Collection<Guid> excludedReserves,
                                      @Nullable Integer streetsKnownRevision,
                                      @Nullable Integer customersKnownRevision,
                                      int citiesKnownRevision,
                                      @Nullable Long streetsKnownLocalRevision,
                                      @Nullable Long customersKnownLocalRevision) {
        // Fresh HashSets mean duplicates collapse (ids [a, a, b] give a set of 2) and later
        // changes to the caller's collections do not reach this request; a null collection fails
        // at addAll with a NullPointerException.
        this.excludedDeliveries = Sets.newHashSet();
        this.excludedReserves = Sets.newHashSet();
        this.group = group;
        this.excludedDeliveries.addAll(excludedDeliveries);
        this.excludedReserves.addAll(excludedReserves);
        this.streetsKnownRevision = streetsKnownRevision;
        this.customersKnownRevision = customersKnownRevision;
        this.citiesKnownRevision = citiesKnownRevision;
        this.customersKnownLocalRevision = customersKnownLocalRevision;
        this.streetsKnownLocalRevision = streetsKnownLocalRevision;
    }

    @org.jetbrains.annotations.NotNull
    public Group getGroup() {
        return group;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Guid> getExcludedDeliveries() {
        // Returns the stored set itself, not a copy, so a caller that modifies it changes this
        // request.
        return excludedDeliveries;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Guid> getExcludedReserves() {
        return excludedReserves;
    }

    @Nullable
    public Integer getStreetsKnownRevision() {
        return streetsKnownRevision;
    }

    @Nullable
    public Integer getCustomersKnownRevision() {
        return customersKnownRevision;
    }

    public int getCitiesKnownRevision() {
        return citiesKnownRevision;
    }

    @Nullable
    public Long getStreetsKnownLocalRevision() {
        return streetsKnownLocalRevision;
    }

    @Nullable
    public Long getCustomersKnownLocalRevision() {
        return customersKnownLocalRevision;
    }

    public static FrontEntitiesBackupRequest createEmptyForGroup(@org.jetbrains.annotations.NotNull Group group) {
        // Arguments map to group, no delivery or reserve exclusions, streets, customers and cities
        // revisions all 0, and both local revisions null.
        return new FrontEntitiesBackupRequest(group, Lists.newArrayList(), Lists.newArrayList(), 0, 0, 0, null, null);
    }

    @Override
    public String toString() {
        // Logs only the sizes of the exclusion sets, so a request excluding thousands of ids still
        // prints as a short line.
        return MoreObjects.toStringHelper(this)
                .add("group", group)
                .add("excludedDeliveries", excludedDeliveries == null ? null : excludedDeliveries.size())
                .add("excludedReserves", excludedReserves == null ? null : excludedReserves.size())
                .add("streetsKnownRevision", streetsKnownRevision)
                .add("customersKnownRevision", customersKnownRevision)
                .add("citiesKnownRevision", citiesKnownRevision)
                .add("streetsKnownLocalRevision", streetsKnownLocalRevision)
                .add("customersKnownLocalRevision", customersKnownLocalRevision)
                .toString();
    }
}
