/*
 * Builds, once at construction, the set of entity classes taking part in replication and the
 * per-direction metadata that describes them. The constructor merges the supplied descriptions
 * with fresh descriptions for classes named by upgrade scripts. It then spreads excluded fields
 * between related superclasses and subclasses, rebuilds the incoming and outgoing metadata, and
 * indexes every description by its entity class. buildAllParticipatingDataClasses later walks the
 * fields of those classes to pull in the data classes they reference. Results are held in
 * immutable maps and exposed through getters.
 */
package resto.replication;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.PersistedEntity;
import resto.db.TypesUtil;
import resto.db.metadata.ClassMetaData;
import resto.db.metadata.ClassesRegistry;
import resto.replication.validator.UserEventReplicationConfig;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.GenericType;
import resto.utils.reflect.ReflectionUtil;

/**
 * Репозиторий метаданных, описывающих участвующие в репликации классы. <br>
 * Для каждого {@link ReplicationMode} (репликация входящая, исходящая) все классы с описанием
 * возвращаются в {@link #getMetadata(ReplicationMode)}.
 *
 */
public class ReplicationMetadataRepository {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Both directions after the exclusion refresh, as a copy of the caller's map, which
     * updateClassDescriptions has already rewritten in place.
     */
    @NotNull
    private final Map<ReplicationMode, ReplicationMetadata> metadataMap;
    /**
     * Maps each entity class to its description across both directions, in the order the classes
     * were first met while iterating the metadata map.
     */
    @NotNull
    private final ImmutableMap<Class<? extends CachedEntity>, ClassDescription> replicationClasses;

    @NotNull
    private final ClassesRegistry classesRegistry;

    @NotNull
    private final UserEventReplicationConfig userEventReplicationConfig;

    public ReplicationMetadataRepository(@NotNull ClassesRegistry classesRegistry,
                                         @NotNull Map<ReplicationMode, ReplicationMetadata> metadataMap,
                                         @NotNull UserEventReplicationConfig userEventReplicationConfig,
                                         Set<Class<? extends CachedEntity>> replicatedClassesFromUpgradeScripts
    ) {
        // Must be assigned before updateClassDescriptions runs, because building the class maps
        // validates descriptions against this registry.
        this.classesRegistry = classesRegistry;
        // updateClassDescriptions writes the rebuilt metadata back into the caller's map, so that
        // map must be mutable and must hold both INCOMING and OUTGOING, or a NullPointerException
        // follows.
        this.metadataMap = ImmutableMap.copyOf(updateClassDescriptions(metadataMap, replicatedClassesFromUpgradeScripts));
        this.userEventReplicationConfig = userEventReplicationConfig;

        final Map<Class<? extends CachedEntity>, ClassDescription> classes = Maps.newLinkedHashMap();
        // Iterates the parameter, not the field, but both now hold the rebuilt metadata because
        // the parameter map was updated in place.
        for (ReplicationMetadata metadata : metadataMap.values()) {
            for (ClassDescription description : metadata.getClasses()) {
                // A class described in both directions keeps its first position but ends up with
                // the description from whichever direction is iterated last.
                classes.put(description.getReplicatedClass(classesRegistry).asSubclass(CachedEntity.class), description);
            }
        }
        replicationClasses = ImmutableMap.copyOf(classes);
    }

    /**
     * Handles each direction separately: it builds the map of descriptions, refreshes the excluded
     * fields, and makes a new ReplicationMetadata from the values, which again rejects duplicate
     * replicated class names. Upgrade-script classes are added to both directions.
     */
    private Map<ReplicationMode, ReplicationMetadata> updateClassDescriptions(
        Map<ReplicationMode, ReplicationMetadata> metaData,
        Iterable<Class<? extends CachedEntity>> upgradeScriptClasses
    ) {
        Map<Class<? extends CachedEntity>, ClassDescription> incomingClassesMap = buildParticipatingDataClassesMap(
            upgradeScriptClasses,
            metaData.get(ReplicationMode.INCOMING).getClasses()
        );

        Map<Class<? extends CachedEntity>, ClassDescription> outgoingClassesMap = buildParticipatingDataClassesMap(
            upgradeScriptClasses,
            metaData.get(ReplicationMode.OUTGOING).getClasses()
        );

        ReplicationMetadata incomingMetaData = new ReplicationMetadata(
            refreshExcludedFields(incomingClassesMap).values()
        );

        ReplicationMetadata outgoingMetaData = new ReplicationMetadata(
            refreshExcludedFields(outgoingClassesMap).values()
        );

        metaData.put(ReplicationMode.INCOMING, incomingMetaData);
        metaData.put(ReplicationMode.OUTGOING, outgoingMetaData);
        return metaData;
    }

