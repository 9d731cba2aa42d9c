package resto.front.upgrade.report;

import com.google.common.base.MoreObjects;

import resto.db.DataClass;

/**
 * Terminal counters for the upgrade report. All fields start at zero and grow through the inc
 * methods or are set directly.
 */
@DataClass
public class TerminalCountsInfo {

    /**
     * Общее количество
     */
    private int total = 0;

    /**
     * Количество недавно активных
     */
    private int recentlyActive = 0;

    /**
     * Готово к автообновлению
     */
    private int readyForAutoUpgrade = 0;

    /**
     * Заблокировано для автообновления
     */
    private int lockedForAutoUpgrade = 0;

    public TerminalCountsInfo() {
    }

    public TerminalCountsInfo(
            int total,
            int recentlyActive,
            int readyForAutoUpgrade,
            int lockedForAutoUpgrade) {
        this.total = total;
        this.recentlyActive = recentlyActive;
        this.readyForAutoUpgrade = readyForAutoUpgrade;
        this.lockedForAutoUpgrade = lockedForAutoUpgrade;
    }

    /**
     * Процент готовых или заблокированных для автообновления среди недавно активных
     */
    public int getReadyOrLockedForAutoUpgradePercent() {
        // Integer percentage, truncated, of recently active terminals that are ready or locked; 0
        // when none are recently active. With ready 3, locked 1 and recentlyActive 6: 100*4/6 =
        // 66. Multiplying first keeps precision, but 100 times a count above about 21 million
        // overflows int.
        return recentlyActive == 0 ? 0 : 100 * (readyForAutoUpgrade + lockedForAutoUpgrade) / recentlyActive;
    }

    /**
     * Процент заблокированных для автообновления среди недавно активных
     */
    public int getLockedForAutoUpgradePercent() {
        // Same truncation and zero guard as above. With locked 1 and recentlyActive 3: 100/3 = 33.
        return recentlyActive == 0 ? 0 : 100 * lockedForAutoUpgrade / recentlyActive;
    }

    /** Общее число терминалов */
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void incTotal() {
        ++total;
    }

    /**
     * Количество недавно активных
     */
    public int getRecentlyActive() {
        return recentlyActive;
    }

    /**
     * Количество недавно активных
     */
    public void setRecentlyActive(int recentlyActive) {
        this.recentlyActive = recentlyActive;
    }

    /**
     * Количество недавно активных
     */
    public void incRecentlyActive() {
        ++recentlyActive;
    }

    /**
     * Определяет количество готовых или заблокированных для автообновления
     *
     * @return the readyOrLockedForAutoUpgrade
     */
    public int getReadyOrLockedForAutoUpgrade() {
        // Sum of the two counters, the same numerator used by
        // getReadyOrLockedForAutoUpgradePercent.
        return readyForAutoUpgrade + lockedForAutoUpgrade;
    }

    /**
     * Готово к автообновлению
     */
    public int getReadyForAutoUpgrade() {
        return readyForAutoUpgrade;
    }

    /**
     * Готово к автообновлению
     */
    public void setReadyForAutoUpgrade(int readyForAutoUpgrade) {
        this.readyForAutoUpgrade = readyForAutoUpgrade;
    }

    /**
     * Готово к автообновлению
     */
    public void incReadyForAutoUpgrade() {
        ++readyForAutoUpgrade;
    }

    /**
     * Заблокировано для автообновления
     */
    public int getLockedForAutoUpgrade() {
        return lockedForAutoUpgrade;
    }

    /**
     * Заблокировано для автообновления
     */
    public void setLockedForAutoUpgrade(int lockedForAutoUpgrade) {
        this.lockedForAutoUpgrade = lockedForAutoUpgrade;
    }

    /**
     * Заблокировано для автообновления
     */
    public void incLockedForAutoUpgrade() {
        ++lockedForAutoUpgrade;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("total", total)
                .add("recentlyActive", recentlyActive)
                .add("readyForAutoUpgrade", readyForAutoUpgrade)
                .add("lockedForAutoUpgrade", lockedForAutoUpgrade)
                .toString();
    }
}
