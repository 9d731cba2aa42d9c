/*
 * Describes a persisted non-cash payment type whose payment group must be card or non-cash,
 * optionally bound to a PaymentSystem whose name is also kept in cardTypeName. Two constructors
 * run init, which checks the group, stores the system and its name, and sets the combinable and
 * print-cheque flags, then call save; the third stores only the group and method. isFiscalType,
 * isPlatius and getPaymentSystemName all read the shared pair of paymentSystem and cardTypeName.
 * Every setter wraps its assignment between updating() and update(), and the remaining fields hold
 * settings with annotated defaults.
 */
package resto.front.payment;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Updatable;
import resto.front.card.DiscountCardType;
import resto.localization.LocalizedMessages;
import resto.utils.Exceptions;

@DataClass
public class NonCashPaymentType extends PaymentType {

    /**
     * Names of payment systems whose types count as non-fiscal when the group is not CARD;
     * isFiscalType tests cardTypeName against this set, and a null cardTypeName is never
     * contained, so it does not count as non-fiscal.
     */
    private static final Set<String> NON_FISCAL_PAYMENT_TYPE_NAMES = Sets.newHashSet(
            PaymentSystemNames.HOIST.getName(),
            PaymentSystemNames.LUCKY_TICKET.getName(),
            PaymentSystemNames.EDELWEISS.getName(),
            PaymentSystemNames.EPITOME.getName(),
            PaymentSystemNames.PETROL_PLUS.getName()
    );

    @Updatable
    private PaymentSystem paymentSystem;

    /**
     * Copy of the payment system name, refreshed only when a non-null system is assigned, so it
     * keeps the last name after the system is cleared and serves as the fallback in
     * getPaymentSystemName.
     */
    @Updatable
    @DefaultNull
    private String cardTypeName;

    @Updatable
    @DefaultNull
    BigDecimal nominal;

    @Updatable
    @DefaultNull
    Account revenueAccount;

    @Updatable
    @DefaultNumber(2)
    private int checksNumber = 2;

    @Updatable
    @DefaultBool(true)
    private boolean showSignatureConfirmation = true;

    @Updatable
    @DefaultBool(true)
    private boolean printErrorMessages = true;

    @Updatable
    @DefaultNumber(1)
    private int epitomeDefualtNumber = 1;

    @Updatable
    @DefaultNumber(21)
    private int epitomeOutletNumber = 21;

    /**
     * Маппинг для Epitome.
     * Ключ - id Категории, значение - внутренний код категории Epitome.
     */
    @Updatable
    @DefaultNull
    private Map<Guid, BigDecimal> epitomeCategoryMapping = new HashMap<>();

    @Updatable
    @DefaultBool(false)
    private boolean epitomePrepaidOnly = false;

    @Updatable
    @DefaultNumber(21)
    private int edelweissDepartmentCode = 21;

    @Updatable
    @DefaultBool(true)
    private boolean hoistCanEditRoomNumber = true;

    /**
     * Флаг - обрабатывать данный тип оплаты как скидку.
     */
    @Updatable
    @DefaultBool(false)
    private boolean proccessAsDiscount = false;

    /**
     * Флаг - всегда фискализировать данный тип оплаты как скидку.
     */
    @Updatable
    @DefaultBool(false)
    private boolean fiscalizeAsDiscount = false;

    @Updatable
    @DefaultBool(false)
    private boolean fiscalizeZeroBill = false;

    @Updatable
    @DefaultNull
    @Nullable
    private DiscountCardType replaceDiscount;

    @Updatable
    @DefaultBool(false)
    private boolean canDisplayChange = false;

    @Updatable
    @DefaultNull
    private String iikoNetPaymentCode = null;

