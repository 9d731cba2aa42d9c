/*
 * Persisted entity pairing a StoreSpecification with the date up to which the rule applies. The
 * specification is stored as XML through a custom Hibernate type, and dateTo starts at
 * DateUtils.MAX_DATE. Both setters call updating() before changing a field and update() after it.
 * Instances are loaded and cached through DateLoader, which receives the dateTo property and
 * accessor declared here.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.TimestampedEntityLoader;
import resto.utils.DateUtils;

/**
 * Спецификация хранилищ, на которые действует правило
 */
@Entity
@AccessType("field")
@RootCachedEntity(loader = StoreSpecificationEntity.DateLoader.class)
public class StoreSpecificationEntity extends CachedEntity {

    /**
     * Property name and accessor for dateTo handed to DateLoader; FUNCTION_STORE_SPECIFICATION
     * exposes getPredicate as a Guava function.
     */
    public static final ComparableProperty<Date> PROPERTY_DATE_TO = new ComparableProperty<>("dateTo");
    public static final Function<StoreSpecificationEntity, Date> FUNCTION_DATE_TO = StoreSpecificationEntity::getDateTo;
    public static final Function<StoreSpecificationEntity, SetPredicate<DepartmentEntity>> FUNCTION_STORE_SPECIFICATION = StoreSpecificationEntity::getPredicate;

    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "StoreSpecificationEntity"),
                    @Parameter(name = "fieldName", value = "storeSpecification")})
    @SuppressWarnings("UnusedDeclaration")
    private StoreSpecification storeSpecification;

    /**
     * Дата, до которой действует правило. Если не указана, то соответствует MAX_DATE
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTo = DateUtils.MAX_DATE;

    @SuppressWarnings("UnusedDeclaration")
    public StoreSpecificationEntity() {
        // Takes a fresh Guid and leaves the specification null, so getPredicate answers with
        // SetPredicate.getAny() until one is set.
        super(Guid.next());
    }

    public StoreSpecificationEntity(SetPredicate<DepartmentEntity> storePredicate) {
        super(Guid.next());
        storeSpecification = new StoreSpecification(storePredicate);
    }

    public int getItemsCount() {
        return 0;
    }

    public StoreSpecification getStoreSpecification() {
        return storeSpecification;
    }

    public void setStoreSpecification(StoreSpecification storeSpecification) {
        // updating() must come before the field changes and update() after, the same pair used in
        // setDateTo.
        updating();
        this.storeSpecification = storeSpecification;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@org.jetbrains.annotations.NotNull Date date) {
        this.updating();
        this.dateTo = DateUtils.copyDate(date);
        this.update();
    }

    public SetPredicate<DepartmentEntity> getPredicate() {
        // A missing specification counts as matching any department.
        return storeSpecification == null ? SetPredicate.getAny() : storeSpecification.getPredicate();
    }

    @Override
    protected String toStringOverride() {
        return super.toStringOverride() + getPredicate();
    }

    public static class DateLoader extends TimestampedEntityLoader<StoreSpecificationEntity> {
        public DateLoader() {
            // Configures the base loader for this class with the dateTo property and accessor,
            // plus the flags true and false.
            super(StoreSpecificationEntity.class, PROPERTY_DATE_TO, FUNCTION_DATE_TO, true, false);
        }
    }
}
