package resto.licensing;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.log4j.Level;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.Period;
import org.joda.time.ReadableInstant;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.RestoSessionAccessor;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.DepartmentService;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.customization.EditionManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.XMLConverter;
import resto.devices.Terminal;
import resto.devices.agent.Agent;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.licensing.hardware.HardwareIdHelper;
import resto.licensing.online.OnlineLicensingClient;
import resto.licensing.online.OnlineLicensingResponse;
import resto.licensing.online.OnlineLicensingStatus;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotAuthorized;
import resto.rpc.NotLicensed;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCallInfo;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.VisibleForFront;
import resto.security.ssl.CertificateVerifier;
import resto.utils.Base64Encoder;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.Factory;
import resto.utils.RandomUtils;
import resto.utils.deadlock.DeadlockManager;
import resto.utils.log4j.RestoLogger;

/**
 * Every member is static, so the class acts as one process-wide service: currentLicense,
 * licensingState, restrictionsState, MAP_HOST_ACCESS and the two save-bookkeeping objects are
 * shared by all callers and guarded by RW_LOCK. ReentrantReadWriteLock cannot upgrade a read lock
 * to a write lock, so a method holding only the read lock must never call one that takes the write
 * lock (isModuleExpired, the save methods, getProductId). The reverse, taking the read lock while
 * already holding the write lock, is allowed and is used throughout.
 */
