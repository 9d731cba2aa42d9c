/*
 * Compares two lists position by position by natural order and returns the first nonzero result.
 */
package resto.utils.collect;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Лексикографическое сравнение списков; список-префикс меньше более длинного.
 */
public class ListComparator<T extends Comparable<? super T>> implements Comparator<List<? extends T>> {

    @Override
    public int compare(List<? extends T> list1, List<? extends T> list2) {
        final Iterator<? extends T> it1 = list1.iterator();
        final Iterator<? extends T> it2 = list2.iterator();
        while (it1.hasNext() && it2.hasNext()) {
            final int result = it1.next().compareTo(it2.next());
            if (result != 0) {
                return result;
            }
        }
        // When every shared position is equal, Boolean.compare puts the list that ran out first
        // lower, e.g. [1, 2] before [1, 2, 0]; equal lengths give 0.
        return Boolean.compare(it1.hasNext(), it2.hasNext());
    }
}