    /**
     * Gives each class the excluded fields and trim values of its described superclasses, followed
     * by those of its subclasses that fall on its own fields; on a shared field the subclass value
     * wins because it is put last. Descriptions change in place during the loop, so a class
     * reached later reads values already widened for classes reached earlier.
     */
    private Map<Class<? extends CachedEntity>, ClassDescription> refreshExcludedFields(
        Map<Class<? extends CachedEntity>, ClassDescription> classDescriptionMap) {

        for (Class currentClass : classDescriptionMap.keySet()) {
            Map<Field, Object> excludedFieldDefaultValueMap = new LinkedHashMap<>();
            excludedFieldDefaultValueMap.putAll(
                getExcludedFieldsMapFromSuperClasses(classDescriptionMap, currentClass)
            );
            excludedFieldDefaultValueMap.putAll(
                getExcludedFieldsMapFromSubClasses(classDescriptionMap, currentClass)
            );
            // Names, fields and trim values all come from this one map, so the three stay aligned
            // in the same order.
            ImmutableList<Field> excludedFields = ImmutableList.copyOf(excludedFieldDefaultValueMap.keySet());

            List<String> excludedFieldNames = excludedFields.stream()
                .map(Field::getName)
                .collect(Collectors.toList());
            classDescriptionMap.get(currentClass).setExcludedFieldNames(excludedFieldNames);
            classDescriptionMap.get(currentClass).setExcludedFields(excludedFields);
            classDescriptionMap.get(currentClass).setExcludedFieldTrimValues(excludedFieldDefaultValueMap);
        }

        return classDescriptionMap;
    }

    /**
     * Validates each configured description and keys it by its entity class, then adds a new
     * description for each upgrade-script class. A script class that already has a configured
     * description replaces it.
     */
    private Map<Class<? extends CachedEntity>, ClassDescription> buildParticipatingDataClassesMap(
        Iterable<Class<? extends CachedEntity>> upgradeScriptClasses,
        Iterable<ClassDescription> descriptions
    ) {
        Map<Class<? extends CachedEntity>, ClassDescription> result = new LinkedHashMap<>();
        for (ClassDescription description : descriptions) {
            description.validate(classesRegistry);
            result.put(description.getReplicatedClass(classesRegistry).asSubclass(CachedEntity.class), description);
        }

        for (Class<? extends CachedEntity> usClass : upgradeScriptClasses) {
            ClassDescription description = new ClassDescription(usClass);
            description.validate(classesRegistry);
            result.put(usClass.asSubclass(CachedEntity.class), description);
        }

        return result;
    }

    /**
     * Collects the excluded field trim values of every superclass of currentClass that also has a
     * description in the map; the superclasses come from a HashSet, so their order is not defined.
     */
    private Map<Field, Object> getExcludedFieldsMapFromSuperClasses(
        Map<Class<? extends CachedEntity>, ClassDescription> classes,
        Class currentClass
    ) {
        Map<Field, Object> fieldDefaultValueMap = new LinkedHashMap<>();

        Set<Class<? extends CachedEntity>> superClassesFromMetaData =
            getSuperClassesFromMetaData(currentClass, classes.keySet());

        for (Class<? extends CachedEntity> aClass : superClassesFromMetaData) {
            ClassDescription description = classes.get(aClass);
            fieldDefaultValueMap.putAll(description.getExcludedFieldTrimValues());
        }

        return fieldDefaultValueMap;
    }

    private Map<Field, Object> getExcludedFieldsMapFromSubClasses(
        Map<Class<? extends CachedEntity>, ClassDescription> classes,
        Class currentClass
    ) {
        // Gathers exclusions from every described subclass, then keeps only the fields
        // ClassMetaData lists for currentClass. A field excluded in a subclass but declared on
        // this class is therefore excluded here too.
        Set<Class<? extends CachedEntity>> subClassesFromMetaData =
            ReflectionUtil.getSubclasses(classes.keySet(), currentClass);
        Map<Field, Object> allExcludedFieldMap = new LinkedHashMap<>();
        for (Class<? extends CachedEntity> aClass : subClassesFromMetaData) {
            ClassDescription description = classes.get(aClass);
            allExcludedFieldMap.putAll(description.getExcludedFieldTrimValues());
        }

        // ownFields is a HashSet, so the returned map follows hash order rather than declaration
        // order.
        Collection<Field> ownFields = new HashSet<>();
        Map<Field, Object> ownExcludedFieldDefaultValueMap = new LinkedHashMap<>();
        ownFields.addAll(ClassMetaData.getMetaData(currentClass).getFields());
        ownFields.stream()
            .filter(field -> allExcludedFieldMap.keySet().contains(field))
            .forEach(field -> ownExcludedFieldDefaultValueMap.put(field, allExcludedFieldMap.get(field)));

        return ownExcludedFieldDefaultValueMap;
    }

    private Set<Class<? extends CachedEntity>> getSuperClassesFromMetaData(
            Class clazz,
            Set<Class<? extends CachedEntity>> enabledClasses
    ) {
        Set<Class<? extends CachedEntity>> superClassesSet =
                new HashSet<>(ReflectionUtil.getAllSuperclasses(clazz));
        superClassesSet.retainAll(enabledClasses);
        return superClassesSet;
    }

