package resto;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.SQLServer2008Dialect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoCoreProperties;
import resto.customization.DefaultEdition;
import resto.db.DbVendor;
import resto.db.cleaning.images.SavedImageCleaner.StartingMode;
import resto.db.loaders.RevisionIncrementMode;
import resto.frontnet.cache.GroupOrderIdValidationSeverity;
import resto.net.proxy.HttpReverseTunnelProxyMode;
import resto.security.passwords.PasswordEncodeFormat;
import resto.utils.log4j.RestoLogger;

/**
 * Настройки сервера из файла resto.properties (через {@link RestoEnvironment}).
 * Имя настройки получается из имени геттера: {@code getDbLockRefreshIntervalSec()} — {@code db-lock-refresh-interval-sec}.
 * Если настройка не задана, берётся значение по умолчанию из геттера.
 * Значения можно менять на лету ({@link #setPropertyOnline}), кроме {@link #STARTUP_ONLY_PROPERTIES}.
 */
public class RestoProperties implements RestoCoreProperties {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Настройки, которые читаются один раз при запуске; их изменение действует только после перезапуска. */
    private static final Set<String> STARTUP_ONLY_PROPERTIES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "edition", "db-vendor", "db-user-connection-url", "sqlserver-host", "sqlserver-instance", "dbdata-path", "dblog-path",
            "disable-multicaster", "disable-background-tasks", "agent-queue-get-timeout", "agent-queue-request-timeout",
            "agent-queue-result-timeout", "event-cache-max-items-count", "event-cache-max-revisions-count",
            "license-data-new-path", "license-data-old-path")));

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /** Тип значения настройки для {@link #getProperty}. */
    public abstract static class PropertyType<T> {
        public static final PropertyType<String> STRING = new PropertyType<String>() {
            @Override
            String parse(String value) {
                return value;
            }
        };
        public static final PropertyType<Integer> INTEGER = new PropertyType<Integer>() {
            @Override
            Integer parse(String value) {
                return Integer.valueOf(value.trim());
            }
        };
        public static final PropertyType<Boolean> BOOLEAN = new PropertyType<Boolean>() {
            @Override
            Boolean parse(String value) {
                return Boolean.valueOf(value.trim());
            }
        };

        abstract T parse(String value);
    }

    @NotNull
    private final RestoEnvironment environment;

    /** Значения, изменённые на лету. */
    private final Map<String, String> onlineValues = new ConcurrentHashMap<>();

    public RestoProperties(@NotNull RestoEnvironment environment) {
        this.environment = environment;
    }

    public static boolean canPropertyChangeOnline(@NotNull String name) {
        return !STARTUP_ONLY_PROPERTIES.contains(name);
    }

    public void setPropertyOnline(@NotNull String name, @NotNull String value) {
        LOG.info.format("Property %s changed online to '%s'", name, value);
        onlineValues.put(name, value);
    }

    /** Обязательная настройка; если она не задана, бросает исключение. */
    @NotNull
    public <T> T getProperty(@NotNull String name, @NotNull PropertyType<T> type) {
        String value = getValue(name);
        if (value == null) {
            throw RestoException.format("Property %s is not set in %s", name, RestoEnvironment.PROPERTIES_FILE_NAME);
        }
        return parse(name, value, type::parse);
    }

    public <T> T getPropertyOptional(@NotNull String name, @NotNull PropertyType<T> type, T defaultValue) {
        String value = getValue(name);
        return value == null ? defaultValue : parse(name, value, type::parse);
    }

    /** Диалект Hibernate для СУБД из {@link #getDbVendor()}. */
    @NotNull
    public Dialect getDbVendorDialect() {
        return getDbVendor() == DbVendor.POSTGRES ? new PostgreSQLDialect() : new SQLServer2008Dialect();
    }

    public boolean authorizeInRestoExecutor() {
        return getBoolean("authorize-in-resto-executor", false);
    }

    public Set<String> getAccountingTransactionAdditionalFrontTypes() {
        return getStringSet("accounting-transaction-additional-front-types");
    }

    public Set<String> getAccountingTransactionEditableTypes() {
        return getStringSet("accounting-transaction-editable-types");
    }

    public int getAgentQueueGetTimeout() {
        return getInt("agent-queue-get-timeout", 30000);
    }

    public int getAgentQueueRequestTimeout() {
        return getInt("agent-queue-request-timeout", 30000);
    }

    public int getAgentQueueResultTimeout() {
        return getInt("agent-queue-result-timeout", 60000);
    }

    public PasswordEncodeFormat getAuthPasswordsHashEncodeFormat() {
        return getEnum("auth-passwords-hash-encode-format", PasswordEncodeFormat.class, PasswordEncodeFormat.BCRYPT);
    }

    public boolean getAutopayInternalTransfer() {
        return getBoolean("autopay-internal-transfer", false);
    }

    public int getBackUpdateTimeoutMillis() {
        return getInt("back-update-timeout-millis", 30000);
    }

    public String getBackupAfterIndexRebuild() {
        return getString("backup-after-index-rebuild", "NONE");
    }

    public int getCommonEntitiesUpdateBatchSize() {
        return getInt("common-entities-update-batch-size", 1000);
    }

    public String getCostCorrectionCron() {
        return getString("cost-correction-cron", "0 0 3 * * ?");
    }

    public String getDatabaseRecoveryModel() {
        return getString("database-recovery-model", "SIMPLE");
    }

    public @Nullable String getDbBackupCopyPath() {
        return getString("db-backup-copy-path", null);
    }

    public String getDbBackupPath() {
        return getString("db-backup-path", "");
    }

    public int getDbIndexesRebuildCycleDurationLimitSoftSec() {
        return getInt("db-indexes-rebuild-cycle-duration-limit-soft-sec", 3600);
    }

    public int getDbIndexesRebuildCycleLength() {
        return getInt("db-indexes-rebuild-cycle-length", 7);
    }

    public int getDbIndexesRebuildMinSizeBytes() {
        return getInt("db-indexes-rebuild-min-size-bytes", 8388608);
    }

    public int getDbIndexesRebuildOnStartDurationLimitSoftSec() {
        return getInt("db-indexes-rebuild-on-start-duration-limit-soft-sec", 600);
    }

    public int getDbLockBreakTimeoutSec() {
        return getInt("db-lock-break-timeout-sec", 120);
    }

    public int getDbLockRefreshIntervalSec() {
        return getInt("db-lock-refresh-interval-sec", 10);
    }

    public int getDbLockStaleTimeoutSec() {
        return getInt("db-lock-stale-timeout-sec", 60);
    }

    public int getDbMonitoringQueryTimeoutSec() {
        return getInt("db-monitoring-query-timeout-sec", 30);
    }

    @Override
    public @Nullable Integer getDbPeriodLengthDays() {
        return getOptionalInt("db-period-length-days");
    }

    @Override
    public @Nullable Date getDbPeriodStart() {
        return getDate("db-period-start");
    }

    public RevisionIncrementMode getDbRevisionIncrementModeForProductWriteoffTransactions() {
        return getEnum("db-revision-increment-mode-for-product-writeoff-transactions", RevisionIncrementMode.class, RevisionIncrementMode.NEED_UPDATE);
    }

    public List<String> getDbSkipCreateIndexes() {
        return new ArrayList<>(getStringSet("db-skip-create-indexes"));
    }

    public List<String> getDbSkipDeleteIndexes() {
        return new ArrayList<>(getStringSet("db-skip-delete-indexes"));
    }

    public int getDbSqlExpressFatalFillPercent() {
        return getInt("db-sql-express-fatal-fill-percent", 95);
    }

    public int getDbSqlExpressWarningFillPercent() {
        return getInt("db-sql-express-warning-fill-percent", 80);
    }

    public int getDbUpgradeIsolationLevel() {
        return getInt("db-upgrade-isolation-level", Connection.TRANSACTION_READ_COMMITTED);
    }

    public @Nullable String getDbUserConnectionUrl() {
        return getString("db-user-connection-url", null);
    }

    @Override
    public int getDbValidationGroupSourceOrderOnStartupMaxRepeatedLogs() {
        return getInt("db-validation-group-source-order-on-startup-max-repeated-logs", 100);
    }

    public DbVendor getDbVendor() {
        return getEnum("db-vendor", DbVendor.class, DbVendor.MSSQL);
    }

    public @Nullable String getDbdataPath() {
        return getString("dbdata-path", null);
    }

    public @Nullable String getDblogPath() {
        return getString("dblog-path", null);
    }

    public int getDeliveryExternalAssignationConnectionTimeout() {
        return getInt("delivery-external-assignation-connection-timeout", 10000);
    }

    public int getDeliveryExternalAssignationSoTimeout() {
        return getInt("delivery-external-assignation-so-timeout", 30000);
    }

    public int getDeliveryListUpdateCooldownSec() {
        return getInt("delivery-list-update-cooldown-sec", 10);
    }

    public String getDeliveryRestrictionsAddressFormat() {
        return getString("delivery-restrictions-address-format", "");
    }

    public @Nullable String getDemoDbBakPath() {
        return getString("demo-db-bak-path", null);
    }

    public @Nullable String getDemoDbZipPath() {
        return getString("demo-db-zip-path", null);
    }

    public @Nullable String getDeveloperCrmId() {
        return getString("developer-crm-id", null);
    }

    public @Nullable String getDeveloperCrmIdIikoBiz() {
        return getString("developer-crm-id-cloud", null);
    }

    public @Nullable String getDeveloperCrmIdIikoTransport() {
        return getString("developer-crm-id-transport", null);
    }

    public String getEdition() {
        return getString("edition", DefaultEdition.NAME);
    }

    public int getEventCacheMaxItemsCount() {
        return getInt("event-cache-max-items-count", 10000);
    }

    public int getEventCacheMaxRevisionsCount() {
        return getInt("event-cache-max-revisions-count", 1000);
    }

    public int getFatalDiskSpaceMb() {
        return getInt("fatal-disk-space-mb", 500);
    }

    public @Nullable String getFindFaceBaseUrl() {
        return getString("find-face-base-url", null);
    }

    public int getFindFaceConnectionTimeoutMs() {
        return getInt("find-face-connection-timeout-ms", 10000);
    }

    public int getFlushAlarmThresholdSec() {
        return getInt("flush-alarm-threshold-sec", 300);
    }

    public int getFlushCheckDbProcessWaitPeriodSec() {
        return getInt("flush-check-db-process-wait-period-sec", 60);
    }

    public int getFlushDeleteAndSaveOnUpdateThreshold() {
        return getInt("flush-delete-and-save-on-update-threshold", 100);
    }

    public int getFlushFatalThresholdSec() {
        return getInt("flush-fatal-threshold-sec", 1800);
    }

    public int getForcedReplicationIntervalCheck() {
        return getInt("forced-replication-interval-check", 60000);
    }

    public long getFreeMemoryCheckFatalMb() {
        return getLong("free-memory-check-fatal-mb", 50);
    }

    public int getFreeMemoryCheckMinimalPeriod() {
        return getInt("free-memory-check-minimal-period", 30);
    }

    public BigDecimal getFreeMemoryCheckPeriodCutoffRatio() {
        return getDecimal("free-memory-check-period-cutoff-ratio", new BigDecimal("0.5"));
    }

    public long getFreeMemoryCheckWarningMb() {
        return getLong("free-memory-check-warning-mb", 200);
    }

    public int getGeocodeCacheExpireAgeDays() {
        return getInt("geocode-cache-expire-age-days", 30);
    }

    public int getGeocodeCacheFillOldDataDays() {
        return getInt("geocode-cache-fill-old-data-days", 30);
    }

    public GroupOrderIdValidationSeverity getGroupOrderIdValidationSeverity() {
        return getEnum("group-order-id-validation-severity", GroupOrderIdValidationSeverity.class, GroupOrderIdValidationSeverity.SOFT);
    }

    public HttpReverseTunnelProxyMode getHttpReverseTunnelProxyMode() {
        return getEnum("http-reverse-tunnel-proxy-mode", HttpReverseTunnelProxyMode.class, HttpReverseTunnelProxyMode.ENABLED);
    }

    public int getHttpReverseTunnelProxyWaitHttpRequestTimeoutMaxMillis() {
        return getInt("http-reverse-tunnel-proxy-wait-http-request-timeout-max-millis", 60000);
    }

    public @Nullable String getIikoBizServicesUrl() {
        return getString("cloud-services-url", null);
    }

    public @Nullable String getIikoBizWebUrl() {
        return getString("cloud-web-url", null);
    }

    public int getKladrJobPeriodInSeconds() {
        return getInt("kladr-job-period-in-seconds", 86400);
    }

    public String getLicenseDataNewPath() {
        return getString("license-data-new-path", "license-data");
    }

    public String getLicenseDataOldPath() {
        return getString("license-data-old-path", "license-data");
    }

    public int getLicenseDataSaveInterval() {
        return getInt("license-data-save-interval", 60);
    }

    public int getLicenseDataSaveOnExceptionInterval() {
        return getInt("license-data-save-on-exception-interval", 10);
    }

    public @Nullable String getLicenseDefaultIikoUid() {
        return getString("license-default-uid", null);
    }

    public int getLicenseFetchConnectTimeout() {
        return getInt("license-fetch-connect-timeout", 30000);
    }

    public Set<String> getLicenseFetchOnStart() {
        return getStringSet("license-fetch-on-start", "NOT_OK");
    }

    public int getLicenseFetchReadTimeout() {
        return getInt("license-fetch-read-timeout", 60000);
    }

    public int getLicenseNotifyBeforeExpireDays() {
        return getInt("license-notify-before-expire-days", 14);
    }

    public int getLicenseNotifyBeforeOfflinePeriodEndsDays() {
        return getInt("license-notify-before-offline-period-ends-days", 7);
    }

    public List<String> getLicenseServiceUrl() {
        return new ArrayList<>(getStringSet("license-service-url"));
    }

    public int getMonitoringReplicationTimeError() {
        return getInt("monitoring-replication-time-error", 24);
    }

    public int getNomenclatureUpdateInterval() {
        return getInt("nomenclature-update-interval", 60);
    }

    public int getRemoteCallConnectTimeout() {
        return getInt("remote-call-connect-timeout", 30000);
    }

    public int getRemoteCallTimeout() {
        return getInt("remote-call-timeout", 300000);
    }

    public int getReplicationAllowedDelayMinutes() {
        return getInt("replication-allowed-delay-minutes", 60);
    }

    public Set<String> getReplicationEntitiesPreloadForced() {
        return getStringSet("replication-entities-preload-forced");
    }

    public int getReplicationParallelThreadBatchLimit() {
        return getInt("replication-parallel-thread-batch-limit", 2);
    }

    public int getReplicationParallelThreadTotalLimit() {
        return getInt("replication-parallel-thread-total-limit", 4);
    }

    public int getReplicationReferencedEntitiesLimit() {
        return getInt("replication-referenced-entities-limit", 1000);
    }

    public int getSavedImageCleanerMissingReferencesLimit() {
        return getInt("saved-image-cleaner-missing-references-limit", 100);
    }

    public StartingMode getSavedImageCleanerStartingMode() {
        return getEnum("saved-image-cleaner-starting-mode", StartingMode.class, StartingMode.FULL);
    }

    public int getSavedImageCleanerUnusedKeepDays() {
        return getInt("saved-image-cleaner-unused-keep-days", 30);
    }

    public int getSavedImageMaxSizeMb() {
        return getInt("saved-image-max-size-mb", 5);
    }

    public String getServerPathForMulticast() {
        return getString("server-path-for-multicast", "/resto");
    }

    /** Куда рассылаются сведения о сервере (ServerInfoMulticaster); для поиска по сети - адрес группы multicast. */
    public String getServerInfoMulticastAddress() {
        return getString("server-info-multicast-address", "127.0.0.1");
    }

    public int getServerInfoMulticastPort() {
        return getInt("server-info-multicast-port", 5050);
    }

    public int getSessionCheckDbProcessThresholdDurationSec() {
        return getInt("session-check-db-process-threshold-duration-sec", 600);
    }

    public int getSqlServerMaxQueryParamsCount() {
        return getInt("sql-server-max-query-params-count", 2000);
    }

    public String getSqlserverHost() {
        return getString("sqlserver-host", "localhost");
    }

    public String getSqlserverInstance() {
        return getString("sqlserver-instance", "SQLEXPRESS");
    }

    public Set<String> getStartupAllowedMethods() {
        return getStringSet("startup-allowed-methods");
    }

    public String getStartupJvmCrashLogFormat() {
        return getString("startup-jvm-crash-log-format", "TEXT");
    }

    public Set<String> getStopConsoleLoggingMode() {
        return getStringSet("stop-console-logging-mode");
    }

    public @Nullable String getTransportServerUri() {
        return getString("transport-server-uri", null);
    }

    public int getWarningDiskSpaceMb() {
        return getInt("warning-disk-space-mb", 2048);
    }

    public int getWatchdogNotifyIntervalSec() {
        return getInt("watchdog-notify-interval-sec", 3600);
    }

    public Set<String> getWebInfLibJarFilesAllowed() {
        return getStringSet("web-inf-lib-jar-files-allowed");
    }

    public boolean isAccountingOnlyInChain() {
        return getBoolean("accounting-only-in-chain", false);
    }

    public boolean isAccountingTransactionAllowManualStoreCorrection() {
        return getBoolean("accounting-transaction-allow-manual-store-correction", false);
    }

    public boolean isAccountingTransactionCheckConstraintsViolating() {
        return getBoolean("accounting-transaction-check-constraints-violating", true);
    }

    public boolean isAllowAnonymousTerminals() {
        return getBoolean("allow-anonymous-terminals", false);
    }

    public boolean isAllowAssemblyChartChangesInReplicationRms() {
        return getBoolean("allow-assembly-chart-changes-in-replication-rms", false);
    }

    public boolean isAllowChangeRecoveryModel() {
        return getBoolean("allow-change-recovery-model", true);
    }

    public boolean isAllowTestExceptions() {
        return getBoolean("allow-test-exceptions", false);
    }

    public boolean isAllowUpgradeToNextReleaseVersion() {
        return getBoolean("allow-upgrade-to-next-release-version", false);
    }

    public boolean isApplyRegionalFeaturesOnStartup() {
        return getBoolean("apply-regional-features-on-startup", true);
    }

    public boolean isAuthPasswordsDbEnabled() {
        return getBoolean("auth-passwords-db-enabled", true);
    }

    public boolean isAuthPasswordsHashBCryptEnabled() {
        return getBoolean("auth-passwords-hash-b-crypt-enabled", true);
    }

    public boolean isAuthPasswordsHashSha1Enabled() {
        return getBoolean("auth-passwords-hash-sha1-enabled", true);
    }

    public boolean isAuthPasswordsTransportUserRandomEnabled() {
        return getBoolean("auth-passwords-transport-user-random-enabled", false);
    }

    public boolean isAutodetectLanguageOnServerStart() {
        return getBoolean("autodetect-language-on-server-start", false);
    }

    public boolean isAutoupgradeDb() {
        return getBoolean("autoupgrade-db", true);
    }

    public boolean isCheckInstallationId() {
        return getBoolean("check-installation-id", true);
    }

    public boolean isCheckMedicalAnalyzesEnabled() {
        return getBoolean("check-medical-analyzes-enabled", false);
    }

    public boolean isCleanEventsOnStartup() {
        return getBoolean("clean-events-on-startup", true);
    }

    public boolean isDbAlterDatabaseEnabled() {
        return getBoolean("db-alter-database-enabled", true);
    }

    public boolean isDbBackupBeforeUpgrade() {
        return getBoolean("db-backup-before-upgrade", true);
    }

    public boolean isDbCreateIndexes() {
        return getBoolean("db-create-indexes", true);
    }

    public boolean isDbDepartmentCriterionEnabled() {
        return getBoolean("db-department-criterion-enabled", true);
    }

    public boolean isDbForceApplicationDefinedFillfactor() {
        return getBoolean("db-force-application-defined-fillfactor", false);
    }

    public boolean isDbGenerateViews() {
        return getBoolean("db-generate-views", false);
    }

    public boolean isDbGlobalLockEnabled() {
        return getBoolean("db-global-lock-enabled", true);
    }

    public boolean isDbIndexesRebuildOnStart() {
        return getBoolean("db-indexes-rebuild-on-start", false);
    }

    public boolean isDbLockBreakOwnWithNoWait() {
        return getBoolean("db-lock-break-own-with-no-wait", false);
    }

    public boolean isDbStrictValidationOfTimeTables() {
        return getBoolean("db-strict-validation-of-time-tables", false);
    }

    public boolean isDbStrictValidationOfTransactionSums() {
        return getBoolean("db-strict-validation-of-transaction-sums", false);
    }

    @Override
    public boolean isDbValidationGroupSourceOrderInQueueEnabled() {
        return getBoolean("db-validation-group-source-order-in-queue-enabled", true);
    }

    public boolean isDbValidationGroupSourceOrderOnStartupEnabled() {
        return getBoolean("db-validation-group-source-order-on-startup-enabled", false);
    }

    public boolean isDbWriteEnabled() {
        return getBoolean("db-write-enabled", true);
    }

    public boolean isDeliveryExternalAssignationEnabled() {
        return getBoolean("delivery-external-assignation-enabled", false);
    }

    public boolean isDemoDbEnabled() {
        return getBoolean("demo-db-enabled", false);
    }

    public boolean isDisableBackgroundTasks() {
        return getBoolean("disable-background-tasks", false);
    }

    public boolean isDisableFifoCosts() {
        return getBoolean("disable-fifo-costs", false);
    }

    public boolean isDisableMulticaster() {
        return getBoolean("disable-multicaster", false);
    }

    public boolean isDisableThreadPriorities() {
        return getBoolean("disable-thread-priorities", false);
    }

    public boolean isDisableWatchDogCheckResultsSideRequests() {
        return getBoolean("disable-watch-dog-check-results-side-requests", false);
    }

    public boolean isDistributeCostCorrections() {
        return getBoolean("distribute-cost-corrections", false);
    }

    public boolean isEnableAutobackups() {
        return getBoolean("enable-autobackups", true);
    }

    public boolean isEnableManualDeliveryZones() {
        return getBoolean("enable-manual-delivery-zones", false);
    }

    public boolean isEnableToCreateDeliveryWithoutCustomer() {
        return getBoolean("enable-to-create-delivery-without-customer", false);
    }

    public boolean isEnableToSaveDeliveryWithoutTerminal() {
        return getBoolean("enable-to-save-delivery-without-terminal", false);
    }

    public boolean isEnableVersionCheck() {
        return getBoolean("enable-version-check", true);
    }

    public boolean isEnabledInvoicesUniquenessCheck() {
        return getBoolean("enabled-invoices-uniqueness-check", true);
    }

    public boolean isEntityAdvisoryLockingCustomerEnabled() {
        return getBoolean("entity-advisory-locking-customer-enabled", false);
    }

    public boolean isErrorsNotificationDisabled() {
        return getBoolean("errors-notification-disabled", false);
    }

    public boolean isFillZeroLinkedIncomingInvoiceActualAmount() {
        return getBoolean("fill-zero-linked-incoming-invoice-actual-amount", false);
    }

    public boolean isFilterReplicationByLastModifyNodeOnExport() {
        return getBoolean("filter-replication-by-last-modify-node-on-export", false);
    }

    public boolean isFlushBeforeDataExport() {
        return getBoolean("flush-before-data-export", false);
    }

    public boolean isForbidSameToAndFromAccountProductTransaction() {
        return getBoolean("forbid-same-to-and-from-account-product-transaction", false);
    }

    public boolean isForceCreateInvoiceForDifferentJurpersons() {
        return getBoolean("force-create-invoice-for-different-jurpersons", false);
    }

    public boolean isForceDeveloperSandboxMode() {
        return getBoolean("force-developer-sandbox-mode", false);
    }

    public boolean isFranchiseReplicationEnabled() {
        return getBoolean("franchise-replication-enabled", false);
    }

    public boolean isFrontBalancesAutoUpdate() {
        return getBoolean("front-balances-auto-update", true);
    }

    public boolean isFrontRealtimeSalesProcessing() {
        return getBoolean("front-realtime-sales-processing", false);
    }

    public boolean isGenerateSeparateSalesDocumentsForBanquets() {
        return getBoolean("generate-separate-sales-documents-for-banquets", false);
    }

    public boolean isHttpProcessorsThreadRenameToRemoteHost() {
        return getBoolean("http-processors-thread-rename-to-remote-host", false);
    }

    public boolean isIgnoreUpdatedEntitiesOnFirstImportInChain() {
        return getBoolean("ignore-updated-entities-on-first-import-in-chain", false);
    }

    public boolean isInternalTransferIncomingProductAutoReplace() {
        return getBoolean("internal-transfer-incoming-product-auto-replace", false);
    }

    public boolean isKladrJobRunsWithDeveloperSandboxMode() {
        return getBoolean("kladr-job-runs-with-developer-sandbox-mode", false);
    }

    public boolean isLicenseDefaultIikoUidFetchForced() {
        return getBoolean("license-default-uid-fetch-forced", false);
    }

    public boolean isLimitMenuRightsByDepartments() {
        return getBoolean("limit-menu-rights-by-departments", false);
    }

    public boolean isNewDbEnabled() {
        return getBoolean("new-db-enabled", true);
    }

    public boolean isNewTransformationDocumentWriteoffByAssemblyChart() {
        return getBoolean("new-transformation-document-writeoff-by-assembly-chart", false);
    }

    public boolean isOfferAutomaticInventoriesToCorrectNegativeBalances() {
        return getBoolean("offer-automatic-inventories-to-correct-negative-balances", false);
    }

    public boolean isOnlineSalesPercentCalculation() {
        return getBoolean("online-sales-percent-calculation", false);
    }

    public boolean isPriceListItemCacheEnabled() {
        return getBoolean("price-list-item-cache-enabled", true);
    }

    public boolean isReconnectAtStartup() {
        return getBoolean("reconnect-at-startup", false);
    }

    public boolean isRemoteCallCompressionEnabled() {
        return getBoolean("remote-call-compression-enabled", true);
    }

    public boolean isReplicationEntitiesIdsCheckInDbEnabled() {
        return getBoolean("replication-entities-ids-check-in-db-enabled", true);
    }

    public boolean isReplicationEntitiesPreloadEnabled() {
        return getBoolean("replication-entities-preload-enabled", true);
    }

    public boolean isReplicationInitialExportFromMemoryEnabled() {
        return getBoolean("replication-initial-export-from-memory-enabled", false);
    }

    public boolean isReplicationSecretTokenEnabled() {
        return getBoolean("replication-secret-token-enabled", false);
    }

    public boolean isReplicationSkipLoadNonUpdatedEntities() {
        return getBoolean("replication-skip-load-non-updated-entities", false);
    }

    public boolean isReplicationValidateOptimizedEntitiesExport() {
        return getBoolean("replication-validate-optimized-entities-export", false);
    }

    public boolean isReserializeEntitiesXml() {
        return getBoolean("reserialize-entities-xml", false);
    }

    public boolean isStartupJvmCrashLogEnabled() {
        return getBoolean("startup-jvm-crash-log-enabled", true);
    }

    public boolean isStartupWithFlushErrorAllowed() {
        return getBoolean("startup-with-flush-error-allowed", false);
    }

    public boolean isTemporaryEnableReplication() {
        return getBoolean("temporary-enable-replication", false);
    }

    public boolean isThreadDumpShowLocks() {
        return getBoolean("thread-dump-show-locks", true);
    }

    public boolean isThreadDumpShowOsStats() {
        return getBoolean("thread-dump-show-os-stats", false);
    }

    public boolean isTimeZoneChecksEnabled() {
        return getBoolean("time-zone-checks-enabled", true);
    }

    public boolean pinMustBeCorporationUnique() {
        return getBoolean("pin-must-be-corporation-unique", false);
    }

    @Nullable
    private String getValue(@NotNull String name) {
        String value = onlineValues.get(name);
        if (value == null) {
            value = environment.getProperty(name);
        }
        return StringUtils.isBlank(value) ? null : value.trim();
    }

    private static <T> T parse(@NotNull String name, @NotNull String value, @NotNull Function<String, T> parser) {
        try {
            return parser.apply(value);
        } catch (RuntimeException e) {
            throw RestoException.wrap(e).format("Invalid value of property %s: '%s'", name, value);
        }
    }

    private boolean getBoolean(@NotNull String name, boolean defaultValue) {
        return getPropertyOptional(name, PropertyType.BOOLEAN, defaultValue);
    }

    private int getInt(@NotNull String name, int defaultValue) {
        return getPropertyOptional(name, PropertyType.INTEGER, defaultValue);
    }

    @Nullable
    private Integer getOptionalInt(@NotNull String name) {
        return getPropertyOptional(name, PropertyType.INTEGER, null);
    }

    private long getLong(@NotNull String name, long defaultValue) {
        String value = getValue(name);
        return value == null ? defaultValue : parse(name, value, Long::valueOf);
    }

    private String getString(@NotNull String name, @Nullable String defaultValue) {
        String value = getValue(name);
        return value == null ? defaultValue : value;
    }

    @NotNull
    private BigDecimal getDecimal(@NotNull String name, @NotNull BigDecimal defaultValue) {
        String value = getValue(name);
        return value == null ? defaultValue : parse(name, value, BigDecimal::new);
    }

    /** Дата в формате {@value #DATE_FORMAT}. */
    @Nullable
    private Date getDate(@NotNull String name) {
        String value = getValue(name);
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(value);
        } catch (ParseException e) {
            throw RestoException.wrap(e).format("Invalid value of property %s: '%s', expected %s", name, value, DATE_FORMAT);
        }
    }

    @NotNull
    private <E extends Enum<E>> E getEnum(@NotNull String name, @NotNull Class<E> enumClass, @NotNull E defaultValue) {
        String value = getValue(name);
        return value == null ? defaultValue : parse(name, value, v -> Enum.valueOf(enumClass, v));
    }

    /** Список через запятую; возвращается новое изменяемое множество. */
    @NotNull
    private Set<String> getStringSet(@NotNull String name, String... defaultValues) {
        String value = getValue(name);
        Set<String> result = new LinkedHashSet<>();
        if (value == null) {
            result.addAll(Arrays.asList(defaultValues));
        } else {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }
}
