/*
 * Holds the outcome of a server registration: a status, an optional message, replication configs,
 * a department with its chain of parent entities, a server node, and optionally a replication
 * result and a secret. The factories copy the department and each of its ancestors, wrap them in
 * ByValue, and reset fields marked CleanOnRmsReg through cleanEntity. The receiving side then
 * calls saveAndGetCorporatedHierarchy, which reads the locally stored copy of each entity through
 * EntityManager and uses restoreEntity to put those marked fields back before merging.
 * saveReplicationConfigs and saveAndGetChainNode persist the other parts, each on its own.
 */
package resto.replication.backoffice;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationResult;
import resto.replication.ServerNode;
import resto.utils.reflect.ReflectionUtil;

/**
 * All fields are final except replicationResult and secret, which the six-argument factory or the
 * setters fill in after construction.
 */
@DataClass
public class SlaveServerRegistrationResult {
    /**
     * Non-null for factory-built results; only the no-argument constructor leaves it null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final SlaveRegistrationStatus registrationStatus;
    @Nullable
    private final String message;

    // Данные для репликации с сервером.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<ByValue<ReplicationConfig>> replicationConfigs;
    /**
     * Null when the factory got no department. saveAndGetCorporatedHierarchy and
     * getExportingCorporatedEntities dereference it, so call them only on results built with a
     * department.
     */
    @Nullable
    private final ByValue<DepartmentEntity> rmsDepartment;
    /**
     * Ancestors of the department, nearest parent first and the root last. Example: department D
     * under G under R gives [G, R]. Empty when there is no department.
     */
    @org.jetbrains.annotations.NotNull
    private final List<ByValue<CorporatedEntity>> corporatedEntities;

    // Данные о сервере.
    @Nullable
    private final ByValue<ServerNode> chainNode;

    /**
     * Stays null unless the six-argument factory or setReplicationResult sets it.
     */
    @DefaultNull
    @Nullable
    private ReplicationResult replicationResult;

    @Nullable
    private String secret;

    /**
     * Starts the lists empty so the getters never return null. The final fields are set to null
     * explicitly because every final field must be assigned in each constructor.
     */
    @ConstructorWithoutArgs
    protected SlaveServerRegistrationResult() {
        replicationConfigs = new ArrayList<>();
        corporatedEntities = new ArrayList<>();
        
        registrationStatus = null;
        message = null;
        rmsDepartment = null;
        chainNode = null;
    }

    protected SlaveServerRegistrationResult(
            @org.jetbrains.annotations.NotNull final SlaveRegistrationStatus registrationStatus,
            @Nullable final String message,
            @org.jetbrains.annotations.NotNull final List<ByValue<ReplicationConfig>> replicationConfigs,
            @Nullable final ByValue<DepartmentEntity> rmsDepartment,
            @org.jetbrains.annotations.NotNull final List<ByValue<CorporatedEntity>> corporatedEntities,
            @Nullable final ByValue<ServerNode> chainNode) {

        // Copies the caller's lists into new ArrayLists, so later changes to the caller's lists
        // don't reach this object. The elements themselves are shared.
        this.replicationConfigs = new ArrayList<>();
        this.corporatedEntities = new ArrayList<>();

        this.registrationStatus = registrationStatus;
        this.message = message;
        this.replicationConfigs.addAll(replicationConfigs);
        this.rmsDepartment = rmsDepartment;
        this.corporatedEntities.addAll(corporatedEntities);
        this.chainNode = chainNode;
    }

    @org.jetbrains.annotations.NotNull
    public static SlaveServerRegistrationResult newInstance(
            @org.jetbrains.annotations.NotNull final SlaveRegistrationStatus registrationStatus,
            @Nullable final String message,
            @org.jetbrains.annotations.NotNull final List<ReplicationConfig> replicationConfigs,
            @Nullable final ServerNode chainNode,
            @Nullable final DepartmentEntity rmsDepartment) {

        // Глубоко копируем все сущности, которые мы будем передавать обратно
        final List<ByValue<CorporatedEntity>> corporatedEntities = Lists.newArrayList();
        ByValue<DepartmentEntity> rmsDepartmentByValue = null;
        if (rmsDepartment != null) {
            // Cleaning works on the wrapped clone. The passed rmsDepartment is left as it is and
            // is still used below to walk the parents.
            rmsDepartmentByValue = ByValue.deepCloneAndWrap(rmsDepartment);
            cleanEntity(rmsDepartmentByValue.value());

            // Walks up from the original department, cloning and cleaning each ancestor
            // separately. The loop ends at the first null parent.
            CorporatedEntity parent = rmsDepartment.getParent();
            while (parent != null) {
                ByValue<CorporatedEntity> parentByValue = ByValue.deepCloneAndWrap(parent);
                cleanEntity(parentByValue.value());
                corporatedEntities.add(parentByValue);
                parent = parent.getParent();
            }
		}
        // Configs are wrapped as given, without CleanOnRmsReg cleaning.
        List<ByValue<ReplicationConfig>> replicationConfigsByValue = replicationConfigs.stream()
                .map(ByValue::new)
                .collect(Collectors.toList());
        final ByValue<ServerNode> chainNodeByValue = ByValue.nullSafeWrap(chainNode);

        return new SlaveServerRegistrationResult(registrationStatus, message,
                replicationConfigsByValue, rmsDepartmentByValue, corporatedEntities, chainNodeByValue);
    }

