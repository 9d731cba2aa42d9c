/*
 * Value object for three address-form settings: whether the new format is used, which
 * AddressShowType layout applies, and whether live search is on. A fresh instance uses the LEGACY
 * layout with both flags off. equals and hashCode use all three fields, so two instances with the
 * same values are interchangeable.
 */
package resto.chain.corporation;

import java.util.Objects;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;

/**
 * Указание как выглядит форма ввода (и отоброжение) адреса, а также настройка
 * живого поиска адреса.
 */
@DataClassEntityField
public class AddressShowTypeSettings {

    @Updatable
    @NotNull
    private boolean useNewFormat = false;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AddressShowType addressShowType = AddressShowType.LEGACY;

    @Updatable
    @NotNull
    private boolean useLiveSearch = false;

    public boolean isUseNewFormat() {
        return useNewFormat;
    }

    public void setUseNewFormat(boolean useNewFormat) {
        this.useNewFormat = useNewFormat;
    }

    @org.jetbrains.annotations.NotNull
    public AddressShowType getAddressShowType() {
        return addressShowType;
    }

    public void setAddressShowType(@org.jetbrains.annotations.NotNull AddressShowType addressShowType) {
        this.addressShowType = addressShowType;
    }

    public boolean isUseLiveSearch() {
        return useLiveSearch;
    }

    public void setUseLiveSearch(boolean useLiveSearch) {
        this.useLiveSearch = useLiveSearch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddressShowTypeSettings)) return false;
        AddressShowTypeSettings that = (AddressShowTypeSettings) o;
        // Objects.equals on the boolean fields autoboxes them and gives the same result as ==.
        return Objects.equals(useNewFormat, that.useNewFormat) &&
                Objects.equals(addressShowType, that.addressShowType) &&
                Objects.equals(useLiveSearch, that.useLiveSearch);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal settings always get equal hash
        // codes.
        return Objects.hash(useNewFormat, addressShowType, useLiveSearch);
    }

}
