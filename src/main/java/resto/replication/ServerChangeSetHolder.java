/*
 * Gathers the change identifiers this server supports and the upgrade scripts already recorded in
 * its database, together with a SHA-256 hash of each, so they can be compared with another
 * server's. initialize must run before the getters are used, because the four fields are set only
 * there. Change identifiers are merged from the model adapter's current change set and from the
 * change ids of the importer's and exporter's processors. Executed scripts are read from the
 * UpgradeScripts table. Each hash is taken over a sorted, comma-joined list of names, so the order
 * in which the names are stored does not change the hash.
 */
package resto.replication;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.DBUtil;
import resto.db.hibernate.HibernateSession;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.export.CompositeDataExporter;
import resto.replication.importer.CompositeDataImporter;
import resto.replication.processor.DataProcessor;
import resto.utils.DateUtils;
import resto.utils.HashUtils;

public class ServerChangeSetHolder implements ServerComponent {
    private ReplicationModelAdapter replicationModelAdapter;
    private CompositeDataImporter compositeDataImporter;
    private CompositeDataExporter compositeDataExporter;

    /**
     * Holds either an unmodifiable sorted set or the empty set, as built by
     * getServerChangeSetInternal.
     */
    @NotNull
    private Set<String> serverChangeSet;
    @NotNull
    private String serverChangeSetHash;
    @NotNull
    private List<ExecutedScriptDto> executedScripts;
    @NotNull
    private String executedScriptsHash;

    public ServerChangeSetHolder(@NotNull ReplicationModelAdapter replicationModelAdapter,
                                 @NotNull CompositeDataImporter compositeDataImporter,
                                 @NotNull CompositeDataExporter compositeDataExporter) {
        this.replicationModelAdapter = replicationModelAdapter;
        this.compositeDataImporter = compositeDataImporter;
        this.compositeDataExporter = compositeDataExporter;
    }

    @NotNull
    public Set<String> getServerChangeSet() {
        return serverChangeSet;
    }

    @NotNull
    public String getServerChangeSetHash() {
        return serverChangeSetHash;
    }

    @NotNull
    public List<ExecutedScriptDto> getExecutedScripts() {
        return executedScripts;
    }

    @NotNull
    public String getExecutedScriptsHash() {
        return executedScriptsHash;
    }

    public void initialize() {
        // Each collection is wrapped as unmodifiable before it is published, and each hash is
        // computed only after its collection is set.
        this.serverChangeSet = Collections.unmodifiableSet(getServerChangeSetInternal());
        this.serverChangeSetHash = getServerChangeSetHash(serverChangeSet);
        this.executedScripts = Collections.unmodifiableList(getExecutedScriptsInternal());
        this.executedScriptsHash = getExecutedScriptsHash(executedScripts);
    }

    @NotNull
    private Set<String> getServerChangeSetInternal() {
        // Null entries are dropped in all three sources, so an adapter change or a processor
        // without a change id adds nothing.
        Set<String> modelChangeAdapters = replicationModelAdapter
                .getCurrentModelChangeSet()
                .stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Set<String> importProcessorsChangeSet = compositeDataImporter
                .getProcessors()
                .stream()
                .map(DataProcessor::getChangeId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Set<String> exportProcessorsChangeSet = compositeDataExporter
                .getProcessors()
                .stream()
                .map(DataProcessor::getChangeId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // When all three sources are empty, the shared empty set is returned instead of a new
        // TreeSet.
        if (modelChangeAdapters.isEmpty()
                && importProcessorsChangeSet.isEmpty()
                && exportProcessorsChangeSet.isEmpty()) {
            return Collections.emptySet();
        }
        // The TreeSet merges duplicates across the sources and keeps natural string order, e.g.
        // {"b","a"} from the adapter and {"a"} from the importer become [a, b].
        Set<String> result = new TreeSet<>();
        result.addAll(modelChangeAdapters);
        result.addAll(importProcessorsChangeSet);
        result.addAll(exportProcessorsChangeSet);
        return result;
    }

    private static List<ExecutedScriptDto> getExecutedScriptsInternal() {
        // Runs in a read-only session and maps each row, newest execution first, to a DTO with the
        // script name, the timestamp converted to a Date, and the build number.
        return HibernateSession.execReadonly(() -> DBUtil.executeQueryForList(
                HibernateSession.getJDBCConnection(),
                "SELECT ExecutedScript, ExecutionDate, BuildNumber FROM UpgradeScripts ORDER BY ExecutionDate DESC",
                resultSet -> {
                    String executedScript = resultSet.getString(1);
                    Date executionDate = DateUtils.toDate(resultSet.getTimestamp(2).toLocalDateTime());
                    String buildNumber = resultSet.getString(3);
                    return new ExecutedScriptDto(executedScript, executionDate, buildNumber);
                }));
    }

    /**
     * Only the script names are hashed; dates and build numbers are ignored. Names are re-sorted,
     * so ["b.sql","a.sql"] becomes "a.sql,b.sql". Duplicate names are kept, unlike in the change
     * set.
     */
    private static String getExecutedScriptsHash(List<ExecutedScriptDto> executedScripts) {
        String scripts = executedScripts
                .stream()
                .map(ExecutedScriptDto::getExecutedScript)
                .sorted(Comparator.comparing(Function.identity()))
                .collect(Collectors.joining(","));
        return HashUtils.sha256Hash(scripts);
    }

    /**
     * Sorting makes the hash independent of the set's iteration order, whichever set
     * implementation is passed.
     */
    private static String getServerChangeSetHash(Set<String> serverChangeSet) {
        String tmp = serverChangeSet.stream()
                .sorted(Comparator.comparing(Function.identity()))
                .collect(Collectors.joining(","));
        return HashUtils.sha256Hash(tmp);
    }
}
