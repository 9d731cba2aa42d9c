/*
 * Carries a request to open a licensed connection: a connection id, a module id and an optional
 * tag.
 */
package resto.licensing;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class LicenseConnectionRequest {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid connectionId;

    private final int moduleId;

    @Nullable
    private final String tag;

    /**
     * Sets the connection id to Guid.EMPTY, the module to 0 and no tag. The constructor is
     * protected, so only subclasses and same-package code can call it.
     */
    protected LicenseConnectionRequest() {
        this.connectionId = Guid.EMPTY;
        this.moduleId = 0;
        this.tag = null;
    }

    public LicenseConnectionRequest(@org.jetbrains.annotations.NotNull Guid connectionId, int moduleId, @Nullable String tag) {
        this.connectionId = connectionId;
        this.moduleId = moduleId;
        this.tag = tag;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getConnectionId() { return connectionId; }

    public int getModuleId() { return moduleId; }

    @Nullable
    public String getTag() { return tag; }

    /**
     * Prints as "(connectionId, moduleId, tag)", so a missing tag shows as "null".
     */
    @Override
    public String toString() {
        return String.format("(%s, %d, %s)", getConnectionId(), getModuleId(), getTag());
    }
}
