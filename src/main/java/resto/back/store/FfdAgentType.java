/*
 * Agent types, each with an integer code from getCode. The codes are distinct powers of two from 1
 * to 64, so each one occupies its own bit and several can be combined into one mask with bitwise
 * OR.
 */
package resto.back.store;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum FfdAgentType implements LocalizableName
{
    BANK_PAYMENT_AGENT( "Банковский платежный агент", 1 ),
    BANK_PAYMENT_SUBAGENT( "Банковский платежный субагент", 2 ),
    PAYMENT_AGENT( "Платежный агент", 4 ),
    PAYMENT_SUBAGENT( "Платежный субагент", 8 ),
    ATTORNEY( "Поверенный", 16 ),
    COMMISSIONER( "Комиссионер", 32 ),
    AGENT( "Агент", 64 );

    private final int code;

    FfdAgentType( String name, int code )
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
