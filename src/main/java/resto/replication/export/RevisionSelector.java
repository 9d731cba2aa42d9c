/*
 * Looks up, for each replicated entity class, the highest and lowest revision stored in the
 * database and the highest revision recorded for its deletions, and packs them into a
 * SelectedRevision. getSelectedRevisions resolves each class to a table with mapClassToTable. It
 * builds one UNION query over those tables with generateSelect, then runs it and a DeletedEntity
 * query inside a read-only Hibernate session. Finally it maps the keyed result rows back to
 * classes. Classes assignable to PersistedEntity share the table "entity" and are keyed by simple
 * name; other classes are keyed by their table name.
 */
package resto.replication.export;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.mapping.Table;
import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassResolver;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

public class RevisionSelector {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Source of the table and class mappings consulted by mapClassToTable.
     */
    @NotNull
    private HibernateConfiguration  hibernateConfiguration;

    public RevisionSelector(@NotNull HibernateConfiguration hibernateConfiguration) {
        this.hibernateConfiguration = hibernateConfiguration;
    }

    
    /**
     * Several classes can resolve to one table, so tableToClasses groups them and each table
     * appears once in the query. A class with no matching result row gets a Pair of two nulls. A
     * class with no DeletedEntity row gets a null deleted revision.
     */
    @NotNull
    public SelectedRevision getSelectedRevisions(@NotNull final Collection<Class<? extends CachedEntity>> replicatedClasses,
            @NotNull final Set<Guid> targetDepartments) {
        Map<String, Set<Class<? extends CachedEntity>>> tableToClasses = new HashMap<>();
        Map<Class<? extends CachedEntity>, String> classToTable = new HashMap<>();
        for (Class<? extends CachedEntity> cls : replicatedClasses) {
            String table = mapClassToTable(cls);
            // The stored key must equal column 1 of the result: the type discriminator for
            // "entity" rows, otherwise the table name literal that generateSelect selects.
            classToTable.put(cls, remapClassToTable(cls, table));
            tableToClasses.computeIfAbsent(table, k -> new HashSet<>());
            tableToClasses.get(table).add(cls);
        }
        String select = generateSelect(tableToClasses, targetDepartments);
        if (LOG.isTraceEnabled()) {
            LOG.trace( String.format( "Select max revisions SQL query:%n%s", select ) );
        }
        Map<String, Pair<Integer, Integer>> selectedRevisions = new LinkedHashMap<>();
        Map<String, Integer> selectedDeletedRevisions = new LinkedHashMap<>();
        HibernateSession.execReadonly(() -> {
            Connection connection = HibernateSession.getJDBCConnection(); 
            DBUtil.executeQuery( connection, select, rs -> {
                while (rs.next()) {
                    // Column 1 is the key, column 2 MAX(revision), column 3 MIN(revision). Values
                    // arrive as a generic Number, and a SQL NULL, as from an empty table, stays
                    // null rather than becoming 0.
                    Number max = (Number) rs.getObject( 2 );
                    Number min = (Number) rs.getObject( 3 );
                    selectedRevisions.put( rs.getString( 1 ), Pair.create( max == null ? null : max.intValue(), min == null ? null : min.intValue() ) );
                }
            } );
            // Without a DeletedEntity table, selectedDeletedRevisions stays empty and every class
            // gets a null deleted revision.
            if (DBUtil.tableExists( connection, "DeletedEntity" )) {
                DBUtil.executeQuery( connection, "SELECT entityType, MAX(revision) FROM DeletedEntity GROUP BY entityType", rs -> {
                    while (rs.next()) {
                        Number max = (Number) rs.getObject( 2 );
                        selectedDeletedRevisions.put( rs.getString( 1 ), max == null ? null : max.intValue() );
                    }
                } );
            }
        } );
        Map<Class<? extends CachedEntity>, Pair<Integer, Integer>> revisions = new LinkedHashMap<>();
        Map<Class<? extends CachedEntity>, Integer> deletedEntitiesRevisions = new LinkedHashMap<>();
        for (Class<? extends CachedEntity> cls : replicatedClasses) {
            Pair<Integer, Integer> currentRevisions = selectedRevisions.get( classToTable.get( cls ) );
            // A table left out of the query, such as AccountingTransaction with more than one
            // target department, has no row here and falls back to two nulls.
            revisions.put( cls, currentRevisions != null ? currentRevisions : new Pair<>(null, null) );
            // DeletedEntity rows are keyed by the name ClassResolver gives the class, not by the
            // table key used for the revisions above.
            deletedEntitiesRevisions.put( cls, selectedDeletedRevisions.get( 
                        RestoServiceLocator.get( ClassResolver.class ).getName( cls ) ) );
        }
        return SelectedRevision.create( revisions, deletedEntitiesRevisions );
    }
    
