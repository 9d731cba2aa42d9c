package resto.chain.production;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.utils.DateUtils;

/**
 * Документ "Сводный заказ"
 */
@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@AccessType("field")
public class ConsolidatedOrderDocument extends AbstractDocument {

    /**
     * Пустой конструктор для Hibernate'а
     */
    @ConstructorWithoutArgs
    protected ConsolidatedOrderDocument() {
        // Hibernate fills the items field after construction, so null here is only a placeholder
        // until loading; code that runs on an instance made by this constructor must not read
        // items first.
        this.items = null;
    }

    /**
     * Получить подразделение, для которого создан сводный заказ
     * @return подразделение, для которого создан сводный заказ
     */
    public DepartmentEntity getDepartment() {
        return departmentTo;
    }

    /**
     * Конструктор для новых документов
     * @param dateIncoming  дата привязки к бизнес-дню или за какой период строится сводный заказ
     * @param documentNumber номер документа
     * @param departmentTo     подразделение, для которого строится сводный заказ
     */
    public ConsolidatedOrderDocument(@org.jetbrains.annotations.NotNull Date dateIncoming,
                              @org.jetbrains.annotations.NotNull String documentNumber,
                              DepartmentEntity departmentTo){
        super(Guid.next(), documentNumber, dateIncoming);
        // New documents start with an empty mutable list so addItem can append straight away.
        this.items = new ArrayList<>();
        this.departmentTo = departmentTo;
    }

    // ---------- Позиции -----------

    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL,
              org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<ConsolidatedOrderItem> items;

    /**
     * Returns the live list, not a copy; changes made through it become part of the persisted
     * collection, and cascade with DELETE_ORPHAN deletes rows removed from it.
     */
    @Override
    protected List<ConsolidatedOrderItem> getModifiableItems() {
        return items;
    }

    /**
     * Добавить новую позицию. Для использования в конструкторе для
     * создания начального списка.
     * @param item позиция документа
     */
    public void addItem(@org.jetbrains.annotations.NotNull ConsolidatedOrderItem item){
        // An item is only valid in the document it names; adding a row that points at another
        // document would put it in this list while its document column keeps the other id.
        assert item.getDocument() == this;
        this.items.add(item);
    }

    /**
     * The generic overload casts, so passing any DocumentItem that is not a ConsolidatedOrderItem
     * fails with ClassCastException.
     */
    @Override
    public void addItem(@org.jetbrains.annotations.NotNull DocumentItem item) {
        addItem((ConsolidatedOrderItem) item);
    }

    // ---------- Тип -----------

    @Override
    public DocumentType getType() {
        return DocumentType.CONSOLIDATED_ORDER;
    }


    // ---------- Подразделение, для которого делаем сводный заказ -----------

    /**
     * Подразделение, для которого делаем сводный заказ
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity departmentTo;
    /** Свойство {@link #departmentTo} */
    public static final Property<DepartmentEntity> DEPARTMENT_TO = new Property<DepartmentEntity>(
            "departmentTo");
    /**
     * Установить подразделение, для которого делаем сводный заказ
     * @param departmentTo Подразделение, для которого делаем сводный заказ
     */
    public void setDepartmentTo(DepartmentEntity departmentTo) {
        // The department is assigned before update() is called, unlike setDateChangedAmounts,
        // which calls updating() first.
        this.departmentTo = departmentTo;
        update();
    }

    /**
     * Получить подразделение, для которого делаем сводный заказ
     * @return подразделение, для которого делаем сводный заказ
     */
    public DepartmentEntity getDepartmentTo() {
        return this.departmentTo;
    }

    // ---------- Дата изменения количеств -----------

    /**
     * Дата изменения количеств
     */
    @DefaultNull
    private Date dateChangedAmounts;

    /**
     * Установить дату изменения количеств
     * @param dateChangedAmounts Дата изменения количеств
     */
    public void setDateChangedAmounts(Date dateChangedAmounts) {
        updating();
        // The date is stored through DateUtils.copyDate between updating() and update(); the
        // getter returns the stored field itself.
        this.dateChangedAmounts = DateUtils.copyDate(dateChangedAmounts);
        update();
    }

    /**
     * Дата изменения количеств
     * @return Дата изменения количеств
     */
    public Date getDateChangedAmounts() {
        return dateChangedAmounts;
    }

    /**
     * Always null: this document does not report a set of departments here; use getDepartmentTo
     * for the one department it is built for.
     */
    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return null;
    }
}
