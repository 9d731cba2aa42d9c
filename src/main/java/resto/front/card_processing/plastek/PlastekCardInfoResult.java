/*
 * Holds a Plastek card info reply and prints it on a cheque. Balances come first, then a status
 * line found by matching the numeric status against PlastekCardStatus values. Bonus percent, last
 * use and expiry print only for a matched status other than not registered; the operation number
 * and host date print in every case.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import resto.db.DataClass;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
public class PlastekCardInfoResult extends PlastekOperationTaskResult {

    private String activationTime;
    private String expirationTime;
    private String lastUsedTime;
    private int status;
    private BigDecimal balance;
    private BigDecimal totalBalance;
    private BigDecimal totalPayment;
    private BigDecimal bonusPercent;

    protected PlastekCardInfoResult() {
    }

    public String getActivationTime() {
        return activationTime;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public String getLastUsedTime() {
        return lastUsedTime;
    }

    public int getStatus() {
        return status;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public BigDecimal getTotalBalance() {
        return totalBalance;
    }

    public BigDecimal getTotalPayment() {
        return totalPayment;
    }

    public BigDecimal getBonusPercent() {
        return bonusPercent;
    }

    @Override
    public void printBody(ChequePrintHelper helper) {
        helper.printAlignedSum("БАЛАНС", getBalance());
        helper.printAlignedSum("СУММАРНЫЙ БАЛАНС", getTotalBalance());
        helper.printAlignedSum("СУММА СПИСАНИЯ", getTotalPayment());
        // isKnownCard tells whether any status matched; isActiveCard whether a matched status was
        // a registered one.
        boolean isKnownCard = false, isActiveCard = false;
        for (PlastekCardStatus s : PlastekCardStatus.values()) {
            if (s.getValue() == getStatus()) {
                // A registered status prints with the activation date in front of its name.
                if (s != PlastekCardStatus.STATUS_NOT_REGISTERED) {
                    helper.println(PlastekDriver.convertHostDate(getActivationTime()) + " " + s.getFriendlyName());
                    isKnownCard = true;
                    isActiveCard = true;
                } else {
                    helper.println(s.getFriendlyName());
                    isKnownCard = true;
                }
            }
        }
        // An unmatched status number prints a fixed "unknown" line instead of a name.
        if (!isKnownCard) {
            helper.println("Статус неизвестен");
        }

        helper.println("НОМЕР ОПЕРАЦИИ: " + getTransactionId());
        // The bonus percent uses the "0.#" pattern: 3.5 prints as "3.5", 10 as "10".
        if (isActiveCard) {
            helper.println("ПРОЦЕНТ БОНУСА: " +
                    new DecimalFormat("0.#").format(getBonusPercent().doubleValue()));
            helper.println("ПОСЛЕДНЯЯ ОПЕРАЦИЯ: " + PlastekDriver.convertHostDate(getLastUsedTime()));
            helper.println("СРОК ДЕЙСТВИЯ: " + PlastekDriver.convertHostDate(getExpirationTime()));
        }
        helper.println("ДАТА ХОСТА: " + PlastekDriver.convertHostDate(getOperationTime()));
    }
}
