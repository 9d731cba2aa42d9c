package resto.db;

import java.util.Comparator;

import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

/**
 * Элемент списка, хранящийся в Hibernate, с весом для упорядочивания внутри владельца.
 */
@MappedSuperclass
@AccessType("field")
public abstract class OrderedHibernateEntity extends Entity {

    /** Вес элемента: элементы владельца упорядочены по возрастанию. */
    private double sortWeight;

    /**
     * No-argument constructor for Hibernate; sortWeight then stays 0.0.
     */
    protected OrderedHibernateEntity() {
    }

    protected OrderedHibernateEntity(@NotNull Guid id, double sortWeight) {
        super(id);
        this.sortWeight = sortWeight;
    }

    public double getSortWeight() {
        return sortWeight;
    }

    public void setSortWeight(double sortWeight) {
        this.sortWeight = sortWeight;
    }

    /** Порядок по весу, при равных весах — по идентификатору. */
    public static class SortWeightComparator implements Comparator<OrderedHibernateEntity> {
        @Override
        public int compare(OrderedHibernateEntity o1, OrderedHibernateEntity o2) {
            // Ties on weight fall back to id, so two distinct entities never compare as equal and
            // keep a fixed order, as in a TreeSet. Double.compare also orders -0.0 before 0.0 and
            // puts NaN last.
            int result = Double.compare(o1.getSortWeight(), o2.getSortWeight());
            return result != 0 ? result : o1.getId().compareTo(o2.getId());
        }
    }
}
