/*
 * Persistent guest of an order with a name and a seat place. OrderItem keeps a reference to one
 * and calls setNotNew on it when the item is printed.
 */
package resto.front.order;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.Entity;
import resto.db.Guid;

@DataClass
public class OrderGuest extends Entity implements Cloneable {
    private String name;

    @DefaultNumber(0)
    private Integer place = 0;

    protected OrderGuest() {}

    public OrderGuest(String name, Guid id) {
        super(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNew() {
        return true;
    }

    public void setNotNew() {
    }

    /**
     * True only for a positive place, so both the default 0 and null count as having no place.
     */
    public boolean hasPlace() {
        return this.place != null && this.place > 0;
    }

    public Integer getPlace() {
        return place;
    }

    public void setPlace(Integer place) {
        this.place = place;
    }
}
