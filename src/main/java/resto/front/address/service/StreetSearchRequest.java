/*
 * Immutable carrier for the four optional criteria that StreetService.searchStreet unpacks and
 * passes to StreetSearcher; any of them may be null.
 */
package resto.front.address.service;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Запрос поиска улицы.
 */
@DataClass
public class StreetSearchRequest {
    @Nullable
    private final String classifierId;
    @Nullable
    private final Guid id;
    @Nullable
    private final String city;
    @Nullable
    private final String name;

    /**
     * Leaves every criterion null, so StreetSearcher falls through all its branches and returns
     * null for such a request.
     */
    protected StreetSearchRequest() {
        this.classifierId = null;
        this.id = null;
        this.city = null;
        this.name = null;
    }

    public StreetSearchRequest(@Nullable String classifierId, @Nullable Guid id, @Nullable String city, @Nullable String name) {
        this.classifierId = classifierId;
        this.id = id;
        this.city = city;
        this.name = name;
    }

    @Nullable
    public String getClassifierId() {
        return classifierId;
    }

    @Nullable
    public Guid getId() {
        return id;
    }

    @Nullable
    public String getCity() {
        return city;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and id is not, so a null name prints as
        // 'null' while a null id prints as null.
        return "StreetSearchRequest{" +
                "classifierId='" + classifierId + '\'' +
                ", id=" + id +
                ", city='" + city + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
