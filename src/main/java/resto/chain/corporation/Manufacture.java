/*
 * A department-level entity that is created under a parent and saved at once; its lifecycle hooks
 * publish manufacture created, updated and deleted events through BackEvents.
 */
package resto.chain.corporation;

import javax.xml.bind.annotation.XmlRootElement;

import resto.db.DataClass;
import resto.db.Guid;
import resto.event.BackEvents;

@DataClass
@XmlRootElement
public class Manufacture extends DepartmentEntity {

    protected Manufacture() {
    }

    /**
     * The parent goes to the DepartmentEntity constructor, and save() runs after it.
     */
    public Manufacture(Guid id, String name, CorporatedEntity parent) {
        super(id, name, parent);
        save();
    }

    @Override
    public void onAfterSaved() {
        BackEvents.fireManufactureCreated(this);
    }

    @Override
    public void onAfterUpdated() {
        BackEvents.fireManufactureUpdated(this);
    }

    @Override
    public void onAfterDeleted() {
        BackEvents.fireManufactureDeleted(this, true);
    }
}
