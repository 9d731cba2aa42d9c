/*
 * Holds the working state of a verification run: card transactions keyed by integer, the ones last
 * verified, a running PlastekVerifySum and the dates of the period. The maps and the sum start
 * empty rather than null, so callers can add to them at once. The getters return the live maps, so
 * changes made through them alter this object. The map setters keep the reference they are given,
 * while each date setter passes its value through DateUtils.copyDate.
 */
package resto.front.card_processing.plastek;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

import resto.utils.DateUtils;

public class PlastekVerifyData {
    Map<Integer, PlastekCardTransaction> lastVerified = Maps.newHashMap();
    Map<Integer, PlastekCardTransaction> transactions = Maps.newHashMap();
    /**
     * getEmpty sets all four buckets to zero, so a fresh object reports zero totals until
     * something is added.
     */
    PlastekVerifySum transactionsSum = PlastekVerifySum.getEmpty();
    
    Date lastVerfiedDate;
    Date startDate;
    Date endDate;
    
    public Date getLastVerfiedDate() {
        return lastVerfiedDate;
    }
    public Date getStartDate() {
        return startDate;
    }
    public Date getEndDate() {
        return endDate;
    }
    public Map<Integer, PlastekCardTransaction> getLastVerified() {
        return lastVerified;
    }
    public Map<Integer, PlastekCardTransaction> getTransactions() {
        return transactions;
    }
    public PlastekVerifySum getTransactionsSum() {
        return transactionsSum;
    }
    public void setLastVerified(Map<Integer, PlastekCardTransaction> lastVerified) {
        this.lastVerified = lastVerified;
    }
    public void setTransactions(Map<Integer, PlastekCardTransaction> transactions) {
        this.transactions = transactions;
    }
    public void setTransactionsSum(PlastekVerifySum transactionsSum) {
        this.transactionsSum = transactionsSum;
    }
    /**
     * Unlike the map setters above, the value is stored through DateUtils.copyDate and not
     * assigned directly.
     */
    public void setLastVerfiedDate(Date lastVerfiedDate) {
        this.lastVerfiedDate = DateUtils.copyDate(lastVerfiedDate);
    }
    public void setStartDate(Date startDate) {
        this.startDate = DateUtils.copyDate(startDate);
    }
    public void setEndDate(Date endDate) {
        this.endDate = DateUtils.copyDate(endDate);
    }
}
