/*
 * Records one persistent field: its name, its generic type tree, default-value and nullability
 * flags, and the JPA and Hibernate mapping details that ModelConverter reads from the field's
 * annotations. The constructor takes embedded and lob as plain booleans but stores false as null,
 * so the matching getters only ever return TRUE or null.
 */
package resto.model;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.persistence.EnumType;

import org.jetbrains.annotations.Nullable;

/**
 * Class for keeping track of all fields in each class.
 */
public class FieldInfo extends AbstractInfo {

    private TypeInfo type;
    private boolean hasDefaultValue = false;
    /**
     * Defaults to true; ModelConverter passes the negation of ClassMetaData.isNotNull.
     */
    private boolean nullable = true;

    @Nullable
    private String hibernateType;
    @Nullable
    private ColumnInfo column;
    @Nullable
    private Boolean embedded;
    @Nullable
    private List<AttributeOverrideInfo> attributeOverrides;
    @Nullable
    private Boolean lob;
    @Nullable
    private EnumType enumeratedType;

    protected FieldInfo() {
    }

    public FieldInfo(String name, TypeInfo type, boolean hasDefaultValue, boolean nullable, @Nullable String hibernateType,
                     @Nullable ColumnInfo column, boolean embedded, boolean lob,
                     @Nullable EnumType enumeratedType, @Nullable List<AttributeOverrideInfo> attributeOverrides) {
        super(name);
        this.type = type;
        this.hasDefaultValue = hasDefaultValue;
        this.nullable = nullable;
        this.hibernateType = hibernateType;
        this.column = column;
        // false becomes null rather than Boolean.FALSE, so an unset flag and an absent flag look
        // the same.
        this.embedded = embedded ? true : null;
        this.lob = lob ? true : null;
        this.enumeratedType = enumeratedType;
        this.attributeOverrides = attributeOverrides;
    }

    public TypeInfo getType() {
        return type;
    }

    public boolean hasDefaultValue() {
        return hasDefaultValue;
    }

    /**
     * Delegates to the type tree, giving every simple type name used by the field, or an empty set
     * when no type is set.
     */
    public Set<String> collectTypeNames() {
        if (getType() != null) {
            return getType().collectTypeNames();
        } else {
            return Collections.emptySet();
        }
    }

    public boolean isNullable() {
        return nullable;
    }

    @Nullable
    public String getHibernateType() {
        return hibernateType;
    }

    @Nullable
    public ColumnInfo getColumn() {
        return column;
    }

    @Nullable
    public Boolean isEmbeddedOrNull() {
        return embedded != null && embedded ? Boolean.TRUE : null;
    }

    @Nullable
    public List<AttributeOverrideInfo> getAttributeOverridesUnmodifiable() {
        // Wraps the stored list in a read-only view; null stays null rather than becoming an empty
        // list.
        return attributeOverrides == null ? null : Collections.unmodifiableList(attributeOverrides);
    }

    @Nullable
    public Boolean isLobOrNull() {
        return lob != null && lob ? Boolean.TRUE : null;
    }

    @Nullable
    public EnumType getEnumeratedType() {
        return enumeratedType;
    }



    @Override public String toString() {
        String isNullableString = nullable ? "nullable" : "notNull";
        String hasDefaultValueString = hasDefaultValue ? ", hasDefaultValue" : "";
        // Example: a non-null List<String> field named tags with a default prints "field
        // ListString tags (notNull, hasDefaultValue)".
        return "field " + getType().toString() + ' ' + getName() + " (" + isNullableString + hasDefaultValueString + ")";
    }

}