    // Rows of the shared "entity" table are grouped by their type discriminator, i.e. the class simple name
    @NotNull
    private String remapClassToTable(@NotNull Class<? extends CachedEntity> cls, @NotNull String table) {
        return PersistedEntity.class.isAssignableFrom( cls ) ? cls.getSimpleName() : table;
    }

    /**
     * Each SELECT branch yields key, max revision and min revision. For example, tables A and B
     * give SELECT 'A', MAX(revision), MIN(revision) FROM A, then a new line, UNION SELECT 'B',
     * MAX(revision), MIN(revision) FROM B.
     */
    @NotNull
    private String generateSelect(@NotNull Map<String, Set<Class<? extends CachedEntity>>> tableToClasses, @NotNull Set<Guid> targetDepartments) {
        List<String> selects = new ArrayList<>();
        for (Map.Entry<String, Set<Class<? extends CachedEntity>>> entry : tableToClasses.entrySet()) {
            // The shared table holds several classes, so rows are filtered to the requested type
            // discriminators and grouped by type, giving one row per class.
            if (entry.getKey().equals( "entity" )) {
                String discriminatorName = "type";
                Set<String> discriminators = entry.getValue().stream().map( cls -> cls.getSimpleName() ).collect( Collectors.toSet() );
                String condition = getInCondition( discriminatorName, discriminators );
                String select = String.format( "SELECT %s, MAX(revision), MIN(revision) FROM %s WHERE %s GROUP BY %s", discriminatorName, entry.getKey(), condition, discriminatorName );
                selects.add( select );
            } else if (entry.getKey().equals( AccountingTransaction.class.getSimpleName() )) {
                // The department filter is only built for exactly one target department; otherwise
                // the table is dropped from the query and its classes end up with null revisions.
                if (targetDepartments.size() == 1) {
                    String propertyName = "department";
                    String condition = getInCondition( propertyName, targetDepartments );
                    String select = String.format( "SELECT '%s', MAX(revision), MIN(revision) FROM %s WHERE %s", entry.getKey(), entry.getKey(), condition );
                    selects.add( select );
                } else {
                    LOG.debug.format( "Skipping select max(revision) from AccountingTransaction: too many departments: %d", targetDepartments.size() );
                }
            } else {
                selects.add( String.format( "SELECT '%s', MAX(revision), MIN(revision) FROM %s", entry.getKey(), entry.getKey() ) );
            }
        }
        return selects.stream().collect( Collectors.joining("\nUNION ") );
    }
    
    
    /**
     * Quotes each value's toString() and joins them with commas in iteration order; for example,
     * property type with values X and Y gives type IN ('X', 'Y').
     */
    @NotNull
    private <T> String getInCondition(@NotNull String property, @NotNull Collection<T> values) {
        String inList = values.stream().map( d -> "'" + d.toString() + "'" ).collect( java.util.stream.Collectors.joining( ", " ) );
        return String.format("%s IN (%s)", property, inList);
    }
    
    /**
     * PersistedEntity subclasses map to "entity". Other classes are tried first in the table
     * mappings under DBUtil.toSafeCase of the simple name, then through the class mapping for the
     * fully qualified name. If neither yields a table, an IllegalStateException names the class.
     */
    @NotNull
    private <T extends CachedEntity> String mapClassToTable(@NotNull Class<T> cls) {
        String table;
        if (PersistedEntity.class.isAssignableFrom( cls )) {
            table = "entity";
        } else {
            table = Optional.of( hibernateConfiguration.getTableMappings() )
                    .map(mappings -> mappings.get(DBUtil.toSafeCase( cls.getSimpleName() ) ))
                    .map( Table::getName )
                    .orElse( null );
            if (table == null) {
                table = Optional.of( hibernateConfiguration.getMappings() )
                        .map( mappings -> mappings.getClass( cls.getName() )  )
                        .map( mappedClass -> mappedClass.getTable().getName() )
                        .orElse( null);
            }
        }
        if (table == null) {
            throw new IllegalStateException( String.format( "Entity class is not in hibernate mapping: %s", cls.getSimpleName() ) );
        }
        return table;
    }    
}
