/*
 * Records one cash recalculation: the public constructor stamps the current time and keeps the
 * author, the authorizations and three cash rests, which then stay fixed, while the penalty user
 * list is the only part that grows afterwards, through addPenaltyUsers.
 */
package resto.front;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.front.card.AuthData;

@DataClass
public class RecalculateInfo {

    private BigDecimal realCashRest;
    private BigDecimal priorCashRest;
    private BigDecimal finalCashRest;

    private Date date;
    private User author;
    
    @NotNull
    private List<AuthData> auths;
    
    @NotNull
    private List<User> penaltyUsers = new LinkedList<User>();

    /**
     * Leaves every field null except penaltyUsers, which its initializer creates empty.
     */
    protected RecalculateInfo() {
    }

    public RecalculateInfo(User author, List<AuthData> auths, BigDecimal realCashRest, BigDecimal priorCashRest, BigDecimal finalCashRest) {
        date = new Date();
        this.realCashRest = realCashRest;
        this.finalCashRest = finalCashRest;
        this.priorCashRest = priorCashRest;
        this.author = author;
        // The auths list is kept by reference, so getAuths returns the caller's own list and later
        // changes to it show up here.
        this.auths = auths;
    }

    public BigDecimal getRealCashRest() {
        return realCashRest;
    }

    public BigDecimal getPriorCashRest() {
        return priorCashRest;
    }

    public BigDecimal getFinalCashRest() {
        return finalCashRest;
    }

    public Date getDate() {
        return date;
    }

    public User getAuthor() {
        return author;
    }

    public List<AuthData> getAuths() {
        return auths;
    }

    /**
     * Appends in iteration order and keeps duplicates; a null collection makes addAll throw
     * NullPointerException.
     */
    public void addPenaltyUsers(Collection<User> users) {
        penaltyUsers.addAll(users);
    }

    public List<User> getPenaltyUsers() {
        return penaltyUsers;
    }
}
