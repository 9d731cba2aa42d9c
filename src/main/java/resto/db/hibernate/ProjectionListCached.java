/*
 * A ProjectionList that remembers the column aliases for each location and clears them on every
 * add, so cached aliases never outlive a change to the list.
 */
package resto.db.hibernate;

import java.util.HashMap;
import java.util.Map;

import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;

/**
 * {@link ProjectionList}, запоминающий вычисленные псевдонимы столбцов до следующего добавления.
 */
public class ProjectionListCached extends ProjectionList {

    private final Map<Integer, String[]> columnAliases = new HashMap<>();

    protected ProjectionListCached() {
    }

    public static ProjectionListCached build() {
        return new ProjectionListCached();
    }

    @Override
    public ProjectionList add(Projection projection) {
        columnAliases.clear();
        return super.add(projection);
    }

    @Override
    public ProjectionList add(Projection projection, String alias) {
        columnAliases.clear();
        return super.add(projection, alias);
    }

    @Override
    public String[] getColumnAliases(int loc) {
        // computeIfAbsent calls the superclass once per loc until the next add clears the cache.
        return columnAliases.computeIfAbsent(loc, super::getColumnAliases);
    }
}
