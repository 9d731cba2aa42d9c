/*
 * Marks a central-office node in the corporate tree. The public constructor saves the entity as
 * soon as it is built. The save, update and delete hooks each fire the matching central-office
 * event through BackEvents.
 */
package resto.chain.corporation;

import javax.xml.bind.annotation.XmlRootElement;

import resto.db.DataClass;
import resto.db.Guid;
import resto.event.BackEvents;

@DataClass
@XmlRootElement
public class CentralOffice extends DepartmentEntity {

    protected CentralOffice() {
    }

    public CentralOffice(Guid id, String name, CorporatedEntity parent) {
        super(id, name, parent);
        save();
    }

    @Override
    public void onAfterSaved() {
        BackEvents.fireCentralOfficeCreated(this);
    }

    @Override
    public void onAfterUpdated() {
        BackEvents.fireCentralOfficeUpdated(this);
    }

    @Override
    public void onAfterDeleted() {
        BackEvents.fireCentralOfficeDeleted(this, true);
    }

}
