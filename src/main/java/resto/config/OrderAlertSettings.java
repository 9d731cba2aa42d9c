/*
 * Holds the settings for six order alerts: time since opening, large total sum, long precheque
 * wait, cooking delay, serving delay and time unattended. Each alert has an on/off flag and an
 * integer threshold. Every flag starts off, and each initializer matches its DefaultBool or
 * DefaultNumber annotation. The accessors use a different naming scheme from the fields, so the
 * comments below pair each accessor with its field. equals and hashCode cover all twelve fields,
 * so two instances with the same settings compare equal as values.
 */
package resto.config;

import java.util.Objects;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClassEntityField
public class OrderAlertSettings {
    @DefaultBool(false)
    @Updatable
    private boolean timeSinceOpeningShow = false; // Показывать проблему =долгое время с открытия заказа=
    @DefaultNumber(180)
    @Updatable
    private int timeSinceOpeningThresholdMinutes = 180; // Время "клиент сидит 3 часа и больше" (в минутах)
    @DefaultBool(false)
    @Updatable
    private boolean largeTotalSumShow = false; // Показывать проблему =большая сумма заказа=
    @DefaultNumber(2000)
    @Updatable
    private int largeTotalSumThreshold = 2000; // Сумма от которой считаем заказы большими
    @DefaultBool(false)
    @Updatable
    private boolean longPrechequeShow = false; // Показывать проблему =долгое ожидание пречека=
    @DefaultNumber(20)
    @Updatable
    private int longPrechequeThresholdMinutes = 20; // Время ожидания пречека, после которого появляется проблема
    @DefaultBool(false)
    @Updatable
    private boolean cookingDelayShow = false; // Показывать проблему =задержка с приготовлением=
    @DefaultNumber(10)
    @Updatable
    private int cookingDelayThresholdMinutes = 10; // Сколько времени должно пройти, чтобы появилась проблема с приготовлением
    @DefaultBool(false)
    @Updatable
    private boolean servingDelayShow = false; // Показывать проблему =задержка с подачей=.
    @DefaultNumber(10)
    @Updatable
    private int servingDelayThresholdMinutes = 10; // Сколько времени должно пройти, чтобы появилась проблема с подачей
    @DefaultBool(false)
    @Updatable
    private boolean unattendedTimeShow = false; // Показывать проблему =официант долго не приходил=
    @DefaultNumber(30)
    @Updatable
    private int unattendedTimeThresholdMinutes = 30; // Сколько времени должно пройти, чтобы появилась проблема отсутствия официанта

    /**
     * Used through the ConstructorWithoutArgs marker; every field keeps its initializer, so a
     * fresh instance has all six alerts switched off with thresholds 180, 2000, 20, 10, 10 and 30.
     */
    @ConstructorWithoutArgs
    protected OrderAlertSettings() {

    }

    /**
     * Reads timeSinceOpeningShow; setShowProblemsWithOrderTime writes it, and the
     * ProblemsWithOrderTimeStartFromMinutes pair below reads and writes its threshold.
     */
    public boolean timeSinceOpeningShow() {
        return timeSinceOpeningShow;
    }

    public void setShowProblemsWithOrderTime(boolean showProblemsWithOrderTime) {
        this.timeSinceOpeningShow = showProblemsWithOrderTime;
    }

    /**
     * Threshold of the time-since-opening alert, default 180; the setter stores any int, so zero
     * or negative values are kept as given.
     */
    public int getProblemsWithOrderTimeStartFromMinutes() {
        return timeSinceOpeningThresholdMinutes;
    }

    public void setProblemsWithOrderTimeStartFromMinutes(int problemsWithOrderTimeStartFromMinutes) {
        this.timeSinceOpeningThresholdMinutes = problemsWithOrderTimeStartFromMinutes;
    }

    /**
     * Large-sum flag; its threshold, read and written through the
     * ProblemsWithOrderSumStartFromCurrency pair, is a whole int amount with default 2000.
     */
    public boolean showProblemsWithOrderSum() {
        return largeTotalSumShow;
    }

    public void setShowProblemsWithOrderSum(boolean showProblemsWithOrderSum) {
        this.largeTotalSumShow = showProblemsWithOrderSum;
    }

    public int getProblemsWithOrderSumStartFromCurrency() {
        return largeTotalSumThreshold;
    }

    public void setProblemsWithOrderSumStartFromCurrency(int problemsWithOrderSumStartFromCurrency) {
        this.largeTotalSumThreshold = problemsWithOrderSumStartFromCurrency;
    }

    /**
     * Precheque accessors map to longPrechequeShow and longPrechequeThresholdMinutes, whose
     * default is 20.
     */
    public boolean showProblemsWithOrderInPrechequeTime() {
        return longPrechequeShow;
    }