    /**
     * Runs neither init nor save, so no payment system is set and every field keeps its
     * initializer value.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected NonCashPaymentType() {
        super();
    }

    public NonCashPaymentType(Guid id, LocalizedMessages resourceId, PaymentSystem paymentSystem,
                              PaymentGroup paymentGroup, @Nullable PaymentMethod paymentMethod) {
        // The group is checked in init only after the superclass constructor has run, so an
        // invalid group fails with the exception built by Exceptions.illegalArgument; save() comes
        // last so the entity is saved with the system and flags already set.
        super(id, resourceId, paymentGroup, paymentMethod);
        init(paymentSystem, paymentGroup);
        save();
    }

    /**
     * Follows the same super, init, save order as the constructor above, taking a plain name
     * instead of a localized message.
     */
    public NonCashPaymentType(Guid id,
                              String name,
                              PaymentSystem paymentSystem,
                              PaymentGroup paymentGroup,
                              PaymentMethod paymentMethod) {

        super(id, name, paymentGroup, paymentMethod);
        init(paymentSystem, paymentGroup);
        save();
    }

    /**
     * Accepts only CARD and NON_CASH and throws for CASH or WRITEOFF before touching any field.
     * Example: NON_CASH gives combinable true and print cheque false, while CARD gives both true.
     */
    private void init(PaymentSystem paymentSystem, PaymentGroup paymentGroup) {
        if (paymentGroup != PaymentGroup.CARD &&
                paymentGroup != PaymentGroup.NON_CASH) {
            throw Exceptions.illegalArgument("Invalid payment group: %s", paymentGroup);
        }

        this.paymentSystem = paymentSystem;
        updateCardTypeName();
        setCombinable(true);
        setPrintCheque(paymentGroup == PaymentGroup.CARD);
    }

