package resto.web.encoding;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Оболочка для корректировки кодировки параметров HTTP-запросов,
 * если параметры запроса закодированы в одной кодировке,
 * а запрос содержит признак другой.
 *
 * @see HttpServletRequestWrapper
 */
public class SimpleCharacterEncodingWrapper extends HttpServletRequestWrapper {

    /**
     * Per-name cache of values, filled only when recoding is on and never cleared, so one wrapper
     * serves one request.
     */
    @NotNull
    protected final Map<String, String[]> recodedParameterCache = new LinkedHashMap<String, String[]>();
    /**
     * null means not yet decided. Only the GET result, false, is ever stored.
     */
    @Nullable protected Boolean recodeNeeded = null;
    @Nullable protected Map<String, String[]> cachedRecodedParameterMap = null;

    /**
     * Создаёт оболочку над {@link HttpServletRequest}
     * с корректировкой кодировки параметров.
     *
     * @param request исходный запрос
     */
    public SimpleCharacterEncodingWrapper(
            @NotNull final HttpServletRequest request) {
        super(request);
    }

    /**
     * Возвращает текущий HTTP-запрос.<br>
     * <br>
     * Является оберткой сокращающей
     * приведение типов для
     * {@link HttpServletRequestWrapper#getRequest()}.
     */
    @NotNull
    public HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest)super.getRequest();
    }

    /**
     * Возвращает в правильно закодированном для
     * внутреннего использования виде текущий
     * параметр HTTP-запроса с именем <code>name</code>.
     * <br>
     * <br>
     * Если параметра с таким именем нет возвращает
     * <code>null</code>.<br>
     * Если у параметра нет значения, то возвращает пустую строку.<br>
     * Если у параметра есть перечень значений,
     * то возвращает его первое значение
     * в правильно закодированном виде.<br>
     * <br>
     * Также данный метод аналогичен
     * {@link HttpServletRequest#getParameter(String)}.
     *
     * @param name имя параметра,
     *             которое обычно используют
     *             в полях форм
     * @return правильно закодированное
     *         значение параметра
     */
    @Override
    @Nullable
    public String getParameter(@NotNull String name) {
        final String[] values = getParameterValues(name);
        // A missing parameter gives null, an empty value array gives "", otherwise the first value
        // is returned.
        return null == values ? null : 0 == values.length ? "" : values[0];
    }

    /**
     * Возвращает неизменяемую карту
     * из параметров текущего запроса.<br>
     * <br>
     * Т.е. реализует интерфейс
     * {@link HttpServletRequest#getParameterMap()},
     * также как и {@link #getParameter(String)}
     * возвращает содержание карты в
     * уже правильно закодированном виде.
     * Содержание карты кэшируется.<br>
     * <br>
     * Возвращаемая карта нередактируема -
     * её невозможно изменить, добавив,
     * удалив или изменив в ней элементы.
     * Все попытки изменить карту
     * приведут к генерации исключения
     * {@link UnsupportedOperationException}.
     * <br>
     * <br>
     * Ключи карты содержат имена параметров
     * запроса.<br>
     * <br>
     * Значение в карте - массив строк,
     * содержащий все значения данного
     * параметра также в правильно
     * закодированном виде.
     *
     * @see #getParameter(String)
     */
    @Override
    @NotNull
    public Map<String, String[]> getParameterMap() {
        return getParameterMap(isRecodeNeeded());
    }

    /**
     * Возвращает текущий параметр HTTP-запроса
     * с именем <code>name</code> в виде массива строк,
     * в которые включены все значения
     * данного параметра, перекодированные
     * при необходимости.<br>
     *<br>
     * Если параметра с таким именем нет,
     * то возвращает <code>null</code>.<br>
     * Иначе возвращает перечень всех его значений
     * в правильно закодированном виде.<br>
     * <br>
     * Также данный метод аналогичен
     * {@link HttpServletRequest#getParameterValues(String)}.
     *
     * @param name имя параметра,
     *             которое обычно используют
     *             в полях форм
     *
     * @return правильно закодированный
     *         массив значений параметра
     */
    @Override
    @Nullable
    public String[] getParameterValues(final String name) {
        return getParameterValues(isRecodeNeeded(), name);
    }

    /**
     * Возвращает неизменяемую карту
     * из параметров текущего запроса
     * с перекодированием с учетом <code>needRecode</code>
     * аналогично
     * {@link #getParameterMap()}.
     *
     * @param needRecode признак требования перекодирования
     *
     * @return правильно закодированное
     *          содержание "тела" запроса
     */
    @NotNull
    public Map<String, String[]> getParameterMap(final boolean needRecode) {

        if (needRecode) {
            // Built once. Values go through the same per-name cache, so the map and
            // getParameterValues return the same arrays.
            if (null == cachedRecodedParameterMap) {
                // Одноразовое кэширование Map
                final Map<String, String[]> map = new LinkedHashMap<String, String[]>();
                final Enumeration<String> e = getParameterNames();
                while (e.hasMoreElements()) {
                    final String name = e.nextElement();
                    map.put(name, getParameterValues(needRecode, name));
                }
                cachedRecodedParameterMap = Collections.unmodifiableMap(map);
            }
            return cachedRecodedParameterMap;
        } else {
            // Without recoding, the container's own map is returned directly.
            return super.getParameterMap();
        }
    }

    /**
     * Возвращает массив строк значений запроса
     * с перекодированием с учетом <code>needRecode</code>
     * аналогично {@link #getParameterValues(String)}.
     *
     * @param name имя параметра
     * @param needRecode признак корректировки кодировки
     *
     * @return массив строк значений
     */
    @Nullable
    public String[] getParameterValues(
            final boolean needRecode,
            final String name) {
        if (!needRecode) {
            return super.getParameterValues(name);
        }

        // A missing parameter is never cached, so lookups for unknown names reach the container
        // every time.
        final String[] cachedValue = recodedParameterCache.get(name);
        if (null != cachedValue) {
            return cachedValue;
        }

        // Заполнение кэша и возврат значений
        final String[] values = super.getParameterValues(name);
        if (null == values) {
            return null;
        }

        // Parameters that skip recoding, by default those from the URL, are cached as they are so
        // later calls return the same arrays.
        if (!isParameterRecodeNeeded(needRecode, name)) {
            // Перекодировка не нужна, кэшируются исходные значения
            recodedParameterCache.put(name, values);
            return values;
        }

        // Требуется перекодировать

        final String[] recodedValues = recode(values);
        recodedParameterCache.put(name, recodedValues);
        return recodedValues;
    }

    /**
     * Возвращает перекодированное значение строки.<br>
     * <br>
     * Перекодировка производится только в том случае,
     * если исходная строка не равна <code>null</code>
     * и не является пустой.
     *
     * @param src исходное значение
     *
     * @return если исходная строка <code>null</code>
     * или пустая, то результатом является исходная строка,
     * в противном случае результатом является
     * перекодированная строка.
     *
     * @see #recodeNonNull(String)
     */
    @Nullable
    @Contract("null -> null; !null -> !null")
    protected String recode(@Nullable final String src) {
        // null and empty strings are returned as they are; only non-empty text is recoded.
        return null == src || src.isEmpty() ? src : recodeNonNull(src);
    }

    /**
     * Возвращает перекодированное значение строки.
     *
     * @param src исходное значение
     *
     * @return перекодированная строка
     */
    @NotNull
    protected String recodeNonNull(@NotNull final String src) {
        return CharacterEncodingHelper.recodeWrongCharacterEncoding(src);
    }

    /**
     * Возвращает перекодированное значение строк
     * в массиве строк.
     *
     * @param src исходное значение
     *
     * @return перекодировка каждой строки
     *
     * @see #recode(String)
     */
    @Nullable
    @Contract("null -> null; !null -> !null")
    protected String[] recode(@Nullable final String[] src) {
        // Each element is recoded separately; null elements stay null, and the source array is not
        // modified.
        if (null == src) {
            return null;
        } else {
            final String[] result = new String[src.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = recode(src[i]);
            }
            return result;
        }
    }

    /**
     * Возвращает признак перекодировки параметра
     * с учетом общего признака <code>needRecode</code>.
     * Данный метод позволяет потомкам найти еще
     * дополнительные критерии возможной перекодировки.<br>
     * <br>
     * В данной реализации параметры из URL
     * не перекодируются.
     *
     * @param needRecode исходный признак перекодировки
     * @param name имя параметра
     *
     * @return признак перекодировки
     * с учетом других условий
     */
    protected boolean isParameterRecodeNeeded(
            final boolean needRecode,
            final String name) {
        // Hook for subclasses. By default, parameters found in the URL are never recoded, even
        // when the request needs recoding.
        return needRecode && !CharacterEncodingHelper.isParameterFromUrl(this, name);
    }

    /**
     * Возвращает признак корректировки кодировки
     * текущего запроса.
     *
     * @return <code>false</code> для GET-запросов,
     * иначе результат {@link #isPostMethodRecodeNeeded()}
     */
    protected boolean isRecodeNeeded() {
        // For non-GET requests the answer is not stored, so isPostMethodRecodeNeeded is consulted
        // on every call.
        if (null == recodeNeeded) {
            if (!CharacterEncodingHelper.isGetMethod(this)) {
                return isPostMethodRecodeNeeded();
            }
            recodeNeeded = false;
        }
        return recodeNeeded;
    }

    /**
     * Hook for subclasses; by default every non-GET request is recoded.
     */
    protected boolean isPostMethodRecodeNeeded() {
        return true;
    }

}
