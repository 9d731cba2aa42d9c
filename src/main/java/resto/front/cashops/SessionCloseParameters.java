/*
 * Holds the values captured when a cashier closes a session: the amount taken, the cash left, the
 * prior cash left, the authorization data and the logged-in user. All of them are fixed at
 * construction, and there are no setters. SessionCloseInfo reads them to compute its correction as
 * cashRest minus (bookCash minus cashTaking). It names the cashier from auth first and falls back
 * to the user.
 */
package resto.front.cashops;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.RestoException;
import resto.db.DataClass;
import resto.front.User;
import resto.front.card.AuthData;

@DataClass
public class SessionCloseParameters {

    private BigDecimal cashTaking;

    @NotNull
    private BigDecimal cashRest;

    private BigDecimal cashRestPrior;

    private AuthData auth;

    private User loggedUser;

    /**
     * Leaves every field null. Only the public constructor enforces the non-null rule.
     */
    protected SessionCloseParameters() {
    }

    public SessionCloseParameters(BigDecimal cashTaking, BigDecimal cashRest,
                                  BigDecimal cashRestPrior, AuthData auth, User loggedUser) {
        // Every argument is checked before any field is assigned, so a failure never leaves a
        // half-filled object. The first null found decides which message is thrown.
        if (auth == null)
            throw RestoException.format("Argument auth is null");
        if (cashTaking == null)
            throw RestoException.format("Argument cashTaking is null");
        if (cashRest == null)
            throw RestoException.format("Argument cashRest is null");
        if (cashRestPrior == null)
            throw RestoException.format("Argument cashRestPrior is null");
        if (loggedUser == null) {
            throw RestoException.format("Argument loggedUser is null");
        }
        this.cashTaking = cashTaking;
        this.cashRest = cashRest;
        this.auth = auth;
        this.cashRestPrior = cashRestPrior;
        this.loggedUser = loggedUser;
    }

    public BigDecimal getCashTaking() {
        return cashTaking;
    }

    public BigDecimal getCashRest() {
        return cashRest;
    }

    public AuthData getAuth() {
        return auth;
    }

    public BigDecimal getCashRestPrior() {
        return cashRestPrior;
    }

    public User getLoggedUser() {
        return loggedUser;
    }
}
