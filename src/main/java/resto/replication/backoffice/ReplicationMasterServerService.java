/*
 * Exposed as the remote service "replicationMasterServerService", it runs the master side of
 * replication. It saves, creates, updates, soft-deletes and restores replication configurations,
 * firing a BackEvents event after each change. Slave server nodes are registered and unregistered
 * against departments through state shared by those methods: the node bound to each department in
 * ServerInstance and the department's registered flag. Registration checks both of these, saves
 * the node, and returns one config per mode together with corporated entities passed through the
 * exporter's processors. registerSlaveServer wraps registration in its own transaction and returns
 * it as downgraded XML. The service also toggles replication schedules, marks departments for
 * forced replication and lists a node's replication events.
 */
package resto.replication.backoffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.store.DocumentReplicationHelper;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.XMLConverter;
import resto.db.XmlAsValue;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.upgrade.XMLValue;
import resto.devices.Terminal;
import resto.devices.TerminalTokenManager;
import resto.event.BackEvents;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.DataReplicator;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationEvent;
import resto.replication.ReplicationMode;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationService;
import resto.replication.RevisionConfig;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.ServerNodeInfo;
import resto.replication.SourceTargetPair;
import resto.replication.conversion.AssumedChangeSetsHolder;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.dao.ReplicationDao;
import resto.replication.processor.DataProcessorUtil;
import resto.replication.processor.DataProcessorsChain;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис для работы с master-сервером приема данных
 */
