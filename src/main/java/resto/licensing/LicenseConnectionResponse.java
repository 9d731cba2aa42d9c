/*
 * Carries the result of a connection request: success, or a rejection type together with the
 * module id that caused it.
 */
package resto.licensing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class LicenseConnectionResponse {
    @NotNull
    private final LicenseConnectionResultType type;

    @Nullable
    private final Integer rejectedModuleId;

    /**
     * Produces the SUCCESS response, whose rejected module id is null.
     */
    protected LicenseConnectionResponse() {
        this.type = LicenseConnectionResultType.SUCCESS;
        this.rejectedModuleId = null;
    }

    /**
     * Rejects SUCCESS with IllegalArgumentException, so a response built by this constructor
     * always holds a rejection type and a module id.
     */
    public LicenseConnectionResponse(@NotNull LicenseConnectionResultType type, int rejectedModuleId) {
        this.type = type;
        if (type == LicenseConnectionResultType.SUCCESS) {
            throw new IllegalArgumentException("'Success' isn't valid reject reason, consider using default constructor.");
        }
        this.rejectedModuleId = rejectedModuleId;
    }

    @NotNull
    public LicenseConnectionResultType getType() { return type; }

    @Nullable
    public Integer getRejectedModuleId() { return rejectedModuleId; }
}
