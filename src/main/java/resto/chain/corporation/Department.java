/*
 * Models a department as a persisted entity holding an exchange folder path, its restaurant
 * section, an unload flag, per-role time corrections, a cash system and load and unload times.
 * Several setters wrap the assignment in updating() and update() calls, while the cash system and
 * time setters only assign. Lifecycle hooks tie the section to the department: saving creates a
 * section with the department's name and announces the new department, and deleting marks the
 * section deleted and announces the removal.
 */
package resto.chain.corporation;

import java.util.Date;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.config.RestaurantSection;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.event.BackEvents;
import resto.front.Role;
import resto.localization.LocalizedMessages;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

/**
 * Точка обмена. Или подразделение. Наверно, и так и так неплохо оно звучит.
 */
@DataClass
@XmlRootElement
public class Department extends DepartmentEntity {

    /**
     * Путь к папке обмена
     */
    @Updatable
    private String exchangeDirPath;

    /**
     * Секция, соответствующая данному подразделению
     */
    @CleanOnRmsReg
    @DefaultNull
    private RestaurantSection section;

    /**
     * Starts as false both in the field initializer and in its DefaultBool annotation.
     */
    @DefaultBool(false)
    private Boolean unloadNow = false;

    /**
     * Stored through a custom Hibernate type that serializes the map as XML, keyed by the
     * className and fieldName parameters; the map may be null.
     */
    @Updatable
    @DefaultNull
    @Nullable
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "Department"),
            @Parameter(name = "fieldName", value = "timeCorrectionMap")
    })
    private Map<Role, DateInterval> timeCorrectionMap;

    /**
     * New instances start with CashSystem.IIKORMS.
     */
    @Updatable
    private CashSystem cashSystem = CashSystem.IIKORMS;

    @Updatable
    private Date unloadTime;

    @Updatable
    private Date loadTime;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected Department() {
    }

    /**
     * Passes save as true, so the department is saved right after it is built.
     */
    public Department(Guid id, String name, CorporatedEntity parent) {
        this(id, name, parent, true);
    }
    public Department(Guid id, LocalizedMessages resourceId, CorporatedEntity parent) {
        this(id, resourceId, parent, true);
    }
    
    /**
     * The exchange path starts as an empty string, not null. Passing save as false lets the caller
     * change fields before saving.
     */
    public Department(Guid id, String name, CorporatedEntity parent,
            boolean save) {
        super(id, name, parent);
        this.exchangeDirPath = "";
        if (save) {
            save();
        }
    }
    public Department(Guid id, LocalizedMessages resourceId, CorporatedEntity parent,boolean save) {
        super(id, resourceId, parent);
        this.exchangeDirPath = "";
        if (save) {
            save();
        }
    }

    /**
     * updating() comes before the assignment and update() after it, so both calls bracket the
     * change.
     */
    public void setExchangeDirPath(String exchangeDirPath) {
        updating();
        this.exchangeDirPath = exchangeDirPath;
        update();
    }

    public String getExchangeDirPath() {
        return exchangeDirPath;
    }

    public RestaurantSection getSection() {
        return section;
    }

    public void setSection(RestaurantSection section) {
        updating();
        this.section = section;
        update();
    }

    public CashSystem getCashSystem() {
        return cashSystem;
    }

    /**
     * Assigns directly, without the updating() and update() calls that the other setters use.
     */
    public void setCashSystem(CashSystem cashSystem) {
        this.cashSystem = cashSystem;
    }

    public Date getUnloadTime() {
        return unloadTime;
    }

    public void setUnloadTime(Date unloadTime) {
        this.unloadTime = DateUtils.copyDate(unloadTime);
    }

    public Date getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(Date loadTime) {
        this.loadTime = DateUtils.copyDate(loadTime);
    }

    public Boolean getUnloadNow() {
        return unloadNow;
    }

    public void setUnloadNow(Boolean unloadNow) {
        updating();
        this.unloadNow = unloadNow;
        update();
    }

    @Nullable
    public Map<Role, DateInterval> getTimeCorrectionMap() {
        return timeCorrectionMap;
    }

    public void setTimeCorrectionMap(@Nullable Map<Role, DateInterval> timeCorrectionMap) {
        updating();
        this.timeCorrectionMap = timeCorrectionMap;
        update();
    }

    @Override
    public void onAfterSaved() {
        // Goes through setSection, so the new section, with a fresh Guid and the department's
        // name, is recorded with the update bracket before the creation event fires.
        setSection(new RestaurantSection(Guid.next(), getName(), null));
        BackEvents.fireDepartmentCreated(this);
    }

    @Override
    public void onAfterUpdated() {
    }

    @Override
    public void onAfterDeleted() {
        // The parent's deletion handling runs first; then the section, if one exists, is marked
        // deleted before the deletion event fires with true.
        super.onAfterDeleted();
        if (section != null) {
            section.markDeleted();
        }
        BackEvents.fireDepartmentDeleted(this, true);
    }

}
