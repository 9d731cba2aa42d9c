/*
 * Abstract discount card built from data read by a device: it holds the magnetic track data, the
 * reading device, the discount type, and the card's status, dates, account balances and texts. It
 * implements BaseDiscountCard by returning the stored discount type and building the owner name
 * from the card holder info. All fields other than device, type and trackData are set through
 * setters after construction.
 */
package resto.front.order.discount;

import java.math.BigDecimal;
import java.util.Date;

import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.front.card_processing.MagnetTrackData;
import resto.utils.DateUtils;

/**
 * Скидочная карта, взятая с устройства.
 */
public abstract class CardInfo implements BaseDiscountCard {
    /**
     * Устройство, создавшее карту.
     */
    private DiscountDevice device;

    /**
     * Тип скидки, доступный по карте.
     */
    private DiscountType type;

    /**
     * Данные карты, полученные по магнитной дорожке.
     */
    private MagnetTrackData trackData;

    /**
     * Номер карты.
     */
    @DefaultNull
    private String number;

    /**
     * Дата выпуска карты.
     */
    private Date issueDate;

    /**
     * Карта заблокирована.
     */
    @DefaultBool(false)
    private boolean blocked = false;

    /**
     * Причина блокировки карты.
     */
    private String blockReason;

    /**
     * Срок действия карты истек.
     */
    @DefaultBool(false)
    private boolean expired = false;

    /**
     * Дата истечения срока действия карты.
     */
    private Date expirationDate;

    /**
     * Признак активированной карты.
     */
    @DefaultBool(true)
    private boolean activated = true;

    /**
     * Дата активации карты.
     */
    private Date activationDate;

    /**
     * Номинал бонусного счета.
     */
    @DefaultNumber(0)
    private BigDecimal bonusAccount;

    /**
     * Размер овердрафта.
     */
    @DefaultNumber(0)
    private BigDecimal overdraft;

    /**
     * Номинал дисконтного счета.
     */
    @DefaultNumber(0)
    private BigDecimal discountAccount;

    /**
     * Сообщение на карте.
     */
    private String textMessage;

    /**
     * Предпочтения владельца карты.
     */
    private String textPreferences;

    /**
     * Предложение владельцу карты.
     */
    private String textOffer;

    /**
     * Информация о владельце карты.
     */
    @DefaultNull
    private CardHolderInfo cardHolderInfo;

    /**
     * No-arg constructor: blocked and expired start false and activated starts true, while the
     * other fields, including the three BigDecimal accounts, have no initializer and stay null
     * until set.
     */
    protected CardInfo() {
    }

    protected CardInfo(MagnetTrackData trackData) {
        this.trackData = trackData;
    }

    /**
     * Sets the three values that have no setters; everything else is filled in afterwards.
     */
    protected CardInfo(DiscountDevice device, DiscountType type, MagnetTrackData trackData) {
        this.device = device;
        this.type = type;
        this.trackData = trackData;
    }

    public DiscountDevice getDevice() {
        return device;
    }

    @Override
    public DiscountType getDiscountType() {
        return type;
    }

    @Override
    public String getOwnerName() {
        // With no card holder info the result is an empty string rather than null; otherwise first
        // and last name are joined with one space.
        return (cardHolderInfo != null) ? cardHolderInfo.getFirstName() + " " + cardHolderInfo.getLastName() : "";
    }

    public MagnetTrackData getTrackData() {
        return trackData;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * blocked and blockReason are independent: setting the flag does not set or clear the reason.
     */
    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getBlockReason() {
        return blockReason;
    }

    public void setBlockReason(String blockReason) {
        this.blockReason = blockReason;
    }

    /**
     * expired is a stored flag set by callers; it is not computed from expirationDate.
     */
    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        // The date is stored through DateUtils.copyDate rather than assigned directly, while the
        // getter returns the stored object itself.
        this.expirationDate = DateUtils.copyDate(expirationDate);
    }

    /**
     * activated defaults to true, so a card counts as activated unless a caller clears it.
     */
    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        // Stored through DateUtils.copyDate, as with the other date setters.
        this.activationDate = DateUtils.copyDate(activationDate);
    }

    public BigDecimal getBonusAccount() {
        return bonusAccount;
    }

    /**
     * No check is made on the value; null or negative amounts are stored as given.
     */
    public void setBonusAccount(BigDecimal bonusAccount) {
        this.bonusAccount = bonusAccount;
    }

    public BigDecimal getOverdraft() {
        return overdraft;
    }

    public void setOverdraft(BigDecimal overdraft) {
        this.overdraft = overdraft;
    }

    public BigDecimal getDiscountAccount() {
        return discountAccount;
    }

    public void setDiscountAccount(BigDecimal discountAccount) {
        this.discountAccount = discountAccount;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public String getTextPreferences() {
        return textPreferences;
    }

    public void setTextPreferences(String textPreferences) {
        this.textPreferences = textPreferences;
    }

    public String getTextOffer() {
        return textOffer;
    }

    public void setTextOffer(String textOffer) {
        this.textOffer = textOffer;
    }

    /**
     * This is the object that getOwnerName reads the first and last name from.
     */
    public CardHolderInfo getCardHolderInfo() {
        return cardHolderInfo;
    }

    public void setCardHolderInfo(CardHolderInfo cardHolderInfo) {
        this.cardHolderInfo = cardHolderInfo;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        // Stored through DateUtils.copyDate, like the expiration and activation dates.
        this.issueDate = DateUtils.copyDate(issueDate);
    }
}
