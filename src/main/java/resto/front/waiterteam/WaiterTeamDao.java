package resto.front.waiterteam;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.chain.corporation.DepartmentEntity;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;

/**
 * Доступ к {@link WaiterTeam группам} {@link resto.front.User официантов}
 * и их {@link WaiterTeamAssignments назначениям}.
 */
public interface WaiterTeamDao {
    /**
     * Позволяет получить все группы {@link resto.front.User
     * официантов} для указанного
     * {@link DepartmentEntity RMS-отдела}.
     *
     * @param department
     *            {@link DepartmentEntity RMS-отдел}
     * @return все группы отдела
     */
    @NotNull
    Collection<WaiterTeam> getAllTeamsByDepartment(@NotNull DepartmentEntity department);

    /**
     * <ul>
     * <li> Предназначен для получения (либо создания) единственного объекта
     * {@link WaiterTeamAssignments} текущего RMS-отдела
     * </ul>
     *
     * @return назначения {@link resto.front.User официантов} в
     *         {@link WaiterTeam группах}
     * @see WaiterTeamAssignments
     */
    @NotNull
    WaiterTeamAssignments getOrCreateAssignmentsInDepartment();

    /**
     * <ul>
     * <li>Предназначен для получения объекта {@link WaiterTeamAssignments}
     * </ul>
     *
     * @return назначения {@link resto.front.User официантов} в
     *         {@link WaiterTeam группах} или null
     * @see WaiterTeamAssignments
     */
    @Nullable
    WaiterTeamAssignments getAssignmentsByDepartment(@NotNull DepartmentEntity department);

    /**
     * Возвращает по одному объекту назначений на каждый отдел.
     */
    @NotNull
    Collection<WaiterTeamAssignments> getAssignments();

    /**
     * Проверяет, возможно ли модифицировать данные о группах официантов:
     * это запрещено на сервере сети и на незарегистрированном сервере.
     */
    static void assertModificationsAllowed() {
        // The checks use the node this server currently is, not any department a caller passes.
        final ServerNode serverNode = ServerInstance.getCurrent().getCurrentNode();
        // The chain check comes first, so a chain node gets this error even when it has no RMS
        // department.
        if (serverNode.isChainNode()) {
            throw DisplayableException
                    .message(RestoServerErrors.WaiterTeam_modification_on_chain_is_disallowed)
                    .warning(false)
                    .format("Modifications of waiter teams on chain is not allowed");
        }
        // A non-null RMS department means the server is registered.
        // getOrCreateAssignmentsInDepartment relies on this before its requireNonNull.
        if (serverNode.getRmsDepartment() == null) {
            throw DisplayableException
                    .message(RestoServerErrors.WaiterTeam_modification_on_not_registered_rms_is_disallowed)
                    .warning(false)
                    .format("Modifications of waiter teams on not registered server is not allowed");
        }
    }
}