    // Сбрасывает поля, помеченные @CleanOnRmsReg, либо очищает их содержимое (cleanInside)
    private static void cleanEntity(@org.jetbrains.annotations.NotNull final Object object) {
	    // Finds the fields to clean on the object's own runtime class.
	    final List<Field> fieldsToBeCleaned = ReflectionUtil.getAllAnnotatedFields(object, CleanOnRmsReg.class);
	    for (Field field : fieldsToBeCleaned) {
	    	final CleanOnRmsReg annotation = field.getAnnotation(CleanOnRmsReg.class);
	    	try {
		        final Object fieldValue = field.get(object);
	    	    // Null fields are skipped. With cleanInside, the field keeps its value and only
	    	    // the marked fields of that value are reset, recursively. Otherwise the field is
	    	    // replaced with ReflectionUtil's default null value for its type.
	    	    if (fieldValue == null) continue;
	    	    else if (annotation.cleanInside()) cleanEntity(fieldValue);
		        else field.set(object, ReflectionUtil.getDefaultNullValue(field.getType()));
	    	} catch (IllegalAccessException e) {
	    		// Reflection access failures are rethrown unchecked, so the whole factory call
	    		// fails.
	    		throw RestoException.rethrow(e);
	    	}
	    }
    }

    // Возвращает в поля, помеченные @CleanOnRmsReg, значения из сохранённой в РМС сущности
    private static void restoreEntity(@org.jetbrains.annotations.NotNull final Object chainObject, @Nullable final Object rmsObject) {
	    // With no stored entity, the chain object keeps its cleaned values.
	    if (rmsObject == null) return;
	    // Fields come from rmsObject's class but are also read from chainObject, so both must be
	    // instances of the declaring classes, or Field.get throws IllegalArgumentException.
	    final List<Field> fieldsToBeRestored = ReflectionUtil.getAllAnnotatedFields(rmsObject, CleanOnRmsReg.class);
	    try {
		    for (Field field : fieldsToBeRestored) {
			    final CleanOnRmsReg annotation = field.getAnnotation(CleanOnRmsReg.class);
			    final Object chainFieldValue = field.get(chainObject);
			    final Object rmsFieldValue = field.get(rmsObject);
			    // For cleanInside, a null chain value takes the whole stored value, and a non-null
			    // one is restored field by field. Other fields are overwritten with the stored
			    // value, even when that value is null.
			    if (annotation.cleanInside()) {
			    	if (chainFieldValue == null) field.set(chainObject, rmsFieldValue);
			    	else restoreEntity(chainFieldValue, rmsFieldValue);
			    } else field.set(chainObject, rmsFieldValue);
		    }
	    } catch (IllegalAccessException e) {
		    throw RestoException.rethrow(e);
	    }
    }

    // Результат регистрации без данных для репликации
    public static SlaveServerRegistrationResult newInstance(
            @org.jetbrains.annotations.NotNull final SlaveRegistrationStatus status) {
        // Result with a status only: no configs, node or department.
        return newInstance(
                status, null, Collections.emptyList(), null, null);
    }

    public static SlaveServerRegistrationResult newInstance(
            @org.jetbrains.annotations.NotNull final SlaveRegistrationStatus status, @Nullable final String message) {
        return newInstance(
                status, message, Collections.emptyList(), null, null);
    }

