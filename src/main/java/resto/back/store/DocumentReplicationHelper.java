/*
 * Marks departments for immediate replication, or clears that mark, in the replication state
 * settings. On a chain server it also sets each affected department's synchronization record to a
 * matching status. forceReplicationForDocumentDepartments gathers the departments named by a batch
 * of processable documents and passes them to updateDepartmentsToReplicateNow. That method uses
 * every not-deleted department when it is given null, updates the settings, and then calls
 * updateSynchroEntitySendStatus.
 */
package resto.back.store;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.Document;
import resto.back.documents.ProcessableDocument;
import resto.back.employees.OperationInfoCommented;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.chain.monitoring.SynchroEntityStatus;
import resto.chain.monitoring.dao.SyncroEntityDao;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Transactional;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.replication.ReplicationStateSettings;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

/**
 * Вспомогательный класс для манипуляций с репликацией документов.
 */
public class DocumentReplicationHelper
{
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Passing true adds the departments together with an OperationInfoCommented built from the
     * current terminal session and the given comment, and sets their status to FORCED. Passing
     * false removes them, ignores the comment and sets their status to SUCCESS.
     */
    @Transactional
    public static void updateDepartmentsToReplicateNow( @Nullable Collection<DepartmentEntity> departments, boolean state,
                                                        @Nls @NotNull String commentLocalized )
    {
        // A null argument means every department: the method loads a copy of all not-deleted
        // DepartmentEntity records and uses those.
        if( departments == null ) {
            final EntityManager em = RestoServiceLocator.get( EntityManager.class );
            departments = em.getAllNotDeletedCopy( DepartmentEntity.class );
        }
        final ReplicationDao replicationDao = RestoServiceLocator.get( ReplicationDao.class );
        // getOrCreateStateSettings means the settings record is never missing here, even on the
        // first call.
        final ReplicationStateSettings replicationStateSettings = replicationDao.getOrCreateStateSettings();
        if( state ) {
            final OperationInfoCommented info = new OperationInfoCommented( TerminalSessionImpl.getOperationInfo(),
                                                                            commentLocalized );
            replicationStateSettings.addDepartmentsToReplicateNow( departments, info );
            updateSynchroEntitySendStatus( departments, SynchroEntityStatus.FORCED );
        }
        else {
            replicationStateSettings.removeDepartmentsToReplicateNow( departments );
            updateSynchroEntitySendStatus( departments, SynchroEntityStatus.SUCCESS );
        }
    }

    /**
     * Only a chain server changes anything here; on any other instance the loop is skipped. A
     * SynchroEntity is fetched or created for each department, and setStatus is called between
     * updating() and update().
     */
    @Transactional
    private static void updateSynchroEntitySendStatus( @NotNull Collection<DepartmentEntity> departments, SynchroEntityStatus status )
    {
        final SyncroEntityDao dao = RestoServiceLocator.get( SyncroEntityDao.class );
        if( ServerInstance.isChain() ) {
            for( DepartmentEntity departmentEntity : departments ) {
                final SynchroEntity synchroEntity = dao.getOrCreateFor( departmentEntity );
                synchroEntity.updating();
                synchroEntity.setStatus( status );
                synchroEntity.update();
            }
        }
    }

    /**
     * Выделяет все участвующие в данных документах подразделения и помечает их для немедленной репликации.
     *
     * Если хоть в одном документе подразделения не заданы, помечаются все подразделения.
     *
     * @param documents - документы
     */
    public static void forceReplicationForDocumentDepartments( @NotNull Collection<ProcessableDocument<?>> documents )
    {
        final String fixedMessage = LocalizationUtil.getMessage( RestoServerResources.ReplicationNow_DocumentsReprocessed );

        // Collecting into a Set merges documents whose department collections are equal. A
        // document that returns null departments contributes a null element.
        final Collection<Collection<DepartmentEntity>> documentDepartments =
            documents.stream().map( Document::getDepartments ).collect( Collectors.toSet() );
        // One document without departments is enough to mark every department. For example,
        // documents with {A,B}, {B} and null lead to a call with null, and so to all departments.
        if( documentDepartments.contains( null ) ) {
            LOG.info( "Initiating immediate replication with ALL departments" );
            updateDepartmentsToReplicateNow( null, true, fixedMessage );
        }
        else {
            // Without nulls, the union is used: {A,B} and {B,C} give {A,B,C}. An empty document
            // collection gives an empty set, so no department is marked, but the settings are
            // still fetched or created.
            final Set<DepartmentEntity> affectedDepartments =
                documentDepartments.stream().flatMap( Collection::stream ).collect( Collectors.toSet() );
            LOG.info( String.format( "Initiating immediate replication with following %d departments: %s",
                                     affectedDepartments.size(), affectedDepartments ) );
            DocumentReplicationHelper.updateDepartmentsToReplicateNow( affectedDepartments, true, fixedMessage );
        }
    }

}
