/*
 * Persisted, cached entity pairing a location identifier with a localizable name. The public
 * constructor saves it at once, and setLocationId wraps its change in updating() and update() so
 * the change is persisted.
 */
package resto.config;

import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class GroupLocation extends LocalizableNamePersistedEntity {

    private String locationId;

    @SuppressWarnings("UnusedDeclaration")
    protected GroupLocation(){

    }

    public GroupLocation(Guid id, String locationId, String name) {
        super(id, name);
        this.locationId = locationId;

        this.save();
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.updating();
        this.locationId = locationId;
        this.update();
    }
}
