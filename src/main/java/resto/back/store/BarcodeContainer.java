/*
 * Value holding a nullable container id with no setter. The public constructor fixes the id, and
 * the protected one leaves it null.
 */
package resto.back.store;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Фасовка продукта, которой соответствует штрихкод (null — основная единица измерения).
 */
@DataClassEntityField
public class BarcodeContainer {
    @DefaultNull
    @Nullable
    private Guid containerId;

    protected BarcodeContainer() {
    }

    public BarcodeContainer(@Nullable Guid containerId) {
        this.containerId = containerId;
    }

    @Nullable
    public Guid getContainerId() {
        return containerId;
    }
}
