package resto.chain.menu;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentStatus;
import resto.back.documents.DocumentsDao;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.replication.ServerInstance;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.DateUtils;

@RemoteService(name = "department")
public class DepartmentService {

    /**
     * Получить документы "Изменение меню" подразделений, в указанном диапазоне дат.<br>
     *
     * @param dateInterval диапазон дат.
     * @param departments  Подразделения.
     */
    @Op
    @UsesDB
    public static Collection<TreeMenuChangeDocument> getMenuChangeDocumentsByDepartmentAndDate(@Arg(value = "dateInterval") DateInterval dateInterval,
            @Arg(value = "departments") Set<DepartmentEntity> departments) {
        // Built from the strict start and end of the interval, so a null dateInterval fails here
        // before any lookup.
        final IntervalCriteria<Date> dateCriteria = DateUtils.getBizDaysCriteria(dateInterval.getDateFromStrict(), dateInterval.getDateToStrict());

        final DocumentsDao documentsDao = RestoServiceLocator.get(DocumentsDao.class);
        // EnumSet.allOf passes every DocumentStatus, so documents in any status are returned.
        return documentsDao.getDocumentsByDepartmentsAndStatus(
                TreeMenuChangeDocument.class, dateCriteria, departments, EnumSet.allOf(DocumentStatus.class));
    }

    /**
     * Возвращает текущий департамент. Если текущий сервер не является сервером РМС, то генерирует IllegalStateException.
     *
     * @return ссылка на базовый интерфейс подразделения.
     */
    @NotNull
    public static DepartmentEntity getCurrentDepartment() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Reads the ServerInstance singleton inside its own transaction.
        // getCurrentDepartmentUnsafe does the same read without one and relies on the caller's
        // context.
        ServerInstance serverInstance = em.callTransacted(() -> em.getSingleton(ServerInstance.class));
        return serverInstance.getRmsDepartment();
    }

    /**
     * Возвращает CRM-идентификатор базы, на которую следует ссылаться при построении ссылок при результате последовательной репликации. Если текущий сервер входит в сеть, возвращает идентификатор соответствующего сетевого объекта. Если нет -- идентификатор содержащего РМС.
     *
     * @return CRM-идентификатор подразделения или сети.
     */
    @Nullable
    public static String getDbCrmId() {
        // In a chain the corporation's CRM id wins over the department's. Otherwise the department
        // is read without opening a transaction.
        return ServerInstance.isChain() ? CorporationService.getCorporation().getCrmId() : getCurrentDepartmentUnsafe().getCrmId();
    }

    /**
     * Возвращает текущий департамент без открытия транзакции. Если текущий сервер не является сервером РМС, то генерирует IllegalStateException.
     *
     * @return ссылка на базовый интерфейс подразделения.
     */
    @NotNull
    public static DepartmentEntity getCurrentDepartmentUnsafe() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ServerInstance serverInstance = em.getSingleton(ServerInstance.class);
        return serverInstance.getRmsDepartment();
    }
}
