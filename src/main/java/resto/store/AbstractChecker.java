/*
 * Base for consistency checks that write findings into an in-memory text buffer and count errors,
 * with an optional limit that aborts the check. Subclasses implement performCheck and report each
 * problem through appendError. Callers use either run, which absorbs the limit and appends a
 * summary, or runUntilFirstError, which turns the first error into an exception.
 */
package resto.store;

import resto.RestoException;
import resto.utils.io.StringPrintWriter;

public abstract class AbstractChecker implements Runnable {
    protected StringPrintWriter output = new StringPrintWriter();
    protected int errorCount;
    /**
     * Zero or less means no limit; otherwise the error that brings errorCount up to this value
     * throws, so with 3 the third error aborts.
     */
    protected int maxErrorCount;

    protected AbstractChecker() {
    }

    public String getErrors() {
        return output.toString();
    }

    public int getMaxErrorCount() {
        return maxErrorCount;
    }

    public void setMaxErrorCount(int maxErrorCount) {
        this.maxErrorCount = maxErrorCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    protected void incrementErrorCount() throws TooManyErrorsException {
        errorCount++;
        if (maxErrorCount > 0 && errorCount >= maxErrorCount) {
            throw new TooManyErrorsException(getErrors());
        }
    }

    /**
     * Printed before counting, so the error that reaches the limit is included in the exception
     * text.
     */
    protected void appendError(String format, Object... args) throws TooManyErrorsException {
        output.println(String.format(format, args));
        incrementErrorCount();
    }

    protected void printTotalErrors() {
        output.println(errorCount > 0 ? "Total errors: " + errorCount : "No errors found");
    }

    protected abstract void performCheck() throws Exception;

    @Override
    public void run() {
        try {
            performCheck();
        } catch (TooManyErrorsException e) {
            output.println("Found too many errors, stopping");
        } catch (Exception e) {
            output.println("Exception occurred during checking:");
            e.printStackTrace(output);
            throw RestoException.rethrow(e);
        } finally {
            // In finally, so the summary and flush happen even when another exception is rethrown.
            printTotalErrors();
            output.flush();
        }
    }

    public void runUntilFirstError() throws RuntimeException {
        // A limit of one makes the first appendError throw; unlike run, no summary line is
        // written.
        setMaxErrorCount(1);
        try {
            performCheck();
        } catch (TooManyErrorsException e) {
            throw e;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
        output.flush();

        assertNoErrors();
    }

    public void assertNoErrors() {
        if (getErrorCount() > 0)
            throw new RuntimeException("Validation failed: " + getErrors());
    }
}
