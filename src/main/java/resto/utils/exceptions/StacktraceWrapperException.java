package resto.utils.exceptions;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Метка точки входа (сервлет, JSP): её стек - общая "нижняя" часть стеков всех исключений,
 * возникших при обработке запроса, и при выводе этих исключений отрезается.
 */
public class StacktraceWrapperException extends Exception {

    private StacktraceWrapperException(@NotNull String entryPointName) {
        super(entryPointName);
    }

    /**
     * @param entryPointName имя точки входа, выводится вместо отрезанной части стека
     * @return метка со стеком текущего места вызова
     */
    @NotNull
    public static StacktraceWrapperException getInstance(@NotNull String entryPointName) {
        // The stack is captured when the object is created, so call this at the entry point
        // itself.
        return new StacktraceWrapperException(entryPointName);
    }

    /**
     * Стек exception с причинами; кадры, общие со стеком wrapper, заменяются одной строкой.
     * Каждая строка заканчивается переводом строки.
     */
    @NotNull
    public static String formatCutOffStacktraceLn(@NotNull StacktraceWrapperException wrapper, @NotNull Throwable exception) {
        final StackTraceElement[] wrapperTrace = wrapper.getStackTrace();
        final StringBuilder sb = new StringBuilder();
        // The identity set ends the loop when a cause chain leads back to a throwable already
        // printed.
        final Set<Throwable> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = exception; t != null && printed.add(t); t = t.getCause()) {
            if (t != exception) {
                sb.append("Caused by: ");
            }
            sb.append(t).append('\n');
            final StackTraceElement[] trace = t.getStackTrace();
            int common = 0;
            // Counts frames equal from the bottom of both stacks. Example: a trace of 10 frames
            // whose bottom 4 match the wrapper prints 6 frames and "... 4 more". Each cause is
            // compared with the wrapper, not with the throwable above it.
            while (common < trace.length && common < wrapperTrace.length
                    && trace[trace.length - 1 - common].equals(wrapperTrace[wrapperTrace.length - 1 - common])) {
                common++;
            }
            for (int i = 0; i < trace.length - common; i++) {
                sb.append("\tat ").append(trace[i]).append('\n');
            }
            if (common > 0) {
                sb.append("\t... ").append(common).append(" more (").append(wrapper.getMessage()).append(")\n");
            }
        }
        return sb.toString();
    }
}
