/*
 * Cached persisted definition of one kind of penalty or bonus. It holds a localized name, notation
 * text and comment, a default sum, an optional role, creation and deletion dates, and a system
 * flag. The boolean penaltyOrBonus decides penalty (true) or bonus (false), and the
 * TransactionType and UserActionEventType used by transactions and events are derived from it.
 * Both public constructors run init and then save(), so a new type is persisted at once. The
 * setters other than setDateDeleted wrap their change between updating() and update(). The static
 * helpers scan every type the EntityManager returns to list the non-deleted, non-system ones of
 * one kind.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.event.UserActionEventType;
import resto.front.Role;
import resto.localization.LocalizedMessages;
import resto.utils.DateUtils;

/**
 * Тип бонусов и штрафов.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PenaltyOrBonusType extends LocalizableNamePersistedEntity {
    /**
     * PENALTY and BONUS are the two values of the penaltyOrBonus flag; getNonSystemPenalties and
     * getNonSystemBonuses pass them to getNonSystemTypes.
     */
    @Deprecated
    public static final boolean PENALTY = true;
    @Deprecated
    public static final boolean BONUS = false;

    /**
     * Defaults to BONUS (false) when no value is stored; isPenalty, getTransactionType and
     * getEventType all read this flag.
     */
    @Updatable
    @DefaultBool(BONUS)
    @Deprecated
    private boolean penaltyOrBonus;

    /**
     * Set in init from the terminal session's operation date.
     */
    @Updatable
    @DefaultNull
    private Date dateCreated;

    @Updatable
    @DefaultNull
    private Date dateDeleted;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue notation;// текст штрафа

    /**
     * Пояснение к типу бонусов или штрафов.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalizableValue comment;

    @Updatable
    private BigDecimal sum;

    @Updatable
    @DefaultNull
    private Role role;

    /**
     * Set only through the constructors and never changed afterwards; a true value keeps the type
     * out of the getNonSystem lists.
     */
    @DefaultBool(false)
    private boolean systemType;


    @ConstructorWithoutArgs(publicInSharp = true)
    protected PenaltyOrBonusType() {
        // On an instance built this way notation and comment are null, so getNotationLocal,
        // getCommentLocal and the local setters dereference null unless these fields are filled
        // some other way.
        notation = null;
        comment = null;
    }

    public PenaltyOrBonusType(Guid id, boolean penaltyOrBonus, String name, String notation,
                              BigDecimal sum, @Nullable Role role, boolean systemType) {
        super(id, name);

        // The name is plain text here, and the notation is wrapped as custom text with a null
        // resource id.
        init(penaltyOrBonus, new LocalizableValue((String) null, notation), sum, role, systemType);
        save();
    }

    public PenaltyOrBonusType(Guid id, LocalizedMessages resourceId, boolean penaltyOrBonus, LocalizedMessages
            notationResourceId,
                              BigDecimal sum, @Nullable Role role, boolean systemType) {
        super(id, resourceId);

        // Here both the name and the notation come from resource ids, so both are localized.
        init(penaltyOrBonus, new LocalizableValue(notationResourceId), sum, role, systemType);
        save();
    }

    private void init(boolean penaltyOrBonus, LocalizableValue notation, BigDecimal sum, Role role, boolean systemType) {
        this.penaltyOrBonus = penaltyOrBonus;
        this.notation = notation;
        this.sum = sum;
        this.role = role;
        this.systemType = systemType;
        // comment starts as custom empty text, so after init it is never null and setCommentLocal
        // can change it in place.
        this.dateCreated = TerminalSessionImpl.getOpDate();
        this.comment = new LocalizableValue((String) null, "");
    }

    public boolean isPenalty() {
        return penaltyOrBonus;
    }

    public TransactionType getTransactionType() {
        return penaltyOrBonus ? TransactionType.PENALTY : TransactionType.BONUS;
    }

    public UserActionEventType getEventType() {
        return penaltyOrBonus ? UserActionEventType.PENALTY : UserActionEventType.BONUS;
    }

    public boolean isSystemType() {
        return systemType;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateDeleted(Date dateDeleted) {
        this.dateDeleted = DateUtils.copyDate(dateDeleted);
    }

    public Date getDateDeleted() {
        return dateDeleted;
    }

    /**
     * Вернуть локализованное значение типа бонусов или штрафов.
     *
     * @return локализованное значение типа бонусов или штрафов.
     */
    public String getNotationLocal() {
        return notation.getValue();
    }

    public BigDecimal getSum() {
        return sum;
    }

    public Role getRole() {
        return role;
    }

    public String getCommentLocal() {
        return comment.getValue();
    }

    public void setComment(@org.jetbrains.annotations.NotNull LocalizableValue comment){
        updating();
        this.comment = comment;
        update();
    }

    public void setCommentLocal(@Nullable String comment) {
        updating();
        // Changes the existing LocalizableValue in place, whereas setComment replaces the whole
        // object.
        this.comment.setCustomValue(comment);
        update();
    }

    public void setNotationLocal(@Nullable String notation) {
        updating();
        this.notation.setCustomValue(notation);
        update();
    }

    @Override
    protected String toStringOverride() {
        // Uses PenaltyOrBonus.valueOf to show the flag. For example, a penalty with notation
        // "Late" and sum 100 prints as PenaltyOrBonusType{type=…, notion=Late, sum=100}, with the
        // class's simple name first.
        return String.format("%s{type=%s, notion=%s, sum=%s}", this.getClass().getSimpleName(),
                PenaltyOrBonus.valueOf(penaltyOrBonus), getNotationLocal(), sum);
    }

    /**
     * Вернет бонусы, которые не являются системными.
     */
    public static List<PenaltyOrBonusType> getNonSystemBonuses() {
        return getNonSystemTypes(BONUS);
    }

    /**
     * Вернет штрафы, которые не являются системными.
     */
    public static List<PenaltyOrBonusType> getNonSystemPenalties() {
        return getNonSystemTypes(PENALTY);
    }

    /**
     * Вернет типы указанного вида (штрафы или бонусы), которые не удалены
     * и которые не являются системными.
     *
     * @param penalty true - если надо вернуть штрафы, а не бонусы
     */
    public static List<PenaltyOrBonusType> getNonSystemTypes(boolean penalty) {
        List<PenaltyOrBonusType> r = new ArrayList<PenaltyOrBonusType>();
        // Checks every entity that getAll returns against three filters: matching kind, not
        // deleted and not a system type. Suppose A is a deleted penalty, B a system penalty and C
        // a plain penalty; then getNonSystemTypes(true) returns only [C]. The result keeps the
        // order in which getAll iterates.
        for (PenaltyOrBonusType t : RestoServiceLocator.get(EntityManager.class).getAll(PenaltyOrBonusType.class)) {
            if ((t.isPenalty() == penalty)
                    && !t.isDeleted()
                    && !t.isSystemType()) {

                r.add(t);
            }
        }
        return r;
    }

    public void setSum(BigDecimal sum) {
        // Like the other setters this goes between updating() and update(), so the change is
        // tracked the same way.
        updating();
        this.sum = sum;
        update();
    }
}
