package resto.back.store;

import java.math.BigDecimal;
import java.util.Map;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Базовый класс строки документа списания
 */
@MappedSuperclass
@AccessType("field")
public abstract class AbstractProductsWriteoffDocumentItem extends AbstractProductWithUnitDocumentItem implements ProductSizeDocumentItem, AssemblyWriteoffItem {
    /**
     * Размер тары
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSize;

    /**
     * Количество в штуках в по умолчанию размеру тары
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountFactor;
    /**
     * Исправленная версия калькуляционной карты (списанной по автоматическим сборкам).
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "AbstractProductsWriteoffDocumentItem"),
            @Parameter(name = "fieldName", value = "correctedAssemblyChartItems")})
    private Map<Product, BigDecimal> correctedAssemblyChartItems;

    @Override
    public Map<Product, BigDecimal> getCorrectedAssemblyChartItems() {
        // Returns the stored map itself, so changes made by the caller change this row; null means
        // no corrected chart.
        return correctedAssemblyChartItems;
    }

    @Override
    public void setCorrectedAssemblyChartItems(Map<Product, BigDecimal> correctedAssemblyChartItems) {
        this.correctedAssemblyChartItems = correctedAssemblyChartItems;
    }

    /**
     * @return родительский документ
     */
    public abstract AbstractProductsWriteoffDocument<?, ?> getDocument();

    /**
     * @return размер тары или null
     */
    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    /**
     * @param productSize выбранный размер тары
     */
    @Override
    public void setProductSize(@Nullable ProductSize productSize) {
        this.productSize = productSize;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal getAmountFactor() {
        // Null only for rows created by the no-argument constructor before loading.
        return amountFactor;
    }

    @Override
    public void setAmountFactor(@org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        this.amountFactor = amountFactor;
    }
    
    /**
     * Конструктор для настройки операций взаимодействия с БД.
     */
    protected AbstractProductsWriteoffDocumentItem() {
        // Left null only for the persistence layer; productSize and correctedAssemblyChartItems
        // also start as null.
        amountFactor = null;
    }

    /**
     * @param num позиция в документе
     * @param product продукт
     * @param productSize размер продукта
     * @param amountFactor множитель объема упаковки
     * @param amount сколько упаковок в документе
     * @param amountUnit единица измерения для количества
     * @param containerId ид тары
     */
    protected AbstractProductsWriteoffDocumentItem(int num, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize, @org.jetbrains.annotations.NotNull BigDecimal amountFactor, @org.jetbrains.annotations.NotNull BigDecimal amount, @Nullable MeasureUnit amountUnit, @Nullable Guid containerId) {
        // The amount is the number of packages; amountFactor gives how much one package holds, so
        // 3 packages with factor 0.5 mean 1.5 of the product.
        super(num, product, amount, amountUnit, containerId);
        this.productSize = productSize;
        this.amountFactor = amountFactor;
    }

}