@RemoteService(name = "replicationMasterServerService")
public class ReplicationMasterServerService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Сохранить конфигурации репликации из списка
     *
     * @param entities - список xml-конфигураций, который необходимо сохранить
     */
    public void saveReplicationConfigs(@Arg("entities") List<ByValue<ReplicationConfig>> entities) {
        // Null entries are skipped, but a null list throws a NullPointerException when the loop
        // starts.
        for (ByValue<ReplicationConfig> entity : entities) {
            if (entity != null) {
                ReplicationConfig config = entity.value();
                // Classes are cleaned up and department-specific parts refreshed before
                // mergeSaveOrUpdate, so the stored configuration is the trimmed one.
                config.cleanupClasses();
                // Из конфигурации репликации удаляем лишнее
                config.refreshDepartmentSpecific();
                config.mergeSaveOrUpdate();
            }
        }
    }

    /**
     * Создать конфигурацию репликации на backserver
     *
     * @param replicationConfig конфигурация репликации на backserver
     * @return результат сохранения конфигурации
     */
    @Op
    public ReplicationMasterServerResult addReplicationConfig(@Arg("replicationConfig") ByValue<ReplicationConfig> replicationConfig) throws InterruptedException {
        // saveEntity persists the incoming value and returns the stored configuration. updating()
        // is then called before the cleanup and update() after it, the same bracket used on
        // ServerNode during registration.
        ReplicationConfig newReplicationConfig = EntityUtil.saveEntity(replicationConfig);
        newReplicationConfig.updating();
        newReplicationConfig.cleanupClasses();
        // Из конфигурации репликации удаляем лишнее
        newReplicationConfig.refreshDepartmentSpecific();
        newReplicationConfig.update();

        // The creation event fires only after the cleaned configuration has been updated. The
        // result carries the configuration's name as its message and true as its success flag.
        BackEvents.fireReplicationConfigCreated(newReplicationConfig);
        return new ReplicationMasterServerResult(newReplicationConfig.getId(), newReplicationConfig.getName(), true);
    }

    /**
     * Удалить конфигурацию репликации
     *
     * @param replicationConfigId id конфигурации репликации
     */
    @Op
    public boolean removeReplicationConfig(@Arg("replicationConfigId") Guid replicationConfigId) {
        // Deletion only marks the configuration. An unknown id or an already deleted configuration
        // returns false and fires no event, so repeating the call fires no second event.
        ReplicationConfig replicationConfig = RestoServiceLocator.get(EntityManager.class).get(ReplicationConfig.class, replicationConfigId);
        if (replicationConfig != null && !replicationConfig.isDeleted()) {
            replicationConfig.markDeleted();
            BackEvents.fireReplicationConfigDeleted(replicationConfig, true);
            return true;
        }
        return false;
    }

    /**
     * Reverses removeReplicationConfig. Only a configuration currently marked deleted is restored,
     * and the same deleted event then fires with false as its flag. An unknown or live
     * configuration returns false.
     */
    @Op
    public boolean restoreReplicationConfig(@Arg("replicationConfigId") Guid replicationConfigId) {
        ReplicationConfig replicationConfig = RestoServiceLocator.get(EntityManager.class).get(ReplicationConfig.class, replicationConfigId);
        if (replicationConfig != null && replicationConfig.isDeleted()) {
            replicationConfig.setDeleted(false);
            BackEvents.fireReplicationConfigDeleted(replicationConfig, false);
            return true;
        }
        return false;
    }

    @Op
    public ReplicationMasterServerResult updateReplicationConfig(@Arg("replicationConfig") ByValue<ReplicationConfig> replicationConfig) throws InterruptedException {
        // Follows the same steps as addReplicationConfig but starts from updateEntity, and fires
        // the updated event instead of the created one.
        ReplicationConfig newReplicationConfig = EntityUtil.updateEntity(replicationConfig);
        newReplicationConfig.updating();
        newReplicationConfig.cleanupClasses();
        // Из конфигурации репликации удаляем лишнее
        newReplicationConfig.refreshDepartmentSpecific();
        newReplicationConfig.update();

        BackEvents.fireReplicationConfigUpdated(newReplicationConfig);
        return new ReplicationMasterServerResult(newReplicationConfig.getId(), newReplicationConfig.getName(), true);
    }

    @NotNull
    @Op
    @NotTransacted
    @IgnoreUsageCheck("RMS-49712 Метод оставлен для обратной совместимости репликации с RMS до 7.3")
    public XmlAsValue registerSlaveServer(@Arg("serverNode") ByValue<ServerNodeInfo> serverNode,
                                          @Arg("departmentCode") String departmentCode) {
        return RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            SlaveServerRegistrationResult result = this.registerSlaveServerNode(serverNode, departmentCode);
            // The result is serialized once, and the three loops below work on parts of this same
            // tree before it is written out.
            XMLValue resultXml = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(SlaveServerRegistrationResult.class, result));
            // Понижаем версию модели в результате до формата старых слейвов
            for (XMLValue configXml : resultXml.getProperty("replicationConfigs").getCollectionValue()) {
                RestoServiceLocator.get(ReplicationModelAdapter.class).downgrade(configXml, "ReplicationConfig", AssumedChangeSetsHolder.CHANGE_SET_7_2_6014_0);
            }

            // The department is downgraded only when the result holds one. Its type name is taken
            // from the data class of the actual value rather than a fixed name, unlike the
            // configurations, which all use "ReplicationConfig".
            ByValue<DepartmentEntity> rmsDepartmentByValue = result.getRmsDepartment();
            if (rmsDepartmentByValue != null) {
                XMLValue rmsDepartmentXml = resultXml.getProperty("rmsDepartment");
                String rmsDepartmentType = EntityRecord.getTypeName(TypesUtil.getDataClass(rmsDepartmentByValue.value()));
                RestoServiceLocator.get(ReplicationModelAdapter.class).downgrade(rmsDepartmentXml, rmsDepartmentType, AssumedChangeSetsHolder.CHANGE_SET_7_2_6014_0);
            }

            // Corporated entities are of mixed types, so each one is downgraded under its own
            // concrete class name read from the XML.
            for (XMLValue corporatedXml : resultXml.getProperty("corporatedEntities").getCollectionValue()) {
                RestoServiceLocator.get(ReplicationModelAdapter.class).downgrade(corporatedXml, corporatedXml.getConcreteClassName(), AssumedChangeSetsHolder.CHANGE_SET_7_2_6014_0);
            }

            return new XmlAsValue("r", resultXml.getXml());
        });
    }

    /**
     * Зарегистрировать сервер-приёмник данных по RMS отделению
     *
     * @param serverNode   узел сервера (слейв-сервер)
     * @param departmentCode  RMS-код отделения, данные которого реплицирует сервер
     * @return информация о конфигурации, представленная в виде {@linkplain SlaveServerRegistrationResult}
     */
    @NotNull
    @Op
    public SlaveServerRegistrationResult registerSlaveServerNode(@Arg("serverNode") ByValue<ServerNodeInfo> serverNode,
                                                                 @Arg("departmentCode") String departmentCode) {
        // An unknown department code ends registration with ERROR_DEPARTMENT_NOT_FOUND before
        // anything is written.
        DepartmentEntity rmsDepartment = CorporationService.getDepartmentById(departmentCode);
        ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        ServerInstance serverInstance = replicationDao.getServerInstance();
        if (rmsDepartment == null) {
            LOG.warn.format("Department with given code does not exists: %s", departmentCode);
            return SlaveServerRegistrationResult.newInstance(SlaveRegistrationStatus.ERROR_DEPARTMENT_NOT_FOUND);
        }
        // The node is looked up by the id the slave sends. Null means this node was never saved,
        // and it is created further down.
        ServerNode savedNode = RestoServiceLocator.get(EntityManager.class).get(ServerNode.class, serverNode.value().getId());
        SlaveRegistrationStatus status = SlaveRegistrationStatus.SUCCESS;

        // Checks an already registered node. If its own department is registered, the installation
        // id is checked, which throws when checking is on and the ids differ. In that case the
        // status becomes SUCCESS_ALREADY_REGISTERED, but registration still goes on and rebinds
        // the node. A node bound to a different department is refused with
        // ERROR_CANT_REREGISTER_NODE and a localized message naming that department's name and id.
        if (savedNode != null && savedNode.isRegistered()) {
            if (savedNode.getRmsDepartment().isRegistered()) {
                Guid installationId = ServerNode.parseOldInstallationId(serverNode.value().getInstallationId());
                checkInstallationId(installationId, savedNode);
                // RMS-отделение уже зарегистрировано - возвращаем ответ успешной регистрации
                status = SlaveRegistrationStatus.SUCCESS_ALREADY_REGISTERED;
            }
            if (!Objects.equals(savedNode.getRmsDepartment(), rmsDepartment)) {
                LOG.warn.format("Cannot re-register server node to departments %s. Server node was registered with another departments: %s.", rmsDepartment, savedNode.getRmsDepartment());
                return SlaveServerRegistrationResult.newInstance(SlaveRegistrationStatus.ERROR_CANT_REREGISTER_NODE, LocalizationUtil.getMessage(RestoServerErrors.Subdivision,
                        savedNode.getRmsDepartment().getName(),savedNode.getRmsDepartment().getDepartmentId()));
            }
        }

        ServerNode registeredNode = serverInstance.getDepartmentNode(rmsDepartment);
        // Refuses a department already bound to another node. Example: department D is registered
        // with node A and a new node B asks; savedNode is null and registeredNode is A, so the
        // answer is ERROR_CANT_REREGISTER_DEPARTMENT. It passes when the same node re-registers or
        // when no node is bound.
        if (rmsDepartment.isRegistered() && registeredNode != null && !registeredNode.equals(savedNode)) {
            LOG.warn.format("Cannot re-register departments %s to other server node. Department is being replicated with another node: %s.", rmsDepartment, registeredNode);
            return SlaveServerRegistrationResult.newInstance(SlaveRegistrationStatus.ERROR_CANT_REREGISTER_DEPARTMENT);
        }
        // A token is issued as the secret only when the call comes through a terminal session that
        // has a terminal; otherwise the result's secret stays null. forcedUnregistedDepartment
        // deletes this token.
        String secret = null;
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession != null) {
            Terminal terminal = terminalSession.getTerminal();
            if (terminal != null) {
                secret = TerminalTokenManager.INSTANCE.issueToken(terminal, null, null).toString();
            }
        }

        // A new node is built from the sent info and saved. An existing node instead has the sent
        // fields copied in, between updating() and update().
        if (savedNode == null) {
            savedNode = new ServerNode(serverNode.value());
            savedNode.save();
        } else {
            savedNode.updating();
            savedNode.copyFields(serverNode.value());
            savedNode.update();
        }
        // Binding the node in ServerInstance and setting the registered flag are the state that
        // the checks above and forcedUnregistedDepartment read.
        serverInstance.setDepartmentNode(rmsDepartment, savedNode);
        rmsDepartment.setRegistered(true);
        List<ReplicationConfig> configs = new ArrayList<>();
        // Collects one config per ReplicationMode, in enum order, as picked for the saved node by
        // ReplicationService.
        for (ReplicationMode mode : ReplicationMode.values()) {
            ReplicationConfig config = ReplicationService.getConfigForNode(savedNode, mode);
            configs.add(config);
        }

        BackEvents.fireDepartmentRegistration(rmsDepartment);

        DataReplicator replicator = RestoServiceLocator.get(DataReplicator.class);
        // Builds an incoming result from this server's current node to the slave, using the
        // replicator's current model change set. It is stored in the registration result and
        // serves as context for the exporter's processors below.
        ReplicationResult replicationResult = buildIncomingReplicationResult(serverInstance, savedNode, replicator.getCurrentModelChangeSet());
        SlaveServerRegistrationResult result = SlaveServerRegistrationResult.newInstance(status,
                                                                                         configs,
                                                                                         serverInstance.getCurrentNode(),
                                                                                         rmsDepartment,
                                                                                         replicationResult,
                                                                                         secret);

        // The corporated entities to export are filtered and processed by the exporter's processor
        // chain before the result is returned.
        DataProcessorUtil.filterAndProcessData(result.getExportingCorporatedEntities(), new DataProcessorsChain(replicator.getExporter().getProcessors(), replicationResult), LOG);

        LOG.warn.format("Successfully registered server node to departments %s.", rmsDepartment);
        return result;
    }

    /**
     * Переносит узел серверного приложения из зарегистрированного состояния в незарегистрированное.
     *
     * @param serverNodeId     уникальный идентификатор серверного узла
     * @param installationId  идентификатор слейв-установки, к которой была привязана данная база
     * @return статус операции
     */

    @NotNull
    @Op
    public SlaveRegistrationStatus unregistedServerNode(@Arg("serverNodeId") Guid serverNodeId,
                                                        @Arg("installationId") String installationId) {
        // A missing node, or a node without a department, gives ERROR_NODE_NOT_REGISTERED.
        // Otherwise the sent installation id is parsed and checked against the stored one before
        // the node's department is unregistered.
        ServerNode serverNode = RestoServiceLocator.get(EntityManager.class).get(ServerNode.class, serverNodeId);
        if (serverNode == null || serverNode.getRmsDepartment() == null) {
            return SlaveRegistrationStatus.ERROR_NODE_NOT_REGISTERED;
        }
        Guid id = ServerNode.parseOldInstallationId(installationId);
        checkInstallationId(id, serverNode); // Проверяем id установки узла.
        return forcedUnregistedDepartment(serverNode.getRmsDepartment());
    }

    /**
     * When RestoProperties turns the check on, differing ids throw a DisplayableException with the
     * node-id-modification error, which stops the caller before any change. Objects.equals is
     * used, so two null ids count as equal. When the check is off, it only logs whether the ids
     * match.
     */
    private static void checkInstallationId(Guid installationId, ServerNode serverNode) {
        if (RestoServiceLocator.get(RestoProperties.class).isCheckInstallationId()) {
            if (!Objects.equals(installationId, serverNode.getInstallationId()))
                throw DisplayableException.error(
                        RestoServerErrors.Replication_node_id_modification_detected_by_master,
                        BrandInfo.SERVER_INSTANCE);

            LOG.info(String.format("Installation id is the same: %s for node %s", installationId, serverNode));
        }
        else {
            // Проверка отключена - только пишем в лог
            LOG.warn.format("Installation id check is disabled. Proceeding with %s %s %s for node %s",
                            installationId,
                            (Objects.equals(installationId,serverNode.getInstallationId())) ? "==" : "!=",
                            serverNode.getInstallationId(),
                            serverNode);
        }
    }

    /**
     * Переносит указанное отделение из зарегистрированного состояния в незарегистрированное.
     *
     * @param rmsDepartment     отделение
     * @return статус операции
     */
    @NotNull
    @Op
    public SlaveRegistrationStatus forcedUnregistedDepartment(@Arg("departments") DepartmentEntity rmsDepartment) {
        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        ServerInstance serverInstance = dao.getServerInstance();

        ServerNode serverNode = serverInstance.getDepartmentNode(rmsDepartment);
        // Returns ERROR_NODE_NOT_REGISTERED only when the department has neither a bound node nor
        // the registered flag. If either one remains, both are cleared, so a department that is
        // only half registered is still reset.
        if (serverNode == null && !rmsDepartment.isRegistered()) {
            return SlaveRegistrationStatus.ERROR_NODE_NOT_REGISTERED;
        }

        serverInstance.setDepartmentNode(rmsDepartment, null);
        rmsDepartment.setRegistered(false);

        // The terminal token is deleted only for a call made within a terminal session whose
        // terminal has one issued. Calls outside a session leave any token in place.
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession != null) {
            Terminal terminal = terminalSession.getTerminal();
            if (TerminalTokenManager.INSTANCE.isTokenIssued(terminal)) {
                TerminalTokenManager.INSTANCE.deleteToken(terminal);
            }
        }

        BackEvents.fireDepartmentUnregistration(rmsDepartment);
        return SlaveRegistrationStatus.SUCCESS;
    }

    /**
     * Разрешение/запрет в текущей установке выполнения всех запланированных заданий репликации
     *
     * @param allowReplicationSchedules {@code true} - разрешить репликацию, {@code false} - запретить репликацию
     */
    @Op
    public void updateAllowReplicationSchedules(@Arg("allowReplicationSchedules") boolean allowReplicationSchedules) {
        // The flag is stored on the replication state settings, which are created if they do not
        // yet exist.
        RestoServiceLocator.get(ReplicationDao.class).getOrCreateStateSettings().setAllowSchedules(allowReplicationSchedules);
    }

    /**
     * Принудительная синхронизация отделений на RMS
     * @param departmentsToForce отделения для принудительной передачи
     * @param state {@code true} - выставить на принудительную репликацию, {@code false} - убрать из принудительной репликации
     */
    @Op
    public void updateRMSInstanceToForceReplication(@Arg("departmentId") Collection<DepartmentEntity> departmentsToForce,
                                                    @Arg("isForcedReplication") boolean state) {
        // The departments are marked or unmarked with an admin-action text localized with the
        // chain application's brand name.
        DocumentReplicationHelper.updateDepartmentsToReplicateNow(departmentsToForce,
                state,
                LocalizationUtil.getMessage(RestoServerResources.ReplicationNow_AdminAction, BrandInfo.CHAIN_APP_WIN));
    }

    /**
     * Получить журнал репликации слейва
     *
     * @param department   отделение slave сервера, для которого получаем журнал
     * @return список событий репликации для выбранного узла
     */
    @Op
    @UsesDB(write = false, requiresSync = true)
    public List<ReplicationEvent> getReplicationLog(@Arg("departmentNode") DepartmentEntity department) {
        ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        ServerInstance serverInstance = replicationDao.getServerInstance();
        ServerNode departmentNode = serverInstance.getDepartmentNode(department);

        // Events are selected where the department's node is either the source or the target, so
        // both directions appear. No order is added to the criteria, so the list comes back in the
        // database's order.
        Criteria criteria = HibernateSession.get().createCriteria(ReplicationEvent.class);
        criteria.add(HibernateUtil.or(ReplicationEvent.SOURCE_NODE.isEqualTo(departmentNode),
                                      ReplicationEvent.TARGET_NODE.isEqualTo(departmentNode)));

        return criteria.list();
    }

    /**
     * Builds an incoming replication result from this server's current node to targetNode. It
     * passes a RevisionConfig of -1 and null, a 0, the target node's INCOMING config and a null
     * last argument.
     */
    protected ReplicationResult buildIncomingReplicationResult(ServerInstance serverInstance, ServerNode targetNode, Set<String> modelChangeSet) {
        return ReplicationResult.createReplicationResultForSpecifiedModelChangeSet(
                new RevisionConfig(-1, null),
                0,
                ReplicationService.getConfigForNode(targetNode, ReplicationMode.INCOMING),
                new SourceTargetPair(serverInstance.getCurrentNode(), targetNode),
                modelChangeSet,
                null);
    }

    /**
     * Identical to the overload above except that the caller supplies the replication config
     * instead of the target node's INCOMING one.
     */
    protected ReplicationResult buildIncomingReplicationResult(ServerInstance serverInstance, ServerNode targetNode, Set<String> modelChangeSet, ReplicationConfig config) {
        return ReplicationResult.createReplicationResultForSpecifiedModelChangeSet(
                new RevisionConfig(-1, null),
                0,
                config,
                new SourceTargetPair(serverInstance.getCurrentNode(), targetNode),
                modelChangeSet,
                null);
    }

}
