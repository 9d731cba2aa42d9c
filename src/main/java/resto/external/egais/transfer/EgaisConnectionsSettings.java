/*
 * Mutable settings for the integration as a whole: a set of per-connection settings plus flags for
 * connection management, unsealing on write-off and auto-sending, a stop-updating time, a
 * pending-send interval and markKeepDays. Field initialisers repeat the values given in the
 * Default annotations. equals and hashCode both cover all nine fields, so two instances compare by
 * value.
 */
package resto.external.egais.transfer;

import com.google.common.collect.Sets;

import java.time.LocalTime;
import java.util.Objects;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.external.egais.EgaisTimeConstants;

/**
 * Настройки интеграции с ЕГАИС
 */
@DataClassEntityField
public class EgaisConnectionsSettings {

    @DefaultBool(true)
    private boolean rmsManagedConnection = true;

    /**
     * Starts as an empty HashSet; the getter and setter pass the live set, so changes made through
     * either alter this object's equality and hash.
     */
    private @org.jetbrains.annotations.NotNull @NotNull Set<EgaisConnectionSettings> connections = Sets.newHashSet();

    @DefaultBool(false)
    private boolean unsealMarkedWriteoffFromStore;

    @DefaultBool(false)
    private boolean unsealUnmarkedWriteoffFromStore;

    /**
     * Null means unset; getStopUpdatingTimeEffective then falls back to the default.
     */
    @DefaultNull
    private @Nullable LocalTime stopUpdatingTime;

    @DefaultBool(false)
    private boolean autoSend;

    @DefaultBool(false)
    private boolean autoSendToday;

    /**
     * The setter takes any int, including zero or negatives.
     */
    @DefaultNumber(32)
    private int pendingDocumentsSendIntervalMinutes = 32;

    /**
     * No initialiser or Default annotation, so a new instance starts at 0.
     */
    private int markKeepDays;

    public boolean isRmsManagedConnection() {
        return rmsManagedConnection;
    }

    public void setRmsManagedConnection(boolean rmsManagedConnection) {
        this.rmsManagedConnection = rmsManagedConnection;
    }

    public @org.jetbrains.annotations.NotNull Set<EgaisConnectionSettings> getConnections() {
        return connections;
    }

    public void setConnections(@org.jetbrains.annotations.NotNull Set<EgaisConnectionSettings> connections) {
        this.connections = connections;
    }

    public boolean isUnsealMarkedWriteoffFromStore() {
        return unsealMarkedWriteoffFromStore;
    }

    public void setUnsealMarkedWriteoffFromStore(boolean unsealMarkedWriteoffFromStore) {
        this.unsealMarkedWriteoffFromStore = unsealMarkedWriteoffFromStore;
    }

    public boolean isUnsealUnmarkedWriteoffFromStore() {
        return unsealUnmarkedWriteoffFromStore;
    }

    public void setUnsealUnmarkedWriteoffFromStore(boolean unsealUnmarkedWriteoffFromStore) {
        this.unsealUnmarkedWriteoffFromStore = unsealUnmarkedWriteoffFromStore;
    }

    public @Nullable LocalTime getStopUpdatingTime() {
        return stopUpdatingTime;
    }

    /**
     * @return заданное время прекращения обновления документов или время по умолчанию
     */
    public @org.jetbrains.annotations.NotNull LocalTime getStopUpdatingTimeEffective() {
        final @Nullable LocalTime stopUpdatingTime = getStopUpdatingTime();
        // Example: unset, it yields DEFAULT_STOP_UPDATING_TIME.getTime(); set to 02:00, it yields
        // 02:00.
        return stopUpdatingTime != null ? stopUpdatingTime : EgaisTimeConstants.DEFAULT_STOP_UPDATING_TIME.getTime();
    }

    public void setStopUpdatingTime(@Nullable LocalTime stopUpdatingTime) {
        this.stopUpdatingTime = stopUpdatingTime;
    }

    public boolean isAutoSend() {
        return autoSend;
    }

    public void setAutoSend(boolean autoSend) {
        this.autoSend = autoSend;
    }

    public boolean isAutoSendToday() {
        return autoSendToday;
    }

    public void setAutoSendToday(boolean autoSendToday) {
        this.autoSendToday = autoSendToday;
    }

    public int getPendingDocumentsSendIntervalMinutes() {
        return pendingDocumentsSendIntervalMinutes;
    }

    public void setPendingDocumentsSendIntervalMinutes(int pendingDocumentsSendIntervalMinutes) {
        this.pendingDocumentsSendIntervalMinutes = pendingDocumentsSendIntervalMinutes;
    }

    public int getMarkKeepDays() {
        return markKeepDays;
    }

    public void setMarkKeepDays(int markKeepDays) {
        this.markKeepDays = markKeepDays;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals one of this class.
        if (o == null || getClass() != o.getClass()) return false;
        EgaisConnectionsSettings that = (EgaisConnectionsSettings) o;
        // The connections comparison relies on EgaisConnectionSettings.equals, which that class
        // does not override, so elements match only when they are the same objects.
        return rmsManagedConnection == that.rmsManagedConnection &&
                unsealMarkedWriteoffFromStore == that.unsealMarkedWriteoffFromStore &&
                unsealUnmarkedWriteoffFromStore == that.unsealUnmarkedWriteoffFromStore &&
                autoSend == that.autoSend &&
                autoSendToday == that.autoSendToday &&
                pendingDocumentsSendIntervalMinutes == that.pendingDocumentsSendIntervalMinutes &&
                markKeepDays == that.markKeepDays &&
                connections.equals(that.connections) &&
                Objects.equals(stopUpdatingTime, that.stopUpdatingTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances get equal hashes.
        return Objects.hash(rmsManagedConnection,
                connections,
                unsealMarkedWriteoffFromStore,
                unsealUnmarkedWriteoffFromStore,
                stopUpdatingTime,
                autoSend,
                autoSendToday,
                pendingDocumentsSendIntervalMinutes,
                markKeepDays);
    }
}