    public static SlaveServerRegistrationResult newInstance(
            @org.jetbrains.annotations.NotNull final SlaveRegistrationStatus registrationStatus,
            @org.jetbrains.annotations.NotNull final List<ReplicationConfig> replicationConfigs, ServerNode chainNode,
            @org.jetbrains.annotations.NotNull final DepartmentEntity rmsDepartment,
            @Nullable ReplicationResult replicationResult, @Nullable String secret) {

        // Builds the base result first, then adds the two optional values that the core factory
        // does not take.
        final SlaveServerRegistrationResult result = newInstance(
                registrationStatus, null, replicationConfigs, chainNode, rmsDepartment);

        result.setReplicationResult(replicationResult);
        result.setSecret(secret);
        return result;
    }

    /**
     * Ancestors are merged before the department, so the parents are saved before the child that
     * refers to them. The hierarchy is built from the merged department instance, not from the
     * wrapped clone.
     */
    public CorporatedHierarchy saveAndGetCorporatedHierarchy() {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        for (ByValue<CorporatedEntity> corporatedEntity : corporatedEntities) {
        	//	Восстанавливаем дочерние сущности ГС, исключаемые при репликации в РМС
	        final CorporatedEntity chainEntity = corporatedEntity.value();
	        // Looks up the locally stored entity by class and id. If it is null, restoreEntity
	        // leaves the chain values as received.
	        final CorporatedEntity rmsEntity = em.get(chainEntity.getClass(), chainEntity.getId());
	        restoreEntity(chainEntity, rmsEntity);

            mergeSaveOrUpdate(corporatedEntity);
        }

        //	Восстанавливаем дочерние сущности ГС, исключаемые при репликации в РМС
	    final CorporatedEntity chainEntity = rmsDepartment.value();
	    final CorporatedEntity rmsEntity = em.get(chainEntity.getClass(), chainEntity.getId());
	    restoreEntity(chainEntity, rmsEntity);

        return CorporatedHierarchy.newInstanceFor(mergeSaveOrUpdate(rmsDepartment));
    }

    /**
     * Returns the instance produced by the merge, which callers use instead of the wrapped value.
     */
    private static <T extends CachedEntity> T mergeSaveOrUpdate(ByValue<T> byValue) {
        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        return entityManager.mergeSaveOrUpdate(byValue.value());
    }

    /**
     * Requires a non-null chainNode, since the ByValue is dereferenced directly.
     */
    public ServerNode saveAndGetChainNode() {
        return mergeSaveOrUpdate(chainNode);
    }

    public void saveReplicationConfigs() {
        for (ByValue<ReplicationConfig> replicationConfig : replicationConfigs) {
            // Глубоко копируем все сущности, которые будем сохранять
            final ReplicationConfig configCopy = EntityUtil.deepClone(replicationConfig.value());

            // The order matters: cleanupClasses, then refreshDepartmentSpecific, then the save, so
            // what gets stored is the cleaned and refreshed copy.
            configCopy.cleanupClasses();
            configCopy.refreshDepartmentSpecific();
            configCopy.mergeSaveOrUpdate();
        }
    }

    /**
     * Lists the ancestors in stored order and appends the department last. Requires rmsDepartment
     * to be non-null.
     */
    public EntitiesExport<CachedEntity> getExportingCorporatedEntities() {
        final List<CachedEntity> entities = corporatedEntities.stream()
                .map(value -> value.value())
                .collect(Collectors.toList());
        entities.add(rmsDepartment.value());
        return new EntitiesExport<>(entities, null, null);
    }


    @org.jetbrains.annotations.NotNull
    public SlaveRegistrationStatus getRegistrationStatus() {
        return registrationStatus;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @org.jetbrains.annotations.NotNull
    public List<ByValue<ReplicationConfig>> getReplicationConfigs() {
        // Returns a read-only view; getCorporatedEntities, by contrast, returns the live list.
        return Collections.unmodifiableList(replicationConfigs);
    }

    @Nullable
    public ByValue<DepartmentEntity> getRmsDepartment() {
        return rmsDepartment;
    }

    @org.jetbrains.annotations.NotNull
    public List<ByValue<CorporatedEntity>> getCorporatedEntities() {
        return corporatedEntities;
    }

    @Nullable
    public ByValue<ServerNode> getChainNode() {
        return chainNode;
    }

    @Nullable
    public ReplicationResult getReplicationResult() {
        return replicationResult;
    }

    public void setReplicationResult(@Nullable ReplicationResult replicationResult) {
        this.replicationResult = replicationResult;
    }

    @Nullable
    public String getSecret() {
        return secret;
    }

    public void setSecret(@Nullable String secret) {
        this.secret = secret;
    }
}