    /**
     * Takes no payment system and skips init and save, so the group is not checked, cardTypeName
     * stays null, and the combinable and print-cheque flags are not set here.
     */
    public NonCashPaymentType(Guid id,
                              String name,
                              PaymentGroup paymentGroup,
                              PaymentMethod paymentMethod) {
        super(id, name, paymentGroup, paymentMethod);
        this.paymentSystem = null;
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        // Looks up the predefined non-cash method through the EntityManager on each call instead
        // of keeping a reference.
        return RestoServiceLocator.get(EntityManager.class)
                .get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_NONCASH.getId());
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        return super.getDepartments();
    }

    @SuppressWarnings("UnusedDeclaration")
    public PaymentSystem getPaymentSystem() {
        return paymentSystem;
    }

    /**
     * Refreshes cardTypeName inside the updating/update bracket; passing null leaves the previous
     * cardTypeName in place.
     */
    public void setPaymentSystem(PaymentSystem paymentSystem) {
        updating();
        this.paymentSystem = paymentSystem;
        updateCardTypeName();
        update();
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.CARD;
    }

    /**
     * Because && binds tighter than ||, a CARD type is always fiscal; any other type needs print
     * cheque on and a card type name outside the non-fiscal set. Example: NON_CASH with print
     * cheque on and a name from that set gives false, while the same with a null name gives true.
     */
    @Override
    public boolean isFiscalType() {
        return getPaymentGroup() == PaymentGroup.CARD ||
                isPrintCheque() && !NON_FISCAL_PAYMENT_TYPE_NAMES.contains(cardTypeName);
    }

    @Override
    public boolean isPlatius() {
        // True only when a system is set and PaymentSystem reports that its name equals the one
        // predefined name it checks.
        return paymentSystem != null && paymentSystem.isIikoNet();
    }

    /**
     * Always false, so these types never make PaymentGroup.isAvailableForPrepay return true.
     */
    @Override
    public boolean isAvailableAsPrepay() {
        return false;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    private void updateCardTypeName() {
        if (paymentSystem != null) {
            cardTypeName = paymentSystem.getName();
        }
    }

    public String getCardTypeName() {
        return cardTypeName;
    }

    /**
     * Prefers the current system name and falls back to cardTypeName, which stays null if no
     * system was ever assigned.
     */
    public String getPaymentSystemName() {
        if (paymentSystem != null) {
            return paymentSystem.getName();
        } else {
            return cardTypeName;
        }
    }

    public BigDecimal getNominal() {
        return nominal;
    }

    public void setNominal(BigDecimal nominal) {
        updating();
        this.nominal = nominal;
        update();
    }

    public Account getRevenueAccount() {
        return revenueAccount;
    }

    public void setRevenueAccount(Account revenueAccount) {
        updating();
        this.revenueAccount = revenueAccount;
        update();
    }

    public int getChecksNumber() {
        return checksNumber;
    }

    public void setChecksNumber(int checksNumber) {
        updating();
        this.checksNumber = checksNumber;
        update();
    }

    public boolean isShowSignatureConfirmation() {
        return showSignatureConfirmation;
    }

    public boolean isPrintErrorMessages() {
        return printErrorMessages;
    }

    public void setPrintErrorMessages(boolean printErrorMessages) {
        updating();
        this.printErrorMessages = printErrorMessages;
        update();
    }

    public boolean isEpitomePrepaidOnly() {
        return epitomePrepaidOnly;
    }

    public void setEpitomePrepaidOnly(boolean epitomePrepaidOnly) {
        updating();
        this.epitomePrepaidOnly = epitomePrepaidOnly;
        update();
    }

    /**
     * Returns the stored map itself, so edits made through it change the entity without the
     * updating()/update() bracket the setter uses.
     */
    public Map<Guid, BigDecimal> getEpitomeCategoryMapping() {
        return epitomeCategoryMapping;
    }

    /**
     * Stores the caller's map reference as given rather than copying its entries.
     */
    public void setEpitomCategoryMapping(Map<Guid, BigDecimal> epitomeCategoryMapping) {
        updating();
        this.epitomeCategoryMapping = epitomeCategoryMapping;
        update();
    }

    public int getEpitomeDefualtNumber() {
        return epitomeDefualtNumber;
    }

    public void setEpitomeDefualtNumber(int epitomeDefualtNumber) {
        updating();
        this.epitomeDefualtNumber = epitomeDefualtNumber;
        update();
    }

    public int getEpitomeOutletNumber() {
        return epitomeOutletNumber;
    }

    public void setEpitomeOutletNumber(int epitomeOutletNumber) {
        updating();
        this.epitomeOutletNumber = epitomeOutletNumber;
        update();
    }

    public int getEdelweissDepartmentCode() {
        return edelweissDepartmentCode;
    }

    public void setEdelweissDepartmentCode(int edelweissDepartmentCode) {
        updating();
        this.edelweissDepartmentCode = edelweissDepartmentCode;
        update();
    }

    public boolean getHoistCanEditRoomNumber() {
        return hoistCanEditRoomNumber;
    }

    public void setHoistCanEditRoomNumber(boolean hoistCanEditRoomNumber) {
        updating();
        this.hoistCanEditRoomNumber = hoistCanEditRoomNumber;
        update();
    }

    public boolean isProccessAsDiscount() {
        return proccessAsDiscount;
    }

    public void setProccessAsDiscount(boolean proccessAsDiscount) {
        updating();
        this.proccessAsDiscount = proccessAsDiscount;
        update();
    }

    public boolean isFiscalizeAsDiscount() {
        return fiscalizeAsDiscount;
    }

    public void setFiscalizeAsDiscount(boolean fiscalizeAsDiscount) {
        updating();
        this.fiscalizeAsDiscount = fiscalizeAsDiscount;
        update();
    }

    public boolean isFiscalizeZeroBill() {
        return fiscalizeZeroBill;
    }

    public void setFiscalizeZeroBill(boolean fiscalizeZeroBill) {
        updating();
        this.fiscalizeZeroBill = fiscalizeZeroBill;
        update();
    }

    @Nullable
    public DiscountCardType getReplaceDiscount() {
        return replaceDiscount;
    }

    public void setReplaceDiscount(@Nullable DiscountCardType replaceDiscount) {
        updating();
        this.replaceDiscount = replaceDiscount;
        update();
    }

    public boolean isCanDisplayChange() {
        return canDisplayChange;
    }

    public void setCanDisplayChange(boolean canDisplayChange) {
        updating();
        this.canDisplayChange = canDisplayChange;
        update();
    }

    public String getIikoNetPaymentCode() {
        return iikoNetPaymentCode;
    }

    public void setIikoNetPaymentCode(String iikoNetPaymentCode) {
        updating();
        this.iikoNetPaymentCode = iikoNetPaymentCode;
        update();
    }
}
