/*
 * Marks a central-store node in the corporate tree. The public constructor saves the entity as
 * soon as it is built. The save, update and delete hooks each fire the matching central-store
 * event through BackEvents.
 */
package resto.chain.corporation;

import javax.xml.bind.annotation.XmlRootElement;

import resto.db.DataClass;
import resto.db.Guid;
import resto.event.BackEvents;

@DataClass
@XmlRootElement
public class CentralStore extends DepartmentEntity {

    protected CentralStore() {
    }

    public CentralStore(Guid id, String name, CorporatedEntity parent) {
        super(id, name, parent);
        save();
    }

    @Override
    public void onAfterSaved() {
        BackEvents.fireCentralStoreCreated(this);
    }

    @Override
    public void onAfterUpdated() {
        BackEvents.fireCentralStoreUpdated(this);
    }

    @Override
    public void onAfterDeleted() {
        BackEvents.fireCentralStoreDeleted(this, true);
    }
}
