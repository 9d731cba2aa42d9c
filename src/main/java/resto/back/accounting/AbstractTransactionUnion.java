/*
 * Abstract persistent base for rows that gather accounting transaction data into one record per
 * account side. Each row holds a required account, amount, sum and VAT sum, plus optional
 * counteragent, product, department, conception and cash flow category; counteragent and product
 * each also have an "Alternative" field. The static Property constants name the mapped fields so
 * queries can refer to them. The two Part constants differ only in the second one passing
 * "Alternative", the same suffix the alternative fields carry. Subclasses fill every field through
 * the full constructor and add no logic here.
 */
package resto.back.accounting;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.math.Decimal;

/**
 * Суперкласс для материализованных представлений
 * типа объединения всех проводок из таблицы транзакций {@link AccountingTransaction}.
 */
@MappedSuperclass
@DataClass(convert = false)
public abstract class AbstractTransactionUnion extends Entity {

    /**
     * Each string must equal the name of the field it refers to, e.g. "sumNds" for the sumNds
     * field, so renaming a field means changing its string as well.
     */
    public static final Property<Account> ACCOUNT = new Property<Account>("account");
    public static final Property<User> COUNTERAGENT = new Property<>("counteragent");
    public static final Property<Product> PRODUCT = new Property<>("product");
    /**
     * The three Decimal columns use ComparableProperty, not the plain Property used for the entity
     * references above.
     */
    public static final ComparableProperty<Decimal> AMOUNT = new ComparableProperty<Decimal>("amount");
    public static final ComparableProperty<Decimal> SUM = new ComparableProperty<Decimal>("sum");
    public static final ComparableProperty<Decimal> SUM_NDS = new ComparableProperty<Decimal>("sumNds");

    /**
     * Both parts are built with an empty first argument; only the second passes "Alternative".
     */
    public static final AccountingTransaction.Part UNION_PART = new AccountingTransaction.Part("");
    public static final AccountingTransaction.Part UNION_PART_ALTERNATIVE = new AccountingTransaction.Part("", "Alternative");

    // Основной счет
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Account account;

    // Основной контрагент (бывает и null)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    protected User counteragent;

    // Альтернативный контрагент (бывает и null)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    protected User counteragentAlternative;

    // Основной продукт (бывает и null)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected Product product;

    // Альтернативный продукт (бывает и null)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected Product productAlternative;

    // Подразделение (бывает и null)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected DepartmentEntity department;

    // Концепция (бывает и null)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected Conception conception;

    // Категория денежного потока (бывает и null)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected CashFlowCategory cashFlowCategory;

    // Количество
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Decimal amount;

    // Сумма
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Decimal sum;

    // Сумма НДС
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Decimal sumNds;

    /**
     * Explicitly nulls the four fields marked NotNull, so an instance made this way holds no valid
     * account, amount, sum or sumNds until they are assigned by whatever populates it.
     */
    @ConstructorWithoutArgs
    protected AbstractTransactionUnion() {
        account = null;
        amount = null;
        sum = null;
        sumNds = null;
    }

    /**
     * Passes the id to Entity, then stores every reference as given. Nothing here checks the
     * NotNull parameters at runtime, so a null account or amount is only caught later, by whatever
     * validates the entity.
     */
    protected AbstractTransactionUnion(Guid id,
                                   @org.jetbrains.annotations.NotNull Account account,
                                   @Nullable User counteragent,
                                   @Nullable User counteragentAlternative,
                                   @Nullable Product product,
                                   @Nullable Product productAlternative,
                                   @Nullable DepartmentEntity department,
                                   @Nullable Conception conception,
                                   @Nullable CashFlowCategory cashFlowCategory,
                                   @org.jetbrains.annotations.NotNull Decimal amount,
                                   @org.jetbrains.annotations.NotNull Decimal sum,
                                   @org.jetbrains.annotations.NotNull Decimal sumNds) {
        super(id);

        this.account = account;
        this.counteragent = counteragent;
        this.counteragentAlternative = counteragentAlternative;
        this.product = product;
        this.productAlternative = productAlternative;
        this.department = department;
        this.conception = conception;
        this.cashFlowCategory = cashFlowCategory;
        this.amount = amount;
        this.sum = sum;
        this.sumNds = sumNds;
    }
}
