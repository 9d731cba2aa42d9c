package resto.db.hibernate.type;

/**
 * Перечисление, значения которого хранятся в БД строкой {@link #getEnumDbString()}.
 */
public interface WithEnumDbString {

    /**
     * Must be unique per constant and carry no surrounding spaces, since reads are trimmed.
     */
    String getEnumDbString();
}
