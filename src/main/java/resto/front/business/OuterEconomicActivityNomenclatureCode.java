/*
 * Persists an external economic-activity nomenclature code as a cached, XML-bound entity that can
 * be replicated across a franchise. Besides its localizable name it holds an EAN code string,
 * flags for system entries, marking and whether a mark scan may be skipped, plus three nullable
 * franchise ids.
 */
package resto.front.business;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConverterProperties;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.localization.LocalizedMessages;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class OuterEconomicActivityNomenclatureCode extends LocalizableNamePersistedEntity
        implements FranchiseReplicatableEntity {

    /**
     * Its converter generates no setter, but setSystem below still lets code change it.
     */
    @Updatable
    @ConverterProperties(createSetter = false)
    @XmlElement
    private boolean isSystem;

    @Updatable
    @XmlElement
    @NotNull
    private String outerEanCode;

    @Updatable
    @XmlElement
    private boolean isMarked;

    @Updatable
    @XmlElement
    private boolean allowSkipMarkScan;

    /**
     * Written to XML as "uniqueId"; neither constructor sets it, so it starts as null.
     */
    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    /**
     * Still stored and exposed through the deprecated accessors, written to XML as "originalId".
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    /**
     * Written to XML as "masterId"; like the other franchise ids it starts as null.
     */
    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    @SuppressWarnings("UnusedDeclaration")
    protected OuterEconomicActivityNomenclatureCode() {
        this.outerEanCode = null;
    }

    /**
     * Takes the name as localized messages; the String overload below sets the same fields and
     * differs only in the name it passes to the superclass.
     */
    public OuterEconomicActivityNomenclatureCode(@NotNull Guid id,
                                                 @NotNull LocalizedMessages name,
                                                 @NotNull String outerEanCode,
                                                 boolean isMarked,
                                                 boolean allowSkipMarkScan,
                                                 boolean isSystem) {
        super(id, name);
        this.outerEanCode = outerEanCode;
        this.isMarked = isMarked;
        this.allowSkipMarkScan = allowSkipMarkScan;
        this.isSystem = isSystem;
    }

    /**
     * Same as the constructor above, but the name is a plain String handed to the superclass
     * constructor.
     */
    public OuterEconomicActivityNomenclatureCode(@NotNull Guid id,
                                                 @NotNull String name,
                                                 @NotNull String outerEanCode,
                                                 boolean isMarked,
                                                 boolean allowSkipMarkScan,
                                                 boolean isSystem) {
        super(id, name);
        this.outerEanCode = outerEanCode;
        this.isMarked = isMarked;
        this.allowSkipMarkScan = allowSkipMarkScan;
        this.isSystem = isSystem;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean system) {
        isSystem = system;
    }

    @NotNull
    public String getOuterEanCode() {
        return outerEanCode;
    }

    public void setOuterEanCode(@NotNull String outerEanCode) {
        this.outerEanCode = outerEanCode;
    }

    public boolean isMarked() {
        return isMarked;
    }

    /**
     * Named setIsMarked rather than setMarked, so code that finds setters by property name must
     * use this spelling.
     */
    public void setIsMarked(boolean marked) {
        isMarked = marked;
    }

    public boolean isAllowSkipMarkScan() {
        return allowSkipMarkScan;
    }

    /**
     * Named setIsAllowSkipMarkScan, not setAllowSkipMarkScan; code that looks the setter up by
     * name must match this spelling.
     */
    public void setIsAllowSkipMarkScan(boolean allowSkipMarkScan) {
        this.allowSkipMarkScan = allowSkipMarkScan;
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    /**
     * Kept because the franchise interface still declares it.
     */
    @Override
    @Deprecated
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }
}
