/*
 * Names three card options, none, discount type or price category, with no extra data.
 */
package resto.front.card;

import resto.db.DataClass;

@DataClass
public enum DiscountCardWay {
    NONE,
    DISCOUNT_TYPE,
    PRICE_CATEGORY;
}
