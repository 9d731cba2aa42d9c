/*
 * Carries criteria for finding a customer: name, surname, main and additional phones, internal and
 * external Guid ids, and an anonymized flag. No setters exist, so the criteria are fixed once
 * built, apart from the phone list returned by its getter. Both constructors are protected, so
 * only subclasses and classes in this package can create instances.
 */
package resto.customer;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Запрос поиска клиента по различным параметрам
 */
@DataClass
public class CustomerSearchRequest {
    private final
    @Nullable
    String name;
    private final
    @Nullable
    String surname;
    /**
     * Created here and never replaced; the constructor only adds to it, so getAdditionalPhones
     * returns the live list, empty rather than null when no phones were given.
     */
    private final
    @Nullable
    List<String> additionalPhones = Lists.newArrayList();
    private
    @Nullable
    Guid id;
    private
    @Nullable
    Guid externalId;
    private String phone;
    private boolean anonymized = false;

    /**
     * Every criterion starts empty: null values, an empty phone list and anonymized false.
     */
    protected CustomerSearchRequest() {
        name = null;
        surname = null;
        id = null;
        externalId = null;
        phone = null;
        anonymized = false;
    }

    /**
     * anonymized is boxed but is unboxed into a primitive field, so passing null throws
     * NullPointerException. The phones are copied into the request's own list, and a null
     * collection leaves it empty.
     */
    protected CustomerSearchRequest(@Nullable String name, @Nullable String surname,
                                    @Nullable Collection<String> additionalPhones, @Nullable Guid id,
                                    @Nullable Guid externalId, @Nullable String phone,
                                    Boolean anonymized) {
        this.name = name;
        this.surname = surname;
        if (additionalPhones != null) {
            this.additionalPhones.addAll(additionalPhones);
        }
        this.id = id;
        this.externalId = externalId;
        this.phone = phone;
        this.anonymized = anonymized;
    }

    public
    @Nullable
    String getName() {
        return name;
    }

    public
    @Nullable
    String getSurname() {
        return surname;
    }

    public
    @Nullable
    List<String> getAdditionalPhones() {
        return additionalPhones;
    }

    public
    @Nullable
    Guid getExternalId() {
        return externalId;
    }

    public
    @Nullable
    Guid getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isAnonymized() {
        return anonymized;
    }

    /**
     * String fields are wrapped in single quotes and null values print as null, e.g. name='null';
     * the phone list prints in List.toString form, such as [111, 222].
     */
    @Override
    public String toString() {
        return "CustomerSearchRequest{" +
                "name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", additionalPhones=" + additionalPhones +
                ", id=" + id +
                ", externalId=" + externalId +
                ", phone='" + phone + '\'' +
                ", anonymized=" + anonymized +
                '}';
    }
}
