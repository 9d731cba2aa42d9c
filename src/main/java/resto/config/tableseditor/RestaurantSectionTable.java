package resto.config.tableseditor;

import resto.config.Table;
import resto.db.DataClass;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.Updatable;

/**
 * Fields "number" and "angile" are listed as obsolete so older stored data still loads.
 */
@DataClass
@ObsoleteFields({"number", "angile"})
@OldName("RestorauntSectionTable")
public class RestaurantSectionTable extends RestaurantSectionResizableObject {

    // New tables default to a rectangle unless the constructor sets another type.
    @Updatable
    private TableType type = TableType.RECTANGLE;

    @Updatable
    private Table table;
    // Side length given to tables laid out by TablesEditorService.createSchema, and the base of
    // its 90-unit grid step.
    public static final int INITIAL_SIZE = 80;

    /**
     * Создание объекта.
     *
     * @param x    координата центра(?) объекта на плоскости по горзонтали
     * @param y    координата центра(?) объекта на плоскости по вертикали
     * @param z    порядок размещения объекта относительно других объектов схемы
     * @param angle угол в градусах
     * @param width  ширина
     * @param height высота
     * @param type тип стола
     */
    public RestaurantSectionTable(int x, int y, int z, double angle, int width, int height, TableType type) {
        // Position, order, angle and size are held by the resizable base class.
        super(x, y, z, angle, width, height);
        this.type = type;
    }

    public RestaurantSectionTable() {
    }

    public TableType getType() {
        return type;
    }

    public void setType(TableType type) {
        this.type = type;
    }
    
    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    @Override
    public String toString() {
        // Lists geometry, type and linked table, not the schema the table belongs to.
        return "RestaurantSectionTable{" +
               "x=" + x +
               ", y=" + y +
               ", z=" + z +
               ", angle=" + angle +
               ", width=" + width +
               ", height=" + height +
               ", type=" + type +
               ", table=" + table +
               '}';
    }
}
