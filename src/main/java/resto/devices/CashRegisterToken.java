/*
 * Issues a numeric token tied to one cash register, valid from creation for one day or until
 * marked deleted. updateToken builds a fresh token and saves it. isValid checks the deleted status
 * and compares the session operation date against the expiration. markAsDeleted retires a token by
 * setting its status, moving the expiration to the current operation date and recording who
 * changed it. Creation and modification are stamped with the session's operation date and user.
 */
package resto.devices;

import java.security.SecureRandom;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.apache.commons.lang3.RandomStringUtils;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.joda.time.DateTime;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;

@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@AccessType("field")
@DataClass(convert = false)
public class CashRegisterToken extends CachedEntity {
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CashRegister cashRegister;
    @Type(type = "resto.devices.TerminalTokenStatusMapping")
    @Column(nullable = false, length = 32)
    @org.jetbrains.annotations.NotNull
    private TerminalTokenStatus status;
    @org.jetbrains.annotations.NotNull
    private String stringToken;
    @org.jetbrains.annotations.NotNull
    private Date expirationDate;
    /**
     * Assigned once, in the constructor, from the session operation date and user.
     */
    @DefaultNull
    @Embedded
    private final OperationInfo createdInfo;
    @DefaultNull
    @Embedded
    private OperationInfo modifiedInfo;

    /**
     * Sets every field to null, including the final createdInfo, which must be assigned in each
     * constructor.
     */
    protected CashRegisterToken() {
        this.cashRegister = null;
        this.status = null;
        this.stringToken = null;
        this.expirationDate = null;
        this.createdInfo = null;
    }

    private CashRegisterToken(@org.jetbrains.annotations.NotNull final CashRegister cashRegister) {
        super(Guid.next());
        this.cashRegister = cashRegister;
        this.status = TerminalTokenStatus.VALID;
        // ten random digits from a cryptographically strong source
        this.stringToken = RandomStringUtils.random(10, 0, 0, false, true, null, new SecureRandom());
        // The expiry is taken from the current system time, while isValid and markAsDeleted use
        // the session operation date.
        this.expirationDate = (new DateTime()).plusDays(1).toDate();
        this.createdInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
    }

    /**
     * Each call creates and saves a new token with a new id; it does not change any earlier token
     * for the register.
     */
    public static CashRegisterToken updateToken(@org.jetbrains.annotations.NotNull final CashRegister cashRegister) {
        CashRegisterToken token = new CashRegisterToken(cashRegister);
        token.save();
        return token;
    }

    public boolean isValid() {
        // The check is strict: at exactly the expiration instant the token is already invalid.
        return !this.isDeleted() && TerminalSessionImpl.getOpDate().before(this.expirationDate);
    }

    public boolean isDeleted() {
        return this.status == TerminalTokenStatus.DELETED;
    }

    public void markAsDeleted() {
        this.updating();
        this.status = TerminalTokenStatus.DELETED;
        // Moving the expiry to now makes isValid false on time as well as on status.
        this.expirationDate = TerminalSessionImpl.getOpDate();
        this.modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
        this.update();
    }

    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public CashRegister getCashRegister() {
        return this.cashRegister;
    }

    public void setCashRegister(@org.jetbrains.annotations.NotNull CashRegister cashRegister) {
        this.cashRegister = cashRegister;
    }

    @org.jetbrains.annotations.NotNull
    public String getStringToken() {
        return this.stringToken;
    }

    public void setStringToken(@org.jetbrains.annotations.NotNull String stringToken) {
        this.stringToken = stringToken;
    }

    @org.jetbrains.annotations.NotNull
    public Date getExpirationDate() {
        return this.expirationDate;
    }

    public void setExpirationDate(@org.jetbrains.annotations.NotNull Date expirationDate) {
        this.expirationDate = DateUtils.copyDate(expirationDate);
    }

    public OperationInfo getCreatedInfo() {
        return this.createdInfo;
    }
}