    public void setShowProblemsWithOrderInPrechequeTime(boolean showProblemsWithOrderInPrechequeTime) {
        this.longPrechequeShow = showProblemsWithOrderInPrechequeTime;
    }

    public int getProblemsWithOrderInPrechequeTimeStartFromMinutes() {
        return longPrechequeThresholdMinutes;
    }

    public void setProblemsWithOrderInPrechequeTimeStartFromMinutes(int problemsWithOrderInPrechequeTimeStartFromMinutes) {
        this.longPrechequeThresholdMinutes = problemsWithOrderInPrechequeTimeStartFromMinutes;
    }

    /**
     * Cooking accessors map to cookingDelayShow and cookingDelayThresholdMinutes, whose default is
     * 10.
     */
    public boolean showProblemsWithOrderCookingTime() {
        return cookingDelayShow;
    }

    public void setShowProblemsWithOrderCookingTime(boolean showProblemsWithOrderCookingTime) {
        this.cookingDelayShow = showProblemsWithOrderCookingTime;
    }

    public int getProblemsWithOrderCookingTimeStartFromMinutes() {
        return cookingDelayThresholdMinutes;
    }

    public void setProblemsWithOrderCookingTimeStartFromMinutes(int problemsWithOrderCookingTimeStartFromMinutes) {
        this.cookingDelayThresholdMinutes = problemsWithOrderCookingTimeStartFromMinutes;
    }

    /**
     * Serve-time accessors map to servingDelayShow and servingDelayThresholdMinutes, whose default
     * is also 10.
     */
    public boolean showProblemsWithOrderServeTime() {
        return servingDelayShow;
    }

    public void setShowProblemsWithOrderServeTime(boolean showProblemsWithOrderServeTime) {
        this.servingDelayShow = showProblemsWithOrderServeTime;
    }

    public int getProblemsWithOrderServeTimeStartFromMinutes() {
        return servingDelayThresholdMinutes;
    }

    public void setProblemsWithOrderServeTimeStartFromMinutes(int problemsWithOrderServeTimeStartFromMinutes) {
        this.servingDelayThresholdMinutes = problemsWithOrderServeTimeStartFromMinutes;
    }

    /**
     * WaiterLeftTable accessors map to unattendedTimeShow and unattendedTimeThresholdMinutes,
     * whose default is 30; the threshold setter is spelled with a lowercase p and must be called
     * that way.
     */
    public boolean showProblemsWithWaiterLeftTableTime() {
        return unattendedTimeShow;
    }

    public void setShowProblemsWithWaiterLeftTableTime(boolean showProblemsWithWaiterLeftTableTime) {
        this.unattendedTimeShow = showProblemsWithWaiterLeftTableTime;
    }

    public int getProblemsWithWaiterLeftTableTimeStartFromMinutes() {
        return unattendedTimeThresholdMinutes;
    }

    public void setproblemsWithWaiterLeftTableTimeStartFromMinutes(int problemsWithWaiterLeftTableTimeStartFromMinutes) {
        this.unattendedTimeThresholdMinutes = problemsWithWaiterLeftTableTimeStartFromMinutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrderAlertSettings)) return false;
        OrderAlertSettings that = (OrderAlertSettings) o;
        return Objects.equals(timeSinceOpeningShow, that.timeSinceOpeningShow) &&
                Objects.equals(timeSinceOpeningThresholdMinutes, that.timeSinceOpeningThresholdMinutes) &&
                Objects.equals(largeTotalSumShow, that.largeTotalSumShow) &&
                Objects.equals(largeTotalSumThreshold, that.largeTotalSumThreshold) &&
                Objects.equals(longPrechequeShow, that.longPrechequeShow) &&
                Objects.equals(longPrechequeThresholdMinutes, that.longPrechequeThresholdMinutes) &&
                Objects.equals(cookingDelayShow, that.cookingDelayShow) &&
                Objects.equals(cookingDelayThresholdMinutes, that.cookingDelayThresholdMinutes) &&
                Objects.equals(servingDelayShow, that.servingDelayShow) &&
                Objects.equals(servingDelayThresholdMinutes, that.servingDelayThresholdMinutes) &&
                Objects.equals(unattendedTimeShow, that.unattendedTimeShow) &&
                Objects.equals(unattendedTimeThresholdMinutes, that.unattendedTimeThresholdMinutes);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, keeping equal objects at equal
        // hashes.
        return Objects.hash(timeSinceOpeningShow, timeSinceOpeningThresholdMinutes, largeTotalSumShow, largeTotalSumThreshold, longPrechequeShow,
                longPrechequeThresholdMinutes, cookingDelayShow, cookingDelayThresholdMinutes, servingDelayShow, servingDelayThresholdMinutes, unattendedTimeShow, unattendedTimeThresholdMinutes);
    }
}
