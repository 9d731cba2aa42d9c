/*
 * Checks that StoreSpecification accepts each of two unnamed central stores that it is given in a
 * set. The distinct Guids keep both entities in the HashSet, and isSatisfiedBy is then asked about
 * each store.
 */
package resto.back.store;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import resto.chain.corporation.CentralStore;
import resto.db.Entity;
import resto.db.Guid;

/** Набор подразделений, которым доступны склады. */
public class StoreSpecificationTest {

    /** Два разных подразделения без названия оба остаются в наборе. */
    @Test
    public void departmentsWithoutNameStayDistinct() {
        CentralStore first = Entity.create(CentralStore.class, Guid.next());
        CentralStore second = Entity.create(CentralStore.class, Guid.next());
        StoreSpecification specification = new StoreSpecification(new HashSet<>(Arrays.asList(first, second)), false);
        assertTrue(specification.isSatisfiedBy(first));
        assertTrue(specification.isSatisfiedBy(second));
    }
}
