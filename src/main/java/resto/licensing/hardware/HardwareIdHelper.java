/*
 * Derives licensing hardware ids by combining network adapter MAC addresses with machine details:
 * board, CPU and BIOS serials read through a WMI script or wmic.exe, or the CPU vendor and model
 * read from /proc/cpuinfo. The static initializer gathers these details once into three nullable
 * fields, and each id scheme is produced only when its field is non-null. buildAvailableIdsList
 * combines them into one v4.2 SHA-1 id of the whitespace-stripped WMI text, then per-MAC v4.4 ids
 * and per-MAC v3.6 ids, where v3.6 is an MD5 of the MAC's decimal value plus the WMI text. MAC
 * addresses are scanned once and cached under a lock, and the shared MD5 digest is reached only
 * through a synchronized method.
 */
package resto.licensing.hardware;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.intellij.lang.annotations.PrintFormat;
import org.intellij.lang.annotations.RegExp;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.FileUtil;
import resto.utils.HashUtils;
import resto.utils.io.SystemUtil;
import resto.utils.log4j.RestoLogger;

public class HardwareIdHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Location of the texttable.xsl that wmic.exe is pointed at; if WINDIR is unset the
     * concatenation starts with "null", and the existence check in
     * getHardwareInfoV36UsingWmiConsole then decides whether the bundled copy is used.
     */
    private static final String DEFAULT_XSL_PATH =
            System.getenv("WINDIR") + "\\system32\\wbem\\texttable.xsl";

    /**
     * A MessageDigest keeps internal state between calls, so this shared instance is used only
     * inside the synchronized doHash.
     */
    private static final MessageDigest DIGEST;
    /**
     * Cache filled by the first scan that finds an address, and also the lock for that scan; while
     * it stays empty, every call scans the interfaces again.
     */
    private static final List<String> MAC_ADDRESSES = Lists.newArrayList();
    /**
     * Three wmic-style table sections (board serial, processor id, BIOS serial), or null when
     * neither the script nor wmic.exe gave a usable result.
     */
    @Nullable
    private static final String HARDWARE_INFO_V36_WINDOWS;
    /**
     * The v3.6 text with all whitespace removed, so it is null exactly when
     * HARDWARE_INFO_V36_WINDOWS is null.
     */
    @Nullable
    private static final String HARDWARE_INFO_V42_WINDOWS;
    @Nullable
    private static final String HARDWARE_INFO_V44_LINUX;

    /**
     * Each of the three sections is a header, padding that ends in two spaces, one or more CR/LF
     * characters, then zero or more value rows in the same padded form. The headers must come in
     * the order board, CPU, BIOS, matching how the three wmic outputs are concatenated.
     */
    @VisibleForTesting
    public static final Pattern WMIC_EXE_PATTERN = Pattern.compile("SerialNumber[ ]*  [\r\n]+([-_.0-9a-zA-Z() ]*[ ]*  [\r\n]+)*" +
            "ProcessorId[ ]*  [\r\n]+([-_.0-9a-zA-Z() ]*[ ]*  [\r\n]+)*" +
            "SerialNumber[ ]*  [\r\n]+([-_.0-9a-zA-Z() ]*[ ]*  [\r\n]+)*");

    static {
        // Order matters: getHardwareInfoV42Windows reads HARDWARE_INFO_V36_WINDOWS, so that field
        // must be assigned first.
        HARDWARE_INFO_V36_WINDOWS = getHardwareInfoV36Windows();
        HARDWARE_INFO_V42_WINDOWS = getHardwareInfoV42Windows();
        HARDWARE_INFO_V44_LINUX = getHardwareInfoV44Linux();
        try {
            // None of the info getters above hash anything, so MD5 can be set up last; if no
            // provider has it, class initialization fails.
            DIGEST = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Can't initialize MD5 algorithm", e);
        }
    }

    //--------------------------------------------------------

    public static List<String> buildAvailableIdsList() {
        // Ids are appended in a fixed order: at most one v4.2 id, then a v4.4 id per MAC, then a
        // v3.6 id per MAC. For example, two MACs with only the Windows fields set give 1 + 2 = 3
        // ids.
        final List<String> hardwareIds = new ArrayList<>();
        if (HARDWARE_INFO_V42_WINDOWS != null) {
            hardwareIds.add(hardwareIdV42());
        }
        final List<String> macAddresses = getAvailableMacAddresses();
        if (macAddresses.isEmpty()) {
            log("No mac addresses found or not enough permissions");
        }
        if (HARDWARE_INFO_V44_LINUX != null) {
            for (final String macAddress : macAddresses) {
                hardwareIds.add(hardwareIdV44FromMacAddress(macAddress));
            }
        }
        if (HARDWARE_INFO_V36_WINDOWS != null) {
            for (final String macAddress : macAddresses) {
                hardwareIds.add(hardwareIdV36FromMacAddress(macAddress));
            }
        }
        return hardwareIds;
    }

    /**
     * Returns true at the first IPv4 address and false for an interface that has only IPv6
     * addresses or none.
     */
    private static boolean hasAtLeastOneIPv4Address(NetworkInterface networkInterface) {
        final Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
        while (addresses.hasMoreElements()) {
            final InetAddress address = addresses.nextElement();
            if (address instanceof Inet4Address) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only non-loopback, non-virtual interfaces that have an IPv4 address and a non-empty
     * hardware address. On later calls it returns the cached shared list itself.
     */
    public static List<String> getAvailableMacAddresses() {
        synchronized (MAC_ADDRESSES) {
            if (!MAC_ADDRESSES.isEmpty()) {
                return MAC_ADDRESSES;
            }
            // Declared outside the try so that the error message can name the last interface
            // inspected; both stay null if enumeration fails before the first one.
            String networkSystemName = null;
            String networkDisplayName = null;
            try {
                int noIpFoundCount = 0;
                final Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
                while (enumeration.hasMoreElements()) {
                    final NetworkInterface networkInterface = enumeration.nextElement();
                    networkSystemName = networkInterface.getName();
                    networkDisplayName = networkInterface.getDisplayName();
                    log("Acquiring address for %s '%s'", networkSystemName, networkDisplayName);
                    if (networkInterface.isLoopback()) {
                        log("Is loopback. Skipped.");
                        continue;
                    }
                    if (networkInterface.isVirtual()) {
                        log("Is virtual. Skipped.");
                        continue;
                    }
                    // Interfaces without IPv4 are only counted for the summary log, not logged one
                    // by one.
                    if (!hasAtLeastOneIPv4Address(networkInterface)) {
                        noIpFoundCount++;
                        continue;
                    }
                    final byte[] val = networkInterface.getHardwareAddress();
                    if (val != null && val.length > 0) {
                        final String mac = formatMacAddress(val);
                        MAC_ADDRESSES.add(mac);
                        log("Address '%s' obtained for %s '%s'", mac, networkSystemName, networkDisplayName);
                    } else {
                        log("Address not available for %s '%s'", networkSystemName, networkDisplayName);
                    }
                }
                log("%d interfaces have no IPv4 addresses found. Skipped.", noIpFoundCount);
                // The empty case returns an immutable list rather than the cache, which stays
                // empty and so triggers a fresh scan next time.
                return MAC_ADDRESSES.isEmpty() ? Collections.<String>emptyList() : MAC_ADDRESSES;
            } catch (final SocketException e) {
                throw RestoException.wrap(e).format("Can't get mac-address of %s '%s'", networkSystemName, networkDisplayName);
            }
        }
    }

    /**
     * Each byte becomes two uppercase hex digits after a dash, using only the low eight bits. For
     * example, {0x00, 0x1A, 0xFF} builds "-00-1A-FF", and the leading dash is then dropped to give
     * "00-1A-FF".
     */
    private static String formatMacAddress(final byte[] val) {
        final StringBuilder buf = new StringBuilder();
        for (final byte b : val) {
            buf.append('-');
            buf.append(Integer.toHexString((b & 0xF0) >> 4).toUpperCase(Locale.ROOT));
            buf.append(Integer.toHexString(b & 0x0F).toUpperCase(Locale.ROOT));
        }
        // Requires a non-empty array, because substring(1) of an empty buffer throws; both callers
        // check the length first.
        final String mac = buf.substring(1);
        return mac;
    }

    /**
     * Prints to standard output when LOG is null, adding the newline that printf leaves out;
     * otherwise logs at info level.
     */
    private static void log(@PrintFormat final String format, final Object... args) {
        if (LOG == null) {
            System.out.printf(format, args);
            System.out.println();
        } else {
            LOG.info.format(format, args);
        }
    }

    @Nullable
    public static String getHardwareInfoV44Linux() {
        final String unknown = null;
        // A null default is passed to SystemUtil.callOsSpecific with the lambda; a failed read or
        // parse propagates out of the static initializer unless callOsSpecific handles it.
        return SystemUtil.callOsSpecific(unknown, () -> {
            final String cpuInfo = FileUtils.readFileToString(new File("/proc/cpuinfo"), StandardCharsets.UTF_8.name());
            return getHardwareInfoV44internal(cpuInfo);
        });
    }

    @VisibleForTesting
    @Nullable
    public static String getHardwareInfoV44internal(final String cpuinfo) {
        // Each value has its whitespace removed, then both are joined. For example, vendor "Acme"
        // and model "X 100 CPU" give "AcmeX100CPU". The "[ _]" lets either "vendor_id" or "vendor
        // id" match.
        return StringUtils.deleteWhitespace(extractField("vendor[ _]id", cpuinfo) + extractField("model[ _]name", cpuinfo));
    }

    @NotNull
    private static String extractField(@RegExp final String name, final String source) {
        // MULTILINE makes ^ and $ work per line, so the first line whose key matches wins; padding
        // such as tabs around the colon is skipped.
        final Matcher m = Pattern.compile("^" + name + "\\s*:\\s*(.*)$", Pattern.MULTILINE).matcher(source);
        // A missing field throws IllegalArgumentException instead of returning a partial string.
        Validate.isTrue(m.find(), "Cannot parse hardware info 4.4");
        final String s = m.group(1);
        if (s == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/licensing/hardware/HardwareIdHelper", "extractField"));
        }
        return s;
    }

    @VisibleForTesting
    @Nullable
    public static String getHardwareInfoV42Windows() {
        if (HARDWARE_INFO_V36_WINDOWS == null) {
            log("Cannot get hardwareInfo 4.2");
            return null;
        } else {
            // Stripping whitespace makes the text independent of padding and line-ending style.
            // For example, "SerialNumber  \r\r\nABC  \r\r\n" becomes "SerialNumberABC".
            final String info = StringUtils.deleteWhitespace(HARDWARE_INFO_V36_WINDOWS);
            log("hardwareInfo 4.2:%n%s", StringEscapeUtils.escapeJava(info));
            return info;
        }
    }

    @NotNull
    public static String hardwareIdV42() {
        // The "$4.2$" prefix tells this id apart from the other schemes. buildAvailableIdsList
        // calls it only when HARDWARE_INFO_V42_WINDOWS is non-null.
        final String s = String.format("$4.2$%s", HashUtils.sha1Hash(HARDWARE_INFO_V42_WINDOWS));
        if (s == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/licensing/hardware/HardwareIdHelper", "hardwareIdV42"));
        }
        return s;
    }

    @Nullable
    private static String getHardwareInfoV36Windows() {
        // Insertion order makes the script result come first. Equal results from both sources
        // collapse into one entry, so only differing results count as ambiguous.
        final Set<String> infoVersions = new LinkedHashSet<String>();
        try {
            infoVersions.add(getHardwareInfoV36UsingWmiApi());
        } catch (RuntimeException e) {
            log("wmic api call failed:%n%s", e.getMessage());
        }
        try {
            infoVersions.add(getHardwareInfoV36UsingWmiConsole());
        } catch (RuntimeException e) {
            log("wmic.exe call failed:%n%s", e.getMessage());
        }
        final Iterator<String> iterator = infoVersions.iterator();
        // Both sources failed, so the v3.6 and v4.2 schemes are disabled.
        if (!iterator.hasNext()) {
            log("Cannot get hardwareInfo 3.6");
            return null;
        }
        final String info = iterator.next();
        // When the two sources disagree, the first entry is kept and the others are only logged,
        // each escaped so that CR/LF characters are visible.
        if (iterator.hasNext()) {
            log("Ambiguous hardwareInfo!%nUsing:%n%s%nIgnoring rest:%n%s", StringEscapeUtils.escapeJava(info),
                    StringUtils.join(Iterators.transform(iterator, new Function<String, String>() {
                        @Override
                        @Nullable
                        public String apply(@Nullable final String item) {
                            return StringEscapeUtils.escapeJava(item);
                        }
                    }), System.lineSeparator()));
        } else {
            log("hardwareInfo:%n%s", StringEscapeUtils.escapeJava(info));
        }
        return info;
    }

    @VisibleForTesting
    public static String getHardwareInfoV36UsingWmiConsole() {
        File xslFile = null;
        try {
            String xslPath = DEFAULT_XSL_PATH;
            // The bundled copy is written to a temp file only when the system file is missing, and
            // the finally block deletes it; deleteQuietly ignores null when no copy was made.
            if (!FileUtil.isFileExist(xslPath)) {
                LOG.warn.format("File \"%s\" does not exist. Creating a temporary file instead.",
                        xslPath);
                xslFile = saveResourceToTempFile("texttable.xsl", "texttable", ".xsl");
                xslPath = xslFile.getAbsolutePath();
            }
            final String formatArg = String.format("/format:\"%s\"", xslPath);
            // Concatenated in board, CPU, BIOS order, the same order WMIC_EXE_PATTERN expects.
            final String baseBoardSerial = getParamUsingCmd("SerialNumber", "wmic", "baseboard", "get", "serialnumber", formatArg);
            final String cpuId = getParamUsingCmd("ProcessorId", "wmic", "cpu", "get", "processorid", formatArg);
            final String biosSerial = getParamUsingCmd("SerialNumber", "wmic", "bios", "get", "serialnumber", formatArg);
            final String info = baseBoardSerial + cpuId + biosSerial;
            // Output with unexpected characters or layout is rejected here, so it never becomes
            // part of an id.
            if (!WMIC_EXE_PATTERN.matcher(info).matches()) {
                throw RestoException.format("wmic.exe output is corrupted, ignoring:%n%s", StringEscapeUtils.escapeJava(info));
            }
            return info;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileUtils.deleteQuietly(xslFile);
        }
    }

    @NotNull
    private static String getParamUsingCmd(@NotNull final String header, final String... args) {
        if (header == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "header", "resto/licensing/hardware/HardwareIdHelper", "getParamUsingCmd"));
        }
        final String value = SystemUtil.execIgnoreStrErr(args);
        // Empty or too-short output is replaced by a header-only section. The header, two spaces
        // and "\r\r\n\r\r\n" satisfy one section of WMIC_EXE_PATTERN with zero value rows, so a
        // missing value does not reject the whole result.
        final String s = !StringUtils.isEmpty(value) && value.length() >= header.length() ?
                value :
                header + "  \r\r\n\r\r\n"; // emulate correct texttable.xsl info
        if (s == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/licensing/hardware/HardwareIdHelper", "getParamUsingCmd"));
        }
        return s;
    }

    @VisibleForTesting
    public static String getHardwareInfoV36UsingWmiApi() {
        File vbsFile = null;
        try {
            // The script file is always recreated from the class resource and removed in the
            // finally block.
            vbsFile = saveResourceToTempFile("getHardwareInfo.3.6.vbs", "hwinfo", ".vbs");
            String res = SystemUtil.execStrict(new String[]{"cscript", "//Nologo", vbsFile.getAbsolutePath()});
            // Rewrites each CRLF to the CR CR LF line ending that the rest of the code expects for
            // wmic.exe output, so both sources can produce equal strings and dedupe in
            // getHardwareInfoV36Windows.
            res = res.replaceAll("\r\n", "\r\r\n");
            if ("Windows XP".equals(System.getProperty("os.name"))) {
                // fix "texttable.xsl"-style output on Windows XP
                res = res.replaceAll("\r\r\n\r\r\n", "\r\r\n\r\n");
            }
            return res;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            FileUtils.deleteQuietly(vbsFile);
        }
    }

    private static File saveResourceToTempFile(
            final String resourceName,
            final String filePrefix,
            final String fileSuffix) throws IOException {
        // A relative resource name resolves against this class's package.
        final InputStream inputStream = HardwareIdHelper.class.getResourceAsStream(resourceName);
        // Fails with a NullPointerException naming the resource when it is not bundled.
        Validate.notNull(inputStream, String.format("Resource not found: %s", resourceName));
        final byte[] bytes = IOUtils.toByteArray(inputStream);
        final File file = File.createTempFile(filePrefix, fileSuffix);
        FileUtils.writeByteArrayToFile(file, bytes);
        return file;
    }

    //----------------------------------------------------------------------

    @NotNull
    public static String hardwareIdV36FromMacAddress(final String mac) {
        // Throws NullPointerException when no WMI info was gathered.
        Validate.notNull(HARDWARE_INFO_V36_WINDOWS);
        // The MAC is read as one hexadecimal number, so leading zeros are lost. For example,
        // "00-1A-FF" becomes 0x1AFF, which is 6911, so "6911" is prefixed to the WMI text.
        final BigInteger macInteger = new BigInteger(mac.replace("-", ""), 16);
        final String hardwareIdString = macInteger.toString() + HARDWARE_INFO_V36_WINDOWS;
        // getBytes uses the platform default charset. The signum 1 makes the 16-byte MD5 read as a
        // non-negative number, printed in decimal.
        final String id = new BigInteger(1, doHash(hardwareIdString.getBytes())).toString();
        if (id == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/licensing/hardware/HardwareIdHelper", "hardwareIdV36FromMacAddress"));
        }
        return id;
    }

    @NotNull
    public static String hardwareIdV44FromMacAddress(final String mac) {
        Validate.notNull(HARDWARE_INFO_V44_LINUX);
        // The MAC keeps its dashed hex form here and is hashed together with the cpuinfo string
        // under a "$4.4$" prefix.
        final String s = String.format("$4.4$%s", HashUtils.sha1Hash(mac + HARDWARE_INFO_V44_LINUX));
        if (s == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/licensing/hardware/HardwareIdHelper", "hardwareIdV44FromMacAddress"));
        }
        return s;
    }

    //----------------------------------------------------------------------

    // Hardware id (3.6) built from the mac address of the interface that owns the given ip address
    public static String getHardwareIdByIpAddress(final InetAddress address) {
        // Fallback used when the interface reports no hardware address.
        String mac = "00-00-00-00-00-00";
        try {
            // getByInetAddress returns null when no interface owns the address; the resulting
            // NullPointerException is caught below and wrapped with the other failures.
            final NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
            final byte[] val = networkInterface.getHardwareAddress();
            if (val != null && val.length > 0) {
                mac = formatMacAddress(val);
            }
        } catch (final Throwable e) {
            throw new RuntimeException("Can't get mac-address", e);
        }
        return hardwareIdV36FromMacAddress(mac);
    }

    /**
     * synchronized guards the shared DIGEST; reset clears any state left from an earlier call
     * before the digest is taken.
     */
    private static synchronized byte[] doHash(final byte[] bytes) {
        DIGEST.reset();
        return DIGEST.digest(bytes);
    }
}
