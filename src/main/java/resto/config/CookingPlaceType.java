/*
 * Persisted, cached reference entity for a kind of cooking place, holding normal and peak default
 * cooking times in milliseconds, an optional committent user and franchise replication ids. Each
 * change to an updatable field sits between updating() and update(), and the public constructors
 * call save() once the time is set. detachAndMarkDeleted takes every Group and RestaurantSection
 * from the entity manager, removes this type from their cooking-place maps, updates only the ones
 * that changed, and then marks the type deleted.
 */
package resto.config;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.User;
import resto.localization.LocalizedMessages;

/**
 * Тип места готовки
 */

@ObsoleteFields({"costOfGoodsSoldAccount", "revenuesAccount"})
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class CookingPlaceType extends LocalizableNamePersistedEntity implements FranchiseReplicatableEntity {

    /**
     * Время приготовления по умолчанию (norm) (в миллисекундах)
     */
    @Updatable
    private int defaultCookingTimeMillis;

    /**
     * Время приготовления по умолчанию для периода пиковой нагрузки (в миллисекундах)
     */
    @Updatable
    @DefaultNumber(0)
    @XmlElement
    private int defaultCookingTimePeakMillis = 0;

    // Deprecated replication id, written to XML as originalId; null until set through its
    // accessor.
    @Deprecated
    @Nullable
    @DefaultNull
    @XmlElement(name = "originalId")
    private Guid franchiseOriginalId;

    // Replication id written to XML as uniqueId; nullable, with null as its default.
    @Nullable
    @DefaultNull
    @XmlElement(name = "uniqueId")
    private Guid franchiseUniqueId;

    // Replication id written to XML as masterId; nullable, with null as its default.
    @Nullable
    @DefaultNull
    @XmlElement(name = "masterId")
    private Guid franchiseMasterId;

    // Optional committent user; it is updatable, so its setter wraps the change in updating() and
    // update().
    @Updatable
    @Nullable
    @DefaultNull
    private User committent;

    // Protected no-argument constructor; both times stay at zero, every reference stays null and
    // nothing is saved.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CookingPlaceType() {
    }

    /**
     * Создает новый тип готовки.
     */
    public CookingPlaceType(Guid id, String name, int defaultCookingTimeMillis) {
        // The name goes to the base entity; the peak time keeps its default of 0 and committent
        // stays null.
        super(id, name);
        this.defaultCookingTimeMillis = defaultCookingTimeMillis;

        // save() runs only after the base fields and the cooking time are set.
        this.save();
    }

    // Same as the name constructor, except the base entity gets a localized message resource
    // instead of a literal name.
    public CookingPlaceType(Guid id, LocalizedMessages resourceId, int defaultCookingTimeMillis) {
        super(id, resourceId);
        this.defaultCookingTimeMillis = defaultCookingTimeMillis;

        this.save();
    }

    public int getDefaultCookingTimeMillis() {
        return defaultCookingTimeMillis;
    }

    /**
     * Описание: {@link #getDefaultCookingTimeMillis() getDefaultCookingTimeMillis}
     */
    public void setDefaultCookingTimeMillis(int defaultCookingTimeMillis) {
        // The value is not range-checked, so zero or negative times are stored as given.
        this.updating();
        this.defaultCookingTimeMillis = defaultCookingTimeMillis;
        this.update();
    }

    public int getDefaultCookingTimePeakMillis() {
        return defaultCookingTimePeakMillis;
    }

    // Same updating()/update() pattern for the peak-load time, whose declared default is 0.
    public void setDefaultCookingTimePeakMillis(int newDefaultCookingTimePeak) {
        this.updating();
        this.defaultCookingTimePeakMillis = newDefaultCookingTimePeak;
        this.update();
    }

    /**
     * Возвращает комитента для данного типа места готовки
     */
    @Nullable
    public User getCommittent() {
        return committent;
    }

    /**
     * Описание: {@link #getCommittent() getCommittent}
     */
    public void setCommittent(@Nullable User committent) {
        this.updating();
        this.committent = committent;
        this.update();
    }

    /**
     * Удаляет ссылки на этот тип в сматченых сущностях и помечает его удаленным из справочника
     */
    public void detachAndMarkDeleted() {
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        // Удаление из групп
        for (Group g : entityManager.getAll(Group.class)) {
            // Map.remove returns the previous value, so a non-null result means this type was a
            // key and the group must be updated; untouched groups get no update() call. A key
            // mapped to a null value counts as not removed.
            if (g.getDefaultCookingPlaceMap().remove(this) != null) {
                g.update();
            }
        }
        // Удаление из цехов
        for (RestaurantSection rs : entityManager.getAll(RestaurantSection.class)) {
            // Same removal for each section's cooking-place map, again calling update() only on
            // sections that changed.
            if (rs.getCookingPlaceMap().remove(this) != null) {
                rs.update();
            }
        }
        // Убрать из справочника
        markDeleted();
    }

    // СЕКЦИЯ РЕПЛИКАЦИИ

    @Nullable
    @Override
    @Deprecated
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable Guid newOriginalId) {
        // The replication fields are not @Updatable, and these setters assign directly without
        // updating() or update().
        this.franchiseOriginalId = newOriginalId;
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid newUniqueId) {
        this.franchiseUniqueId = newUniqueId;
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

    // КОНЕЦ СЕКЦИИ РЕПЛИКАЦИИ
}
