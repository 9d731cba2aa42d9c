package resto.front.customer;

/**
 * Константы, связанные с гостем
 */
public class CustomerConstants {

    /**
     * Максимальная длина Number для карты лояльности
     */
    public static final int MAX_CUSTOMER_CARD_NUMBER_LENGTH = 60;

    /**
     * Максимальная длина поля Name для лояльности
     */
    public static final int MAX_CUSTOMER_NAME_LENGTH = 60;

    /**
     * Максимальная длина поля Comment для лояльности
     */
    public static final int MAX_COMMENT_LENGTH = 500;

    /**
     * Максимальная длина поля Nick для лояльности
     */
    public static final int MAX_NICK_LENGTH = 60;

    /**
     * Максимальная длина фамилии для гостей из лояльности
     */
    public static final int MAX_SURNAME_LENGTH = 60;

    /**
     * Максимальная длина телефона для гостей из лояльности
     */
    public static final int MAX_PHONENUMBER_LENGTH = 40;

    /**
     * Максимальная длина комментария к телефону для гостей из лояльности
     */
    public static final int MAX_PHONENUMBER_COMMENT_LENGTH = 255;

    /**
     * Максимальная длина email для гостей из лояльности
     */
    public static final int MAX_EMAIL_LENGTH = 60;

    /**
     * Максимальная длина комментария к email для гостей из лояльности
     */
    public static final int MAX_EMAIL_COMMENT_LENGTH = 255;
}
