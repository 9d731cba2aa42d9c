package resto.db.upgrade;

import org.dom4j.Element;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/**
 * XML сущности из таблицы entity вместе с её id и типом (простым именем класса).
 */
public class XMLEntity extends XMLValue {

    private final Guid id;
    private final String type;

    public XMLEntity(Guid id, String type, Element root) {
        super(root);
        this.id = id;
        this.type = type;
    }

    @Override
    public Guid getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /** Класс из атрибута корня, а если его нет - тип строки таблицы. */
    @Nullable
    @Override
    public String tryGetConcreteClassName() {
        final String className = super.tryGetConcreteClassName();
        // The root's cls attribute wins. Without it the row type is used, so this returns null
        // only when type is null too.
        return className == null ? type : className;
    }
}
