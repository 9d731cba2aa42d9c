/*
 * Keeps two in-memory lookup indexes over QuickLabels entities and answers queries from them. The
 * constructor builds one view keyed by the department and section pair and one keyed by department
 * alone, then attaches both to the entity manager under QuickLabels. The two getters read only
 * these views and copy the matches into fresh lists.
 */
package resto.front.setup.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.List;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.RestaurantSection;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.front.setup.QuickLabels;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;

public class LoadedQuickLabelsDao {

    private final DefaultIndexedView<QuickLabels, Pair<DepartmentEntity, RestaurantSection>, Guid, Guid> indexLabelsByDepartmentAndSection;
    private final DefaultIndexedView<QuickLabels, DepartmentEntity, Guid, Guid> indexLabelsByDepartment;

    public LoadedQuickLabelsDao(@NotNull AbstractMemoryEntityManager entityManager) {
        // The key function gives each label exactly one department and section pair, and the
        // filter accepts every label. Both ordering arguments use the entity id with natural Guid
        // order, nulls first.
        indexLabelsByDepartmentAndSection = new DefaultIndexedView<>("QuickLabels_department_restaurantSection",
                (QuickLabels ql) -> Pair.with(ql.getDepartment(), ql.getSection()),
                IndexHashingStrategy.EQUALITY,
                labels -> true,
                Entity.FUNCTION_ID, Ordering.<Guid>natural().nullsFirst(),
                Entity.FUNCTION_ID, Ordering.<Guid>natural().nullsFirst(),
                false);

        indexLabelsByDepartment = new DefaultIndexedView<>("QuickLabels_department",
                (QuickLabels ql) -> ql.getDepartment(),
                IndexHashingStrategy.EQUALITY,
                labels -> true,
                Entity.FUNCTION_ID, Ordering.<Guid>natural().nullsFirst(),
                Entity.FUNCTION_ID, Ordering.<Guid>natural().nullsFirst(),
                false);

        // The getters read nothing but these two views, so both must be attached here for lookups
        // to find any labels.
        entityManager.addIndexedView(QuickLabels.class, indexLabelsByDepartmentAndSection);
        entityManager.addIndexedView(QuickLabels.class, indexLabelsByDepartment);
    }

    /**
     * The section is part of the key, not a wildcard, so a null section finds only labels whose
     * own section is null; to ignore the section, use getQuickLabelsForDepartment.
     */
    public List<QuickLabels> getQuickLabels(@NotNull DepartmentEntity department, @Nullable RestaurantSection section){
        // Lists.newArrayList copies the matches, so callers get their own list and can change it
        // without touching the view.
        return Lists.newArrayList(indexLabelsByDepartmentAndSection.getAll(Pair.with(department, section)));
    }

    public List<QuickLabels> getQuickLabelsForDepartment(@NotNull DepartmentEntity department){
        return Lists.newArrayList(indexLabelsByDepartment.getAll(department));
    }
}
