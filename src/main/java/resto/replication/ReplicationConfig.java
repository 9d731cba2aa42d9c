/*
 * Holds one replication setup: its name, its mode, the list of departments with their
 * per-department phase shifts, the class descriptions and user event types to send, a schedule and
 * an optional start date. The department list is kept in insertion order: setDepartments rebuilds
 * it sorted with call centers first, and refreshDepartmentSpecific spreads phase shifts across the
 * schedule's spread interval. Class descriptions come from ReplicationMetadataRepository through
 * refreshClasses or setClasses. Lookups by entity class go through a lazily built index of
 * supported descriptions. Every method that changes the class list resets that index to null so
 * the next lookup rebuilds it.
 */
package resto.replication;

import com.google.common.collect.Lists;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.metadata.ClassResolver;
import resto.delivery.terminal.DeliveryTerminal;
import resto.event.UserEvent;
import resto.index.ClassMultiMap;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Named;
import resto.utils.collect.CollectionsUtil;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("description")
public class ReplicationConfig extends PersistedEntity implements MultiDepartmentableEntity, Named {

    /**
     * Orders call centers first, because false sorts before true and the key is the negated
     * isCallCenter flag, then orders by the inherited COMPARATOR.
     */
    public static final Comparator<DepartmentEntity> DEPARTMENT_SPECIFIC_COMPARATOR =
        Comparator.comparing((DepartmentEntity d) -> !d.isCallCenter())
            .thenComparing(COMPARATOR);

    @NotNull @org.jetbrains.annotations.NotNull
    @Updatable
    private String                                   name;
    /**
     * Order matters: refreshDepartmentSpecific assigns phase shifts by position in this list.
     */
    @NotNull @org.jetbrains.annotations.NotNull
    @Updatable
    private List<ReplicationConfigDepartmentSpecific> departmentSpecific = new ArrayList<>();
    @NotNull @org.jetbrains.annotations.NotNull
    private @Updatable ReplicationMode               replicationMode;
    @NotNull @org.jetbrains.annotations.NotNull
    private List<ClassDescription>                   classes             = new ArrayList<>();
    /**
     * Cache of getSupportedClasses keyed by resolved class. Null means it must be rebuilt, and it
     * is not persisted.
     */
    @Transient @Nullable
    private transient ClassMultiMap<ClassDescription> descriptionsIndex   = null;
    /**
     * Event type names, kept in insertion order. While the set is non-empty,
     * tryGetDescriptionForClass accepts any UserEvent subclass.
     */
    @NotNull @org.jetbrains.annotations.NotNull
    private Set<String>                               eventsToReplicate   = new LinkedHashSet<>();
    @Updatable
    private ReplicationSchedule                       replicationSchedule = new ReplicationSchedule();
    @Updatable @DefaultNull @Nullable
    private Date                                      dateFrom;

    @ConstructorWithoutArgs(publicInSharp=true)
    protected ReplicationConfig() {
        // Gets a fresh id and leaves name and mode null, so a config built this way breaks the
        // not-null contracts until they are set.
        super(Guid.next());
        name = null;
        replicationMode = null;
    }

    public ReplicationConfig(final Guid id) {
        super(id);
        // Fixed name and OUTGOING mode for callers that only have an id.
        this.name = "Test config";
        this.replicationMode = ReplicationMode.OUTGOING;
    }

