/*
 * Flags incentive programs that have no employees. It loads every non-deleted program as a copy
 * through the EntityManager and collects the names of those whose employee list is empty. If any
 * are found it returns one ERROR result whose localized message receives the whole name list;
 * otherwise it returns NORMAL with no message.
 */
package resto.watchdog;

import java.util.List;
import java.util.stream.Collectors;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.LocalizableNamePersistedEntity;
import resto.incentive.IncentiveProgram;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Проверка заполнения сотрудников в программе мотивации
 */
public class IncentiveProgramsChecker extends AbstractWatchDogChecker {


    public IncentiveProgramsChecker(boolean canRunWhileStarting) {
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {
        // Deleted programs are left out, so they are never reported.
        List<IncentiveProgram> programs = RestoServiceLocator
                .get(EntityManager.class)
                .getAllNotDeletedCopy(IncentiveProgram.class);

        List<String> incorrectPrograms = programs
                .stream()
                .filter(program -> program.getEmployeesNotNull().isEmpty())
                .map(LocalizableNamePersistedEntity::getName)
                .collect(Collectors.toList());
        // Programs that are all filled in, or an empty set of programs, give NORMAL.
        if (!incorrectPrograms.isEmpty())
            return new CheckResult(
                    ProblemSeverity.ERROR,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_INCORRECT_INCENTIVE_PROGRAMS, incorrectPrograms));
        return new CheckResult(ProblemSeverity.NORMAL, null);
    }
}
