package resto.front.card_processing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import resto.devices.IPrinterDevice;
import resto.utils.io.StringPrintWriter;

/**
 * Helper-класс для печати чеков с различными шрифтами на принтере.
 * 
 */
public class ChequePrintHelper
{
    /**
     * Every print call buffers text in the writer; nothing reaches the printer device until
     * getPrintedString is consumed elsewhere.
     */
    private IPrinterDevice printer;
    private StringPrintWriter writer;

    public ChequePrintHelper( IPrinterDevice printer )
    {
        this.printer = printer;
        writer = new StringPrintWriter();
    }
    
    /**
     * Font widths are characters per line, read from the printer on each call so the layout
     * follows the connected device.
     */
    public int getFont0Width()
    {
        return printer.getFont0Width();
    }

    public int getFont1Width()
    {
        return printer.getFont1Width();
    }
    
    public int getFont2Width()
    {
        return printer.getFont2Width();
    }
    
    /**
     * Утилита для преобразования суммы в строку с двумя знаками после запятой.
     * 
     * @param sum
     * @return
     */
    public static String formatSum( BigDecimal sum ) {
        // Always two decimals, e.g. 12.5 becomes "12.50"; the decimal separator follows
        // StringPrintWriter formatting.
        return StringPrintWriter.sprintf( "%.2f", sum );
    }

    /**
     * Генерирует строку заданной ширины, заполненную символами fill
     * 
     * @param width
     * @param fill
     * @return
     */
    public String fillWidth( int width, char fill )
    {
        // A width of zero or less yields an empty string.
        StringBuilder result = new StringBuilder( width );
        for ( int i = 0; i < width; i++ )
            result.append( fill );
        return result.toString();
    }

    /**
     * Разбивает строку на строки длиной не более width символов, не переносит
     * слова, не помещающиеся полностью в строку.
     * 
     * @param string
     * @param width
     * @return
     */
    public static List<String> splitString( String string, int width )
    {
        // Splits at newlines first, then at spaces only when a line exceeds width; a word longer
        // than width is cut after a hyphen or at width. Empty input gives an empty list.
        List<String> result = new ArrayList<String>();
        for ( int i = 0; i < string.length(); )
        {
            int k;
            k = string.indexOf( '\n', i );
            if ( k < 0 )
                k = string.length() - 1;
            // A newline-terminated segment that fits is emitted whole, without its newline
            // character.
            if ( string.substring( i, k + 1 ).length() > width )
            {
                // Разбиваем только если вся строка не помещается в длину чека
                for ( k = i; k >= 0
                    && string.substring( i, k + 1 ).length() <= width; k = string.indexOf( ' ', k + 1 ) )
                {
                }
                // Scanning ran past the last space, so the last space in the whole string is taken
                // as the break point.
                if ( k < 0 )
                {
                    k = string.lastIndexOf( ' ' );
                } else
                {
                    k = string.lastIndexOf( ' ', k - 1 );
                }
                // если не нашли разделитель (симол пробела).
                if ( k <= i )
                    // разрезаем строку по первому символу переноса
                    for ( k = i + 1; string.charAt( k ) != '-'
                        && string.substring( i, k + 2 ).length() <= width; k++ )
                    {
                    }
            }
            String s;
            // A break on a newline drops the newline; a break on a space keeps the trailing space
            // in the emitted piece.
            if ( string.charAt( k ) == '\n' )
                s = string.substring( i, k );
            else
                s = string.substring( i, k + 1 );
            result.add( s );
            // Advancing past k guarantees progress; every branch leaves k at or after i.
            i = k + 1;
        }

        return result;
    }

    /**
     * Строит строку назвнием left и суммой right, прижатыми к правому краю.
     * 
     * @param left
     * @param right
     * @param width
     * @return
     */
    public String alignWidth( String left, String right, int width )
    {
        // Example: left "Tea", right "12.50", width 12 gives "Tea    12.50", padded so the sum
        // ends at the right edge.
        int llen = left.length();
        int rlen = right.length();
        StringBuilder result;
        int space = width - rlen;
        // When left and right cannot share one line, the right part is wrapped and each extra
        // piece is right-aligned on its own CRLF-separated line.
        if ( space > llen )
        {
            result = new StringBuilder( width );
            result.append( left );
            for ( int i = llen; i < space; i++ )
                result.append( ' ' );
            result.append( right );
        } else
        {
            List<String> rparts = splitString( right, width );
            result = new StringBuilder();
            Iterator<String> it = rparts.iterator();
            // The first right piece joins the left text only if both fit with at least one space;
            // otherwise left stands alone and all right pieces go below.
            if ( left.length() + rparts.get( 0 ).length() < width )
            {
                String r0 = it.next();
                result.append( alignWidth( left, r0, width ) );
            } else
            {
                result.append( left );
            }
            for ( ; it.hasNext(); )
            {
                String s = it.next();
                result.append( '\r' );
                result.append( '\n' );
                String s1 = StringUtils.leftPad( s, width );
                result.append( s1 );
            }
        }
        return result.toString();
    }
    
    /**
     * Строит строку, выровненную по центру
     * 
     * @param line
     * @param width
     * @return
     */
    public String alignCenter( String line, int width )
    {
        return alignCenterFill( line, width, ' ' );
    }
    
    public String alignCenterFill( String line, int width, char fill )
    {
        int llen = line.length();
        if ( llen <= width )
        {
            StringBuilder result;
            result = new StringBuilder( width );
            
            // The extra odd fill goes to the right, e.g. "ab" in width 5 gives " ab  ".
            int leftCount = (width - llen) / 2;
            int rightCount = width - llen - leftCount;

            // заполняем лево
            for ( int i = 0; i < leftCount; i++ )
                result.append( fill );
            // добавляем исходную строку
            result.append( line );
            // право 
            for ( int i = 0; i < rightCount; i++ )
                result.append( fill );
            return result.toString();
        }
        else
        {
            // Lines longer than width are truncated, never wrapped.
            return line.substring( 0, width );
        }
    }

    public void print( String line )
    {
        writer.print( line );
    }

    public void println()
    {
        writer.println();
    }

    public void println( String line )
    {
        writer.println( line );
    }

    public void printf( String line, Object... args )
    {
        writer.printf( line, args );
    }

    /**
     * Печатает строку, где слева расположена str, а справа - sum,
     * выровненное по краям.
     * 
     * @param str
     * @param sum
     */
    public void printAlignedSum( String str, BigDecimal sum )
    {
        // выравниваем строку по правому краю
        writer.println( "<f1>"
            + alignWidth( str, formatSum( sum ), getFont1Width() ) + "<f2>" );
    }

    /**
     * Печатает строку, отцентрированную по ширине чека
     * 
     * @param str
     */
    public void printTitle( String str )
    {
        // Title is printed in font 1, then the writer switches back to font 2 for what follows.
        writer.println( "<f1>" + alignCenter( str, getFont1Width() ) + "<f2>" );
    }

    /**
     * Возвращает строку, которая была распечатана
     */
    public String getPrintedString()
    {
        return writer.toString();
    }

    public IPrinterDevice getPrinter()
    {
        return printer;
    }
}
