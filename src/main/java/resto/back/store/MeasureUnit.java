/*
 * Cached persisted measure unit with a localizable name from its superclass, a full name,
 * main-unit and system flags, an optional code and system name, and three franchise replication
 * IDs. The public constructors set fullName from the given name and then call save(). setSystem
 * and setSystemName wrap their assignment in updating() and update(), while setMainUnit, setCode
 * and the franchise ID setters assign directly. getSystemMeasureUnit turns the stored system name
 * into a SystemMeasureUnit constant, which MeasureUnitHelper uses together with the system flag.
 */
package resto.back.store;

import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.localization.LocalizedMessages;
import resto.utils.WithCode;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("sortWeight")
@XmlRootElement
public class MeasureUnit extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity, WithCode {
    /**
     * Set by both public constructors; getFullNameLocal reads it without a null check.
     */
    @NotNull
    @Updatable
    @XmlElement
    private LocalizableValue fullName;

    @NotNull
    @Updatable
    @OldName("isMainUnit")
    private boolean mainUnit;

    /**
     * Declared with an empty-string default yet nullable, and setCode accepts null.
     */
    @Updatable
    @DefaultString("")
    @XmlElement
    @Nullable
    private String code;

    /**
     * Only units with this flag set can be returned by
     * MeasureUnitHelper.getSystemMeasureUnitStrict.
     */
    @Updatable
    @OldName("isSystem")
    @XmlElement
    private boolean system = false;

    /**
     * When non-null, it must name a SystemMeasureUnit constant in some letter case, or
     * getSystemMeasureUnit throws IllegalArgumentException from Enum.valueOf.
     */
    @XmlElement
    @DefaultNull
    @Nullable
    private String systemName;

    /**
     * The XML element names differ from the field names: uniqueId, originalId and masterId map to
     * the three franchise fields.
     */
    @XmlElement(name = "uniqueId")
    @DefaultNull
    @Nullable
    private Guid franchiseUniqueId;

    @Deprecated
    @XmlElement(name = "originalId")
    @DefaultNull
    @Nullable
    private Guid franchiseOriginalId;

    @XmlElement(name = "masterId")
    @DefaultNull
    @Nullable
    private Guid franchiseMasterId;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected MeasureUnit() {
    }

    /**
     * The short name also becomes the full name, and save() runs only after fullName is assigned.
     */
    public MeasureUnit(Guid uniqueId, String name) {
        super(uniqueId, name);
        this.fullName = new LocalizableValue(name);
        save();
    }

    public MeasureUnit(Guid uniqueId, LocalizedMessages name, LocalizedMessages fullName) {
        super(uniqueId, name);
        this.fullName = new LocalizableValue(fullName);
        save();
    }

    public String getFullNameLocal() {
        return fullName.getValue();
    }

    public boolean isMainUnit() {
        return mainUnit;
    }

    public void setMainUnit(boolean mainUnit) {
        this.mainUnit = mainUnit;
    }

    public boolean getSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        // The change is bracketed by updating() and update(); setSystemName follows the same
        // order.
        updating();

        this.system = system;

        update();
    }

    @Nullable
    public SystemMeasureUnit getSystemMeasureUnit() {
        // Upper-casing with Locale.ROOT makes the lookup independent of the default locale, so a
        // stored name in any letter case maps to the constant with its upper-case form.
        return systemName == null ? null : SystemMeasureUnit.valueOf(systemName.toUpperCase(Locale.ROOT));
    }

    @Nullable
    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(@Nullable String systemName) {
        updating();

        this.systemName = systemName;

        update();
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return this.franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Nullable
    @Deprecated
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
