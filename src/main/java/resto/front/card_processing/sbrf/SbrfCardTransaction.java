/*
 * Persistent card transaction record for the Sbrf payment path. It adds bank-side details to the
 * shared CardTransaction columns: date and time strings, terminal, authorisation code, rrn, card
 * name, card type and client card. With @Inheritance and @DiscriminatorValue("Sbrf"), JPA stores
 * it in the parent's hierarchy and tags its rows with that value. Field access lets persistence
 * fill the fields directly, so the class exposes getters only.
 */
package resto.front.card_processing.sbrf;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.front.card_processing.CardTransaction;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("Sbrf")
public class SbrfCardTransaction extends CardTransaction {
    /**
     * Date and time are kept as raw strings rather than parsed values, so their format is whatever
     * was stored.
     */
    @DefaultNull
    private String trxDate;
    @DefaultNull
    private String trxTime;
    @DefaultNull
    private String termNum; // номер терминала, выданный банком при установке/настройке оборудования
    @DefaultNull
    private String authCode; // код авторизации
    @DefaultNull
    private String rrn; //номер транзакции в системе банка
    @DefaultNull
    private String cardName;
    @DefaultNull
    private Integer cardType;
    @DefaultNull
    private String clientCard;

    @ConstructorWithoutArgs(publicInSharp = true)
    public SbrfCardTransaction() {
    }

    public String getTrxDate() {
        return trxDate;
    }

    public String getTrxTime() {
        return trxTime;
    }

    public String getTermNum() {
        return termNum;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getRrn() {
        return rrn;
    }

    public String getCardName() {
        return cardName;
    }

    public Integer getCardType() {
        return cardType;
    }

    public String getClientCard() {
        return clientCard;
    }
}
