/*
 * Base cached entity for objects created from a cash terminal. It pairs its own id with an
 * ObjectType and the id of the object it stands for, and subclasses fix the type.
 */
package resto.frontnet;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;

/**
 * Сущность для создания объектов с кассы.
 * Тип создаваемого объекта задаётся {@link ObjectType}.
 */
@DataClass
@FrontSourceEntity
public class ObjectCreatorEntity extends CachedEntity {
    protected ObjectType type;

    /**
     * Package-private with no setter, so only constructors and classes in resto.frontnet assign
     * it.
     */
    Guid objectId;

    public ObjectCreatorEntity() {
    }

    public ObjectCreatorEntity(Guid id, ObjectType type, Guid objectId) {
        super(id);
        this.type = type;
        this.objectId = objectId;
    }

    @Override
    public int getItemsCount() {
        return 0;
    }

    public ObjectType getType() {
        return type;
    }

    public Guid getObjectId() {
        return objectId;
    }

}
