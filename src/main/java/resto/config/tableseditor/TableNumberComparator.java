package resto.config.tableseditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import resto.config.Table;
import resto.utils.collect.ListComparator;

/**
 * Компаратор столов по номеру. Также сравнивает строковые номера вида n.n.n по их числовым разрядам.
 */
public class TableNumberComparator implements Comparator<Table> {

    public static final TableNumberComparator INSTANCE = new TableNumberComparator();
    private static final ListComparator<Long> LIST_COMPARATOR = new ListComparator<Long>();

    /**
     * Сортирует десятичные числа формата n.n.n с учетом количества разрядов в числе.
     */
    public int compare(String string1, String string2) {
        // Null sorts before any string; two nulls are equal.
        return (string1 == null)
                ? ((string2 == null) ? 0 : -1)
                : ((string2 == null) ? 1 : compareInternal(string1, string2));
    }

    /**
     * Compares digit groups as numbers, so "1.10" sorts after "1.9".
     */
    private int compareInternal(String string1, String string2) {
        final List<Long> l1 = getLongTokens(string1);
        final List<Long> l2 = getLongTokens(string2);
        return LIST_COMPARATOR.compare(l1, l2);
    }

    /**
     * Разбивает строку на числовые разряды.
     * <p/> Каждый разряд представляет собой отдельную запись десятичного числа.
     * @return список разрядов строки
     */
    private List<Long> getLongTokens(String text) {
        final List<Long> tokens = new ArrayList<Long>();
        StringBuilder currentToken = new StringBuilder();
        // Every non-digit closes a token, even an empty one, so "1..2" gives [1, MAX, 2].
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                currentToken.append(c);
            } else {
                currentToken = addToken(currentToken, tokens);
            }
        }
        // A string that ends in a non-digit adds no trailing token.
        if (currentToken.length() != 0) { // текущий токен не закрыт
            addToken(currentToken, tokens);
        }
        return tokens;
    }

    private StringBuilder addToken(StringBuilder currentToken, List<Long> tokens) {
        final String tokenStr = currentToken.toString();
        currentToken = new StringBuilder();
        long token;
        try{
            token = Long.parseLong(tokenStr);
        }catch (NumberFormatException e){
            // Empty or too-long digit runs become Long.MAX_VALUE and sort last.
            token = Long.MAX_VALUE;
        }
        tokens.add(token);
        return currentToken;
    }

    /**
     * Сортирует столы.
     * @return отсортированный список столов по номеру стола
     */
    public static List<Table> sortTables(Collection<Table> tables){
       final List<Table> tableSorted =  new ArrayList<Table>(tables);
        Collections.sort(tableSorted, INSTANCE);
        return tableSorted;
    }

    @Override
    public int compare(Table o1, Table o2) {
        // Tables compare only by getNum; the string compare above is not used here.
        return (o1 == null)
                ? ((o2 == null) ? 0 : -1)
                : ((o2 == null) ? 1 : new Integer(o1.getNum()).compareTo(o2.getNum()));
    }
}
