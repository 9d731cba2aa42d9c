/*
 * Holds one packaging record: its number, name, count, minimum and maximum weight, its own weight,
 * its weight with contents, the deleted and useInFront flags, and three franchise identifiers
 * exposed through the FranchiseReplicatableEntity overrides. The two constructors differ in what
 * they fill: the full one sets id, number, name, count and both weights, while the protected
 * no-argument one leaves every field without an initializer as null. Equality and hashing cover
 * the id and every field of the class. The text form adds the number, name and deleted flag to the
 * parent's text.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Entity;
import resto.db.Guid;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.DecimalUtils;

/**
 * Упаковка — объект, который может хранить в себе продукты.
 */
@DataClassEntityField
public class Container extends Entity implements FranchiseReplicatableEntity {
    /**
     * Starts as an empty string, so a container built with the no-argument constructor still has a
     * non-null number.
     */
    @DefaultString("")
    @NotNull String num = "";

    /**
     * Has no initializer, so it stays null after the no-argument constructor until setName or the
     * full constructor assigns it.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    String name;

    @NotNull
    @org.jetbrains.annotations.NotNull
    BigDecimal count;

    /**
     * Neither constructor sets the two weight bounds, so they stay zero until their setters are
     * called.
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    BigDecimal minContainerWeight = BigDecimal.ZERO;

    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    BigDecimal maxContainerWeight = BigDecimal.ZERO;

    /**
     * Вес упаковки.
     */
    @NotNull
    BigDecimal containerWeight;

    /**
     * Вес упаковки со всем содержимым.
     */
    @NotNull
    BigDecimal fullContainerWeight;

    /**
     * Read through isDeleted, which overrides an inherited method, and checked by equals, hashCode
     * and the text form.
     */
    @DefaultBool(false)
    private boolean deleted;

    /**
     * Starts true, so a container is marked for front use unless setUseInFront(false) is called.
     */
    @DefaultBool(true)
    private boolean useInFront = true;

    // //////////////////////// Franchise properties //////////////////////////

    /**
     * Уникальный идентификатор упаковки в рамках франшизы.
     */
    @DefaultNull
    @XmlElement(name = "uniqueId")
    private Guid franchiseUniqueId;

    /**
     * Оригинальный идентификатор упаковки в рамках франшизы.
     */
    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    private Guid franchiseOriginalId;

    /**
     * Идентификатор владельца упаковки в рамках франшизы.
     */
    @DefaultNull
    @XmlElement(name = "masterId")
    private Guid franchiseMasterId;

    /**
     * Leaves name, count, containerWeight and fullContainerWeight null, and the other fields at
     * their initializers.
     */
    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected Container() {
    }


    /**
     * The id goes to Entity; the two weights carry no nullness annotation and may be null. The
     * weight bounds, flags and franchise ids keep their defaults.
     */
    public Container(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String num,
                     @org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull BigDecimal count,
                     BigDecimal containerWeight, BigDecimal fullContainerWeight){
        super(id);
        this.num = num;
        this.name = name;
        this.count = count;
        this.containerWeight = containerWeight;
        this.fullContainerWeight = fullContainerWeight;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getCount() {
        return count;
    }

    public void setCount(@org.jetbrains.annotations.NotNull BigDecimal count) {
        this.count = count;
    }

    @org.jetbrains.annotations.NotNull
    public String getNum() {
        return num;
    }

    public void setNum(@org.jetbrains.annotations.NotNull String num) {
        this.num = num;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMinContainerWeight() {
        return minContainerWeight;
    }

    public void setMinContainerWeight(@org.jetbrains.annotations.NotNull BigDecimal minContainerWeight) {
        this.minContainerWeight = minContainerWeight;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMaxContainerWeight() {
        return maxContainerWeight;
    }

    public void setMaxContainerWeight(@org.jetbrains.annotations.NotNull BigDecimal maxContainerWeight) {
        this.maxContainerWeight = maxContainerWeight;
    }

    /**
     * Unlike the fields above, this getter is not annotated and returns null for an instance whose
     * weight was never set.
     */
    public BigDecimal getContainerWeight() {
        return containerWeight;
    }

    public void setContainerWeight(BigDecimal containerWeight) {
        this.containerWeight = containerWeight;
    }

    public BigDecimal getFullContainerWeight() {
        return fullContainerWeight;
    }

    public void setFullContainerWeight(BigDecimal fullContainerWeight) {
        this.fullContainerWeight = fullContainerWeight;
    }

    public boolean isUseInFront() {
        return useInFront;
    }

    public void setUseInFront(boolean useInFront) {
        this.useInFront = useInFront;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Nullable
    @Override
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    /**
     * Although deprecated, this id still takes part in equals and hashCode, so two containers that
     * differ only in it are not equal.
     */
    @Deprecated
    @Override
    @Nullable
    public Guid getFranchiseOriginalId() {
        return this.franchiseOriginalId;
    }
    
    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }
    
    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Compares exact runtime classes, so an instance of a subclass never equals a plain
        // Container, even with identical fields.
        if (o == null || getClass() != o.getClass())
            return false;

        Container container = (Container) o;

        // Decimal fields go through DecimalUtils.areEqual instead of Objects.equals, because
        // BigDecimal.equals treats values such as 1.0 and 1.00 as different.
        return Objects.equals(getId(), container.getId())
                && Objects.equals(deleted, container.deleted)
                && Objects.equals(useInFront, container.useInFront)
                && Objects.equals(num, container.num)
                && Objects.equals(name, container.name)
                && DecimalUtils.areEqual(count, container.count)
                && DecimalUtils.areEqual(minContainerWeight, container.minContainerWeight)
                && DecimalUtils.areEqual(maxContainerWeight, container.maxContainerWeight)
                && DecimalUtils.areEqual(containerWeight, container.containerWeight)
                && DecimalUtils.areEqual(fullContainerWeight, container.fullContainerWeight)
                && Objects.equals(franchiseUniqueId, container.franchiseUniqueId)
                && Objects.equals(franchiseOriginalId, container.franchiseOriginalId)
                && Objects.equals(franchiseMasterId, container.franchiseMasterId);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with the decimals passed through
        // DecimalUtils.hashCode to pair with areEqual. A field added to one method must be added
        // to the other.
        return Objects.hash(getId(), deleted, useInFront, num, name, DecimalUtils.hashCode(count),
                DecimalUtils.hashCode(minContainerWeight),  DecimalUtils.hashCode(maxContainerWeight),
                DecimalUtils.hashCode(containerWeight), DecimalUtils.hashCode(fullContainerWeight),
                franchiseUniqueId, franchiseOriginalId, franchiseMasterId);
    }

    @Override
    protected String toStringOverride() {
        // For a parent text "X" with number "12" and name "Box" this gives "X (12, Box,
        // deleted=false)".
        return String.format("%s (%s, %s, deleted=%s)", super.toStringOverride(),
                num, name, deleted);
    }
}
