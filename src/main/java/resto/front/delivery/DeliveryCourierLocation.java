/*
 * A Hibernate entity that holds a single date, indexed so rows can be found by date; the class has
 * only a protected no-argument constructor and no accessors.
 */
package resto.front.delivery;

import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Отметка местоположения курьера; пишется прямо в БД, старые отметки удаляет CourierShrinkHelper.
 */
@Entity
@AccessType(value = "field")
@TableIndexes({
        @TableIndex(columnNames = "date")
})
public class DeliveryCourierLocation extends resto.db.Entity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date = null;

    @ConstructorWithoutArgs
    protected DeliveryCourierLocation() {
    }
}
