/*
 * Offers, as the remote service "quickLabels", a lookup of quick-label templates grouped by
 * department. The remote operation calls the public helper once per department, and the helper
 * keeps only templates not marked deleted.
 */
package resto.front.setup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.rpc.RemoteService;

@RemoteService(name = "quickLabels")
public class QuickLabelsHelper {

    @Op
    public static Map<DepartmentEntity, List<QuickLabels>> getAllNotDeletedQuickLabels(@NotNull @Arg("departmentList") List<DepartmentEntity> departmentList) {
        Map<DepartmentEntity, List<QuickLabels>> map = new HashMap<>();

        for(DepartmentEntity department : departmentList) {
            // Departments that are equal to each other share one key, and the later put wins; an
            // empty input list gives an empty map.
            map.put(department, getQuickLabelsForDepartmentNotDeleted(department));
        }

        return map;
    }

    public static List<QuickLabels> getQuickLabelsForDepartmentNotDeleted(@NotNull DepartmentEntity department) {
        // A department with no live templates gets an empty list, never null.
        return RestoServiceLocator.get(LoadedQuickLabelsDao.class).getQuickLabelsForDepartment(department)
                .stream().filter(x -> !x.isDeleted()).collect(Collectors.toList());
    }

}
