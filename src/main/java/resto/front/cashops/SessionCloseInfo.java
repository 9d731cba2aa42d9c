package resto.front.cashops;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.back.employees.CounteragentTransaction;
import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class SessionCloseInfo {
    private SessionCloseParameters closeParameters;

    private BigDecimal bookCash = null;

    @NotNull
    private final List<CounteragentTransaction> penaltyOrBonuses = new ArrayList<CounteragentTransaction>();

    private Date date;

    protected SessionCloseInfo() {
    }

    public SessionCloseInfo(Date date, SessionCloseParameters closeParameters,
            BigDecimal bookCash) {
        // The date is copied so that later changes to the caller's Date do not affect this record.
        this.date = DateUtils.copyDate(date);
        this.closeParameters = closeParameters;
        this.bookCash = bookCash;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getBookCash() {
        return this.bookCash;
    }

    /**
     * Возвращает параметры закрытия сессии, которые указал кассир при
     * закрытии, подтверждения остатка, сумму, которую собираются забрать
     * и т.д.
     *
     * @return параметры закрытия сессии, которые указал кассир
     */
    public SessionCloseParameters getCloseParameters() {
        return closeParameters;
    }

    /**
     * This throws NullPointerException when closeParameters is null, which is possible after the
     * protected constructor.
     */
    public BigDecimal getCashTaking() {
        return closeParameters.getCashTaking();
    }

    /**
     * This returns closeParameters.getCashRest(), the rest entered by the cashier.
     */
    public BigDecimal getCashRest() {
        return closeParameters.getCashRest();
    }

    /**
     * Все премии и штрафы, совершенные за текущую сессию.
     *
     * @return Все премии и штрафы, совершенные за текущую сессию
     */
    public List<CounteragentTransaction> getPenaltyOrBonuses() {
        // This returns the live list, so callers can change it directly.
        return penaltyOrBonuses;
    }

    public void addPenaltyOrBonuses(List<? extends CounteragentTransaction> newPenaltyOrBonuses) {
        this.penaltyOrBonuses.addAll(newPenaltyOrBonuses);
    }

    /**
     * Возвращает бухгалтерскую корректировку с учетом забранной суммы.
     *
     * @return Величина корректировки
     */
    public BigDecimal getCorrectionAmount() {
        // The entered rest is compared with bookCash less the taking: rest 400, bookCash 500 and
        // taking 200 give 400 - (500 - 200) = 100.
        return getCashRest().subtract(
                bookCash.subtract(getCashTaking()));
    }

    public BigDecimal getPriorCashRest() {
        return closeParameters.getCashRestPrior();
    }

    /**
     * The auth text is preferred over the logged user's name, and "?" is returned when neither is
     * available.
     */
    public String getCashierName() {
        if (closeParameters != null) {
            if (closeParameters.getAuth() != null)
                return closeParameters.getAuth().getInfoText();
            else if (closeParameters.getLoggedUser() != null)
                return closeParameters.getLoggedUser().getName();
        }
        return "?";
    }
}
