package resto.back.employees;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.chain.corporation.CentralOffice;
import resto.chain.corporation.CentralStore;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Manufacture;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.EntityManager;
import resto.db.PersistedEntity;
import resto.front.Role;
import resto.front.User;
import resto.front.announcements.Announcement;
import resto.front.announcements.AnnouncementProperties;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.permissions.Permission;
import resto.replication.ServerInstance;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;
import resto.utils.Named;
import resto.utils.RtfUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Шедулер проверки медицинских анализов.
 * Проверяет, какие анализы истекут в ближайшие 3 дня или уже истекли, и
 * создает оповещения: отдельно для сотрудника и для управляющих.
 */
public class MedicalAnalysisChecker extends TrackedScheduledJob {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    //Значение для проверки срока исчезновения медицинских анализов в N дней.
    private static final int DAYS_TO_EXPIRE = 3;

    /**
     * @param tracker Трекер задач
     */
    protected MedicalAnalysisChecker(@NotNull BackgroundTaskTracker tracker) {
        super(tracker);
    }

    @Override
    public void execute() {
        // Runs only after the runtime has started and the property enabling medical analysis
        // checks is on; otherwise the job does nothing and creates no announcements.
        if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) return;
        if (!RestoServiceLocator.get(RestoProperties.class).isCheckMedicalAnalyzesEnabled()) return;

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        //Создание оповещений выполняется в транзакции.
        em.runTransacted(() -> {

            // The entity manager is fetched again inside the transaction lambda, and all reads and
            // announcement saves below use this instance.
            final EntityManager em1 = RestoServiceLocator.get(EntityManager.class);

            // The date is taken once so every comparison and every announcement in this run refers
            // to the same day, even if the run crosses midnight.
            final LocalDate today = LocalDate.now();

            //Собираем список департаментов
            final Set<DepartmentEntity> departments = getDepartments(em1);

            // Collects the manager text per department. Several employees can append to the same
            // builder, and one manager announcement is created per key.
            final Map<DepartmentEntity, StringBuilder> announcementToDepartmentMap = new HashMap<>();

            //Собираем список сотрудников
            List<User> users = getUsers(em1, departments);

            for (User user : users) {
                //Берем департаменты, к которым привязан пользователь, либо все департаменты,
                //если пользователь привязан ко всем департаментам или ни к одному.
                final Set<DepartmentEntity> userDepartments = getDepartments(user, departments);

                // Per employee, maps each analysis type to its cancellation date. MIN_DATE marks a
                // required analysis that was never passed. A second analysis of the same type
                // overwrites the first.
                final Map<MedicalAnalysisType, Date> expiredAnalyzes = new HashMap<>();
                // Types that have at least one analysis still valid beyond the check date.
                final Set<MedicalAnalysisType> validTypes = new HashSet<>();
                //Проверяем сколько осталось месяцев до конца валидности медосмотров
                Collection<MedicalAnalysis> analyzes = Objects.requireNonNull(user.getMedicalAnalysis());
                for (MedicalAnalysis analysis : analyzes) {
                    MedicalAnalysisType type = analysis.getType();
                    // A zero-month duration with no activation date counts as not passed and goes
                    // only to the managers' list, never to the employee's own announcement.
                    if (type.getDuration() == 0 && analysis.getDateActivate() == null) {
                        expiredAnalyzes.put(type, DateUtils.MIN_DATE);
                        continue;
                    }

                    //Если дата активации не задана, то пропускаем анализ
                    if (analysis.getDateActivate() == null) {
                        LOG.info(String.format("Activation date of '%s' analysis of employee '%s' is null", type.getName(), user));
                        continue;
                    }

                    // Months are added to the activation date. For example, activation on 31
                    // January plus 1 month gives 28 or 29 February, then minus 3 days for the
                    // check date.
                    final LocalDate activationDate = DateUtils.toLocalDate(analysis.getDateActivate());

                    //Дата аннулирования анализа, его срок действия
                    final LocalDate cancellationDate = activationDate.plusMonths(type.getDuration());

                    //Когда нужно начинать выводить оповещения о том, что у анализа скоро заканчивается срок
                    //годности.
                    final LocalDate checkDate = cancellationDate.minusDays(DAYS_TO_EXPIRE);

                    //Если срок действия скоро истекает или уже истек
                    if (today.compareTo(checkDate) >= 0) {
                        // This also records analyses that expired long ago, so managers keep
                        // seeing them on every run until the analysis is renewed.
                        expiredAnalyzes.put(type, DateUtils.toDate(cancellationDate));
                    } else {
                        validTypes.add(type);
                    }

                    //Создаем и сохраняем оповещение, пока анализ не просрочен
                    if (today.compareTo(checkDate) >= 0 && today.compareTo(cancellationDate) <= 0) {
                        Announcement announcement = createEmployeeAnnouncement(type.getName(), cancellationDate, today,
                                user, userDepartments);
                        announcement.save();
                        LOG.info(String.format("Announcement for employee '%s' was created. Analysis '%s' will expire in %d days",
                                user.getName(), type.getName(), DAYS_TO_EXPIRE));
                    }
                }

                expiredAnalyzes.keySet().removeAll(validTypes);

                //Добавляем текста для составления списка просроченных анализов для данного сотрудника
                if (!expiredAnalyzes.isEmpty()) {
                    // The same employee text is added to each of the employee's departments, so an
                    // employee tied to all departments appears in every department's manager
                    // announcement.
                    userDepartments.forEach((department) -> {
                        announcementToDepartmentMap.computeIfAbsent(department, k -> new StringBuilder())
                                .append(buildAnnouncements(user, expiredAnalyzes));
                    });
                }
            }

            // Manager announcements go to roles holding either of these two permissions. If no
            // role matches, the role set is empty.
            Set<Role> roles = em1.getAllNotDeletedCopy(Role.class).stream()
                    .filter(r -> r.hasPermission(Permission.CAN_RECALCULATE_AND_X_REPORT)
                            || r.hasPermission(Permission.CAN_CANCEL_BILL)).collect(Collectors.toSet());
            // One announcement is created per department that has at least one expired or expiring
            // analysis. Departments without any get none.
            for(Map.Entry<DepartmentEntity, StringBuilder> entry: announcementToDepartmentMap.entrySet()) {
                Announcement announcement = createManagerAnnouncement(entry.getValue(), today, roles, entry.getKey());
                announcement.save();
                LOG.info(String.format("Announcement for managers was created. There are medical analyzes that will expire in %d days or were already expired.", DAYS_TO_EXPIRE));
            }
        });
    }

    /**
     * @return Для сети - департаменты всех центральных складов, центральных офисов и производств,
     * иначе - департамент текущего сервера.
     */
    private static @NotNull Set<DepartmentEntity> getDepartments(EntityManager em) {
        Set<DepartmentEntity> departments;

        //Собираем список департаментов
        if (ServerInstance.isChain()) {
            departments = em.getAllNotDeletedCopy(CentralStore.class).stream()
                    .map(DepartmentEntity::getDepartment).collect(Collectors.toSet());
            departments.addAll(em.getAllNotDeletedCopy(CentralOffice.class).stream()
                    .map(DepartmentEntity::getDepartment).collect(Collectors.toSet()));
            departments.addAll(em.getAllNotDeletedCopy(Manufacture.class).stream()
                    .map(DepartmentEntity::getDepartment).collect(Collectors.toSet()));
        } else {
            //Если не чейн учетка - делаем оповещения только для текущей учетной записи
            departments = Collections.singleton(ServerInstance.getCurrent().getRmsDepartment());
        }

        return departments;
    }

    /**
     * Метод ищет и возвращает список департаментов
     * @return Департаменты, к которым привязан пользователь. Если пользователь не привязан
     * ни к одному департаменту или привязан только к удаленным, то он считается привязанным ко
     * всем департаментам и возвращается переданный список департаментов.
     */
    private static @NotNull Set<DepartmentEntity> getDepartments(@NotNull User user, @NotNull Set<DepartmentEntity> departments) {
        boolean isAssignedToAllDepartments = isAssignedToAllDepartments(user);

        // A user tied only to deleted departments falls back to the full list, so deleted
        // departments are never returned on that path.
        Set<DepartmentEntity> userDepartments = isAssignedToAllDepartments ? null : user.getAssignedToDepartments();

        // Если пользователь привязан ко всем департаментам, то используется переданный список,
        // поэтому передаем его как 2 аргумент
        return Optional.ofNullable(userDepartments).orElse(departments);
    }

    /**
     * @return Список сотрудников для проверки, список будет отсортирован по имени.
     *  Для проверки доступны только те сотрудники, у которых:
     *  указан вид медосмотра в учетной записи пользователя;
     *  для сети - нет привязки к конкретным департаментам,
     *  иначе - установлена привязка к текущему департаменту
     */
    private static @NotNull List<User> getUsers(EntityManager em, Set<DepartmentEntity> departments) {
        // On a chain server only users tied to no live department are checked. On a single server
        // the user must be tied to one of the given departments.
        return em.getAllNotDeletedCopy(User.class).stream()
                .filter(user -> user.getMedicalAnalysis() != null)
                .filter(user -> ServerInstance.isChain() ? isAssignedToAllDepartments(user): user.isAssignedToDepartments(departments))
                .sorted(Named.COMPARATOR)
                .collect(Collectors.toList());
    }

    /**
     * @param user Учетная записть, которая проверяется
     * @return Возвращает true если не определено привязок учеток или привязка к удаленным
     */
    private static boolean isAssignedToAllDepartments(@NotNull User user) {
        Set<DepartmentEntity> assignedToDepartments = user.getAssignedToDepartments();
        // An empty set and a set of only deleted departments both count as assigned to all
        // departments.
        return assignedToDepartments == null || assignedToDepartments.isEmpty()
                || assignedToDepartments.stream().allMatch(PersistedEntity::isDeleted);
    }

    /**
     *
     * @param text Текст оповещения
     * @param today Дата на которую составляется оповещение
     * @param users Пользователи для фильтрации
     * @param roles Ролии для фильтрации
     * @param departments Департаменты для фильтрации
     * @return Оповещение с заданными parameter
     */
    private static Announcement createAnnouncement(@NotNull String text, @NotNull LocalDate today,
                                                   @NotNull Set<User> users, @NotNull Set<Role> roles,
                                                   @NotNull Set<DepartmentEntity> departments) {
        Announcement announcement = new Announcement();
        announcement.setDateFrom(DateUtils.toDate(today));
        // The announcement is visible only for the day of the run, from its start to END_OF_DAY.
        announcement.setDateTo(DateUtils.toDate(today, Announcement.END_OF_DAY));
        announcement.setTextPlain(text);
        announcement.setTextFormatted(RtfUtils.toRtf(text));

        AnnouncementProperties properties = announcement.getProperties();
        properties.setDepartments(departments);
        properties.setUsers(users);
        properties.setRoles(roles);
        properties.setVisibleInFront(true);
        properties.setVisibleInOffice(true);
        // Not replicated, so each server produces its own announcements for its own departments.
        properties.setReplicatable(false);

        return announcement;
    }

    /**
     * Создание оповещения для сотрудника.
     * Когда заканчивается срок действия его анализа
     * @param analysisName Название анализа из справочника МедАнализов
     * @param cancellationDate Дата аннулирования анализа
     * @param today Сегодняшняя дата
     * @param user Сотрудник, для которого создается оповещение
     * @param departments Департаменты, где видно оповещение
     * @return Оповещение для сотрудника
     */
    private static Announcement createEmployeeAnnouncement(@NotNull String analysisName, @NotNull LocalDate cancellationDate,
                                                    @NotNull LocalDate today, @NotNull User user,
                                                    @NotNull Set<DepartmentEntity> departments) {
        String formattedDate = DateUtils.DATE_FORMAT.format(DateUtils.toDate(cancellationDate)); // дата окончания срока медотборов

        String text = LocalizationUtil.getMessage(RestoServerResources.MEDICALANALYZESCHECKER_EMPLOYEE_ANNOUNCEMENT,
                formattedDate,
                analysisName);
        return createAnnouncement(text, today, Collections.singleton(user), Collections.emptySet(), departments);
    }

    /**
     * Составление оповещения для управляющих
     * @param analysisText информация о найденных просроченных анализах
     * @param today Сегодняшняя дата
     * @param roles Роли, для которых создается оповещение
     * @param department Департамент, для которого создается оповещение
     * @return Оповещение для управляющих
     */
    private static Announcement createManagerAnnouncement(@NotNull StringBuilder analysisText,
                                                          @NotNull LocalDate today,
                                                          @NotNull Set<Role> roles,
                                                          @NotNull DepartmentEntity department) {
        String text = LocalizationUtil.getMessage(RestoServerResources.MEDICALANALYZESCHECKER_MANAGER_ANNOUNCEMENT) + analysisText;
        return createAnnouncement(text, today, Collections.emptySet(), roles, Collections.singleton(department));
    }

    /**
     * Метод сборки списка оповещений для управляющего
     * @param user Работник, проверяемый на медосмотр
     * @param expiredAnalyzes Collection медосмотров, которые просрочены
     * @return Возвращает список оповещений вида "дата_просрочки название_анализа ФИО_пользователя"
     */
    private static StringBuilder buildAnnouncements(@NotNull User user, @NotNull Map<MedicalAnalysisType, Date> expiredAnalyzes) {
        StringBuilder result = new StringBuilder();
        // Для отображения оповещений в списке используем сортировку
        expiredAnalyzes.entrySet()
                .stream()
                .sorted(Comparator.comparing(Map.Entry::getValue))
                .forEach(entry -> {
                    // Данная проверка указывает, что медосмотр не был пройден
                    String lastPassDate = Objects.equals(entry.getValue(), DateUtils.MIN_DATE)
                            ? LocalizationUtil.getMessage(RestoServerResources.MEDICALANALYZESCHECKER_MANAGER_ANNOUNCEMENT_NOT_PASSED)
                            : DateUtils.DATE_FORMAT.format(entry.getValue());
                    // Each entry begins with a newline, so the lines appended to the localized
                    // header form one line per analysis.
                    result.append(String.format("\n%s \"%s\" %s", lastPassDate, entry.getKey().getName(), user.getName()));
                });
        return result;
    }
}
