package resto.db.hibernate.type;

/**
 * Перечисление, которое хранится в БД своим именем, а не порядковым номером.
 */
public interface EnumeratedAsString {
}
