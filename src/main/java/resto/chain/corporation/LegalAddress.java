/*
 * Address stored as an entity field, split into seven nullable string parts from postal code to
 * office. It declares no constructors or accessors.
 */
package resto.chain.corporation;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

/**
 * Юридический адрес по частям.
 */
@DataClassEntityField
public class LegalAddress {
    @Nullable
    private String postalCode;
    @Nullable
    private String country;
    @Nullable
    private String region;
    @Nullable
    private String city;
    @Nullable
    private String street;
    @Nullable
    private String house;
    @Nullable
    private String office;
}
