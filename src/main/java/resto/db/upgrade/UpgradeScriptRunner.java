/*
 * Drives one upgrade step over a sequence of scripts. runScripts loops over them and, for each
 * one, has the subclass open a context through runWithContextCreation, then calls the subclass's
 * run with that context. Around each script it checks that the runtime is working, tags log output
 * with a fresh request token, and measures the elapsed time and the transaction-log bytes written.
 * The first failing script stops the loop, and its exception is wrapped with the script id, the
 * step and those measurements.
 */
package resto.db.upgrade;

import com.google.common.collect.Iterables;

import java.sql.Connection;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.customization.EditionManager;
import resto.db.DBUtil;
import resto.db.ResultProcessor;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.TransactionLogPosition;
import resto.localization.LocaleAccessor;
import resto.localization.RestoMessageSourceAccessor;
import resto.utils.DateUtils;
import resto.utils.FileUtil;
import resto.utils.log4j.MdcUtils;
import resto.utils.log4j.RestoLogger;

public abstract class UpgradeScriptRunner {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull private final String stepDescription;

    UpgradeScriptRunner(@NotNull String stepDescription) {
        this.stepDescription = stepDescription;
    }

    @NotNull
    public String getStepDescription() {
        return stepDescription;
    }

    public abstract void run(UpgradeScript upgradeScript,
                             UpgradeScriptContext context) throws Exception;

    public abstract void runWithContextCreation(ResultProcessor<UpgradeScriptContext> processor) throws Exception;

    public void runScripts(Iterable<? extends UpgradeScript> scripts) {
        // Empty input only logs and returns, so runWithContextCreation is never called.
        if (Iterables.isEmpty(scripts)) {
            LOG.info.format("No scripts to run found for step '%s'", stepDescription);
            return;
        }
        LOG.info.format("Upgrading database: step '%s'", stepDescription);

        for (final UpgradeScript script : scripts) {
            // Checked before every script, so a failure here stops the step before the next script
            // starts.
            RestoServiceLocator.get(RuntimeManager.class).assertWorking();
            final long startedNanos = System.nanoTime();
            // A one-element array lets the lambda record the byte count. It is set in the lambda's
            // finally block, so the failure message can report it too.
            final long[] logWrittenBytes = new long[1];
            // The caller's token is saved so the finally block can put it back after the
            // per-script token.
            final String oldRequestToken = MdcUtils.getRequestToken();
            try {
                MdcUtils.putRequestToken();
                LOG.info.format("Running step '%s' for upgrade script '%s'", stepDescription, script.getId());
                runWithContextCreation(context -> {
                    // Fetch transaction log position before upgrade run
                    TransactionLogPosition startLogPosition;
                    try {
                        final Connection conn = context.getConnection();
                        // The start position is read in auto-commit mode. If that fails, a warning
                        // is logged and an unknown position is used instead, so measurement
                        // problems never stop the script.
                        startLogPosition = DBUtil.callInAutoCommitMode(conn, () -> TransactionLogPosition.newInserted(conn));
                    } catch (final RuntimeException e) {
                        LOG.warn.stacktrace(RestoException.wrap(e).format("Cannot determine transaction log position"));
                        startLogPosition = TransactionLogPosition.newUnknown();
                    }

                    try {
                        // The script sees the context only while run executes; the finally block
                        // clears it again.
                        script.setContext(context);
                        run(script, context);
                    } catch (Exception ex) {
                        // Any exception leaves the lambda through RestoException.rethrow and
                        // reaches the outer catch, which adds the step details.
                        throw RestoException.rethrow(ex);
                    } finally {
                        // The log difference is measured whether run succeeded or failed.
                        logWrittenBytes[0] = fetchLogDifference(context, startLogPosition);
                        script.setContext(null);
                    }
                });
                LOG.info.format("Completed step '%s' for upgrade script '%s' (elapsed time: %s, log written: %s MiB)",
                        stepDescription, script.getId(), formatElapsedString(startedNanos),
                        FileUtil.formatSizeAsMegabytes2(logWrittenBytes[0]));
            } catch (Exception ex) {
                final String elapsedString = formatElapsedString(startedNanos);
                LOG.warn.format("Failed step '%s' in %s for upgrade script '%s', see stacktrace below",
                        stepDescription, elapsedString, script.getId());
                throw RestoException.wrap(ex).format("Upgrade script '%s' failed at step '%s' (elapsed time: %s, log written: %s MiB)",
                        script.getId(), stepDescription, elapsedString, FileUtil.formatSizeAsMegabytes2(logWrittenBytes[0]));
            } finally {
                // Restores the caller's request token even when the script failed.
                MdcUtils.putRequestToken(oldRequestToken, false);
            }
        }
        // Iterables.size walks the scripts a second time to count them.
        LOG.info.format("Upgrading database: step '%s' successfully executed %d scripts",
                stepDescription, Iterables.size(scripts));
    }

    /**
     * Builds the context from the connection, the database name parsed from the user connection
     * URL, the current edition and the default locale accessor.
     */
    protected static UpgradeScriptContext createContext(final Connection connection) {
        final SQLServerConnectionProperties properties = SQLServerConnectionProperties.getInstance();
        final String databaseName = properties.getDbVendor().getDbName(properties.getUserConnectionUrl());
        final String edition = EditionManager.getInstance().getEdition();
        final RestoMessageSourceAccessor messageSourceAccessor = RestoServiceLocator.get(RestoMessageSourceAccessor.class);
        final LocaleAccessor localeAccessor = messageSourceAccessor.getDefaultLocaleAccessor();
        return new UpgradeScriptContext(connection, databaseName, edition, localeAccessor);
    }

    /**
     * Returns -1 when either position or the difference cannot be read. That value is then passed
     * on to the size formatter in the log and error messages.
     */
    private long fetchLogDifference(@NotNull UpgradeScriptContext context, @NotNull TransactionLogPosition start) {
        // Declared outside the try so the warning can show it; it is still null if reading the end
        // position failed.
        TransactionLogPosition end = null;
        try {
            end = TransactionLogPosition.newInserted(context.getConnection());
            return end.calcDifference(context.getConnection(), start);
        } catch (RuntimeException e) {
            LOG.warn.stacktrace(RestoException.wrap(e)
                    .format("Cannot determine transaction log written size (%s - %s)", end, start));
            return -1;
        }
    }

    private String formatElapsedString(long startedNanos) {
        final long currentNanos = System.nanoTime();
        // For example, an elapsed time of 90,500 ms is formatted by
        // DurationFormatUtils.formatDurationHMS as "00:01:30.500".
        final long elapsedMillis = (currentNanos - startedNanos) / DateUtils.NANOS_PER_MILLI;
        return String.format("%s", DurationFormatUtils.formatDurationHMS(elapsedMillis));
    }
}
