/*
 * Persisted entity holding a saved set of events journal settings: chosen event ids, a user
 * severity, a map of named filters, a period filter with an integer offset, departments, and who
 * modified it and when. createAndSaveDefault builds and saves the initial system preset. The
 * system flag is changed through setSystem, which brackets the assignment with the entity's
 * updating and update calls.
 */
package resto.event;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;

import org.hibernate.validator.NotNull;

import resto.caller.OperationInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConverterProperties;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class EventsJournalPreset extends LocalizableNamePersistedEntity {

    @NotNull
    @Updatable
    private boolean system = false;
    
    /**
     * The embedded operation info's date and user are stored in the columns modified and
     * userModified.
     */
    @Embedded
    @AttributeOverrides( {
        @AttributeOverride(name="date", column = @Column(name="modified")),
        @AttributeOverride(name="user", column = @Column(name="userModified")) } )
    @DefaultNull
    private OperationInfo modifiedInfo;

    @DefaultNull
    @Updatable
    private List<String> events;

    @DefaultNull
    @Updatable
    private UserEventSeverity eventSeverity;
    
    @DefaultNull
    @Updatable
    private Map<String, String> filters;

    @DefaultNull
    @Updatable
    private EventsJournalPresetTimeFilter periodFilter;
    
    @DefaultNull
    @Updatable
    private Integer periodFilterOffset;
    
    public EventsJournalPreset() {}
    
    public EventsJournalPreset(Guid id, String name, boolean system) {
    	super(id, name);
    	this.system = system;
    }
    
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }
    
    public void setModifiedInfo(OperationInfo modifiedInfo) {
        this.modifiedInfo = modifiedInfo;
    }

    /**
     * Gives the preset a fresh id, the localized initial name and the system flag, sets HIGH
     * severity and the current-day period, then saves it before returning it. Its events, filters,
     * offset and departments stay null.
     */
    public static EventsJournalPreset createAndSaveDefault() {
    	EventsJournalPreset eventsJournalPreset = new EventsJournalPreset(Guid.next(),
    			LocalizationUtil.getMessage(RestoDbSetupResources.EventsJournalPreset_Initial), true);
    	eventsJournalPreset.eventSeverity = UserEventSeverity.HIGH;
    	eventsJournalPreset.periodFilter = EventsJournalPresetTimeFilter.CURRENT_DAY;
    	eventsJournalPreset.save();
    	
    	return eventsJournalPreset;
    }

    public boolean isSystem() {
        return system;
    }
    
    /**
     * The assignment is bracketed by updating() and update(), which setModifiedInfo does not do.
     */
    public void setSystem(boolean system) {
        updating();
    	this.system = system;
        update();
    }
    
    @ConverterProperties(createField=true, createGetter=false, createSetter=false)
    @DefaultNull
    @Updatable
    private Set<DepartmentEntity> departments;
}
