/*
 * A persisted, root-cached category for cash flow movements. It holds an updatable code, an
 * activity type and an optional parent category, so categories can be linked into a tree. The
 * constant identifier for the invoice-payment category is derived by Guid.named from a fixed
 * string rather than generated.
 */
package resto.back.accounting;

import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Категория движения денежных средств (ДДС). Категории образуют дерево через родительскую категорию.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CashFlowCategory extends LocalizableNamePersistedEntity {
    /** Категория «Оплата накладных». */
    public static final Guid ID_CASH_FLOW_CATEGORY_INVOICES = Guid.named("cashFlowCategoryInvoices");

    /** Код категории */
    @Updatable
    @DefaultNull
    @Nullable
    private String code;

    /** Вид деятельности */
    @Updatable
    private CashFlowType type;

    /** Родительская категория (null — корневая) */
    @Updatable
    @DefaultNull
    @Nullable
    private CashFlowCategory parentCategory;

    /**
     * Protected no-argument constructor that leaves code, type and parent null; other code creates
     * categories through the full constructor.
     */
    protected CashFlowCategory() {
    }

    /**
     * Code and parent may be null, and a null parent makes this a root category. The type is
     * stored without a null check.
     */
    public CashFlowCategory(Guid id, String name, @Nullable String code, CashFlowType type,
                            @Nullable CashFlowCategory parentCategory) {
        // The name goes to the localizable-name base class, which holds it.
        super(id, name);
        this.code = code;
        this.type = type;
        this.parentCategory = parentCategory;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        this.code = code;
    }

    public CashFlowType getType() {
        return type;
    }

    public void setType(CashFlowType type) {
        this.type = type;
    }

    @Nullable
    public CashFlowCategory getParentCategory() {
        return parentCategory;
    }

    /**
     * Passing null detaches the category and makes it a root of the tree.
     */
    public void setParentCategory(@Nullable CashFlowCategory parentCategory) {
        this.parentCategory = parentCategory;
    }
}