    /**
     * Строит полный список классов, участвующих в репликации, включая классы данных,
     * на которые ссылаются (не исключённые) поля реплицируемых классов.
     */
    public Collection<Class<?>> buildAllParticipatingDataClasses() {
        // Seeded with every replicated class, so processClass treats these as already visited and
        // never expands them again.
        final Set<Class<?>> result = Sets.newHashSet();
        for (Class<? extends CachedEntity> replicatedEntity : replicationClasses.keySet()) {
            result.add(replicatedEntity);
        }

        for (Map.Entry<Class<? extends CachedEntity>, ClassDescription> entry : replicationClasses.entrySet()) {
            final Class<? extends CachedEntity> replicatedEntity = entry.getKey();
            final ClassDescription description = entry.getValue();
            // Only top-level replicated classes honour their exclusions; classes reached through
            // fields are walked with an empty exclusion list.
            processFieldsOf(result, replicatedEntity, description.getExcludedFields());
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%s data classes participating in replication", result.size()));
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace(Joiner.on("\n").join(result));
        }
        return result;
    }

    /**
     * Adds the registry's subclasses of a data class referenced by a field, and walks the fields
     * of each one newly added. aClass itself enters the set only through getSubClasses. Non-data
     * classes, classes already in the set and the four base entity classes stop the walk.
     */
    private void processClass(Set<Class<?>> resultReplicatedEntities, Class<?> aClass) {
        if (LOG.isTraceEnabled()) LOG.trace(String.format("processClass(%s)", aClass));

        if (!TypesUtil.isDataClass(aClass)) return;

        boolean wasNotProcessed = !resultReplicatedEntities.contains(aClass);
        if (!wasNotProcessed) return;

        if (aClass == Entity.class || aClass == CachedEntity.class || aClass == PersistedEntity.class
                || aClass == LocalizableNamePersistedEntity.class)
            return; // Чтобы не втянуть все подряд

        for (Class<?> subClass : classesRegistry.getSubClasses(aClass)) {
            // add returns false for a class already present; marking it visited before recursing
            // lets cyclic references between entities terminate.
            wasNotProcessed = resultReplicatedEntities.add(subClass);
            if (wasNotProcessed) {
                processFieldsOf(resultReplicatedEntities, subClass, Collections.emptyList());
            }
        }
    }

    private void processFieldsOf(Set<Class<?>> resultReplicatedEntities, Class<?> aClass, Collection<Field> excludedFields) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("processFieldsOf(%s, %s excludedFields)", aClass, excludedFields.size()));
        }

        // Interfaces are skipped before metadata is requested.
        if (aClass.isInterface()) return;
        ClassMetaData<?> classMetaData = ClassMetaData.getMetaData(aClass);
        Iterable<Field> allFields = classMetaData.getAllFields();
        // Predicates.in tests membership with the collection's contains, so the empty list passed
        // for nested classes filters nothing.
        Iterable<Field> fields = Iterables.filter(allFields, Predicates.not(Predicates.in(excludedFields)));

        for (Field field : fields) {
            // Transient fields do not pull their types into replication.
            if (classMetaData.isTransientField(field)) continue;
            Class<?> fieldType = field.getType();
            processClass(resultReplicatedEntities, fieldType);
            if (ReflectionUtil.isCollection(fieldType)) {
                // Также обрабатываем классы-аргументы типа коллекции
                GenericType genericCollectionType = GenericType.of(field.getGenericType());
                for (Type type : genericCollectionType.getActualTypeArguments()) {
                    // Only plain class arguments are followed: for List<Dish>, Dish is processed,
                    // while an argument that is not a Class, such as a wildcard, is skipped.
                    if (type instanceof Class<?>) {
                        Class<?> collectionTypeArgument = (Class<?>) type;
                        processClass(resultReplicatedEntities, collectionTypeArgument);
                    }
                }
            }
        }
    }

    /**
     * Get unmodifiable ordered set of replication classes.
     */
    @NotNull
    public ImmutableSet<Class<? extends CachedEntity>> getReplicationClasses() {
        // An ImmutableMap key set keeps insertion order, which is the order built in the
        // constructor.
        return replicationClasses.keySet();
    }

    /**
     * @return replication classes description
     */
    public ReplicationMetadata getMetadata(ReplicationMode mode) {
        // Returns the rebuilt metadata for the direction, with exclusions already refreshed.
        return metadataMap.get(mode);
    }

    @NotNull
    public UserEventReplicationConfig getUserEventReplicationConfig() {
        return userEventReplicationConfig;
    }

    @Override
    public String toString() {
        return String.format("ReplicationMetadataRepository{replicationClasses.size=%d}", replicationClasses.size());
    }
}
