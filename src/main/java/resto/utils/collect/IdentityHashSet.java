/*
 * Set that compares elements by reference: they are stored as keys of an IdentityHashMap with
 * Boolean.TRUE as value, and the AbstractSet methods inherited for bulk operations run through
 * these overrides.
 */
package resto.utils.collect;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Множество, сравнивающее элементы по ссылке ({@code ==}), а не по equals.
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

    private final IdentityHashMap<E, Boolean> map = new IdentityHashMap<>();

    public IdentityHashSet() {
    }

    public IdentityHashSet(Collection<? extends E> elements) {
        addAll(elements);
    }

    @Override
    public boolean add(E e) {
        // The stored value is never null, so a null previous value means the element was new.
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }
}