@SuppressWarnings("OverlyCoupledClass")
@RemoteService(name = "licensing")
public class LicenseService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Срок жизни для соединения. */
    private static final Period CONNECTION_EXPIRATION_PERIOD =
            Period.days(92);

    /**
     * Максимальное количество одновременных соединений для модулей, для которых такое ограничение не прописано в лицензии.
     */
    private static final int MAX_ALLOWED_CONNECTIONS_FOR_MODULE = 10000;

    /** Допустимое время использования лицензии до даты её генерации. */
    private static final long LICENSE_USAGE_BEFORE_GENERATION_GRACE_PERIOD = TimeUnit.DAYS.toMillis(1);

    /**
     * Ceiling used by checkLicenseOnline. A stored next-check date more than 2 days (172,800,000
     * ms) after now triggers an immediate fetch, so a date far ahead of the clock does not delay
     * the check.
     */
    private static final long LICENSE_CHECK_TOO_FAR_IN_FUTURE_PERIOD = TimeUnit.DAYS.toMillis(2);

    /**
     * getCertificateExpirationDate converts this period to minutes (30 × 1440 = 43,200) and logs
     * the certificate chain when fewer minutes than that remain before its earliest expiry.
     */
    private static final Period LICENSE_CERTIFICATE_EXPIRATION_WARNING_PERIOD = Period.days(30);

    private static final String LICENSE_FILE_EXT = "lic";
    /**
     * These file names are resolved against licenseDir by the getXxxFile helpers.
     * RestrictionsState.dat, HostAccess.dat and LicensingState.dat are also the three names
     * isAnyLicenseFileExist probes when choosing between the old and new license directories.
     */
    private static final String RESTRICTIONS_STATE_FILE = "RestrictionsState.dat";
    private static final String HOSTACCESS_STATE_FILE = "HostAccess.dat";
    private static final String LICENSING_STATE_FILE = "LicensingState.dat";
    private static final String LICENSE_SIGNATURE_FILE = "LicenseSignature.txt";
    private static final String LICENSE_TEXT_FILE = "LicenseText.txt";

    /**
     * Корневой доверенный сертификат для проверки подписи лицензии.
     */
    private static final String LICENSE_TRUSTED_CERT =
            "Bag Attributes\n"
                    + "    localKeyID: 01 00 00 00\n"
                    + "subject=/CN=IIKO-ROOT-CA\n"
                    + "issuer=/CN=IIKO-ROOT-CA\n"
                    + "-----BEGIN CERTIFICATE-----\n"
                    + "MIIFCzCCAvOgAwIBAgIQaC/yrDpxjKxCEYTElQpmNTANBgkqhkiG9w0BAQUFADAX\n"
                    + "MRUwEwYDVQQDEwxJSUtPLVJPT1QtQ0EwIBcNMTUwNDE1MDczMzU3WhgPMjA3NTA0\n"
                    + "MTUwNzQzNTZaMBcxFTATBgNVBAMTDElJS08tUk9PVC1DQTCCAiIwDQYJKoZIhvcN\n"
                    + "AQEBBQADggIPADCCAgoCggIBAMIBaKlq1FhcsIAcHN1uyw8wkPPqUgjDWyCnqX0s\n"
                    + "Fw3CI2kp/pAtM81wwY1aC9YVehz2uCoPMTHYE/Q5b8AGoE+Zi/usZ9tQXNz3hQrk\n"
                    + "KKYt3F5uwy2dN7eHvm3tS/lNoZ+9WqO6BJjDtyPZyUgT//feunpmZ0wkmy+bwP8s\n"
                    + "1HGPB+yiIo8CFNNJk/WYmCoK2n4O6b1uG4Rl7dJSsqBRZEKV+YGTamMCEPtGF3mZ\n"
                    + "vH+AnLeliIjGD3u1fyw1IPS/sdKvVYm6k3c2CJXRKcSVQqTm7eJGdC3SZIh7atMG\n"
                    + "wKIMmmXYfTRyh2bf5LFEk/r3+BOKiRiXS4YuibUnkQibrSiVaejP6SYhVm2CcmRj\n"
                    + "jAEWvZqQl/9gF5V+pf4WNqGEA1R/t2wBcGaDwMbbFeReju6uFYXIp5dH1sKabVQa\n"
                    + "K2IeZhMiv2NsLckyWso486JdCtcsvG2VT1qzXZN8wYUrlqgfu6NB0X1FBaajAWlj\n"
                    + "Hixs7ZgYKLffyj00NivQXr400otBdVpYbrZ5SFv02ZnwjGaCPu82CW+uwCDImiT3\n"
                    + "YIywXQFk65iuGJ/TySVhiKZClay94w7+KJZjz5aa4hUumNiKuOxXVuL/q4uJa49w\n"
                    + "uDtofJKieUgYsoTEyDbQOsLUs15T48Y4jlDQcjzJe6k/vyBKJ/hnrwTDcHtQz3SO\n"
                    + "x5oFAgMBAAGjUTBPMAsGA1UdDwQEAwIBhjAPBgNVHRMBAf8EBTADAQH/MB0GA1Ud\n"
                    + "DgQWBBRrCAP8SWC+ba8PCOHvpF1eQHaS6jAQBgkrBgEEAYI3FQEEAwIBADANBgkq\n"
                    + "hkiG9w0BAQUFAAOCAgEAT7RWH/3UQIt+URE0qd86YWHzZwb9rF8gLfGNSBdfFXqc\n"
                    + "LLqT3Nl6zlIKal/pb0R4fkLKNdiFo51Rc87nS3KkOYwBdciBcFYcQYt3SSxRD4Ng\n"
                    + "0L0061fVlCpqiEdqXeYIy7rUf1xG+FYxCg8bSFT8Z6OwshCq62e8MUs+lJkswBOZ\n"
                    + "yQ8CfjsnC4pVdei/OUWrrtFNhOOFbnPpU9et2Iv2T1/t2ShDWanzvP9owWmM+ctC\n"
                    + "AHLt1pAY+2aacCxdrupzLm2orFOhu6LecQyWMyqa2S851UtHiVv4RU64yAzKDJr+\n"
                    + "rZWCr1bUL0B/EbKH9U3FspJlI1a+eh3B9PZW48s9jQUx8tSRvEV0t36z/BdyXJ7C\n"
                    + "kBRMB2uuk7/wgXKL8eKlT9xDCe1r06jFFIg8nLZWZQoT2tZiTVHkKNZqGhmKXr6F\n"
                    + "6oTYyvINJgDZspHMMGyD2g1+5UWcwVdgKNhDlQfPolKklJuvpjBnUaRNp7hYTffG\n"
                    + "T9XM9XrCzsIavUsft0ZSWGoJHSH0N8domqHpxj3RQG0cK16wotzKNzGaF02+yWNC\n"
                    + "KCANvNwhnSzrhJRr+tHxb3yeAOJ6hWld6Luu0MEXZyzDg8pQ5wJA8QdZEZnMzy/1\n"
                    + "rR5QPkzEmv8PaOyreFOso8eoIQCvWg8u4g6oNxdVMFoja+FwHbH/EXdlNnfcoyQ=\n"
                    + "-----END CERTIFICATE-----\n";

    /**
     * Second trust anchor. isLicenseSignatureValid adds it only when isSignatureCheckMandatory
     * returns false, that is when a JUnit or TestNG runner class is on the current stack;
     * otherwise only LICENSE_TRUSTED_CERT is trusted.
     */
    private static final String LICENSE_TEST_TRUSTED_CERT =
            "-----BEGIN CERTIFICATE-----\n"
                    + "MIID0TCCArmgAwIBAgIJAMu5jaa04d9fMA0GCSqGSIb3DQEBBQUAMH8xCzAJBgNV\n"
                    + "BAYTAlJVMQ8wDQYDVQQIDAZNb3Njb3cxDzANBgNVBAcMBk1vc2NvdzENMAsGA1UE\n"
                    + "CgwEaWlrbzEdMBsGA1UEAwwUdGVzdC1saWNlbnNlLXNpZ25pbmcxIDAeBgkqhkiG\n"
                    + "9w0BCQEWEWxpY2Vuc2luZ0BpaWtvLnJ1MB4XDTA5MTIzMDIxMTgwNVoXDTE1MDQx\n"
                    + "NTIxMTgwNVowfzELMAkGA1UEBhMCUlUxDzANBgNVBAgMBk1vc2NvdzEPMA0GA1UE\n"
                    + "BwwGTW9zY293MQ0wCwYDVQQKDARpaWtvMR0wGwYDVQQDDBR0ZXN0LWxpY2Vuc2Ut\n"
                    + "c2lnbmluZzEgMB4GCSqGSIb3DQEJARYRbGljZW5zaW5nQGlpa28ucnUwggEiMA0G\n"
                    + "CSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC9wsoJIKyYoB0tcPiUlwWd28mAT50b\n"
                    + "gWGicvSGpMeOOgLEOQPJHZxAddOVWhpUUIj7zcIyShQgHv7sW8l61VIA6aq2WjPH\n"
                    + "qiwSr1yHYATr/383SKpo4zXnmjBMTr06cuYcbw9fwRoiL84q6/mZtXRAnOHeuyOD\n"
                    + "v7uQ0VW9oMJIgq2fjXuz8e0VH2654Xz6H3Sh8Vwxe2XBNYzQBiOjAp8Ghz6kVYRy\n"
                    + "KS9Zuon8H10/2188s/XdOpW153gag+I9G+W95HPz40ca1SrKdrW59+UGege9Du+V\n"
                    + "5tydz2wZPslt40S6yGBC8wcQvTTmhJCVtNtIKxnwppCuLVT1dQSpSSzPAgMBAAGj\n"
                    + "UDBOMB0GA1UdDgQWBBRhCIfhHUz2nM5q54g6kpdGOEselTAfBgNVHSMEGDAWgBRh\n"
                    + "CIfhHUz2nM5q54g6kpdGOEselTAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUA\n"
                    + "A4IBAQByF1MISEHwB2Td9Mx+xVJPwAyoHK+5e+O1NHovI1J5/rT3QNIgn5PcERBC\n"
                    + "Z+HPREsn1mmSwTYtxIccn8o7kj5jJ218hK8aTtpCnYNDPYui5kMvx75EjACjDIlG\n"
                    + "AsAdgBxZWJoH9zOyvtOvybcpnQCbVzIKVJ4oRfchpmLKvGfpl+wJTplkfyo9R7gc\n"
                    + "iGURhtS8Ugd3DRlwgGqiBvhQa4gEuNaWkNFspffPHgRHaYezeR8HRMqb5aFIdeDE\n"
                    + "OIOz0YtWp8RODED1VOTryxnJmgK36RaTf4HT3hnwZFU2ZUh1vfZFol/fVUw5+ASk\n"
                    + "ZJPRY0wUpwdo399LC8n4V5jbod1c\n"
                    + "-----END CERTIFICATE-----\n";

    /**
     * Extra certificates appended after those the license carries; each is parsed and tried both
     * as a signer and as a chain link. While the array is empty, only the license's own
     * certificates take part, and the parse-failure log message in isLicenseSignatureValid leaves
     * out its hardcoded-count suffix.
     */
    private static final String[] LICENSE_INTERMEDIATE_CERTS = {};

    /**
     * Directory holding all license files. It is set by initLicenseDataPath and read through
     * getLicenseFolder, which throws while it is still null.
     */
    @Nullable
    private static File licenseDir = null;

    /**
     * The license that every module, connection and status check runs against. Only reinit,
     * loadLicenses, reinstallLicenseIfSignatureIsMissing and a successful
     * installOrUpdateLicenseInternal assign it. While it is null, isModulePresent returns false,
     * isModuleExpired returns true and getConnectionsInternal answers UNLICENSED.
     */
    @GuardedBy("RW_LOCK")
    @Nullable
    private static License currentLicense = null;

    /**
     * Mutable state per module id and RestrictionId. MAX_CONNECTIONS holds the number of live
     * connections, EXPIRE_DATE records the date a module was first found expired, and
     * MAX_REVENUE_FOR_DEMO holds the value compared against the demo revenue cap. Persisted to
     * RestrictionsState.dat; loadRestrictionsState and reinit replace the whole object.
     */
    @GuardedBy("RW_LOCK")
    private static RestrictionsState restrictionsState = new RestrictionsState();

    /**
     * Save bookkeeping for RestrictionsState.dat: the time of the first unsaved change and the
     * last failure. shouldSkipSaveAttempt consults it, and getConnectionsInternal refuses new
     * connections while it holds a failure.
     */
    @GuardedBy("RW_LOCK")
    @NotNull
    private static final LicenseFileSaveData RESTRICTIONS_STATE_SAVE_DATA = new LicenseFileSaveData();

    /**
     * Persistent online-licensing record, written to LicensingState.dat by saveLicensingState:
     * installed license, last service response, chosen hardware id, chosen service URL and next
     * check date. Its savingAllowed flag stays false until loadLicensingState or reinit runs,
     * which keeps an empty initial state from overwriting the file.
     */
    @GuardedBy("RW_LOCK")
    @NotNull
    private static LicensingState licensingState = new LicensingState();

    /**
     * Pending registration data. applyIikoBizRegistrationIfNeeded consumes it once and clears it
     * afterwards, whether or not applying it succeeds.
     */
    @Nullable
    private static IikoBizRegistrationInfo iikoBizRegistrationInfo = null;

    /**
     * The single lock for all mutable state in this class. It is reentrant, so locking methods can
     * call each other freely as long as a read lock is never upgraded.
     */
    private static final ReentrantReadWriteLock RW_LOCK =
            DeadlockManager.INSTANCE.register("LicenseService.RW_LOCK", new ReentrantReadWriteLock());

    /**
     * Monitor held for one second by fetchAndInstallLicense after a non-OK response and by
     * installOrUpdateLicense before it throws. Because the monitor is shared, concurrent callers
     * on these paths queue behind each other, each adding its own second.
     */
    private static final Object INVALID_LICENSE_FOR_UPDATE_LOCK = new Object();

    /**
     * Hardware ids of this machine, computed once when the class loads. The order matters because
     * getDefaultProductId takes the first entry. An empty list makes loadLicenses, getProductId
     * and getDefaultProductId throw, and makes fetchLicenseForSerialNumber return an UNKNOWN
     * response.
     */
    public static final List<String> HARDWARE_IDS;

    static {
        HARDWARE_IDS = Collections.unmodifiableList(HardwareIdHelper.buildAvailableIdsList());
        logAvailableHardwareIds();
    }

    /**
     * Handle of a scheduled task. In this class only reinit touches it: it cancels the task
     * without interrupting a run already in progress, then drops the reference.
     */
    @Nullable
    private static ScheduledFuture<?> cleanTask = null;

    private static void logAvailableHardwareIds() {
        for (String hardwareId : HARDWARE_IDS) {
            LOG.info(String.format("Available hardware id = %s", hardwareId));
        }
    }

    /**
     * Resets all license state to an empty start without reading any file. savingAllowed is set to
     * true at once, so the next save may write this empty LicensingState over the file. The
     * registration info and cleanTask are reset after the lock is released.
     */
    public static void reinit() {
        RW_LOCK.writeLock().lock();
        try {
            currentLicense = null;
            licensingState = new LicensingState();
            licensingState.setSavingAllowed(true);
            restrictionsState = new RestrictionsState();
        } finally {
            RW_LOCK.writeLock().unlock();
        }

        iikoBizRegistrationInfo = null;

        if (cleanTask != null) {
            cleanTask.cancel(false);
        }
        cleanTask = null;
    }

    /**
     * Returns null when no license is loaded; getCurrentLicenseId below returns the same value.
     */
    @Nullable
    public static Guid getLicenseId() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense == null ? null : currentLicense.getId();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Idle time after which releaseConnectionsByTimeout frees a connection, keyed by module id.
     * The first five entries keep connections for CONNECTION_EXPIRATION_PERIOD (92 days = 132,480
     * minutes), BACK_OFFICE through CHAIN_OPERATION for one minute, and RMS_CHAIN_CONNECTOR and
     * INTEGRATION for one day. getInactivePeriodForModule supplies one hour for any module not
     * listed.
     */
    private static final Map<Integer, Period> ACCESS_INACTIVE_PERIODS;

    static {
        final ImmutableMap.Builder<Integer, Period> builder = ImmutableMap.builder();
        builder.put(ModuleId.FRONT_OFFICE_FAST_FOOD.getValue(), CONNECTION_EXPIRATION_PERIOD);
        builder.put(ModuleId.FRONT_OFFICE_TABLE_SERVICE.getValue(), CONNECTION_EXPIRATION_PERIOD);
        builder.put(ModuleId.PBX_FRONT.getValue(), CONNECTION_EXPIRATION_PERIOD);
        builder.put(ModuleId.IIKO_CARD5_FRONT.getValue(), CONNECTION_EXPIRATION_PERIOD);
        builder.put(ModuleId.IIKO_CARD_MOBILE.getValue(), CONNECTION_EXPIRATION_PERIOD);
        builder.put(ModuleId.BACK_OFFICE.getValue(), Period.minutes(1));

        builder.put(ModuleId.PERSONNEL.getValue(), Period.minutes(1));
        builder.put(ModuleId.FINANCE.getValue(), Period.minutes(1));

        builder.put(ModuleId.CALL_CENTER.getValue(), Period.minutes(1));
        builder.put(ModuleId.PBX_CALL_CENTER.getValue(), Period.minutes(1));
        builder.put(ModuleId.IIKO_CARD5_CALL_CENTER.getValue(), Period.minutes(1));
        builder.put(ModuleId.CHAIN_OPERATION.getValue(), Period.minutes(1));
        builder.put(ModuleId.RMS_CHAIN_CONNECTOR.getValue(), Period.days(1));
        builder.put(ModuleId.INTEGRATION.getValue(), Period.days(1));
        ACCESS_INACTIVE_PERIODS = builder.build();
    }

    /**
     * Replaces the factory that every load, save and parse call uses to obtain an
     * ILicenseInformationAccessor. The default, declared at the end of the class, builds a new
     * FileAccessor on each call. The field is not synchronized.
     */
    public static void setLicenseInformationAccessorFactory(Factory<ILicenseInformationAccessor>
                                                                    licenseInformationAccessorFactory) {
        LicenseService.licenseInformationAccessorFactory = licenseInformationAccessorFactory;
    }

    /**
     * Returns the mapped period, or one hour otherwise: BACK_OFFICE gives one minute, and a module
     * id with no entry gives 60 minutes.
     */
    private static Period getInactivePeriodForModule(final Integer moduleId) {
        if (ACCESS_INACTIVE_PERIODS.containsKey(moduleId))
            return ACCESS_INACTIVE_PERIODS.get(moduleId);
        return Period.hours(1);
    }

    /**
     * Every file helper below goes through here, so any file access before initLicenseDataPath
     * fails with a NullPointerException carrying this message.
     */
    private static File getLicenseFolder() {
        return Objects.requireNonNull(LicenseService.licenseDir, "License directory not set");
    }

    private static File getRestrictionsStateFile() {
        return new File(getLicenseFolder(), RESTRICTIONS_STATE_FILE);
    }

    private static File getHostAccessFile() {
        return new File(getLicenseFolder(), HOSTACCESS_STATE_FILE);
    }

    private static File getLicensingStateFile() {
        return new File(getLicenseFolder(), LICENSING_STATE_FILE);
    }

    private static File getLicenseSignatureFile() {
        return new File(getLicenseFolder(), LICENSE_SIGNATURE_FILE);
    }

    private static File getLicenseTextFile() {
        return new File(getLicenseFolder(), LICENSE_TEXT_FILE);
    }

    /**
     * Returns whatever licensingState.getFilteredStateCopy produces, taken under the read lock.
     */
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    @NotNull
    public static LicensingState getLicensingState() {
        RW_LOCK.readLock().lock();
        try {
            return licensingState.getFilteredStateCopy();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Reads only the configuration property; unlike isDeveloperSandboxMode it ignores the license.
     */
    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static boolean getForceDeveloperSandboxModeInfo() {
        return RestoServiceLocator.get(RestoProperties.class).isForceDeveloperSandboxMode();
    }

    @Nullable
    public static String getIikoUserPasswordHash() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense == null ? null : currentLicense.getIikoUserPasswordHash();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Writes the current license's text both to the log and to LicenseText.txt in UTF-8, so the
     * file on disk follows each newly installed license. The path is resolved before the lock is
     * taken, so licenseDir must already be set. An IOException is logged as a warning and is not
     * rethrown.
     */
    public static void logCurrentLicense(final String message) {
        final File licenseTextFile = getLicenseTextFile();
        RW_LOCK.readLock().lock();
        try {
            LOG.info(String.format("%s%n%s", message, currentLicense));
            Files.write(String.valueOf(currentLicense), licenseTextFile, StandardCharsets.UTF_8);
        } catch (final IOException e) {
            LOG.warn.format(e, "Cannot save current license to %s", licenseTextFile);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Returns an empty string, not null, when no license is installed.
     */
    public static String getCurrentLicenseHwId() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense == null ? "" : currentLicense.getHwId();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Accepts the license when its hwId equals any of the given ids, ignoring case; for example,
     * license hwId "ab12" matches machine id "AB12". If the installed license has a DEMO
     * restriction on the server module, the comparison is skipped and the check passes.
     */
    private static boolean isValidForHwIds(@NotNull final License license, final Collection<String> hardwareIds) {
        if (isRestrictionPresent(ModuleId.SERVER.getValue(), RestrictionId.DEMO)) {
            return true;
        }

        final boolean valid = hardwareIds.stream().anyMatch(hardwareId ->
                license.getHwId().equalsIgnoreCase(hardwareId));
        if (valid)
            return true;
        LOG.warn.format("License is not valid for computer's hwIds. License hwId: %s", license.getHwId());
        return false;
    }

    /**
     * REST_API connections are transient. Changes to them do not set the change markers, so in
     * throttled mode a non-forced save writes them only when some other change is pending.
     */
    private static boolean isPersistentModuleId(final Integer moduleId) {
        return moduleId != ModuleId.REST_API.getValue();
    }

    /**
     * Sandbox mode holds if any of three tests passes: the forceDeveloperSandboxMode property, an
     * installed license whose hwId is the string "0" (compared ignoring case), or a licensed
     * DEVELOPER_SANDBOX_MODE module. isModulePresent takes the read lock again, which the
     * reentrant lock allows.
     */
    public static boolean isDeveloperSandboxMode() {
        RW_LOCK.readLock().lock();
        try {
            return RestoServiceLocator.get(RestoProperties.class).isForceDeveloperSandboxMode()
                    || (currentLicense != null && StringUtils.equalsIgnoreCase(currentLicense.getHwId(), "0"))
                    || isModulePresent(ModuleId.DEVELOPER_SANDBOX_MODE.getValue());
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Delta protocol for clients that cache the license and the restriction states. Each non-null
     * hash the client sends is compared with the server's, and only the part that differs is
     * serialized to XML. If both hashes are null, the method returns null. On any non-null result
     * validTill is now plus CONNECTION_EXPIRATION_PERIOD (92 days), computed after the lock is
     * released.
     */
    @Nullable
    public static LicenseInfoResult getLicenseInfo(@Nullable Integer clientLicenseHash, @Nullable Integer clientStateHash) {
        if (clientLicenseHash == null && clientStateHash == null)
            return null;
        final LicenseInfoResult result = new LicenseInfoResult();
        RW_LOCK.readLock().lock();
        try {
            if (clientLicenseHash != null) {
                // With no license installed, the reply carries hash 0 and no license data.
                if (currentLicense == null)
                    result.setLicenseHash(0);
                else {
                    // Client hash 17 against server hash 17 returns only the hash; client hash 5
                    // returns hash 17 plus the full license XML.
                    if (clientLicenseHash == currentLicense.getLicenseHash())
                        result.setLicenseHash(currentLicense.getLicenseHash());
                    else {
                        final String licenseStr = XMLConverter.INSTANCE.getXml(currentLicense);
                        result.setLicenseHash(currentLicense.getLicenseHash());
                        result.setLicenseData(licenseStr);
                    }
                }
            }

            // The state hash is restrictionsState's revision number. The full states map is
            // attached only when the client's revision differs, for example client 3 against
            // server 4.
            if (clientStateHash != null) {
                result.setStateHash(restrictionsState.getStateRevision());
                if (clientStateHash != restrictionsState.getStateRevision()) {
                    final String stateStr = XMLConverter.INSTANCE.getXml(restrictionsState.getStates());
                    result.setStateData(stateStr);
                }
            }

        } finally {
            RW_LOCK.readLock().unlock();
        }
        final LocalDateTime expireDate = new LocalDateTime().plus(CONNECTION_EXPIRATION_PERIOD);

        result.setValidTill(expireDate.toDateTime().toDate());
        return result;
    }

    /**
     * Sums the connection counts of every CONNECTIONS_AND_EXPIRATIONS entry valid on checkOnDate.
     * Entries allowing 5 and 3 connections, both valid, give 8; if only the first is valid, the
     * result is 5. No license, or no such restriction, gives 0. A license that still carries a
     * MAX_CONNECTIONS restriction for the module makes the method throw.
     */
    @NotNull
    private static Integer getMaxAllowedConnections(final Integer moduleId, final LocalDateTime checkOnDate) {
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null) {
                return 0;
            } else {
                if (!currentLicense.isRestrictionPresent(moduleId, RestrictionId.MAX_CONNECTIONS)) {
                    final Restriction restriction = currentLicense.getRestriction(
                            moduleId, RestrictionId.CONNECTIONS_AND_EXPIRATIONS);
                    if (restriction == null) {
                        return 0;
                    } else {
                        int allowedConnectionsCount = 0;
                        final ConnectionsAndExpirations connectionsAndExpirations =
                                (ConnectionsAndExpirations) restriction.getThreshold();
                        for (final ConnectionsAndExpirationsRestriction cae : connectionsAndExpirations.getList()) {
                            if (cae.isValidForDate(checkOnDate))
                                allowedConnectionsCount += cae.getConnectionsCount();
                        }
                        return allowedConnectionsCount;
                    }
                }

                // Reached only when MAX_CONNECTIONS is present for the module.
                // checkVersionAndConvertIfNeeded removes that restriction from every non-server
                // module when it converts a version 3 license.
                throw Exceptions.illegalState("Invalid license: RestrictionId.MAX_CONNECTIONS is obsolete."
                        + "Use RestrictionId.CONNECTIONS_AND_EXPIRATIONS instead.");
            }
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * @return null - доступны все теги
     */
    @Nullable
    private static Map<String, Map<String, String>> getAllowedTags(
            @NotNull final Integer moduleId,
            @NotNull final LocalDateTime checkOnDate) {
        // Builds the union of tag maps from every CONNECTIONS_AND_EXPIRATIONS entry valid on
        // checkOnDate. The result is null, meaning every tag is allowed, when there is no license,
        // no such restriction, or any valid entry with null tags. If no entry is valid, or all
        // valid entries have empty maps, the result is an empty map and no tag passes. When two
        // entries share a tag key, the later entry's inner map wins.
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null) {
                return null;
            } else {
                final Restriction restriction = currentLicense.getRestriction(
                        moduleId, RestrictionId.CONNECTIONS_AND_EXPIRATIONS);
                if (restriction == null)
                    return null;
                final Map<String, Map<String, String>> allowed = new TreeMap<>();
                final ConnectionsAndExpirations connectionsAndExpirations =
                        (ConnectionsAndExpirations) restriction.getThreshold();
                for (final ConnectionsAndExpirationsRestriction cae : connectionsAndExpirations.getList()) {
                    if (cae.isValidForDate(checkOnDate)) {
                        final Map<String, Map<String, String>> tags = cae.getTags();
                        // One valid entry without tags lifts the tag limit for the whole module,
                        // even if other valid entries list tags.
                        if (tags == null) {
                            return null;
                        }

                        allowed.putAll(tags);
                    }
                }

                return allowed;
            }
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Проверить лицензированный тег модуля.
     * @return true - тег разрешён или доступны все теги
     */
    private static boolean isModuleTagAllowed(
            @NotNull final Integer moduleId,
            @Nullable final String tag,
            @NotNull final LocalDateTime checkOnDate) {
        // A request without a tag always passes, and so does any tag when getAllowedTags returns
        // null. Otherwise only the top-level key is compared: tag "x" passes if "x" is a key in
        // the map of any valid entry.
        if (tag == null)
            return true;
        final Map<String, Map<String, String>> allowed = getAllowedTags(moduleId, checkOnDate);
        if (allowed == null)
            return true;
        return allowed.containsKey(tag);
    }

    /**
     * Generates a new random connection id with the non-blocking secure generator, then takes the
     * same path as the remote variant.
     */
    public static GetConnectionResult getConnection(final Integer moduleId) {
        final Guid connectionId = Guid.randomGuid(RandomUtils.NON_BLOCKING_SECURE_RANDOM);
        return getConnectionInternal(connectionId, moduleId);
    }

    /**
     * @deprecated use {@link #getConnections} instead
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @NotLicensed
    @Deprecated
    @IgnoreUsageCheck("Method usage isn't expected, kept just in case")
    public static GetConnectionResult getConnection(
            @Arg("connectionId") final Guid connectionId,
            @Arg("moduleId") final Integer moduleId) {
        LOG.warn.format("Deprecated LicenseService.connectionId(%s, %s) call", connectionId, moduleId);
        return getConnectionInternal(connectionId, moduleId);
    }

    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @NotLicensed
    @VisibleForFront(
            impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED,
            usedImplicitly = true
    )
    @ApiVisibleMethod
    @NotNull
    public static LicenseConnectionResponse getConnections(
            @Arg("connections") @NotNull final List<LicenseConnectionRequest> requests) {
        // Uses the current local time as checkOnDate for connection counting. The list is copied
        // into an array because getConnectionsInternal takes varargs.
        final LicenseConnectionResponse connectionsInternal = getConnectionsInternal(
                new LocalDateTime(), requests.toArray(new LicenseConnectionRequest[requests.size()]));
        return connectionsInternal;
    }

    /**
     * Acquires license connections as a batch under the write lock. Every check runs before any
     * state changes, so a rejected batch registers none of its connections. Checks run in this
     * order and the first failure decides: no license, duplicate ids (exception), nothing new (the
     * empty default response, the same one returned on success), a failed earlier save
     * (exception), shutdown, unlicensed module, expired module, connection limit, disallowed tag.
     * The write lock is needed because isModuleExpired may store an expiry latch.
     */
    @NotNull
    public static LicenseConnectionResponse getConnectionsInternal(final LocalDateTime checkOnDate,
                                                                   @NotNull final LicenseConnectionRequest... requests) {
        // An empty batch is rejected here; the no-license branch below also relies on requests[0]
        // to name a module.
        if (requests.length == 0)
            throw new IllegalArgumentException("Requests array is empty.");

        RW_LOCK.writeLock().lock();
        try {
            if (currentLicense == null) {
                LOG.warn.format("Can't get connection. License is not installed. Requests: %s", Arrays.deepToString(requests));
                return new LicenseConnectionResponse(LicenseConnectionResultType.UNLICENSED, requests[0].getModuleId());
            }

            // Ids are grouped, and any id appearing more than once in one batch fails the whole
            // call with an exception listing that group; for example, two requests for connection
            // A.
            final Optional<LicenseConnectionRequest[]> duplicatedRequests = Arrays
                    .stream(requests)
                    .collect(Collectors.groupingBy(request -> request.getConnectionId()))
                    .values()
                    .stream()
                    .filter(group -> group.size() > 1)
                    .map(group -> group.toArray(new LicenseConnectionRequest[group.size()]))
                    .findAny();
            if (duplicatedRequests.isPresent())
                throw new IllegalArgumentException(String.format(
                        "Requests array contains duplicated connection ids: %s", Arrays.deepToString(duplicatedRequests.get())));

            // A request counts as new unless its id is already registered for the same module; an
            // id registered under another module also counts as new. Sending an existing id again
            // for the same module therefore changes nothing.
            final List<LicenseConnectionRequest> newRequests = Arrays
                    .stream(requests)
                    .filter(request -> Optional
                            .ofNullable(MAP_HOST_ACCESS.get(request.getConnectionId()))
                            .map(existingConnection -> !existingConnection
                                    .getModuleId()
                                    .equals(request.getModuleId()))
                            .orElse(true))
                    .collect(Collectors.toList());

            // Groups new ids by module. Requests {A:m1, B:m1, C:m2} become {m1:[A,B], m2:[C]}; all
            // later checks and updates work per module.
            final Map<Integer, List<Guid>> newConnectionsByModuleIds = newRequests
                    .stream()
                    .collect(Collectors.groupingBy(
                            request -> request.getModuleId(),
                            Collectors.mapping(request -> request.getConnectionId(), Collectors.toList())
                    ));

            // Every request was already registered for its module, so nothing changes and nothing
            // is saved.
            if (newConnectionsByModuleIds.isEmpty())
                return new LicenseConnectionResponse();
            // A failed earlier save of either file is rethrown here, so no connection is granted
            // while the persisted counters may lag behind memory.
            if (HOST_ACCESS_SAVE_DATA.getLastSaveException() != null)
                throw RestoException.rethrow(HOST_ACCESS_SAVE_DATA.getLastSaveException());
            if (RESTRICTIONS_STATE_SAVE_DATA.getLastSaveException() != null)
                throw RestoException.rethrow(RESTRICTIONS_STATE_SAVE_DATA.getLastSaveException());

            // After saveDataOnShutdown no connection is granted; the first module among the new
            // requests is reported as EXCEEDED.
            if (isShuttingDown) {
                LOG.warn.format("Server is shutting down. Can't get connections for modules %s", newConnectionsByModuleIds.keySet());
                final Integer firstModuleId = newConnectionsByModuleIds.keySet().iterator().next();
                return new LicenseConnectionResponse(LicenseConnectionResultType.EXCEEDED, firstModuleId);
            }

            // currentLicense cannot be null here because of the check at the top of the method.
            final Optional<Integer> unlicensedModuleId = newConnectionsByModuleIds
                    .keySet()
                    .stream()
                    .filter(moduleId -> !currentLicense.isModulePresent(moduleId)).findAny();
            if (unlicensedModuleId.isPresent()) {
                LOG.warn.format("Can't get connection. Module not licensed: %s", unlicensedModuleId.get());
                return new LicenseConnectionResponse(LicenseConnectionResultType.UNLICENSED, unlicensedModuleId.get());
            }

            // isModuleExpired takes the write lock again, reentrantly, and may store an
            // EXPIRE_DATE latch in restrictionsState even when the request is then rejected.
            final Optional<Integer> expiredModuleId = newConnectionsByModuleIds
                    .keySet()
                    .stream()
                    .filter(moduleId -> isModuleExpired(moduleId)).findAny();
            if (expiredModuleId.isPresent()) {
                LOG.warn.format("Can't get connection. Module expired: %s", expiredModuleId.get());
                return new LicenseConnectionResponse(LicenseConnectionResultType.EXPIRED, expiredModuleId.get());
            }

            // Limit check per module: the existing count from restrictionsState plus the new
            // connections must not exceed the allowance for checkOnDate. With limit 10 and 8 live
            // connections, 3 new ones give 11 > 10 and the whole batch gets EXCEEDED; 2 new ones
            // give exactly 10 and pass.
            for (final Map.Entry<Integer, List<Guid>> connectionsByModuleId : newConnectionsByModuleIds.entrySet()) {
                final int moduleId = connectionsByModuleId.getKey();
                final int newConnectionsCount = connectionsByModuleId.getValue().size();
                final int existingConnectionsCount = restrictionsState
                        .getStateSafe(moduleId, RestrictionId.MAX_CONNECTIONS, 0);
                final int maxConnectionsCount = getMaxAllowedConnections(moduleId, checkOnDate);
                if (existingConnectionsCount + newConnectionsCount > maxConnectionsCount) {
                    LOG.warn.format(
                            "Can't add %d new to %d existing connections for module %s. Limit %d is exceeded",
                            newConnectionsCount,
                            existingConnectionsCount,
                            formatSystemModuleId(moduleId),
                            maxConnectionsCount);
                    LOG.warn(getActiveConnectionsAsString());

                    return new LicenseConnectionResponse(LicenseConnectionResultType.EXCEEDED, moduleId);
                }
            }

            // Tags are checked per request against LocalDateTime.now(); any disallowed tag rejects
            // the whole batch as UNLICENSED.
            for (final LicenseConnectionRequest newRequest : newRequests) {
                final Integer moduleId = newRequest.getModuleId();
                final String tag = newRequest.getTag();
                if (!isModuleTagAllowed(moduleId, tag, LocalDateTime.now())) {
                    LOG.warn.format("Can't get connection. Module %s is not licensed for '%s'",
                            formatSystemModuleId(newRequest.getModuleId()), tag);
                    LOG.warn(getActiveConnectionsAsString());
                    return new LicenseConnectionResponse(LicenseConnectionResultType.UNLICENSED, moduleId);
                }
            }

            // Client details for the new records come from the current service call. Outside a
            // call the address is "local", and the launcher id and login are null.
            final ServiceMethodCallInfo callInfo = ServiceMethodCaller.getCurrentCallInfo();
            final String address = callInfo != null ? callInfo.getRequest().getRemoteAddr() : "local";
            final DateTime now = new DateTime();

            final RestoSessionAccessor.TerminalMetaData terminal = callInfo != null
                    ? RestoSessionAccessor.TerminalMetaData.getTerminalMetaDataWithoutRestoring(callInfo.getRequest())
                    : null;
            final String launcherId = terminal != null ? terminal.getLauncherId() : null;
            final String userLogin = callInfo != null ? callInfo.getUserLoginOrCode() : null;

            // True only when all new requests belong to one module and that module is REST_API. In
            // that case neither change marker is set for this batch.
            final boolean onlyTransientChanged = newConnectionsByModuleIds.size() == 1
                    && !isPersistentModuleId(newConnectionsByModuleIds.keySet().iterator().next());

            // This second pass applies the updates. The counter becomes existing plus new (8 + 2 =
            // 10), and each id is registered with the shared timestamp, address, launcher id and
            // login.
            for (final Map.Entry<Integer, List<Guid>> connectionsByModuleId : newConnectionsByModuleIds.entrySet()) {
                final int moduleId = connectionsByModuleId.getKey();
                final int newConnectionsCount = connectionsByModuleId.getValue().size();
                final int existingConnectionsCount = restrictionsState
                        .getStateSafe(moduleId, RestrictionId.MAX_CONNECTIONS, 0);
                final int totalConnectionsCount = existingConnectionsCount + newConnectionsCount;

                restrictionsState.putState(moduleId, RestrictionId.MAX_CONNECTIONS, totalConnectionsCount);

                if (!onlyTransientChanged)
                    onRestrictionsStateChanged();

                for (final Guid connectionId : connectionsByModuleId.getValue()) {
                    // Регистрируем новое соединение и данные клиента.
                    final HostAccessInfo accessInfo = new HostAccessInfo();
                    accessInfo.setModuleId(moduleId);
                    accessInfo.setLastAccess(now);
                    accessInfo.setIpAddress(address);
                    accessInfo.setLauncherId(launcherId);
                    accessInfo.setUserLogin(userLogin);
                    MAP_HOST_ACCESS.put(connectionId, accessInfo);

                    if (!onlyTransientChanged)
                        onHostAccessChanged();

                    LOG.info(String.format(
                            "Connection %s has been acquired for module %s.",
                            connectionId,
                            formatSystemModuleId(moduleId)));
                }
            }

            // In synchronous save mode both files are written before returning. In throttled mode
            // these calls do nothing, and the change markers set above leave the write to a later
            // non-forced save.
            saveHostAccessIfSync();
            saveRestrictionsStateIfSync();
            return new LicenseConnectionResponse();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Adapts the batch result to the older single-connection result. SUCCESS yields a result
     * carrying the module and connection id; each failure type yields a message naming the module.
     */
    @NotNull
    private static GetConnectionResult getConnectionInternal(@NotNull final Guid connectionId,
                                                             @NotNull final Integer moduleId) {
        final LicenseConnectionRequest request = new LicenseConnectionRequest(connectionId, moduleId, null);
        final LicenseConnectionResponse result = getConnectionsInternal(new LocalDateTime(), request);
        switch (result.getType()) {
            case SUCCESS: {
                final GetConnectionResult connectionResult = new GetConnectionResult(moduleId, connectionId);
                return connectionResult;
            }
            case UNLICENSED: {
                final GetConnectionResult connectionResult =
                        new GetConnectionResult("Can't get connection. Module not licensed: " + moduleId);
                return connectionResult;
            }
            case EXPIRED: {
                final GetConnectionResult connectionResult =
                        new GetConnectionResult("Can't get connection. Module expired: " + moduleId);
                return connectionResult;
            }
            case EXCEEDED: {
                final GetConnectionResult connectionResult =
                        new GetConnectionResult("Can't get connection. Limit is exceeded for module: " + moduleId);
                return connectionResult;
            }
            default:
                throw Exceptions.illegalState("Unknown result type %s", result.getType());
        }
    }

    /**
     * True only for an id that is currently registered and whose recorded module equals moduleId;
     * Integer.equals makes a null moduleId give false.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @NotLicensed
    @VisibleForFront(
            impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED,
            usedImplicitly = true
    )
    public static boolean isValidConnectionIdForModule(@Arg("connectionId") final Guid connectionId,
                                                       @Arg("moduleId") final Integer moduleId) {
        RW_LOCK.readLock().lock();
        try {
            if (!MAP_HOST_ACCESS.containsKey(connectionId))
                return false;
            final HostAccessInfo info = MAP_HOST_ACCESS.get(connectionId);
            return info.getModuleId().equals(moduleId);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Removes one registration and returns its module id; outside shutdown, an unknown id yields
     * null. Unlike releaseConnections, it leaves the MAX_CONNECTIONS counter in restrictionsState
     * unchanged.
     */
    @Nullable
    private static Integer getModuleForConnectionAndRemoveFromHostAccess(final Guid connectionId) {
        RW_LOCK.writeLock().lock();
        try {
            if (!isShuttingDown && !MAP_HOST_ACCESS.containsKey(connectionId))
                return null;
            final HostAccessInfo info = MAP_HOST_ACCESS.get(connectionId);
            MAP_HOST_ACCESS.remove(connectionId);
            if (isPersistentModuleId(info.getModuleId()))
                onHostAccessChanged();
            saveHostAccessIfSync();
            return info.getModuleId();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * @deprecated use {@link #releaseConnections} instead
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @NotLicensed
    @Deprecated
    @IgnoreUsageCheck("Method usage isn't expected, kept just in case")
    public static void releaseConnection(@Arg("connectionId") @NotNull final Guid connectionId) {
        LOG.warn.format("Deprecated LicenseService.releaseConnection(%s) call", connectionId);
        releaseConnections(Collections.singletonList(connectionId));
    }

    /**
     * Releases a batch of connection ids under the write lock. Unknown ids are ignored, and a
     * batch with only unknown ids returns without saving. Known ids are grouped by their recorded
     * module, and each module's counter drops by the group size, floored at zero: a counter of 2
     * with 3 released ids becomes 0. Each entry is then removed from MAP_HOST_ACCESS.
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    @NotLicensed
    @VisibleForFront(
            impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED,
            usedImplicitly = true
    )
    @ApiVisibleMethod
    public static void releaseConnections(@Arg("connectionIds") @NotNull final Collection<Guid> connectionIds) {
        // An empty collection throws, whereas a collection of unknown ids is accepted and ignored.
        if (connectionIds.isEmpty())
            throw new IllegalArgumentException("Connection ids array is empty.");

        RW_LOCK.writeLock().lock();
        try {
            final Map<Integer, List<Guid>> existingConnections = connectionIds
                    .stream()
                    .filter(id -> MAP_HOST_ACCESS.containsKey(id))
                    .collect(Collectors.groupingBy(id -> MAP_HOST_ACCESS.get(id).getModuleId()));
            if (existingConnections.isEmpty())
                return;

            // Same transient rule as in getConnectionsInternal: a batch touching only REST_API
            // marks neither file as changed.
            final boolean onlyTransientChanged = existingConnections.size() == 1
                    && !isPersistentModuleId(existingConnections.keySet().iterator().next());

            for (final Map.Entry<Integer, List<Guid>> entry : existingConnections.entrySet()) {
                final Integer moduleId = entry.getKey();
                final Integer existingConnectionsCount = restrictionsState
                        .getStateSafe(moduleId, RestrictionId.MAX_CONNECTIONS, 0);
                Integer remainingConnectionsCount = existingConnectionsCount - entry.getValue().size();
                if (remainingConnectionsCount < 0)
                    remainingConnectionsCount = 0;
                restrictionsState.putState(moduleId, RestrictionId.MAX_CONNECTIONS, remainingConnectionsCount);
                if (!onlyTransientChanged)
                    onRestrictionsStateChanged();

                for (final Guid connectionId : entry.getValue()) {
                    MAP_HOST_ACCESS.remove(connectionId);
                    if (!onlyTransientChanged)
                        onHostAccessChanged();
                    LOG.info(String.format(
                            "Connection %s for module %s has been released. Current: %d, allowed: %d",
                            connectionId,
                            formatSystemModuleId(moduleId),
                            remainingConnectionsCount,
                            getMaxAllowedConnections(moduleId, new LocalDateTime())));
                }
            }

            saveHostAccessIfSync();
            saveRestrictionsStateIfSync();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Refreshes the last access time, address, launcher id and login of each known connection from
     * the given request, which restarts the idle clock used by releaseConnectionsByTimeout.
     * Unknown ids are skipped. Each refreshed entry marks HostAccess as changed, REST_API
     * included, and in synchronous mode triggers a save for that entry.
     */
    public static void updateLicenseConnections(
            @NotNull final Iterable<Guid> obtainedConnectionsIds,
            @NotNull final HttpServletRequest request,
            @Nullable final String userLogin) {
        RW_LOCK.writeLock().lock();
        try {
            final RestoSessionAccessor.TerminalMetaData t = RestoSessionAccessor.TerminalMetaData.getTerminalMetaDataWithoutRestoring(request);
            for (final Guid connectionId : obtainedConnectionsIds) {
                if (MAP_HOST_ACCESS.containsKey(connectionId)) {
                    final HostAccessInfo info = MAP_HOST_ACCESS.get(connectionId);
                    info.setIpAddress(t.getHostAddress());
                    info.setLastAccess(new DateTime());
                    info.setLauncherId(t.getLauncherId());
                    info.setUserLogin(userLogin);
                    onHostAccessChanged();
                    saveHostAccessIfSync();
                }
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Returns how many more units the module may use: the connections allowed now, minus the
     * stored state for restrictionId (0 when absent). An allowance of 10 and a state of 7 give 3.
     * The allowance always comes from getMaxAllowedConnections whatever restrictionId is, and the
     * result is negative when the state exceeds it.
     */
    public static int getRestrictionState(final Integer moduleId, final RestrictionId restrictionId) {
        RW_LOCK.readLock().lock();
        try {
            final Integer allowedConnections = getMaxAllowedConnections(moduleId, new LocalDateTime());
            final Integer currentConnections = restrictionsState.getStateSafe(moduleId, restrictionId, 0);
            return allowedConnections - currentConnections;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Falls back to defaultValue when no license is installed; when the restriction is missing,
     * the license's own getRestrictionThresholdSafe decides the fallback.
     */
    @NotNull
    public static <T> T getRestrictionThresholdSafe(final Integer moduleId,
                                                    final RestrictionId restrictionId,
                                                    @NotNull final T defaultValue) {
        RW_LOCK.readLock().lock();
        try {
            final T value = currentLicense == null
                    ? defaultValue
                    : currentLicense.getRestrictionThresholdSafe(moduleId, restrictionId, defaultValue);
            return value;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Изменить состояние ограничения модуля. Сохраняется сразу или позже, в зависимости от режима сохранения.
     *
     * @param moduleId     id модуля
     * @param restrictionId id лицензионного ограничения
     * @param value новое значение ограничения для состояния
     */
    public static void putRestrictionState(final Integer moduleId, final RestrictionId restrictionId,
                                           final Object value) {
        RW_LOCK.writeLock().lock();
        try {
            // A new Object as the default never equals a real value, so a state that was absent is
            // always treated as changed and written. Storing a value equal to the current one does
            // nothing and triggers no save. REST_API changes are stored but not marked as unsaved.
            final Object prevValue = restrictionsState.getStateSafe(moduleId, restrictionId, new Object());
            if (!prevValue.equals(value)) {
                restrictionsState.putState(moduleId, restrictionId, value);
                if (isPersistentModuleId(moduleId))
                    onRestrictionsStateChanged();

                saveRestrictionsStateIfSync();
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Latching expiry check for the EXPIRE_DATE restriction. Once restrictionsState holds an
     * EXPIRE_DATE entry for the module, the module stays expired whatever the dates say, until
     * installOrUpdateLicenseInternal removes those entries. Otherwise the module is live while
     * threshold is on or after checkOnDate; a null threshold sorts last and so never expires. When
     * threshold is earlier, checkOnDate is stored as the latch and saved.
     */
    private static boolean isModuleExpiredFromRestrictionsState(
            final Integer moduleId,
            final Date checkOnDate,
            final Date threshold) {
        RW_LOCK.writeLock().lock();
        try {
            if (restrictionsState.isStatePresentFor(moduleId, RestrictionId.EXPIRE_DATE))
                return true;
            if (DateUtils.DATE_NULL_LAST_ORDERING.compare(threshold, checkOnDate) >= 0)
                return false;
            // Срок истёк: запоминаем дату истечения в состоянии.
            restrictionsState.putState(moduleId, RestrictionId.EXPIRE_DATE, checkOnDate);
            if (isPersistentModuleId(moduleId))
                onRestrictionsStateChanged();

            saveRestrictionsStateIfSync();
            return true;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    private static boolean isModuleExpiredByExpiredDateRestriction(final License license,
                                                                   final Integer moduleId,
                                                                   final boolean checkStates,
                                                                   final Date checkOnDate) {
        // The default is checkOnDate itself, so a missing threshold compares equal and counts as
        // not expired. With checkStates false, only the comparison runs and nothing is written.
        final Date threshold = license
                .getRestrictionThresholdSafe(moduleId, RestrictionId.EXPIRE_DATE, checkOnDate);
        return checkStates
                ? isModuleExpiredFromRestrictionsState(moduleId, checkOnDate, threshold)
                : DateUtils.DATE_NULL_LAST_ORDERING.compare(threshold, checkOnDate) < 0;
    }

    /**
     * Expiry check for the CONNECTIONS_AND_EXPIRATIONS restriction, which must exist when this is
     * called. Only the entries' end dates matter: the module is live if any entry ends on or after
     * the check day. With checkStates true, the same EXPIRE_DATE latch as above applies: an
     * existing latch means expired, and a module found expired gets checkOnDate stored.
     */
    private static boolean isModuleExpiredByConnectionsAndExpirationsDateRestriction(final License license,
                                                                                     final Integer moduleId,
                                                                                     final boolean checkStates,
                                                                                     final Date checkOnDate) {
        RW_LOCK.writeLock().lock();
        try {
            final Restriction restriction =
                    license.getRestriction(moduleId, RestrictionId.CONNECTIONS_AND_EXPIRATIONS);
            if (restriction == null)
                throw Exceptions.illegalState("Restriction 'CONNECTIONS_AND_EXPIRATIONS' must be present.");

            // Из всех разрешений нужно найти то, которое ещё не истекло
            final Iterable<ConnectionsAndExpirationsRestriction> caeList =
                    ((ConnectionsAndExpirations) restriction.getThreshold()).getList();

            // Выберем первое разрешение, срок которого на интересующую дату ещё не истёк.
            ConnectionsAndExpirationsRestriction passedRestriction = null;

            final LocalDate checkOnLocalDate = LocalDate.fromDateFields(checkOnDate);
            // Picks the first entry whose end date, counted inclusively, is not before the check
            // day. For an entry ending on day D, D + 1 is after D, so a check on day D passes and
            // a check on day D + 1 fails. Start dates are not considered here.
            for (final ConnectionsAndExpirationsRestriction cae : caeList)
                if (passedRestriction == null) {
                    // Дата окончания разрешения -- включительно.
                    if (cae.getToAsLocalDate().plusDays(1).isAfter(checkOnLocalDate))
                        passedRestriction = cae;
                }

            // With checkStates false, no latch is read or written.
            if (!checkStates)
                return passedRestriction == null;

            // A stored latch takes precedence over a currently live entry, so a module once found
            // expired stays expired under this license.
            if (restrictionsState.isStatePresentFor(moduleId, RestrictionId.EXPIRE_DATE))
                return true;

            if (passedRestriction != null)
                return false;

            // Срок истёк: запоминаем дату истечения в состоянии.
            restrictionsState.putState(moduleId, RestrictionId.EXPIRE_DATE, checkOnDate);
            if (isPersistentModuleId(moduleId))
                onRestrictionsStateChanged();

            saveRestrictionsStateIfSync();
            return true;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * No license, or a module missing from the license, counts as expired. A module with neither
     * date restriction never expires. When both restrictions exist, EXPIRE_DATE is used and
     * CONNECTIONS_AND_EXPIRATIONS is ignored for expiry. checkStates chooses between the
     * comparison alone (used when a license is only being validated) and the latching variant
     * (used by isModuleExpired).
     */
    private static boolean isModuleExpiredInternal(@Nullable final License license,
                                                   final Integer moduleId, final boolean checkStates,
                                                   final Date checkOnDate) {
        if (license == null) {
            return true;
        }
        if (!license.isModulePresent(moduleId)) {
            // Модуль не лицензирован.
            return true;
        }

        final boolean expireDateRestrictionPresent = license.isRestrictionPresent(moduleId, RestrictionId.EXPIRE_DATE);
        final boolean connectionsAndExpirationsRestrictionPresent = license.isRestrictionPresent(
                moduleId, RestrictionId.CONNECTIONS_AND_EXPIRATIONS);
        if (!expireDateRestrictionPresent && !connectionsAndExpirationsRestrictionPresent) {
            return false;
        }
        if (expireDateRestrictionPresent) {
            return isModuleExpiredByExpiredDateRestriction(license, moduleId, checkStates, checkOnDate);
        } else {
            return isModuleExpiredByConnectionsAndExpirationsDateRestriction(license, moduleId, checkStates, checkOnDate);
        }
    }

    /**
     * Latching check against the installed license at the current time. It takes the write lock
     * because it may store an EXPIRE_DATE latch, so it must not be called while holding only the
     * read lock.
     */
    public static boolean isModuleExpired(@Arg("ModuleId") final Integer moduleId) {
        RW_LOCK.writeLock().lock();
        try {
            return isModuleExpiredInternal(currentLicense, moduleId, true, new Date());
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    public static boolean isModulePresent(final Integer moduleId) {
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null)
                return false;
            else
                return currentLicense.isModulePresent(moduleId);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    public static boolean isTariffEnabled(@NotNull final TariffId tariffId) {
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null)
                return false;
            else
                return currentLicense.isTariffEnabled(tariffId);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Without a license, the feature's own isEnabledWhenModuleIsMissing decides, whereas
     * isModulePresent and isTariffEnabled return false in that case.
     */
    public static boolean isRegionalFeatureEnabled(@NotNull final RegionalFeatureId regionalFeatureId) {
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null)
                return regionalFeatureId.isEnabledWhenModuleIsMissing();
            else
                return currentLicense.isRegionalFeatureEnabled(regionalFeatureId);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Loads RestrictionsState.dat, starting empty if the file is missing or unreadable. The file's
     * dirty flag marks a run that did not end through saveDataOnShutdown: a file still flagged
     * dirty has all its states cleared. In throttled mode the state is written back at once with
     * dirty set, so a crash before shutdown leaves the flag in place for the next load.
     */
    public static void loadRestrictionsState() {
        RW_LOCK.writeLock().lock();
        try {
            final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
            final RestrictionsState savedState = accessor.tryParseFile(RestrictionsState.class, getRestrictionsStateFile());
            if (savedState == null) {
                restrictionsState = new RestrictionsState();
            } else {
                restrictionsState = savedState;
                if (restrictionsState.isDirty()) {
                    restrictionsState.clear();
                    LOG.warn("Restriction states cleared. Data was not saved during last shutdown.");
                }
            }

            if (!LicenseSaver.isSaveSync())
                saveRestrictionsState(true, true);

            LOG.info(restrictionsState.toString());
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Sets isShuttingDown first, which makes getConnectionsInternal refuse new connections and
     * makes saveRestrictionsState ignore further dirty saves. It then force-writes both files with
     * the dirty flag cleared, so the next loadRestrictionsState keeps the states.
     */
    public static void saveDataOnShutdown() {
        RW_LOCK.writeLock().lock();
        try {
            isShuttingDown = true;

            saveHostAccess(true);
            saveRestrictionsState(true, false);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Both change hooks only take the write lock reentrantly and record the time of the first
     * unsaved change; they never write files themselves.
     */
    private static void onRestrictionsStateChanged() {
        RW_LOCK.writeLock().lock();
        try {
            onSaveDataChangedImpl(RESTRICTIONS_STATE_SAVE_DATA);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    private static void onHostAccessChanged() {
        RW_LOCK.writeLock().lock();
        try {
            onSaveDataChangedImpl(HOST_ACCESS_SAVE_DATA);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * 0 means no pending change, so only the first change after a successful save sets the
     * timestamp, and the throttle interval counts from that first change, not the latest. With a
     * 5000 ms interval and changes at t, t+1 s and t+2 s, a non-forced save is allowed from t+5 s.
     */
    private static void onSaveDataChangedImpl(@NotNull final LicenseFileSaveData saveData) {
        if (saveData.lastUnsavedChangeNanoTime == 0)
            saveData.lastUnsavedChangeNanoTime = System.nanoTime();
    }

    /**
     * In synchronous mode this writes at once; the save is unforced but still never skipped,
     * because shouldSkipSaveAttempt returns false in that mode.
     */
    private static void saveHostAccessIfSync() {
        if (LicenseSaver.isSaveSync())
            saveHostAccess(false);
    }

    private static void saveRestrictionsStateIfSync() {
        if (LicenseSaver.isSaveSync())
            saveRestrictionsState(false, false);
    }

    /**
     * Writes MAP_HOST_ACCESS to HostAccess.dat unless the throttle skips it. A failure is recorded
     * in HOST_ACCESS_SAVE_DATA before being rethrown, which delays the retry by the exception
     * interval and blocks new connections in getConnectionsInternal until a later save succeeds.
     */
    public static void saveHostAccess(final boolean force) {
        RW_LOCK.writeLock().lock();
        try {
            if (shouldSkipSaveAttempt(force, HOST_ACCESS_SAVE_DATA))
                return;

            try {
                LOG.info.format("Saving HostAccess");
                final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
                accessor.save(getHostAccessFile(), MAP_HOST_ACCESS);
            } catch (final Exception e) {
                onSaveFailed(HOST_ACCESS_SAVE_DATA, e);
                throw e;
            }
            onSaveSuccessful(HOST_ACCESS_SAVE_DATA);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Within this class, isDirty true comes only from loadRestrictionsState, to flag the file as
     * in use; shutdown and the synchronous path pass false. During shutdown dirty writes are
     * ignored, so they cannot overwrite the clean copy. The flag is set on the live state object
     * before writing, so memory holds it as well.
     */
    public static void saveRestrictionsState(final boolean force, final boolean isDirty) {
        RW_LOCK.writeLock().lock();
        try {
            if (isShuttingDown && isDirty)
                return;

            if (restrictionsState == null)
                return;

            if (shouldSkipSaveAttempt(force, RESTRICTIONS_STATE_SAVE_DATA))
                return;

            try {
                LOG.info.format("Saving RestrictionsState. Dirty:%s", isDirty);
                final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
                restrictionsState.setDirty(isDirty);
                accessor.save(getRestrictionsStateFile(), restrictionsState);
            } catch (final Exception e) {
                onSaveFailed(RESTRICTIONS_STATE_SAVE_DATA, e);
                throw e;
            }
            onSaveSuccessful(RESTRICTIONS_STATE_SAVE_DATA);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Keeps the exception and when it happened. The pending-change timestamp stays set, so the
     * data is still counted as unsaved.
     */
    private static void onSaveFailed(@NotNull final LicenseFileSaveData saveData, @NotNull final Exception e) {
        saveData.lastSaveException = e;
        saveData.lastSaveExceptionNanoTime = System.nanoTime();
    }

    /**
     * Clears all bookkeeping, which also lifts the block on new connections caused by an earlier
     * save failure.
     */
    private static void onSaveSuccessful(@NotNull final LicenseFileSaveData saveData) {
        saveData.lastUnsavedChangeNanoTime = 0;
        saveData.lastSaveExceptionNanoTime = 0;
        saveData.lastSaveException = null;
    }

    /**
     * Forced calls and synchronous mode never skip. Otherwise nothing is written without a pending
     * change. After a failure, the retry waits getSaveExceptionInterval ms from that failure;
     * otherwise a save waits getSaveInterval ms from the first unsaved change. With an interval of
     * 5000 ms, a first change 3 s ago skips and one 6 s ago saves.
     */
    private static boolean shouldSkipSaveAttempt(final boolean force, final LicenseFileSaveData saveData) {
        if (!force && !LicenseSaver.isSaveSync()) {
            // Если изменений нет, то и сохранять ничего не нужно.
            if (saveData.lastUnsavedChangeNanoTime == 0)
                return true;

            final long now = System.nanoTime();

            long elapsed;
            int interval;
            if (saveData.lastSaveException != null) {
                // Если последняя попытка сохранения завершилась ошибкой, необходимо повторить её через определённый интервал времени.
                elapsed = now - saveData.lastSaveExceptionNanoTime;
                interval = LicenseSaver.getSaveExceptionInterval();
            } else {
                // Иначе ограничим частоту сохранений интервалом от первого несохранённого изменения.
                elapsed = now - saveData.lastUnsavedChangeNanoTime;
                interval = LicenseSaver.getSaveInterval();
            }

            return DateUtils.convertNanosToMillis(elapsed) < interval; // пропускаем.
        } else {
            return false;
        }
    }

    /**
     * Replaces MAP_HOST_ACCESS with the contents of HostAccess.dat. The map is cleared first, so a
     * missing or unreadable file leaves no connections, and the return value tells which case
     * occurred. The file is parsed as a raw Map, so key types are not checked here;
     * validateStateAndClearConnectionsIfFail checks them.
     */
    public static boolean loadHostAccess() {
        RW_LOCK.writeLock().lock();
        try {
            MAP_HOST_ACCESS.clear();
            final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
            final Map<Guid, HostAccessInfo> tmpHostAccess = accessor.tryParseFile(Map.class, getHostAccessFile());
            final boolean hostAccessLoaded = tmpHostAccess != null;
            if (hostAccessLoaded) {
                MAP_HOST_ACCESS.putAll(tmpHostAccess);
            }

            LOG.info(getActiveConnectionsAsString());
            return hostAccessLoaded;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * If any key is not a Guid, clears both the connections and all restriction states, not just
     * the counters, and saves both. This keeps the counters in line with the connection map they
     * count.
     */
    public static void validateStateAndClearConnectionsIfFail() {
        RW_LOCK.writeLock().lock();
        try {
            boolean needClear = false;
            for (final Map.Entry<Guid, HostAccessInfo> entry : MAP_HOST_ACCESS.entrySet()) {
                if (!(entry.getKey() instanceof Guid)) {
                    needClear = true;
                    break;
                }
            }

            if (needClear) {
                MAP_HOST_ACCESS.clear();
                onHostAccessChanged();
                saveHostAccessIfSync();

                restrictionsState.clear();
                onRestrictionsStateChanged();
                saveRestrictionsStateIfSync();
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }

    }

    /**
     * Requires the file to exist and to be both readable and writable; loadLicensingState treats
     * any other case as a first start.
     */
    public static boolean isLicensingStateFileAccessible() {
        final File f = getLicensingStateFile();
        return f.exists() && f.canRead() && f.canWrite();
    }

    /**
     * Loads LicensingState.dat when it is accessible and parses; otherwise the current state is
     * kept. Saving is enabled both on the normal path and in finally, so a failure while reading
     * does not lock out later saves. getProductId at the end may choose and save a hardware id,
     * which is why saving is enabled before that call.
     */
    public static void loadLicensingState() {
        RW_LOCK.writeLock().lock();
        try {
            if (isLicensingStateFileAccessible()) {
                final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
                final LicensingState newLicensingState = accessor.tryParseFile(LicensingState.class, getLicensingStateFile());
                if (newLicensingState == null) {
                    LOG.info("LicensingState.dat not loaded. Starting with empty state");
                } else {
                    licensingState = newLicensingState;
                    LOG.debug.format("Loaded LicensingState.dat: %s", licensingState);
                }
            } else {
                LOG.debug("LicensingState.dat is not accessible (is it first start?).");
            }
            licensingState.setSavingAllowed(true);
            LOG.info(String.format("Current hardware id = %s", getProductId()));
        } finally {
            licensingState.setSavingAllowed(true);
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Refuses to write before loadLicensingState or reinit has enabled saving, so an empty initial
     * state cannot overwrite the file on disk.
     */
    private static void saveLicensingState() {
        RW_LOCK.writeLock().lock();
        try {
            if (!licensingState.isSavingAllowed())
                throw new IllegalStateException("Attempt to save LicensingState.dat before loading it");
            final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Licensing state: %s", licensingState));
            }
            accessor.save(getLicensingStateFile(), licensingState);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    @Nullable
    public static Exception getLastSaveLicensingStateException() {
        RW_LOCK.readLock().lock();
        try {
            return licensingState.getLastSavingException();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }
    
    /**
     * Builds a display list of all registered connections under the read lock, sorted by
     * LicenseConnectionInfo.DISPLAY_COMPARATOR. Each entry looks up its Terminal by launcher id.
     * The computer name is the name of the terminal's agent when that agent exists, otherwise the
     * terminal's own computer name. The module display name comes from the license's moduleNames
     * map, and missing values become empty strings. All Agent entities are loaded on every call.
     */
    public static Collection<LicenseConnectionInfo> getActiveConnectionsInfo() {
        final List<LicenseConnectionInfo> result = Lists.newArrayList();
        RW_LOCK.readLock().lock();
        try {
            final Map<Guid, String> agentIdNameMap = RestoServiceLocator.get(EntityManager.class).getAllCopy(Agent.class).stream()
                    .collect(Collectors.toMap(Entity::getId, LocalizableNamePersistedEntity::getName));

            for (final Map.Entry<Guid, HostAccessInfo> connectionEntry : MAP_HOST_ACCESS.entrySet()) {
                final HostAccessInfo info = connectionEntry.getValue();
                final Terminal terminal = Terminal.getByLauncherIdNullable(info.getLauncherId());
                final String computerName = terminal == null ? null : agentIdNameMap.getOrDefault(terminal.getAgentId(), terminal.getComputerName());

                result.add(new LicenseConnectionInfo(
                        info.getModuleId(),
                        ModuleId.fromValue(info.getModuleId()).toString(),
                        currentLicense != null && currentLicense.getModuleNames() != null
                                ? currentLicense.getModuleNames().get(info.getModuleId())
                                : "",
                        info.getLastAccess(),
                        info.getIpAddress(),
                        computerName == null ? "" : computerName,
                        terminal == null ? "" : String.valueOf(terminal.getId()),
                        terminal == null ? "" : terminal.getFriendlyName(),
                        info.getUserLogin() == null ? "" : info.getUserLogin()));
            }

            result.sort(LicenseConnectionInfo.DISPLAY_COMPARATOR);
        }
        finally {
            RW_LOCK.readLock().unlock();
        }

        return result;
    }

    /**
     * Plain-text dump of the same list, one CRLF-terminated line per connection;
     * getConnectionsInternal logs it when a request exceeds a limit or uses a disallowed tag.
     */
    public static String getActiveConnectionsAsString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Active connections:\r\n");
        final Collection<LicenseConnectionInfo> infos = getActiveConnectionsInfo();
        for (final LicenseConnectionInfo info : infos) {
            sb.append(" Address: ").append(info.getHostAddress())
                    .append(" TerminalId: ").append(info.getTerminalId())
                    .append(" ModuleId: ").append(info.getModuleId())
                    .append(" Last access: ").append(info.getLastAccess())
                    .append("\r\n");
        }
        return sb.toString();
    }

    public static boolean isRestrictionPresent(final Integer moduleId, final RestrictionId restrictionId) {
        RW_LOCK.readLock().lock();
        try {
            if (currentLicense == null) {
                return false;
            } else {
                return currentLicense.isRestrictionPresent(moduleId, restrictionId);
            }
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Demo revenue cap from the server module's MAX_REVENUE_FOR_DEMO threshold; 1,000,000 when no
     * license is installed.
     */
    public static BigDecimal getServerModuleDemoMaxRevenue() {
        final Integer threshold = getRestrictionThresholdSafe(
                ModuleId.SERVER.getValue(),
                RestrictionId.MAX_REVENUE_FOR_DEMO,
                1000000);
        return new BigDecimal(threshold);
    }

    /**
     * Demo revenue check period in minutes; the default of 1440 minutes is 24 hours.
     */
    public static Period getServerModuleDemoCheckRevenuePeriod() {
        final Integer threshold = getRestrictionThresholdSafe(
                ModuleId.SERVER.getValue(),
                RestrictionId.CHECK_REVENUE_PERIOD_FOR_DEMO,
                1440);
        return Period.minutes(threshold);
    }

    /**
     * Verifies the license's signed text against its signatures. Signatures come from the license
     * itself or, if it has none, from LicenseSignature.txt; with neither, an unsigned license
     * passes only when signature checks are not mandatory. Every parsed certificate is tried with
     * every signature under SHA1withRSA and SHA256withRSA, so two certificates and one signature
     * make up to four attempts. The first combination that verifies must also chain to a trusted
     * root; the chain's earliest expiry is then stored on the license and true is returned.
     */
    private static boolean isLicenseSignatureValid(@NotNull final License license, final Level signatureLogLevel) {
        final String licenseSignedFields = license.formatDataForSigning();
        if (LOG.isEnabledFor(signatureLogLevel)) {
            LOG.log(signatureLogLevel, String.format("Checking signature of license data: %s", licenseSignedFields));
        }

        final List<String> licenseSignatures;
        if (CollectionUtils.isEmpty(license.getSignatures())) {
            final String detachedSignatureData = tryLoadDetachedSignature();
            if (detachedSignatureData == null) {
                LOG.trace("Using non-signed license");
                return !isSignatureCheckMandatory();
            }

            licenseSignatures = Lists.newArrayList(detachedSignatureData);
        } else {
            licenseSignatures = license.getSignatures();
        }

        // Trust anchors: the embedded root certificate always, and the test root only when
        // isSignatureCheckMandatory returns false.
        final List<X509Certificate> trustedCerts = Lists.newArrayList(CertificateVerifier.parseCertificate(LICENSE_TRUSTED_CERT));
        if (!isSignatureCheckMandatory()) {
            trustedCerts.add(CertificateVerifier.parseCertificate(LICENSE_TEST_TRUSTED_CERT));
        }
        final List<String> licenseCertificates = Lists.newArrayList();
        if (license.getCertificates() != null) {
            licenseCertificates.addAll(license.getCertificates());
        }
        // Candidate signers are the license's certificates followed by the hardcoded
        // intermediates; the same parsed list also serves as intermediates for chain building.
        licenseCertificates.addAll(Arrays.asList(LICENSE_INTERMEDIATE_CERTS));

        final List<X509Certificate> intermediateCerts = Lists.newArrayList();
        final ListIterator<String> iterator = licenseCertificates.listIterator();
        while (iterator.hasNext()) {
            final String certificateString = iterator.next();
            try {
                final X509Certificate certificate = CertificateVerifier.parseCertificate(certificateString);
                intermediateCerts.add(certificate);
            } catch (RestoException e) {
                // A certificate that fails to parse is logged and skipped. nextIndex() already
                // points past it, so the position printed is 1-based: the second certificate
                // prints as 2.
                if (LOG.isEnabledFor(signatureLogLevel)) {
                    LOG.log(signatureLogLevel, String.format("Cannot use certificate %d (of %d%s) for signature check",
                            iterator.nextIndex(), licenseCertificates.size(),
                            LICENSE_INTERMEDIATE_CERTS.length > 0 ? String.format(" including %d hardcoded", LICENSE_INTERMEDIATE_CERTS.length) : ""), e);
                }
            }
        }

        for (X509Certificate certificate : intermediateCerts) {
            for (String licenseSignature : licenseSignatures) {
                for (String signatureAlgorithmName : new String[]{"SHA1withRSA", "SHA256withRSA"}) {
                    try {
                        final byte[] signatureDecoded = Base64Encoder.base64StringToBytes(licenseSignature);
                        final Signature signature = Signature.getInstance(signatureAlgorithmName);
                        signature.initVerify(certificate);
                        signature.update(licenseSignedFields.getBytes(StandardCharsets.UTF_8));
                        final boolean signatureIsValid = signature.verify(signatureDecoded);
                        if (signatureIsValid) {
                            // A valid signature alone is not enough: the signing certificate must
                            // also chain to one of trustedCerts. An exception from this call lands
                            // in the catch below, and the loop moves on to the next combination.
                            final PKIXCertPathBuilderResult pkixResult = CertificateVerifier.verifyCertificate(certificate, trustedCerts, intermediateCerts);
                            final Date notAfter = getCertificateExpirationDate(pkixResult.getCertPath(), signatureLogLevel);
                            license.setCertificateExpirationDate(notAfter);
                            return true;
                        }

                        if (LOG.isEnabledFor(signatureLogLevel))
                            LOG.log(signatureLogLevel, String.format(
                                    "Signature is invalid when using algorithm %s and certificate {%s}: %s",
                                    signatureAlgorithmName,
                                    certificate.getSubjectDN(),
                                    StringUtils.abbreviate(licenseSignature, 20)
                            ));
                    } catch (final Exception e) {
                        if (LOG.isEnabledFor(signatureLogLevel))
                            LOG.log(signatureLogLevel, String.format(
                                    "Failed to check license signature using algorithm %s and certificate {%s} (signature is corrupted?): %s. Exception: %s",
                                    signatureAlgorithmName,
                                    certificate.getSubjectDN(),
                                    StringUtils.abbreviate(licenseSignature, 20),
                                    e
                            ));
                        if (LOG.isTraceEnabled())
                            LOG.trace(String.format("Failed to check license signature using algorithm %s and certificate {%s} (signature is corrupted?): %s", signatureAlgorithmName, certificate.getSubjectDN(), licenseSignature), e);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns false when a JUnit TestCase or TestNG TestRunner class is on the current thread's
     * stack, which lets unsigned licenses and the test root through. In any other call it returns
     * true.
     */
    private static boolean isSignatureCheckMandatory() {
        final Set<String> testClassNames = Sets.newHashSet("junit.framework.TestCase", "org.testng.TestRunner");
        for (final StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (testClassNames.contains(element.getClassName()))
                return false;
        }

        return true;
    }

    /**
     * Reads the whole detached signature file using the platform default charset; any IOException,
     * a missing file included, yields null.
     */
    @Nullable
    private static String tryLoadDetachedSignature() {
        try {
            return FileUtils.readFileToString(getLicenseSignatureFile());
        } catch (IOException e) {
            if (LOG.isTraceEnabled())
                LOG.trace("Failed to load detached license signature (LicenseSignature.txt)", e);
            return null;
        }
    }

    /**
     * Returns the earliest notAfter among the certificates in the built chain, or null for an
     * empty chain. It logs the chain when fewer than 43,200 minutes (30 days) remain: a
     * certificate expiring in 20 days gives 28,800 minutes, below the limit, so the warning is
     * logged. An already expired chain gives a negative difference and is logged too.
     */
    @Nullable
    private static Date getCertificateExpirationDate(@NotNull final CertPath certPath, @NotNull final Level signatureLogLevel) {
        final Optional<Date> optionalMinNotAfter = certPath.getCertificates()
                .stream()
                .map(c -> ((X509Certificate) c).getNotAfter())
                .min(Comparator.naturalOrder());

        if (optionalMinNotAfter.isPresent()) {
            final Date minNotAfter = optionalMinNotAfter.get();
            final long diffMinutes = (minNotAfter.getTime() - System.currentTimeMillis()) / 1000 / 60;
            if (diffMinutes < LICENSE_CERTIFICATE_EXPIRATION_WARNING_PERIOD.toStandardMinutes().getMinutes()) {
                if (LOG.isEnabledFor(signatureLogLevel)) {
                    LOG.log(signatureLogLevel, String.format(
                            "License signature certificate chain expires in less than %d days at %tF %<tT:%n%s",
                            LICENSE_CERTIFICATE_EXPIRATION_WARNING_PERIOD.toStandardDays().getDays(),
                            minNotAfter,
                            certPath.getCertificates().stream()
                                    .map(LicenseService::formatCertificate)
                                    .collect(Collectors.joining(System.lineSeparator()))));
                }
            }
            return minNotAfter;
        } else {
            return null;
        }
    }

    /**
     * A license with no EDITION restriction on the server module fits any edition. Otherwise its
     * edition must equal EditionManager's current edition, ignoring case; "default" is the
     * fallback value passed for the threshold.
     */
    private static boolean isApplicableServerEdition(final License license) {
        if (!license.isRestrictionPresent(ModuleId.SERVER.getValue(), RestrictionId.EDITION)) {
            return true;
        }
        final String licenseEdition = license.getRestrictionThresholdSafe(
                ModuleId.SERVER.getValue(), RestrictionId.EDITION, "default");
        final String currentEdition = EditionManager.getInstance().getEdition();
        final boolean applicable = licenseEdition.equalsIgnoreCase(currentEdition);
        if (applicable)
            return true;
        LOG.warn.format("License is not valid for current server edition: %s. Licensed edition: %s",
                currentEdition, licenseEdition);
        return false;
    }

    /**
     * Gives the license a REST_API module when it lacks one but licenses API_EMPLOYEES or
     * API_EVENTS. The added module has one entry with no start or end date, 100,000 connections
     * and null tags, which getAllowedTags treats as all tags allowed.
     */
    private static void resolveDependencies(final License license) {
        if (!license.isModulePresent(ModuleId.REST_API.getValue()) // Публичный API недоступен.
                && (license.isModulePresent(ModuleId.API_EMPLOYEES.getValue()) // Но API сотрудников доступен.
                || license.isModulePresent(ModuleId.API_EVENTS.getValue()))) { // Или кассовые события.

            final Map<Integer, Restriction> restrictions = Maps.newHashMap();

            setConnectionsAndExpirations(restrictions, null, null, 100000, null);
            license.getRestrictionsByModule().put(ModuleId.REST_API.getValue(), restrictions);
        }
    }

    /**
     * Puts a CONNECTIONS_AND_EXPIRATIONS restriction with a single entry into moduleRestrictions,
     * replacing any previous one under the same id. Dates go through DateUtils.copyDate; null tags
     * mean every tag is allowed.
     */
    private static void setConnectionsAndExpirations(
            @NotNull final Map<Integer, Restriction> moduleRestrictions,
            @Nullable final Date from,
            @Nullable final Date to,
            final int connections,
            @Nullable final Map<String, Map<String, String>> tags) {
        final ImmutableList.Builder<ConnectionsAndExpirationsRestriction> builder = ImmutableList.builder();
        final ConnectionsAndExpirationsRestriction connectionsAndExpirationsRestriction =
                new ConnectionsAndExpirationsRestriction(
                        resto.utils.DateUtils.copyDate(from),
                        resto.utils.DateUtils.copyDate(to), connections, tags);
        builder.add(connectionsAndExpirationsRestriction);
        final Restriction restriction = new Restriction(
                RestrictionId.CONNECTIONS_AND_EXPIRATIONS.getValue(),
                new ConnectionsAndExpirations(builder.build()));
        moduleRestrictions.put(restriction.getId(), restriction);
    }

    /**
     * Copies only the first entry of the source module's list onto the destination module,
     * creating the destination's restriction map if needed and replacing any restriction of that
     * kind there. It does nothing when the source has no such restriction.
     */
    private static void copyConnectionsAndExpirations(final License license,
                                                      final Integer source,
                                                      final ModuleId destination) {
        if (!license.isRestrictionPresent(source, RestrictionId.CONNECTIONS_AND_EXPIRATIONS))
            return;

        final Restriction restriction = license.getRestriction(source, RestrictionId.CONNECTIONS_AND_EXPIRATIONS);
        final ConnectionsAndExpirationsRestriction sourceRestriction = ((ConnectionsAndExpirations) restriction.getThreshold())
                .getList().get(0);

        final Map<Integer, Map<Integer, Restriction>> restrictionsByModule = license.getRestrictionsByModule();
        final Map<Integer, Restriction> moduleRestrictions;
        if (restrictionsByModule.containsKey(destination.getValue())) {
            moduleRestrictions = restrictionsByModule.get(destination.getValue());
        } else {
            moduleRestrictions = Maps.newHashMap();
            restrictionsByModule.put(destination.getValue(), moduleRestrictions);
        }

        setConnectionsAndExpirations(
                moduleRestrictions,
                sourceRestriction.getFrom(),
                sourceRestriction.getTo(),
                sourceRestriction.getConnectionsCount(),
                sourceRestriction.getTags());
    }

    /**
     * Converts a version 3 license to version 4 in place; any other version is returned untouched.
     * For every module except SERVER, EXPIRE_DATE and MAX_CONNECTIONS are removed and folded into
     * one CONNECTIONS_AND_EXPIRATIONS entry with no start date. MAX_CONNECTIONS 5 with expiry day
     * D becomes (null, D, 5), and an expiry alone becomes (null, D, 10000). Modules with neither
     * keep their restrictions.
     */
    private static License checkVersionAndConvertIfNeeded(@NotNull final License license) {
        if (license.getVersion() == 3) {
            for (final Map.Entry<Integer, Map<Integer, Restriction>> moduleRestrictions :
                    license.getRestrictionsByModule().entrySet()) {
                if (moduleRestrictions.getKey() == ModuleId.SERVER.getValue())
                    continue;
                final Map<Integer, Restriction> restrictions = moduleRestrictions.getValue();
                Restriction expireDateRestriction = null;
                if (restrictions.containsKey(RestrictionId.EXPIRE_DATE.getValue())) {
                    expireDateRestriction = restrictions.get(RestrictionId.EXPIRE_DATE.getValue());
                    restrictions.remove(RestrictionId.EXPIRE_DATE.getValue());
                }
                Restriction maxConnectionsRestriction = null;
                if (restrictions.containsKey(RestrictionId.MAX_CONNECTIONS.getValue())) {
                    maxConnectionsRestriction = restrictions.get(RestrictionId.MAX_CONNECTIONS.getValue());
                    restrictions.remove(RestrictionId.MAX_CONNECTIONS.getValue());
                }

                if (expireDateRestriction == null && maxConnectionsRestriction == null)
                    continue;

                setConnectionsAndExpirations(
                        restrictions,
                        null,
                        expireDateRestriction != null ? (Date) expireDateRestriction.getThreshold() : null,
                        maxConnectionsRestriction != null
                                ? (Integer) maxConnectionsRestriction.getThreshold()
                                : MAX_ALLOWED_CONNECTIONS_FOR_MODULE,
                        null);
            }

            // The four derived modules receive the back-office entry, overwriting anything
            // converted for them in the loop above.
            if (license.isRestrictionPresent(ModuleId.BACK_OFFICE.getValue(), RestrictionId.CONNECTIONS_AND_EXPIRATIONS)) {
                copyConnectionsAndExpirations(license, ModuleId.BACK_OFFICE.getValue(), ModuleId.RMS_CHAIN_CONNECTOR);
                copyConnectionsAndExpirations(license, ModuleId.BACK_OFFICE.getValue(), ModuleId.FINANCE);
                copyConnectionsAndExpirations(license, ModuleId.BACK_OFFICE.getValue(), ModuleId.PERSONNEL);
                copyConnectionsAndExpirations(license, ModuleId.BACK_OFFICE.getValue(), ModuleId.INTEGRATION);
            }

            license.setVersion(4);
        }

        return license;
    }

    /**
     * Must run before any file access; guessLicenseDataPath decides which directory is used.
     */
    public static void initLicenseDataPath() {
        RW_LOCK.writeLock().lock();
        try {
            licenseDir = guessLicenseDataPath();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Chooses between the configured old and new license directories. If the paths are identical,
     * the new one is used and created if needed. If license files exist in both, the new one is
     * used after assertSameIikoUid confirms both LicensingState files agree. If files exist in
     * only one, that one is used. If neither has files, the new one is created and used.
     */
    private static File guessLicenseDataPath() {
        RW_LOCK.writeLock().lock();
        try {
            final SystemEnvironment env = RestoServiceLocator.get(SystemEnvironment.class);
            final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);

            final File newDir = env.getRestoHomeFile(properties.getLicenseDataNewPath());
            final File oldDir = env.getRestoHomeFile(properties.getLicenseDataOldPath());

            if (newDir.equals(oldDir)) { // Старый и новый пути совпадают.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Using license-data-new-path: %s", newDir));
                }
                return env.makeRestoHomeDir(newDir.getPath());
            }

            final boolean oldDirContainFiles = isAnyLicenseFileExist(oldDir);
            final boolean newDirContainFiles = isAnyLicenseFileExist(newDir);

            if (oldDirContainFiles && newDirContainFiles) { // Файлы есть в обоих каталогах: проверяем, что лицензии в них совпадают.
                assertSameIikoUid(new File(oldDir, LICENSING_STATE_FILE), new File(newDir, LICENSING_STATE_FILE));
                return newDir;
            }

            if (oldDirContainFiles) { // Файлы есть только в старом каталоге.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Using not empty license-data-old-path: %s", oldDir));
                }
                return oldDir;
            }

            if (newDirContainFiles) { // Файлы есть только в новом каталоге.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Using not empty license-data-new-path: %s", newDir));
                }
                return newDir;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("No licenses found. Using license-data-new-path: %s", newDir));
            }

            env.makeRestoHomeDir(newDir.getPath());

            return newDir;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    private static boolean isAnyLicenseFileExist(final File dir) {
        final String[] fileNames = new String[]{
                LICENSING_STATE_FILE,
                RESTRICTIONS_STATE_FILE,
                HOSTACCESS_STATE_FILE
        };

        for (final String file : fileNames) {
            if (new File(dir, file).exists())
                return true;
        }

        return false;
    }

    /**
     * Guards the case where both directories hold files. If both LicensingState files hold an
     * installed online license, their serial numbers must match. If only the old one does,
     * choosing the new directory would leave it unused, so the method throws and asks for manual
     * cleanup. If the old one has none, it is ignored. An unreadable file counts as holding no
     * license.
     */
    private static void assertSameIikoUid(final File oldLicensingStateFile, final File newLicensingStateFile) {
        final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();

        final LicensingState oldState = accessor.tryParseFile(LicensingState.class, oldLicensingStateFile);
        final LicensingState newState = accessor.tryParseFile(LicensingState.class, newLicensingStateFile);

        final boolean oldStateHaveLicense = oldState != null && oldState.getInstalledOnlineLicense() != null;
        final boolean newStateHaveLicense = newState != null && newState.getInstalledOnlineLicense() != null;

        if (oldStateHaveLicense && newStateHaveLicense) {
            final String oldIikoUid = oldState.getInstalledOnlineLicense().getSerialNumber();
            final String newIikoUid = newState.getInstalledOnlineLicense().getSerialNumber();

            if (!Objects.equals(oldIikoUid, newIikoUid))
                throw RestoException.format(
                        "Old %s contains iikoUid '%s' which not matches new iikoUid '%s'."
                                + "%nPlease delete unneeded (presumably, old) file manually. "
                                + "You may need to contact support to get your license."
                                + "%nOld: %s"
                                + "%nNew: %s%n",
                        LICENSING_STATE_FILE,
                        oldIikoUid,
                        newIikoUid,
                        oldLicensingStateFile,
                        newLicensingStateFile);

            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Two %s have licenses with same iikoUid. Assuming it is safe to use new location: %s",
                        LICENSING_STATE_FILE,
                        newLicensingStateFile));
        } else if (oldStateHaveLicense) { // Лицензия есть только в старом файле.
            final String oldIikoUid = oldState.getInstalledOnlineLicense().getSerialNumber();
            throw RestoException.format(
                    "Old %s contains iikoUid '%s' but new %s is empty."
                            + "%nPlease delete unneeded (presumably, new) file manually. "
                            + "You may need to contact support to get your license."
                            + "%nOld: %s"
                            + "%nNew: %s%n",
                    LICENSING_STATE_FILE,
                    oldIikoUid,
                    LICENSING_STATE_FILE,
                    oldLicensingStateFile,
                    newLicensingStateFile);
        } else { // В старом файле лицензии нет.
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Ignoring old %s containing no license: %s",
                        LICENSING_STATE_FILE,
                        oldLicensingStateFile));
        }
    }

    /**
     * Makes the license stored in licensingState current, and returns its status, the license, and
     * whether it equals previousLicense. The license becomes current even when its signature is
     * invalid. When the license is unchanged, signature details are logged at TRACE instead of
     * INFO and the invalid-signature warning is left out. Status is evaluated without expiry
     * latches.
     */
    public static Triplet<LicenseStatus, License, Boolean> loadLicenses(
            @Nullable final License previousLicense) {
        if (HARDWARE_IDS.isEmpty())
            throw Exceptions.illegalArgument("No hardware id found");

        RW_LOCK.writeLock().lock();
        try {
            currentLicense = licensingState.getInstalledOnlineLicense();
            final boolean same = Objects.equals(previousLicense, currentLicense);

            if (currentLicense == null)
                return Triplet.with(LicenseStatus.MISSED, null, same);

            final Level signatureLogLevel = same ? Level.TRACE : Level.INFO;
            if (!isLicenseSignatureValid(currentLicense, signatureLogLevel)) {
                if (!same) {
                    LOG.warn.format("Signature of loaded license is not valid");
                }
                return Triplet.with(LicenseStatus.NOT_VALID, currentLicense, same);
            }

            final LicenseStatus status = getServerModuleState(currentLicense, false);

            return Triplet.with(status, currentLicense, same);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Переустанавливает текущую лицензию, если у неё нет подписи.
     */
    public static LicenseStatus reinstallLicenseIfSignatureIsMissing() {
        RW_LOCK.writeLock().lock();
        try {
            currentLicense = licensingState.getInstalledOnlineLicense();
            // Only a license without embedded signatures is reinstalled, from the base64 payload
            // of the last online response. installOrUpdateLicenseInternal then runs the full
            // checks, where a detached LicenseSignature.txt can satisfy the signature test.
            // Without a stored payload, the last response's status is logged and the status of the
            // current license is returned.
            if (currentLicense != null && CollectionUtils.isEmpty(currentLicense.getSignatures())) {
                final String licenseDataBase64 = licensingState.getLastResponse().getLicense();
                if (licenseDataBase64 != null) {
                    LOG.info(String.format(
                            "Reinstalling current license to check its signature. " +
                                    "Company: '%s', iikoUid: %s, crmId: %s.",
                            currentLicense.getCompanyName(),
                            currentLicense.getSerialNumber(),
                            currentLicense.getCrmOrganizationId()));

                    return installOrUpdateLicenseInternal(licenseDataBase64);
                } else {
                    LOG.warn.format("Missing signature for installed license due to previous licensing service response:"
                                    + " %s(%d) '%s' ('%s')",
                            licensingState.getLastResponse().getStatus(),
                            licensingState.getLastResponse().getStatusCode(),
                            LocalizationUtil.getEnumName(licensingState.getLastResponse().getStatus()),
                            licensingState.getLastResponse().getStatusMessage());
                }
            }
            return getServerModuleState(false);
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Only a license with the DEMO restriction can be locked, and the stored MAX_REVENUE_FOR_DEMO
     * state (0 when absent) must exceed the cap strictly. With the default cap of 1,000,000, a
     * state of exactly 1,000,000 is not locked and 1,000,000.01 is.
     */
    public static boolean isServerModuleLockedByDemoRestriction() {
        RW_LOCK.readLock().lock();
        try {
            if (!isRestrictionPresent(
                    ModuleId.SERVER.getValue(), RestrictionId.DEMO)) {
                return false;
            }

            final BigDecimal maxRevenueForDemo = getServerModuleDemoMaxRevenue();
            final BigDecimal currentValue = restrictionsState.getStateSafe(
                    ModuleId.SERVER.getValue(),
                    RestrictionId.MAX_REVENUE_FOR_DEMO,
                    BigDecimal.ZERO);
            return currentValue.compareTo(maxRevenueForDemo) > 0;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Ordered validity checks for a whole license: missing, wrong hardware, wrong edition, server
     * module expired, outside the online date window. The first failure decides, otherwise the
     * result is OK. checkState selects whether the server module's expiry latch is read and
     * written.
     */
    @NotNull
    private static LicenseStatus getServerModuleState(@Nullable final License license, final boolean checkState) {
        if (license == null) {
            final LicenseStatus status = LicenseStatus.MISSED;
            return status;
        }
        if (!isValidForHwIds(license, HARDWARE_IDS)) {
            final LicenseStatus status = LicenseStatus.NOT_VALID;
            return status;
        }
        if (!isApplicableServerEdition(license)) {
            final LicenseStatus status = LicenseStatus.NOT_VALID;
            return status;
        }
        if (isModuleExpiredInternal(
                license, ModuleId.SERVER.getValue(), checkState, new Date())) {
            LOG.warn.format("Server module expired.");
            final LicenseStatus status = LicenseStatus.EXPIRED;
            return status;
        }
        if (isLicenseMissedOnlineCheck(license)) {
            final LicenseStatus status = LicenseStatus.EXPIRED;
            return status;
        }
        final LicenseStatus status = LicenseStatus.OK;
        return status;
    }

    /**
     * Evaluates the installed license. An invalid signature is only logged here and does not
     * change the returned status.
     */
    public static LicenseStatus getServerModuleState(final boolean checkState) {
        RW_LOCK.writeLock().lock();
        try {
            if (currentLicense == null) {
                return LicenseStatus.MISSED;
            } else {
                if (!isLicenseSignatureValid(currentLicense, Level.TRACE)) {
                    LOG.warn.format(
                            "Signature of current license is not valid."
                                    + " Caution: the server will refuse to start"
                                    + " until a successful online license check takes place!");
                }
                return getServerModuleState(currentLicense, checkState);
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Success means exactly OK. The event is fired later through RestoExecutor, not on the calling
     * thread.
     */
    private static void fireLicensePosted(final LicenseStatus licenseStatus) {
        final boolean success = licenseStatus == LicenseStatus.OK;
        RestoServiceLocator.get(RestoExecutor.class).execLater(() -> BackEvents.fireLicensePosted(success));
    }

    /**
     * Возвращает true, если текущая дата вне диапазона действия онлайн-лицензии.
     * Возвращает false, если лицензия не онлайновая или текущая дата в диапазоне её действия.
     */
    private static boolean isLicenseMissedOnlineCheck(@Nullable final License license) {
        RW_LOCK.readLock().lock();
        try {
            // A license without a serial number counts as offline and never fails this check.
            if (license == null || license.getSerialNumber() == null) {
                // у нас нет онлайновой лицензии.
                return false;
            }

            final Date now = new Date();
            final Date generated = license.getGenerated();
            final Date expiration = getLicenseOnlineExpirationDate(license);
            // The window runs from generated to expiration, with the lower bound included per
            // DateUtils.isBetweenIncludingLower. The retry below widens it by one day: with
            // generated at 10:00 on day D, a clock at 09:00 on day D still passes, because the
            // lower bound becomes 10:00 on day D-1.
            if (DateUtils.isBetweenIncludingLower(now, generated, expiration)) {
                return false;
            }

            // Допускаем использование лицензии немного раньше даты её генерации.
            final Date generatedGrace = new Date(generated.getTime() - LICENSE_USAGE_BEFORE_GENERATION_GRACE_PERIOD);
            if (DateUtils.isBetweenIncludingLower(now, generatedGrace, expiration)) {
                return false;
            }

            LOG.warn.format("Online license expired: current date %tF is not in interval %tF..%tF", now, generated, expiration);
            return true;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Не путать {@link #getLicenseOnlineExpirationDate(resto.licensing.License)}.
     *
     * @return вернётся текущий день, если лицензия не установлена.
     */
    @NotNull
    public static Date getInstalledLicenseOnlineExpirationDate() {
        RW_LOCK.readLock().lock();
        try {
            return getLicenseOnlineExpirationDate(currentLicense);
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Не путать с {@link #getInstalledLicenseOnlineExpirationDate()}.
     *
     * @param license если null, вернётся текущий день.
     * @return наименьшая из дат истечения лицензии и онлайн-состояния.
     */
    @NotNull
    private static Date getLicenseOnlineExpirationDate(@Nullable final License license) {
        // A null license gives the start of today. The installed license gives the earlier of the
        // online state's and the license's expiration, or the start of today if either is missing,
        // which puts the current time past the window checked in isLicenseMissedOnlineCheck. Any
        // other license gives its own expiration, or DateUtils.MAX_DATE when that is null.
        RW_LOCK.readLock().lock();
        try {
            final Date today = new LocalDate().toDateTimeAtStartOfDay().toDate();
            if (license == null) {
                return new LocalDate().toDateTimeAtStartOfDay().toDate();
            } else if (license == currentLicense) {
                // Это установленная лицензия.
                final Date stateExpiration = licensingState.getOnlineState().getExpirationDate();
                if (stateExpiration == null || license.getExpiration() == null) {
                    return today;
                } else {
                    return Ordering.<Date>natural().nullsLast().min(stateExpiration, license.getExpiration(),
                            DateUtils.MAX_DATE);
                }
            } else {
                return Ordering.<Date>natural().nullsLast().min(license.getExpiration(), DateUtils.MAX_DATE);
            }
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Дата истечения цепочки сертификатов подписи установленной лицензии.
     */
    @SuppressWarnings("WeakerAccess")
    @NotNull
    public static Date getInstalledLicenseCertificateExpirationDate() {
        RW_LOCK.readLock().lock();
        try {
            final Date certificateExpirationDate = currentLicense == null
                    ? null
                    : currentLicense.getCertificateExpirationDate();
            return certificateExpirationDate == null
                    ? DateUtils.MAX_DATE // если не знаем дату, то вернем, что не просрочена
                    : certificateExpirationDate;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Проверка онлайн-лицензии по расписанию.
     *
     * @param force true - заставляет принудительно проверить, умолчальные настройки - false.
     * @return ответ последней онлайн-проверки.
     */
    @NotNull
    public static OnlineLicensingResponse checkLicenseOnline(final boolean force) {
        // Forced checks log at WARN and scheduled ones at TRACE.
        final Level level = force ? Level.WARN : Level.TRACE;
        final String defaultSerialNumber = RestoServiceLocator
                .get(RestoProperties.class)
                .getLicenseDefaultIikoUid();
        final String serialNumber;
        final Date nextCheckDate;
        RW_LOCK.readLock().lock();
        try {
            // The serial number comes from the installed license and the next check date from the
            // online state. Without a serial number, the configured default is used with
            // DateUtils.MIN_DATE as the next check date, which forces an immediate fetch. With
            // neither, no check is possible and RESPONSE_OK is returned without contacting the
            // service.
            if (currentLicense != null && currentLicense.getSerialNumber() != null) {
                // у нас есть лицензия.
                serialNumber = currentLicense.getSerialNumber();
                nextCheckDate = licensingState.getOnlineState().getNextCheckDate();
                LOG.log(level, String.format("Using stored iikoUid: %s", serialNumber));
            } else {
                // Нет лицензии или её iiko uid.
                if (currentLicense == null) {
                    LOG.log(level, "License not installed");
                } else {
                    LOG.log(level, "Current license have no iikoUid");
                }
                if (!StringUtils.isBlank(defaultSerialNumber)) {
                    LOG.log(level, String.format("Using provided default iikoUid: %s", defaultSerialNumber));
                    serialNumber = defaultSerialNumber;
                    nextCheckDate = DateUtils.MIN_DATE;
                } else {
                    LOG.log(level, "Cannot check license online");
                    return OnlineLicensingResponse.RESPONSE_OK;
                }
            }
        } finally {
            RW_LOCK.readLock().unlock();
        }

        // The read lock was released above because fetchAndInstallLicense takes the write lock and
        // a read lock cannot be upgraded. A fetch happens when forced, when the next check date is
        // null or in the past (nullsFirst puts null before now), or when it lies more than 2 days
        // ahead. On day 1, a next check on day 5 is beyond day 3 and fetches at once; a next check
        // on day 2 waits.
        final Date now = new Date();
        final Date tooFarInFuture = new Date(now.getTime() + LICENSE_CHECK_TOO_FAR_IN_FUTURE_PERIOD);
        if (force) {
            LOG.log(level, "Online license check forced");
            fetchAndInstallLicense(serialNumber);
        } else if (Ordering.<Date>natural().nullsFirst().compare(nextCheckDate, now) < 0) {
            LOG.log(level, String.format("It is time for online license check: %tF %<tT", nextCheckDate));
            fetchAndInstallLicense(serialNumber);
        } else if (Ordering.<Date>natural().nullsFirst().compare(nextCheckDate, tooFarInFuture) > 0) {
            LOG.warn.format("Online license check forced: timestamp too far in future: %tF %<tT", nextCheckDate);
            fetchAndInstallLicense(serialNumber);
        }

        // Returns a new response built from the stored last response, whether or not a fetch
        // happened.
        RW_LOCK.readLock().lock();
        try {
            return new OnlineLicensingResponse(licensingState.getLastResponse());
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Fetches the license for a serial number and installs it if the service answers OK, records
     * the outcome in licensingState and schedules the next check. The network call runs without
     * the lock; state changes and both saves run under the write lock. The returned state is the
     * filtered copy with this fetch's full response attached.
     */
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    @NotNull
    public static LicensingState fetchAndInstallLicense(@Arg("serialNumber") @NotNull final String serialNumber) {
        // When the forced-default property is set and the default is non-empty, any other serial
        // number is refused without contacting the service: the status becomes NOT_VALID, the next
        // check is scheduled as a failure and the state is saved.
        if (RestoServiceLocator.get(RestoProperties.class).isLicenseDefaultIikoUidFetchForced()) {
            final String propertyLicenseDefaultIikoUid = RestoServiceLocator
                    .get(RestoProperties.class)
                    .getLicenseDefaultIikoUid();
            if (!propertyLicenseDefaultIikoUid.isEmpty() && !serialNumber.equals(propertyLicenseDefaultIikoUid)) {
                LOG.warn.format("Fetching license other than license-default-iikouid=%s while"
                                + " license-default-iikouid-fetch-forced=true is not allowed",
                        propertyLicenseDefaultIikoUid);
                RW_LOCK.writeLock().lock();
                try {
                    licensingState.setLicenseStatus(LicenseStatus.NOT_VALID);
                    licensingState.getOnlineState().computeNextCheckDate(false);
                    saveLicensingState();
                    // This local variable hides the static field and holds the filtered copy
                    // returned to the caller.
                    final LicensingState licensingState = getLicensingState();

                    return licensingState;
                }
                finally {
                    RW_LOCK.writeLock().unlock();
                }
            }
        }

        final OnlineLicensingResponse response = fetchLicenseForSerialNumber(serialNumber);
        final LicensingState filteredState;
        RW_LOCK.writeLock().lock();
        try {
            // This first save persists what fetchLicenseForSerialNumber recorded (chosen URL and
            // last response) before installing, so that is on disk even if installation throws.
            saveLicensingState();
            LicenseStatus licenseStatus = LicenseStatus.MISSED;
            // Any non-OK response leaves the status MISSED, and only an OK install schedules the
            // next check as a success.
            if (response.getStatus() == OnlineLicensingStatus.OK) { // Лицензия получена.
                licenseStatus = installOrUpdateLicenseInternal(response.getLicense());
            }
            licensingState.setLicenseStatus(licenseStatus);
            licensingState.getOnlineState().computeNextCheckDate(licenseStatus == LicenseStatus.OK);
            saveLicensingState();
            filteredState = getLicensingState();
            filteredState.setLastResponse(response);
        } catch (RuntimeException e) {
            // On failure the next check is rescheduled as unsuccessful and the exception is kept
            // for getLastSaveLicensingStateException before being rethrown; these changes are not
            // saved here.
            licensingState.getOnlineState().computeNextCheckDate(false);
            licensingState.setLastSavingException(e);
            throw e;
        } finally {
            RW_LOCK.writeLock().unlock();
        }

        // After a non-OK response the thread holds INVALID_LICENSE_FOR_UPDATE_LOCK for one second,
        // so failing fetches are delayed and run one at a time, with each other and with
        // installOrUpdateLicense. An interrupt is rethrown as a RestoException.
        if (filteredState.getLastResponse().getStatus() != OnlineLicensingStatus.OK) { // если состояние плохое
            synchronized (INVALID_LICENSE_FOR_UPDATE_LOCK) { // блокируем
                try {
                    Thread.sleep(1000); // держим секунду
                } catch (InterruptedException e) {
                    throw RestoException.rethrow(e);
                }
            }
        }

        return filteredState;
    }

    /**
     * @param serialNumber iiko uid клиента.
     * @return Ответ сервера.
     */
    @NotTransacted
    @NotNull
    public static OnlineLicensingResponse fetchLicenseForSerialNumber(
            @Arg("serialNumber") @NotNull final String serialNumber) {
        // Without hardware ids no request can be built, so an UNKNOWN response is returned and
        // nothing is recorded.
        if (HARDWARE_IDS.isEmpty()) {
            LOG.warn.format("Hardware id is not found. Cannot ask for license on-line");
            final OnlineLicensingResponse response = new OnlineLicensingResponse(OnlineLicensingStatus.UNKNOWN, null);
            return response;
        }

        final String hardwareId;
        final LicenseStatus previousLicenseStatus;
        final OnlineLicensingResponse previousResponse;
        final String requestToken;
        final String currentServiceUrl;
        // Under the write lock, gathers the request inputs (hardware id, current status, last
        // request token), picks the service URL and records that choice in the online state.
        RW_LOCK.writeLock().lock();
        try {
            hardwareId = getProductId();
            previousLicenseStatus = getServerModuleState(false);
            previousResponse = licensingState.getLastResponse();
            requestToken = previousResponse.getRequestToken();

            final List<String> serviceUrls = RestoServiceLocator.get(RestoProperties.class)
                    .getLicenseServiceUrl();
            final String previousServiceUrl = licensingState.getOnlineState().getChosenServiceUrl();
            // Only when the previous response was temporary does the choice move on from the
            // previously used URL, cycling through the configured list: with 3 URLs and previous
            // index 2, the next is (2 + 1) % 3 = 0. A permanent result, or no previous URL,
            // restarts at the first URL.
            if (previousServiceUrl != null && previousResponse.getStatus().isTemporary()) {
                final int previousIndex = serviceUrls.indexOf(previousServiceUrl);
                // The previous URL is no longer in the configuration, so the first configured URL
                // is used.
                if (previousIndex == -1) {
                    // Адрес сервера в props отключили, нужно подключиться к новому основному адресу.
                    currentServiceUrl = serviceUrls.iterator().next();
                    LOG.info(String.format("Online licensing server has been disabled: %s", previousServiceUrl));
                } else {
                    final int currentIndex = (previousIndex + 1) % serviceUrls.size();
                    currentServiceUrl = serviceUrls.get(currentIndex);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Trying fallback licensing service #%d", currentIndex));
                    }
                }
            } else {
                currentServiceUrl = serviceUrls.iterator().next();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Previous response has '%s' status: %s(%d). Using default service url.",
                            previousResponse.getStatus().isTemporary() ? "temporary" : "permanent",
                            previousResponse.getStatus(),
                            previousResponse.getStatus().getCode()));
                }
            }
            licensingState.getOnlineState().setChosenServiceUrl(currentServiceUrl);
        } finally {
            RW_LOCK.writeLock().unlock();
        }

        // The unlock above drops only one hold. A caller that already held the write lock would
        // still hold it here, and the network call must not run under it, so that case is
        // rejected.
        if (RW_LOCK.isWriteLockedByCurrentThread()) {
            throw new IllegalStateException("Cannot fetch new license while holding write lock");
        }

        final OnlineLicensingResponse currentResponse;
        currentResponse = OnlineLicensingClient.fetchLicense(
                currentServiceUrl, serialNumber, hardwareId,
                requestToken, previousLicenseStatus);

        RW_LOCK.writeLock().lock();
        try {
            // A temporary failure keeps the previously stored response, with its license and
            // request token, and updates only its code and message. Any other status replaces the
            // stored response with a new object built from this one.
            if (currentResponse.getStatus().isTemporary()) {
                previousResponse.setStatusCode(currentResponse.getStatusCode());
                previousResponse.setStatusMessage(currentResponse.getStatusMessage());
                licensingState.setLastResponse(previousResponse);
            } else {
                licensingState.setLastResponse(new OnlineLicensingResponse(currentResponse));
            }

            // The token is cleared on the response returned to the caller and logged here; the
            // stored response was created from it before this line.
            currentResponse.setRequestToken(null); // на всяк случай, для печати
            // For OK responses the decoded license XML is attached, or null if the payload does
            // not parse.
            if (currentResponse.getStatus() == OnlineLicensingStatus.OK)
                currentResponse.setLicenseXml(decodeLicense(currentResponse.getLicense()));

            LOG.info(String.format("Online licensing server response: %s (%s) with license: %s",
                    currentResponse.getStatus(),
                    currentResponse.getStatusCode(),
                    StringUtils.abbreviate(currentResponse.getLicense(), 12)));

            return currentResponse;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * @param licenseDataBase64 данные лицензии в формате base64.
     * @return null if corrupted.
     */
    @NotTransacted
    @Nullable
    private static String decodeLicense(@Arg("licenseDataBase64") @Nullable final String licenseDataBase64) {
        // A null payload becomes an empty string before decoding; a payload that does not parse
        // yields null through tryParseData.
        final byte[] licenseData = Base64Encoder.base64StringToBytes(StringUtils.trimToEmpty(licenseDataBase64));
        final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
        final License parsedLicense = accessor.tryParseData(License.class, licenseData);
        return parsedLicense == null ? null : XMLConverter.INSTANCE.getXml(parsedLicense);
    }

    /**
     * Ручная установка лицензии не поддерживается: метод всегда бросает исключение.
     *
     * @param licenseDataBase64 данные дицензии в формате xml/base64.
     */
    @IgnoreUsageCheck("Не удалять. Метод оставлен чтобы выводить понятное сообщение при подключении старого бекофиса.")
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    @Deprecated
    @NotNull
    public static LicenseStatus installOrUpdateLicense(
            @Arg("licenseDataBase64") @Nullable final String licenseDataBase64,
            @Arg("info") @Nullable final IikoBizRegistrationInfo info) throws InterruptedException {
        // Manual installation always fails: the caller first waits one second on the shared
        // monitor, then receives a displayable error.
        synchronized (INVALID_LICENSE_FOR_UPDATE_LOCK) { // ждём секунду
            Thread.sleep(1000);
        }
        throw DisplayableException.error(
                RestoServerErrors.ManualLicenceInstallIsNotSupported,
                BrandInfo.CLOUD_API_LEGACY);
    }

    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    @Nullable
    public static Guid getCurrentLicenseId() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense == null ? null : currentLicense.getId();
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * @return base URL of iikoBiz services.
     */
    @IgnoreUsageCheck("TODO Удалить в 3.9")
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    public static String getIikoBizServicesUrl() {
        return RestoServiceLocator
                .get(RestoProperties.class)
                .getIikoBizServicesUrl();
    }

    /**
     * @return Базовый web url iikoBiz.
     */
    @IgnoreUsageCheck("TODO Удалить в 3.9")
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    public static String getIikoBizWebUrl() {
        return RestoServiceLocator
                .get(RestoProperties.class)
                .getIikoBizWebUrl();
    }

    /**
     * Получить выбранный hardwareId или выбрать и сохранить hardwareId по умолчанию.
     * С ним можно запрашивать лицензию.
     *
     * @return hardwareId.
     */
    @Op(dontSendEntityUpdates = true)
    @NotLicensed
    @NotTransacted
    @NotAuthorized
    public static String getProductId() {
        RW_LOCK.writeLock().lock();
        try {
            // A loaded LicensingState is required because the chosen id is persisted there.
            if (!licensingState.isSavingAllowed())
                throw new IllegalStateException("Licensing state not loaded yet");

            String chosenId = licensingState.getOnlineState().getChosenHardwareId();
            // A set copy, used only for the membership test below.
            final Set<String> hwIds = new LinkedHashSet<>(HARDWARE_IDS);
            // The stored choice is kept only while it is still one of this machine's ids.
            // Otherwise the first id is chosen and saved, for example when the stored id no longer
            // appears in HARDWARE_IDS.
            if (chosenId == null || !hwIds.contains(chosenId)) {
                if (HARDWARE_IDS.isEmpty())
                    throw Exceptions.illegalArgument("No hardware id found");
                chosenId = getDefaultProductId();
                licensingState.getOnlineState().setChosenHardwareId(chosenId);
                saveLicensingState();
            }
            return chosenId;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * First id in HardwareIdHelper's order; getProductId uses it when no valid choice is stored.
     */
    public static String getDefaultProductId() {
        if (HARDWARE_IDS.isEmpty())
            throw Exceptions.illegalArgument("No hardware id found");
        return HARDWARE_IDS.iterator().next();
    }

    /**
     * @param licenseDataBase64 данные дицензии в формате xml/base64.
     * @return Состояние лицензии после установки.
     */
    @NotNull
    public static LicenseStatus installOrUpdateLicenseInternal(
            @Nullable final String licenseDataBase64) {
        // Installs a base64 license payload after a series of checks; each failing check returns
        // before the installed license changes. An empty or unparsable payload gives CORRUPTED, a
        // missing serial number or an invalid signature gives NOT_VALID, and a server-module
        // status other than OK is returned as is. Only a license that passes all of them becomes
        // current.
        if (licenseDataBase64 == null || licenseDataBase64.isEmpty())
            return LicenseStatus.CORRUPTED;

        LOG.info("Try install license: " + StringUtils.abbreviate(licenseDataBase64, 12));
        final byte[] licenseData = Base64Encoder.base64StringToBytes(licenseDataBase64);
        final ILicenseInformationAccessor accessor = licenseInformationAccessorFactory.create();
        final License newLicense = accessor.tryParseData(License.class, licenseData);
        if (newLicense == null) {
            LOG.warn.format("Can't parse license. Please, check previous log messages.");
            return LicenseStatus.CORRUPTED;
        }

        if (newLicense.getSerialNumber() == null) {
            LOG.warn.format("Offline licenses no longer supported since 4.2. Following license is NOT installed:%n%s", newLicense);
            return LicenseStatus.NOT_VALID;
        }

        if (!isLicenseSignatureValid(newLicense, Level.INFO)) {
            LOG.warn.format("License signature is not valid. Following license is NOT installed:%n%s", newLicense);
            return LicenseStatus.NOT_VALID;
        }

        // Checks hardware ids, edition, server module expiry and the online window without
        // latches. On failure, only the new license's expiration date is saved to the online
        // state.
        final LicenseStatus state = getServerModuleState(newLicense, false);
        if (state != LicenseStatus.OK) {
            LOG.warn.format("License skipped. Invalid state: %s. License:%n%s", state, newLicense);
            // Однако дату истечения из полученной лицензии сохраняем.
            if (newLicense.getSerialNumber() != null) {
                RW_LOCK.writeLock().lock();
                try {
                    licensingState.getOnlineState().setExpirationDate(newLicense.getExpiration());
                    saveLicensingState();
                } finally {
                    RW_LOCK.writeLock().unlock();
                }
            }

            return state;
        }

        RW_LOCK.writeLock().lock();
        try {
            // On success the license is stored in licensingState and made current, its expiration
            // is recorded and the next check is scheduled as successful; all of this is saved
            // before the restriction latches are reset.
            licensingState.setInstalledOnlineLicense(newLicense);
            licensingState.getOnlineState().setExpirationDate(newLicense.getExpiration());
            licensingState.getOnlineState().computeNextCheckDate(true);
            currentLicense = newLicense;

            saveLicensingState();

            // Installing clears every module's EXPIRE_DATE latch and demo revenue state, so
            // modules latched as expired under the previous license are evaluated again against
            // the new one.
            if (restrictionsState != null) {
                restrictionsState.removeRestrictionForAllModules(RestrictionId.EXPIRE_DATE);
                restrictionsState.removeRestrictionForAllModules(RestrictionId.MAX_REVENUE_FOR_DEMO);
                onRestrictionsStateChanged();
                saveRestrictionsStateIfSync();
            }

            logCurrentLicense("New license installed:");

            return LicenseStatus.OK;
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Освобождает соединения, которые не активны указанное время для каждого модуля.
     */
    public static void releaseConnectionsByTimeout(final ReadableInstant timeForCheck) {
        RW_LOCK.writeLock().lock();
        try {
            // Iterates over a copy because releaseConnections removes entries from
            // MAP_HOST_ACCESS. A connection is freed once its idle minutes reach its module's
            // period: a BACK_OFFICE connection last seen one minute before timeForCheck is
            // released, while a FRONT_OFFICE_FAST_FOOD connection needs 132,480 minutes.
            for (final Map.Entry<Guid, HostAccessInfo> connectionEntry : Maps.newHashMap(MAP_HOST_ACCESS).entrySet()) {
                final Guid connectionId = connectionEntry.getKey();
                final HostAccessInfo info = connectionEntry.getValue();
                final int connectionInactivePeriod = Minutes
                        .minutesBetween(info.getLastAccess(), timeForCheck).getMinutes();
                final int inactivePeriodForModule = getInactivePeriodForModule(info.getModuleId())
                        .toStandardMinutes().getMinutes();

                if (connectionInactivePeriod >= inactivePeriodForModule) {
                    releaseConnections(Collections.singleton(connectionId));
                }
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Collects every connection recorded for the launcher from a copy of the map, then releases
     * them in one batch so releaseConnections adjusts the counters.
     */
    public static void releaseConnectionsByLauncherId(@NotNull final String launcherId) {
        RW_LOCK.writeLock().lock();
        try {
            final List<Guid> connectionIds = Maps.newHashMap(MAP_HOST_ACCESS).entrySet()
                    .stream()
                    .filter(entry -> launcherId.equals(entry.getValue().getLauncherId()))
                    .map(entry -> entry.getKey())
                    .collect(Collectors.toList());

            if (connectionIds.isEmpty())
                return;

            releaseConnections(connectionIds);
            connectionIds.forEach(id -> MAP_HOST_ACCESS.remove(id));

            onHostAccessChanged();
            saveHostAccessIfSync();
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }


    /**
     * Releases the module's connections one at a time over a copy of the map, so each release
     * lowers the module counter.
     */
    public static void releaseModuleConnections(final Integer moduleId) {
        RW_LOCK.writeLock().lock();
        try {
            for (final Map.Entry<Guid, HostAccessInfo> connectionEntry : Maps.newHashMap(MAP_HOST_ACCESS).entrySet()) {
                final HostAccessInfo info = connectionEntry.getValue();
                if (info.getModuleId().equals(moduleId)) {
                    releaseConnections(Collections.singleton(connectionEntry.getKey()));
                    MAP_HOST_ACCESS.remove(connectionEntry.getKey());
                }
            }
        } finally {
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Creates the registered user in a transaction under the write lock. The info is cleared in
     * finally, so it is applied at most once even if creation throws.
     */
    public static void applyIikoBizRegistrationIfNeeded() {
        if (iikoBizRegistrationInfo == null)
            return;

        RW_LOCK.writeLock().lock();
        try {
            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            entityManager.runTransacted(() ->
                    CafeSetup.getCafe().createIikoBizUser(iikoBizRegistrationInfo));
        } finally {
            iikoBizRegistrationInfo = null;
            RW_LOCK.writeLock().unlock();
        }
    }

    /**
     * Reconciles the crmId stored for the current department with the license's crmId and returns
     * the one to use.
     */
    @Nullable
    public static String processAndGetCrmIdOfCurrentDepartment() {
        return processAndGetCrmId(DepartmentService.getDbCrmId());
    }

    /**
     * Same as processAndGetCrmIdOfCurrentDepartment, but a missing crmId is an error.
     */
    @NotNull
    public static String processAndGetCrmIdNotNull() {
        final String crmId = processAndGetCrmIdOfCurrentDepartment();
        if (crmId == null) {
            throw RestoException.format("ClientId is null");
        }
        return crmId;
    }

    /**
     * Метод проверяет, что crmId департамента совпадает с crmId лицензии.
     * При необходимости автоматически сохраняет правильный crmId в БД.
     * Возвращает crmId, если он есть. Если crmId нигде не указан, возвращает null.
     */
    @Nullable
    private static String processAndGetCrmId(@Nullable final String departmentCrmId) {
        // Equal values, both null included, are returned as they are. Outside sandbox mode, a
        // license crmId overwrites the stored one (the corporation's on chain servers, the
        // department's otherwise), and a missing license crmId returns null with a warning. In
        // sandbox mode a stored crmId wins, and only an empty stored value is filled from the
        // license. With license L and stored S outside sandbox mode, S becomes L and L is
        // returned; in sandbox mode S is returned.
        final String licenseCrmId = getLicenseCrmId();
        if (StringUtils.equals(licenseCrmId, departmentCrmId)) {
            return licenseCrmId;
        }

        if ((!isDeveloperSandboxMode() && licenseCrmId != null) || (isDeveloperSandboxMode() && departmentCrmId == null)) {
            if (ServerInstance.isChain()) {
                storeCorporationCrmId(licenseCrmId);
            } else {
                storeDepartmentCrmId(licenseCrmId);
            }

            LOG.warn.format("Department crmId has been changed in DB. New crmId: %s. Old crmId: %s",
                    licenseCrmId, departmentCrmId);
            return licenseCrmId;
        } else if (isDeveloperSandboxMode() && departmentCrmId != null) { // В режиме песочницы используем crmId из БД.
            return departmentCrmId;
        } else if (!isDeveloperSandboxMode() && licenseCrmId == null) {
            LOG.warn.format("Licence crmId is empty. Check your licence");
            return null;
        } else {
            throw RestoException.format("Licence crmId: %s differs from stored department crmId: %s",
                    licenseCrmId, departmentCrmId);
        }
    }

    /**
     * @return false, если вне режима песочницы crmId ресторана отличается от crmId лицензии.
     */
    public static boolean checkCrmIdConsistence() {
        // Chain servers and nodes without an RMS department always pass. A mismatch counts only
        // when both crmIds are set and differ; it fails outside sandbox mode and is only logged
        // inside it.
        if (ServerInstance.isChain() || ServerInstance.getCurrent().getCurrentNode().getRmsDepartment() == null) {
            return true;
        }

        final DepartmentEntity department = DepartmentService.getCurrentDepartment();
        final String licenceCrmId = LicenseService.getLicenseCrmId();

        if (licenceCrmId != null && department.getCrmId() != null
                && !StringUtils.equals(licenceCrmId, department.getCrmId())) {
            if (!isDeveloperSandboxMode()) {
                if (LOG.isDebugEnabled())
                    LOG.debug(String.format("Licence crmId: %s differs from stored department crmId: %s.",
                            licenceCrmId, department.getCrmId()));
                return false;
            } else {
                LOG.warn.format("Licence crmId: %s differs from stored department crmId: %s." +
                                " But till you're using developer's license it's acceptable.",
                        licenceCrmId, department.getCrmId());
            }
        }

        return true;
    }

    /**
     * Writes the crmId inside a transaction between the entity's updating and update calls; a null
     * value clears it.
     */
    private static void storeCorporationCrmId(@Nullable final String licenceCrmId) {
        final Corporation corporation = CorporationService.getCorporation();
        RestoServiceLocator.get(EntityManager.class)
                .runTransacted(() -> {
                    corporation.updating();
                    corporation.setCrmId(licenceCrmId);
                    corporation.update();
                });
    }

    /**
     * Same write pattern as storeCorporationCrmId, applied to the current department.
     */
    private static void storeDepartmentCrmId(@Nullable final String licenceCrmId) {
        final DepartmentEntity department = DepartmentService.getCurrentDepartment();
        RestoServiceLocator.get(EntityManager.class)
                .runTransacted(() -> {
                    department.updating();
                    department.setCrmId(licenceCrmId);
                    department.update();
                });
    }

    @Nullable
    public static String getLicenseCrmId() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense != null && currentLicense.getCrmOrganizationId() != null
                    ? currentLicense.getCrmOrganizationId().toString()
                    : null;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    public static String getLicenseIikoUid() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense != null && currentLicense.getSerialNumber() != null
                    ? currentLicense.getSerialNumber().toString()
                    : null;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    @Nullable
    public static String getLicenseCompanyName() {
        RW_LOCK.readLock().lock();
        try {
            return currentLicense != null ? currentLicense.getCompanyName() : null;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Formats a certificate as its SHA-1 hex thumbprint, plus subject and expiry for X.509
     * certificates; if encoding fails, an explanatory text replaces the thumbprint.
     */
    @NotNull
    private static String formatCertificate(final Certificate certificate) {
        String thumbprint;
        try {
            thumbprint = DigestUtils.shaHex(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            thumbprint = String.format("(cannot calculate thumbprint: %s)", e.getMessage());
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Cannot calculate thumbprint of certificate %s", e));
            }
        }
        if (certificate instanceof X509Certificate) {
            final X509Certificate x509Certificate = (X509Certificate) certificate;
            final String formatted = String.format(
                    "%s %s (valid until %tF %<tT)",
                    thumbprint,
                    x509Certificate.getSubjectDN(),
                    x509Certificate.getNotAfter());
            return formatted;
        } else {
            final String formatted = thumbprint;
            return formatted;
        }
    }

    /**
     * Formats a module as enum name, numeric value and the license's display name for that module,
     * as NAME(5) 'Display'; without a license or a name, the quoted part reads 'null'.
     */
    @NotNull
    public static String formatSystemModuleId(@NotNull final ModuleId moduleId) {
        RW_LOCK.readLock().lock();
        try {
            final License license = currentLicense;
            final String moduleName =
                    license == null ? null : license.getModuleNames().get(moduleId.getValue());

            final String formatted = String.format(
                    "%s(%d) '%s'",
                    moduleId,
                    moduleId.getValue(),
                    moduleName);

            return formatted;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * Same format from a raw id; ModuleId.fromValue maps the number to its enum constant.
     */
    @NotNull
    public static String formatSystemModuleId(final int moduleId) {
        RW_LOCK.readLock().lock();
        try {
            final License license = currentLicense;
            final String moduleName = license == null ? null : license.getModuleNames().get(moduleId);
            final String formatted = String.format(
                    "%s(%d) '%s'",
                    ModuleId.fromValue(moduleId),
                    moduleId,
                    moduleName);

            return formatted;
        } finally {
            RW_LOCK.readLock().unlock();
        }
    }

    /**
     * User-facing variant: the localized enum name with its ${...} brand placeholders replaced
     * from BrandInfo.REPLACEMENT_MAP, followed by the numeric value in parentheses; no license
     * data is used.
     */
    @NotNull
    public static String formatLocalizedModuleId(@NotNull final ModuleId moduleId) {
        final String moduleName = LocalizationUtil.getEnumName(moduleId);
        final String brandedModuleName = StrSubstitutor.replace(moduleName, BrandInfo.REPLACEMENT_MAP, "${", "}");
        final String formatted = String.format(
                "'%s' (%d)",
                brandedModuleName,
                moduleId.getValue());

        return formatted;
    }

    /**
     * Save bookkeeping for one file, used by the save throttle; code in the outer class reads and
     * writes the fields directly.
     */
    private static class LicenseFileSaveData {

        /**
         * System.nanoTime of the first change since the last successful save; 0 when nothing is
         * pending.
         */
        private long lastUnsavedChangeNanoTime = 0;
        private long lastSaveExceptionNanoTime = 0;
        /**
         * The last save failure, or null after a success. A non-null value makes
         * getConnectionsInternal refuse new connections.
         */
        @Nullable
        private Exception lastSaveException = null;

        public long getLastUnsavedChangesNanoTime() {
            return lastUnsavedChangeNanoTime;
        }

        public void setLastUnsavedChangeNanoTime(final long lastUnsavedChangeNanoTime) {
            this.lastUnsavedChangeNanoTime = lastUnsavedChangeNanoTime;
        }

        public long getLastSaveExceptionNanoTime() {
            return lastSaveExceptionNanoTime;
        }

        public void setLastSaveExceptionNanoTime(final long lastSaveExceptionNanoTime) {
            this.lastSaveExceptionNanoTime = lastSaveExceptionNanoTime;
        }

        @Nullable
        public Exception getLastSaveException() {
            return lastSaveException;
        }

        public void setLastSaveException(@Nullable final Exception lastSaveException) {
            this.lastSaveException = lastSaveException;
        }
    }

    /**
     * Соответствие: соединение -> данные о доступе.
     */
    @GuardedBy("RW_LOCK")
    private static final Map<Guid, HostAccessInfo> MAP_HOST_ACCESS = Maps.newHashMap();
    /**
     * Save bookkeeping for HostAccess.dat, following the same rules as
     * RESTRICTIONS_STATE_SAVE_DATA.
     */
    @GuardedBy("RW_LOCK")
    @NotNull
    private static final LicenseFileSaveData HOST_ACCESS_SAVE_DATA = new LicenseFileSaveData();

    /**
     * Set by saveDataOnShutdown and never reset in this class. While it is true, new connections
     * are refused and dirty restriction saves are ignored.
     */
    @GuardedBy("RW_LOCK")
    private static boolean isShuttingDown = false;

    /**
     * Default factory, creating a new FileAccessor on each call;
     * setLicenseInformationAccessorFactory replaces it.
     */
    private static Factory<ILicenseInformationAccessor> licenseInformationAccessorFactory = () -> new FileAccessor();
}
