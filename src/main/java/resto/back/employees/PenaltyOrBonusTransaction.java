/*
 * Persisted counteragent transaction that books a penalty or bonus against an employee, stored
 * under the discriminator "PBT". Every constructor funnels into the seven-argument one. That
 * constructor takes the employee current liabilities and salary expense accounts from the current
 * cafe and the transaction type (PENALTY or BONUS) from the PenaltyOrBonusType. The document
 * variant then fills document info, and the LocalDateTime variant converts to a Date first.
 * getDetailsString builds a readable line from the type name and either the shift times or the
 * comment.
 */
package resto.back.employees;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

import resto.back.documents.AbstractDocument;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.hibernate.Property;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.card.AuthData;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("PBT")
@ObsoleteFields({"deferred", "canceledInfo"})
public class PenaltyOrBonusTransaction extends CounteragentTransaction {

    // Typed handle on the penaltyOrBonusType field by its name; the string must match the field
    // declared below.
    public static final Property<PenaltyOrBonusType> PENALTY_OR_BONUS_TYPE
            = new Property<PenaltyOrBonusType>("penaltyOrBonusType");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private PenaltyOrBonusType penaltyOrBonusType;

    // No-argument constructor for persistence; penaltyOrBonusType stays null, which is why the
    // methods below check it for null.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PenaltyOrBonusTransaction() {
    }

    /**
     * Transaction with internal cause document.
     */
    public PenaltyOrBonusTransaction(Date date, User employee, BigDecimal sum,
                                     PenaltyOrBonusType penaltyOrBonusType, User cashier,
                                     AuthData auth, Guid causeEventId, @NotNull AbstractDocument<?> doc) {
        // Delegating first sets the accounts and type before fillDocumentInfo(doc) runs.
        this(date, employee, sum, penaltyOrBonusType, cashier, auth, causeEventId);
        fillDocumentInfo(doc);
    }

    /**
     * Transaction without documents
     */
    public PenaltyOrBonusTransaction(Date date, User employee, BigDecimal sum,
                                     @NotNull PenaltyOrBonusType penaltyOrBonusType, User cashier,
                                     AuthData auth, @Nullable Guid causeEventId) {
        // The employee is the counteragent. Both accounts are read from CafeSetup at construction
        // time, so the cafe must already be set up. The type is dereferenced here, so a null type
        // fails before the field is set.
        super(date, employee, CafeSetup.getCafe().getAccounts().getEmployeeCurrentLiabilities(),
                CafeSetup.getCafe().getAccounts().getSalaryExpense(), null, sum,
                penaltyOrBonusType.getTransactionType(),
                null, cashier, auth, causeEventId);
        this.penaltyOrBonusType = penaltyOrBonusType;
    }

    public PenaltyOrBonusTransaction(LocalDateTime localDateTime, User employee, BigDecimal sum,
                                     @NotNull PenaltyOrBonusType penaltyOrBonusType, User cashier,
                                     AuthData auth, Guid causeEventId) {
        // Joda's toDateTime() interprets the local time in the JVM default time zone before
        // converting to a Date.
        this(localDateTime.toDateTime().toDate(), employee, sum, penaltyOrBonusType,
                cashier, auth, causeEventId);
    }

    public PenaltyOrBonusType getPenaltyOrBonusType() {
        return penaltyOrBonusType;
    }

    @Override
    public String getDetailsString() {
        StringBuilder description = new StringBuilder();

        // The type can be null on an instance made through the no-argument constructor, and then
        // the name is left out.
        if (penaltyOrBonusType != null) {
            description.append(penaltyOrBonusType.getName());
        }

        EmployeeAttendanceEntry attendanceEntry = getAttendanceEntry();
        EmployeeScheduleItem esi = getScheduleItem();

        // Only when both the attendance entry and the schedule item exist, the shift details are
        // appended from localized labels. For example, type "Late" with schedule type "Day" from
        // 09:00 to 18:00 yields the name, the shift label, "Day", the since label, "09:00", the
        // until label and "18:00", with times formatted by DateUtils.TIME_FORMAT.
        if (attendanceEntry != null && esi != null) {
            description.append(LocalizationUtil.getMessage(RestoServerResources.POBT_SHIFT))
                    .append(esi.getScheduleType().getName())
                    .append(LocalizationUtil.getMessage(RestoServerResources.POBT_SINCE))
                    .append(DateUtils.TIME_FORMAT.format(esi.getDateFrom()))
                    .append(LocalizationUtil.getMessage(RestoServerResources.POBT_UNTIL))
                    .append(DateUtils.TIME_FORMAT.format(esi.getDateTo()));
        } else {
            // Without both shift objects, the inherited comment is appended instead.
            appendComment(description, comment);
        }
        return description.toString();
    }

    @Override
    protected String toStringOverride() {
        // The type name is appended straight after the parent's text with no separator, and "null"
        // is used when the type is missing.
        return super.toStringOverride()
                + (penaltyOrBonusType != null ? penaltyOrBonusType.getName() : "null");
    }
}
