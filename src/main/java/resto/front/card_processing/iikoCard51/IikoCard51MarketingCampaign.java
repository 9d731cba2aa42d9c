/*
 * A campaign value made of an id, a name and a certificate flag; only the flag has a setter.
 * Equality and hash code use only the id, so two campaigns that differ in name or flag still count
 * as equal in sets and as map keys.
 */
package resto.front.card_processing.iikoCard51;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

/**
 * Маркетинговая акция системы лояльности. Акции сравниваются по идентификатору.
 */
@DataClassEntityField
public class IikoCard51MarketingCampaign {

    @NotNull
    private Guid id;

    private String name;

    /** Акция выдаёт сертификаты */
    private boolean certificate;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IikoCard51MarketingCampaign() {
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCertificate() {
        return certificate;
    }

    public void setCertificate(boolean certificate) {
        this.certificate = certificate;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals makes two campaigns with null ids equal, and subclasses also pass the
        // instanceof check.
        return this == o || o instanceof IikoCard51MarketingCampaign && Objects.equals(id, ((IikoCard51MarketingCampaign) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", name, id);
    }
}
