package resto.event;

import resto.db.DataClass;

/**
 * Общее у описаний групп, типов и атрибутов событий: идентификатор и локализованное имя.
 */
@DataClass
public abstract class EventMetadata {

    /**
     * A plain mutable holder: id and name stay null until their setters are called.
     */
    private String id;

    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
