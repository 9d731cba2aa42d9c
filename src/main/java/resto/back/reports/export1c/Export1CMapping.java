/*
 * Persisted, root-cached settings for 1C export: which debit/credit mapping applies to each
 * operation type and which types are included. getInstance returns a stored instance, or creates,
 * saves and returns a default one; each mutator wraps its change between updating() and update().
 */
package resto.back.reports.export1c;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Export1CMapping extends PersistedEntity {
    @Updatable
    @NotNull
    private Map<Export1COperationType, Export1COperationMapping> mapping = new HashMap<>();

    @Updatable
    @NotNull
    private Set<Export1COperationType> includedOperations = new HashSet<>();

    public Export1CMapping() {
        super(Guid.next());
    }

    /**
     * When several instances are stored, the first one the collection iterates is returned; when
     * none is, a default is built with every type mapped and included, then saved, so later calls
     * find it.
     */
    public static Export1CMapping getInstance() {
        Collection<Export1CMapping> list = RestoServiceLocator.get(EntityManager.class).getAll(Export1CMapping.class);
        if (!list.isEmpty()) return list.iterator().next();

        Export1CMapping mapping = createDefault();
        mapping.save();
        return mapping;
    }

    public void set(Export1COperationType operationType, Export1COperationMapping operationMapping) {
        updating();
        this.mapping.put(operationType, operationMapping);
        update();
    }

    public void setDefault(Export1COperationType operationType) {
        updating();
        this.mapping.put(operationType, operationType.getDefaultMapping());
        update();
    }

    public void remove(Export1COperationType operationType) {
        updating();
        this.mapping.remove(operationType);
        update();
    }

    /**
     * Returns null for a type with no mapping, for example after remove(type).
     */
    public Export1COperationMapping getMapping(Export1COperationType operationType) {
        return mapping.get(operationType);
    }

    /**
     * Types absent from the set, including ones never set, count as excluded.
     */
    public boolean isIncluded(Export1COperationType type) {
        return includedOperations.contains(type);
    }

    public void setIncluded(Export1COperationType type, boolean included) {
        updating();
        if (included) includedOperations.add(type);
        else includedOperations.remove(type);
        update();
    }

    /**
     * Builds without saving; each type gets its enum's own default mapping object and is marked
     * included.
     */
    public static Export1CMapping createDefault() {
        Export1CMapping mapping = new Export1CMapping();

        for (Export1COperationType type : Export1COperationType.values()) {
            mapping.set(type, type.getDefaultMapping());
            mapping.setIncluded(type, true);
        }

        return mapping;
    }
}
