package resto.front.address.kladr;

import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Объект КЛАДР (город или улица) в том виде, в котором его отдаёт сервис kladr-in-cloud.
 */
@DataClass
public class KladrObject {
    private String id;
    private String name;
    /** Полное название типа (например, "Улица") */
    private String type;
    /** Сокращённое название типа (например, "ул") */
    private String typeShort;
    /** Родительские объекты, от старшего к младшему */
    @Nullable
    private List<KladrObject> parents;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeShort() {
        return typeShort;
    }

    /**
     * @return название ближайшего родительского объекта (населённого пункта), или null
     */
    @Nullable
    public String getParentName() {
        // parents run from the oldest to the youngest, so the last element is the nearest. Null or
        // empty parents give null.
        return parents == null || parents.isEmpty() ? null : parents.get(parents.size() - 1).getName();
    }

    @Override
    public String toString() {
        // Any of the three values may be null, and then it prints as null.
        return String.format("%s %s (%s)", typeShort, name, id);
    }
}
