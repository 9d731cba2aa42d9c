/*
 * Holds one snapshot of a server upgrade: the overall upgrade status, the server's current time,
 * aggregate terminal counters and one row per terminal. The full constructor sets all four fields
 * together, and each can be replaced later through its setter. The protected no-arg constructor
 * leaves every field null, so the non-null markings hold only once values are assigned. toString
 * reports the terminal list only through CollectionsUtil.tryGetSize rather than printing each row.
 */
package resto.front.upgrade.report;

import com.google.common.base.MoreObjects;

import java.time.LocalDateTime;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.upgrade.settings.ServerUpgradeStatus;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class ServerUpgradeReport {

    /**
     * Each field carries two NotNull annotations: the Hibernate validator one for validation, and
     * the JetBrains one for static null analysis.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ServerUpgradeStatus status;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalDateTime serverTime;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private TerminalCountsInfo totalCount;

    /**
     * Отчет по терминалам
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ServerUpgradeReportItem> terminals;

    /**
     * Assigns nothing, so every field stays null until it is set.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected ServerUpgradeReport() {
    }

    /**
     * Stores the given references as they are, without null checks or copying, so a caller that
     * later changes the list also changes this report.
     */
    public ServerUpgradeReport(
            @org.jetbrains.annotations.NotNull ServerUpgradeStatus status,
            @org.jetbrains.annotations.NotNull LocalDateTime serverTime,
            @org.jetbrains.annotations.NotNull TerminalCountsInfo totalCount,
            @org.jetbrains.annotations.NotNull List<ServerUpgradeReportItem> terminals) {
        this.status = status;
        this.serverTime = serverTime;
        this.totalCount = totalCount;
        this.terminals = terminals;
    }

    /**
     * Статус обновления
     */
    @org.jetbrains.annotations.NotNull
    public ServerUpgradeStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull ServerUpgradeStatus status) {
        this.status = status;
    }

    /**
     * Текущее время сервера
     */
    @org.jetbrains.annotations.NotNull
    public LocalDateTime getServerTime() {
        return serverTime;
    }

    public void setServerTime(@org.jetbrains.annotations.NotNull LocalDateTime serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * Общие счетчики терминалов
     */
    @org.jetbrains.annotations.NotNull
    public TerminalCountsInfo getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(@org.jetbrains.annotations.NotNull TerminalCountsInfo totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Отчет по терминалам
     */
    @org.jetbrains.annotations.NotNull
    public List<ServerUpgradeReportItem> getTerminals() {
        // Returns the held list itself, not a copy, so changes to it show up in the report.
        return terminals;
    }

    public void setTerminals(@org.jetbrains.annotations.NotNull List<ServerUpgradeReportItem> terminals) {
        this.terminals = terminals;
    }

    @Override
    public String toString() {
        // Prints the terminals as a size through CollectionsUtil.tryGetSize, which keeps the line
        // short however many terminals there are.
        return MoreObjects.toStringHelper(this)
                .add("status", status)
                .add("serverTime", serverTime)
                .add("totalCount", totalCount)
                .add("terminals", CollectionsUtil.tryGetSize(terminals))
                .toString();
    }
}
