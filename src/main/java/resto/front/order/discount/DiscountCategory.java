package resto.front.order.discount;

import java.math.BigDecimal;

import resto.RestoException;

/**
 * Ranges are open at the start and closed at the end and chain without gaps, so every percent
 * above -1 and up to 100 maps to exactly one category; 10 is SMALL and 10.5 is MIDDLE.
 */
public enum DiscountCategory {

    /**
     * "Без скидки"<br/>
     * Диапазон скидок: 0%
     */
    NONE( -1, 0, 0 ),

    /**
     * "Обычные"<br/>
     * Диапазон скидок: 0%&lt;Скидка&le;10%
     */
    SMALL( 0, 10, 0 ),

    /**
     * "Скидки 10"<br/>
     * Диапазон скидок: 10%&lt;Скидка&le;49%
     */
    MIDDLE( 10, 49, 10 ),

    /**
     * "Скидки 50"<br/>
     * Диапазон скидок: 49%&lt;Скидка&le;99%
     */
    BIG( 49, 99, 50 ),

    /**
     * "VIP"<br/>
     * Диапазон скидок: 99%&lt;Скидка&le;100%
     */
    VIP( 99, 100, 100 );

    private final int startPercent;  // Максимальное количество процентов, не включенное в диапазон (строго >)
    private final int endPercent;    // Максимальное количество процентов, включенное в диапазон (включительно <=)
    private final int defaultPercent;

    DiscountCategory( final int startPercent, final int endPercent, final int defaultPercent ) {
        this.startPercent = startPercent;
        this.endPercent = endPercent;
        this.defaultPercent = defaultPercent;
    }

    public int getStartPercent() {
        return startPercent;
    }

    public int getEndPercent() {
        return endPercent;
    }

    public int getDefaultPercent() {
        return defaultPercent;
    }

    public boolean contains( final BigDecimal percent ) {
        return new BigDecimal( startPercent ).compareTo( percent ) < 0 && percent.compareTo( new BigDecimal( endPercent ) ) <= 0;
    }

    /**
     * Returns the first category containing the percent and throws for values outside (-1, 100],
     * such as 101.
     */
    public static DiscountCategory valueOf( final BigDecimal percent ) {
        for ( DiscountCategory category : values() ) {
            if ( category.contains( percent ) ) return category;
        }

        throw RestoException.format( "Invalid discount percent value: %s", percent );
    }

}
