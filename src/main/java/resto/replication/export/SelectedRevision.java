/*
 * Holds, per entity class, the max and min revision and the latest deleted-entity revision chosen
 * for export. Each getter answers null when the class or its value is absent.
 */
package resto.replication.export;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.utils.Pair;

public class SelectedRevision {

    /**
     * First of each pair is the max revision, second the min; either may be null.
     */
    @NotNull
    private final Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions;
    
    @NotNull
    private final Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions;

    /**
     * Backs createEmpty, for which every getter returns null.
     */
    private SelectedRevision() {
        this.revisions = Maps.newLinkedHashMap();
        this.deletedEntitiesRevisions = Maps.newLinkedHashMap();
    }
    
    /**
     * Keeps the given maps by reference, so later changes to them show through the getters.
     */
    private SelectedRevision(@NotNull Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions, 
            @NotNull Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions) {
        this.revisions = revisions;
        this.deletedEntitiesRevisions = deletedEntitiesRevisions;
    }

    public static SelectedRevision createEmpty() {
        return new SelectedRevision();
    }
    
    public static SelectedRevision create(@NotNull Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions, 
            @NotNull Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions) {
        return new SelectedRevision( revisions, deletedEntitiesRevisions );
    }
    
    /**
     * Returns null both for an unknown class and when the stored maximum itself is null.
     */
    @Nullable
    public Integer getMaxRevision(Class<? extends CachedEntity> clazz) {
        return this.revisions.get( clazz ) == null ? null : this.revisions.get( clazz ).getFirst(); 
    }
    
    @Nullable
    public Integer getMinRevision(Class<? extends CachedEntity> clazz) {
        return this.revisions.get( clazz ) == null ? null : this.revisions.get( clazz ).getSecond();
    }    
    
    @Nullable
    public Integer getDeletedEntityRevision(Class<? extends CachedEntity> clazz) {
        return deletedEntitiesRevisions.get( clazz ); 
    }
}
