/*
 * A corporate entity built without a parent argument that saves itself on construction. It
 * publishes org-development created, updated and deleted events through BackEvents, and the delete
 * event carries true as its second argument.
 */
package resto.chain.corporation;

import javax.xml.bind.annotation.XmlRootElement;

import resto.db.DataClass;
import resto.db.Guid;
import resto.event.BackEvents;

@DataClass
@XmlRootElement
public class OrgDevelopment extends CorporatedEntity {

    protected OrgDevelopment() {
    }

    public OrgDevelopment(final Guid id, final String name) {
        super(id, name);
        save();
    }

    @Override
    public void onAfterSaved() {
        BackEvents.fireOrgDevelopmentCreated(this);
    }

    @Override
    public void onAfterUpdated() {
        BackEvents.fireOrgDevelopmentUpdated(this);
    }

    @Override
    public void onAfterDeleted() {
        BackEvents.fireOrgDevelopmentDeleted(this, true);
    }
}
