/*
 * Stores a production order blank as a persisted, cached entity that franchise replication can
 * copy: a start and end date, name, comment, department, supplier, creator and editor, two order
 * time limits, and a list of tabs written as XML into one text column. The constructor and the
 * date setters pass each date through DateUtils.copyDate. The name, department and supplier
 * setters place their assignment between the inherited updating() and update() calls. The
 * department id and name accessors require a department and throw otherwise.
 */
package resto.chain.production;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.User;
import resto.utils.DateUtils;

/**
 *   Бланк для формирования заказа на производство
 */
@EntityCachingPolicy(excludeFrom = {"FRONT_FF", "FRONT_TS"})
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class ProductionOrderBlank extends PersistedEntity
        implements FranchiseReplicatableEntity
{
    // Start of the period the blank covers; both annotations require it, though the no-argument
    // constructor leaves it null.
    @Updatable
    @NotNull
    @XmlElement
    private @org.jetbrains.annotations.NotNull Date dateStart;
    // Property handle bound to the dateStart field only by this text, so the string must match the
    // field name exactly.
    public  static final ComparableProperty<Date> DATE_START = new ComparableProperty<>("dateStart");

    // End of the period, required like dateStart; nothing in this class checks that it falls after
    // dateStart.
    @Updatable
    @NotNull
    @XmlElement
    private @org.jetbrains.annotations.NotNull Date dateEnd;

    /**
     * Дата и время последнего изменения бланка
     */
    @Updatable
    @DefaultNull
    private @Nullable Date dateChanged;

    /**
     * Комментарий к бланку
     */
    @Updatable
    @DefaultNull
    @Column(length = 2000)
    @XmlElement
    private @Nullable String comment;

    /**
     * Кем был создан бланк
     */
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @Nullable  User userCreatedBlank;

    /**
     * Кем был изменен бланк
     */
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private @Nullable User userChangedBlank;

    // Display name of the blank; may be null, and toStringOverride prints it under the key "name".
    @Updatable
    @DefaultNull
    @XmlElement
    private @Nullable String blankName;

    // Department owning the blank, written to XML only as the department's XML ID rather than as a
    // nested element; the getInternalBlankDepartment accessors throw while it is null.
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @XmlIDREF
    private @Nullable DepartmentEntity department;
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");

    /**
     *  Кому отправляется данный бланк/заказ
     */
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @XmlTransient
    private @Nullable User supplier;

    // Ordered tabs kept in one text column through XMLSerializableType, which receives the owning
    // class and field names as parameters; the empty initial list means a new blank returns an
    // empty list rather than null.
    @Updatable
    @NotNull
    @Column(columnDefinition = "text")
    @Type(type="resto.db.hibernate.type.XMLSerializableType", parameters={
            @Parameter(name="className", value="ProductionOrderBlank"),
            @Parameter(name="fieldName", value="blankTabs")
    })
    private @org.jetbrains.annotations.NotNull List<ProductionOrderBlankTab> blankTabs = new ArrayList<>();

    /**
     * Предельное время для приема заказа поставщиком
     */
    @Updatable
    @DefaultNull
    private @Nullable OrderTimeLimit orderLimitTime;

    /**
     * Время сдачи заказа поставщиком
     */
    @Updatable
    @DefaultNull
    private @Nullable OrderTimeLimit orderEndTime;

    // Franchise replication identifiers, exposed in XML as uniqueId, originalId and masterId;
    // their setters assign directly, without the updating() and update() pair.
    @DefaultNull
    @XmlElement( name = "uniqueId" )
    private @Nullable Guid franchiseUniqueId;

    @DefaultNull
    @XmlElement( name = "originalId" )
    @Deprecated
    private @Nullable Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement( name = "masterId" )
    private @Nullable Guid franchiseMasterId;

    // Sets both required dates to null, so they must be filled before the validator's not-null
    // checks can pass.
    @ConstructorWithoutArgs
    public ProductionOrderBlank() {
        dateStart = null;
        dateEnd = null;
    }

    // The id goes to PersistedEntity, and both dates pass through DateUtils.copyDate; every other
    // field keeps its default, so blankTabs is empty and department is null.
    public ProductionOrderBlank(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull Date dateStart, @org.jetbrains.annotations.NotNull Date dateEnd ) {
        super(id);
        this.dateStart = DateUtils.copyDate(dateStart);
        this.dateEnd   = DateUtils.copyDate(dateEnd);
    }

    public @org.jetbrains.annotations.NotNull Date getDateStart() {
        return  dateStart;
    }

    public @org.jetbrains.annotations.NotNull Date getDateEnd() {
        return dateEnd;
    }

    public @Nullable Date getDateChanged() {
        return dateChanged;
    }

    public void setDateChanged(@Nullable Date dateChanged)
    {
        this.dateChanged = DateUtils.copyDate(dateChanged);
    }

    public @Nullable String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    public void setDateStart(@org.jetbrains.annotations.NotNull Date dateStart )
    {
        this.dateStart = DateUtils.copyDate(dateStart);
    }

    public void setDateEnd(@org.jetbrains.annotations.NotNull Date dateEnd )
    {
        this.dateEnd = DateUtils.copyDate(dateEnd);
    }

    public @Nullable  String getBlankName() {
        return blankName;
    }

    // The assignment sits between updating() and update(), in the same order used by setDepartment
    // and setSupplier.
    public void setBlankName(@Nullable String name)
    {
        updating();
        this.blankName = name;
        update();
    }

    public void setDepartment(@Nullable DepartmentEntity department)
    {
        updating();
        this.department = department;
        update();
    }

    public @Nullable DepartmentEntity getDepartment() {
        return department;
    }

    public @Nullable User getSupplier()
    {
        return supplier;
    }

    public void setSupplier(@Nullable User supplier)
    {
        updating();
        this.supplier = supplier;
        update();
    }

    // Returns the list itself, so adding or removing tabs through it changes this blank directly;
    // no setter exists.
    public @org.jetbrains.annotations.NotNull List<ProductionOrderBlankTab> getBlankTabs() {
        return blankTabs;
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Override
    @Deprecated
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    // Converts the department's Guid to a UUID; with no department it throws a RuntimeException
    // carrying this blank's string form.
    public @org.jetbrains.annotations.NotNull UUID getInternalBlankDepartmentId() {
        if (department != null) {
            return department.getId().toUUID();
        }
        throw new RuntimeException(String.format("DepartmentEntity of ProductionOrderBlank %s must not be null", this));
    }

    // Same contract as getInternalBlankDepartmentId, returning the department name instead.
    public @org.jetbrains.annotations.NotNull String getInternalBlankDepartmentName() {
        if (department != null) {
            return department.getName();
        }
        throw new RuntimeException(String.format("DepartmentEntity of ProductionOrderBlank %s must not be null", this));
    }

    @Override
    public String toStringOverride() {
        // Appends to the inherited description and shows department and supplier by name only,
        // printing the literal "null" when either is absent; tabs, users and franchise ids are
        // left out.
        return String.format("%s {%s}", super.toStringOverride(), MoreObjects.toStringHelper(this)
                     .add("dateStart", dateStart)
                     .add("dateEnd"  , dateEnd)
                     .add("dateChanged", dateChanged)
                     .add("comment", comment)
                     .add("name", blankName)
                     .add("department", (this.department  == null ? "null" : this.department.getName()))
                     .add("supplier", (this.supplier == null ? "null" : this.supplier.getName()))
                     .add("orderLimitTime", orderLimitTime)
                     .add("orderEndTime", orderEndTime)
                     .toString());
    }
}
