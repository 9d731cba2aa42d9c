/*
 * Value stored as an entity field. It holds a name fixed at construction and a signature image
 * that defaults to null and can be replaced later through its setter.
 */
package resto.chain.corporation;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;

/**
 * Служебное лицо юридического лица (руководитель, бухгалтер и т.д.): имя и изображение подписи.
 */
@DataClassEntityField
public class OfficialEmployee {
    @Nullable
    private String name;

    /** Изображение подписи (факсимиле) */
    @DefaultNull
    @Nullable
    private SavedImageInfo signatureImage;

    /**
     * The no-argument constructor leaves the name null.
     */
    protected OfficialEmployee() {
    }

    public OfficialEmployee(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public SavedImageInfo getSignatureImage() {
        return signatureImage;
    }

    /**
     * The only mutable part; the name has no setter.
     */
    public void setSignatureImage(@Nullable SavedImageInfo signatureImage) {
        this.signatureImage = signatureImage;
    }
}