    public ReplicationConfig(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name,
                             @org.jetbrains.annotations.NotNull ReplicationMode replicationMode) {
        super(id);
        this.name = name;
        this.replicationMode = replicationMode;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    /**
     * Replaces every entry with a copy carrying a new phase shift and keeps the list order. With
     * no spread interval, each shift becomes midnight. With an interval but an empty list, nothing
     * changes, which also avoids dividing by zero.
     */
    public void refreshDepartmentSpecific() {
        List<ReplicationConfigDepartmentSpecific> newSpecifics = new ArrayList<>();
        LocalTime currentSpreadInterval = replicationSchedule.getSpreadInterval();
        if (currentSpreadInterval == null) {
            departmentSpecific.forEach(ds -> newSpecifics.add(ds.withPhaseShift(LocalTime.MIDNIGHT)));
            this.departmentSpecific = newSpecifics;
        } else if (!departmentSpecific.isEmpty()) {
            // Equal step per department, rounded down to a whole multiple of
            // DateUtils.NANOS_PER_MILLI. For example, an interval of 00:30 with three departments
            // gives a ten-minute step.
            long spreadIntervalNanosPerDepartment = currentSpreadInterval.toNanoOfDay()
                / departmentSpecific.size()
                / DateUtils.NANOS_PER_MILLI * DateUtils.NANOS_PER_MILLI;
            // The first department starts at midnight and each next one adds one step, so the
            // example gives shifts of 00:00, 00:10 and 00:20.
            LocalTime nextShift = LocalTime.MIDNIGHT;
            for (ReplicationConfigDepartmentSpecific oldSpecific : departmentSpecific) {
                newSpecifics.add(oldSpecific.withPhaseShift(nextShift));
                nextShift = nextShift.plusNanos(spreadIntervalNanosPerDepartment);
            }
            this.departmentSpecific = newSpecifics;
        }
    }

    @org.jetbrains.annotations.NotNull
    public List<ReplicationConfigDepartmentSpecific> getDepartmentSpecific() {
        // Returns the live list, so changes made by the caller alter this config.
        return departmentSpecific;
    }

    public void setDepartmentSpecific(@org.jetbrains.annotations.NotNull List<ReplicationConfigDepartmentSpecific> departmentSpecific) {
        this.departmentSpecific = departmentSpecific;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Guid> getDepartmentIds(){
        // LinkedHashSet keeps the list order and collapses duplicate ids.
        Set<Guid> departments = new LinkedHashSet<>();
        departmentSpecific.stream().map(ReplicationConfigDepartmentSpecific::getDepartmentId).forEach(departments::add);
        return departments;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Set<DepartmentEntity> getDepartments() {
        // Resolves each id through the EntityManager and skips ids whose lookup returns null. The
        // result can therefore be smaller than getDepartmentIds.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Set<DepartmentEntity> departments = new LinkedHashSet<>();
        departmentSpecific.stream()
            .map(ReplicationConfigDepartmentSpecific::getDepartmentId)
            .map(id -> em.get(DepartmentEntity.class, id))
            .filter(Objects::nonNull)
            .forEach(departments::add);
        return departments;
    }

    @Override
    public void setDepartments(@org.jetbrains.annotations.NotNull Set<DepartmentEntity> newDepartments) {
        // Mutable copy of the wanted ids. It is first used as a filter and then shrunk to the ids
        // that have no entry yet.
        Set<Guid> newDepartmentIds = new HashSet<>(EntityUtil.getEntitiesIds(newDepartments));
        // Drops entries for departments no longer wanted, in place, which needs a mutable list.
        departmentSpecific.removeIf(ds -> !newDepartmentIds.contains(ds.getDepartmentId()));
        departmentSpecific.forEach(ds -> newDepartmentIds.remove(ds.getDepartmentId()));
        // If any wanted department had no entry, the whole list is rebuilt from newDepartments in
        // comparator order with no phase shifts, and the kept shifts are discarded. For example,
        // old {A,B} and new {B,C} give fresh entries for B and C. New {B} alone keeps B's existing
        // entry.
        if (!newDepartmentIds.isEmpty()) {
            this.departmentSpecific = newDepartments.stream()
                .sorted(DEPARTMENT_SPECIFIC_COMPARATOR)
                .map(Entity::getId)
                .map(ReplicationConfigDepartmentSpecific::new)
                .collect(Collectors.toList());
        }
    }

    @org.jetbrains.annotations.NotNull
    public ReplicationMode getReplicationMode() {
        return replicationMode;
    }

    public void setReplicationMode(@org.jetbrains.annotations.NotNull ReplicationMode replicationMode) {
        this.replicationMode = replicationMode;
    }

    @Nullable
    public Date getLastSyncDateOf(SynchroEntity syncEntity) {
        // The answer depends only on the current mode, which handles the SynchroEntity.
        return replicationMode.getLastSyncDateOf(syncEntity);
    }

    public void cleanupClasses() {
        // Goes through setClasses so that the description index is also dropped.
        setClasses(Collections.emptyList());
        eventsToReplicate = new LinkedHashSet<>();
    }

    public void refreshClasses() {
        // Loads descriptions for the current mode, so call this again after setReplicationMode.
        // Event types come from the repository's user event config.
        ReplicationMetadataRepository metadataRepository = RestoServiceLocator.get(ReplicationMetadataRepository.class);
        setClasses(metadataRepository.getMetadata(replicationMode).getClasses());
        eventsToReplicate = new LinkedHashSet<>(
                metadataRepository.getUserEventReplicationConfig().getEventsToReplicate());
    }

    public List<ClassDescription> getClasses() {
        // Returns a read-only snapshot. Later changes to this config do not show up in the
        // returned list.
        return Collections.unmodifiableList(Lists.newArrayList(classes));
    }

    public List<ClassDescription> getSupportedClasses() {
        // An empty list means classes were never loaded. Any lookup through the index fails here
        // instead of reporting that a class is missing.
        if (CollectionUtils.isEmpty(classes)) {
            throw RestoException.format("ReplicationConfig is not initialized: field 'classes' is empty: %s", this);
        }

        List<ClassDescription> result = new ArrayList<>();
        for (ClassDescription classDescription : classes) {
            if (classDescription.isSupportedClass()) {
                result.add(classDescription);
            }
        }
        return result;
    }

    /**
     * Replaces all class descriptions with descriptions provided in {@code classes}
     * @param classes the descriptions to set
     */
    public void setClasses(Iterable<ClassDescription> classes) {
        // re-build descriptions index next time the getDescriptionIndex is called
        descriptionsIndex = null;
        // Copying into an ArrayList keeps the list growable for addClassDescription.
        this.classes = Lists.newArrayList(classes);
    }

    public ReplicationSchedule getReplicationSchedule() {
        return replicationSchedule;
    }

    public void setReplicationSchedule(ReplicationSchedule replicationSchedule) {
        this.replicationSchedule = replicationSchedule;
    }

    @Nullable
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    @org.jetbrains.annotations.NotNull
    public ClassDescription getDescriptionForClass(Class<? extends CachedEntity> replicatedClass) {
        // Same lookup as tryGetDescriptionForClass, including the UserEvent fallback, but a miss
        // throws the exception built by Exceptions.illegalArgument.
        final ClassDescription result = tryGetDescriptionForClass(replicatedClass);
        if (result == null) {
            throw Exceptions.illegalArgument("Class description not found: %s", replicatedClass);
        }

        return result;
    }

    /**
     * Extracts a description for the given class
     * @param replicatedClass the class which description is requested
     * @return the ClassDescription object describing specified entity class,
     * {@code null} otherwise
     */
    @Nullable
    public ClassDescription tryGetDescriptionForClass(Class<? extends CachedEntity> replicatedClass) {
        final ClassDescription description = getDescriptionIndex().getFirst(replicatedClass);
        // Fallback for UserEvent subclasses that have no description of their own while event
        // types are configured. It builds a new generic UserEvent description on each call and
        // does not store it in the index.
        if (description == null &&
            UserEvent.class.isAssignableFrom(replicatedClass) &&
            !eventsToReplicate.isEmpty()) {
            return new ClassDescription(UserEvent.class);
        }
        return description;
    }

    private ClassMultiMap<ClassDescription> getDescriptionIndex() {
        // Built on first use from supported descriptions only. Each is keyed by the class that
        // ClassResolver gives for it, so unsupported descriptions can never be found.
        if (descriptionsIndex == null) {
            descriptionsIndex = ClassMultiMap.newInstance();
            ClassResolver resolver = RestoServiceLocator.get(ClassResolver.class);
            for (ClassDescription d : getSupportedClasses()) {
                descriptionsIndex.add(d.getReplicatedClass(resolver), d);
            }
        }

        return descriptionsIndex;
    }

    public void dropDescriptionsIndex() {
        // Forces the next lookup to rebuild the index from the current classes.
        descriptionsIndex = null;
    }

    public void addClassDescription(ClassDescription classDescription) {
        // The index is reset before the list changes. Duplicates are not checked, so a description
        // can be added twice.
        descriptionsIndex = null;
        classes.add(classDescription);
    }

    private void removeClassDescription(ClassDescription classDescription) {
        descriptionsIndex = null;
        // Removes only the first equal element.
        classes.remove(classDescription);
    }

    @org.jetbrains.annotations.NotNull
    public Set<String> getEventsToReplicate() {
        // Live set: the caller's edits change what is replicated.
        return eventsToReplicate;
    }

    /**
     * Drops the delivery terminal description for outgoing replication
     * to a department that is not a call center.
     */
    public void adjustBackCompatibility(DepartmentEntity rmsDepartment, ReplicationMode initiatorMode) {

        // getDescriptionForClass throws if the config has no DeliveryTerminal description, so this
        // path requires one. The removal changes this config in place.
        if (!rmsDepartment.isCallCenter() &&
            initiatorMode == ReplicationMode.OUTGOING) {
            ClassDescription description = getDescriptionForClass(DeliveryTerminal.class);
            removeClassDescription(description);
        }
    }

    @Override
    protected String toStringOverride() {
        // Prints sizes of classes and event types rather than their contents, to keep the output
        // short.
        return String.format(
                "ReplicationConfig[%s]{name=%s, mode=%s, classes=%d, eventsTypes=%d}",
                getId(), getName(), replicationMode, CollectionsUtil.tryGetSize(classes),
                CollectionsUtil.tryGetSize(eventsToReplicate));
    }

}
