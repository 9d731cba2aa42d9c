/*
 * Stores license data in files: save turns an object into XML with XMLConverter, gzips it, pads it
 * with zeros to whole 8-byte blocks and DES-encrypts it before writing, while tryParseFile reads
 * the bytes and tryParseData reverses those steps. The two ciphers are built once in the static
 * initializer and shared by all instances. Raw file reads and writes take one shared lock, while
 * encoding and parsing run outside it. Parse methods return null on any failure, whereas save
 * throws.
 */
package resto.licensing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.RestoException;
import resto.db.XMLConverter;
import resto.localization.generated.RestoServerErrors;
import resto.utils.CipherUtil;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

public class FileAccessor implements ILicenseInformationAccessor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static Cipher encryptCipher = null;
    private static Cipher decryptCipher = null;

    static {
        // Both ciphers use the same key and IV; if either cannot be built, class initialization
        // fails and FileAccessor cannot be used at all.
        try {
            byte[] key = "KEY_HERE".getBytes("ASCII");
            byte[] iv = "IV__HERE".getBytes("ASCII");
            decryptCipher = CipherUtil.getDesCipher(Cipher.DECRYPT_MODE, key, iv);
            encryptCipher = CipherUtil.getDesCipher(Cipher.ENCRYPT_MODE, key, iv);
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Can not init FileAccessor");
        }
    }

    /**
     * Held only around the file stream, so a read through this class never sees a write through
     * this class half done.
     */
    private static final Object LICENSE_INFO_ACCESS = new Object();

    private static byte[] decode(byte[] buff) throws IllegalBlockSizeException, BadPaddingException {
        return decryptCipher.doFinal(buff);
    }

    private static byte[] encode(byte[] buff) throws IllegalBlockSizeException, BadPaddingException {
        int size = buff.length;
        // pad with zeros up to the DES block size
        if (size % 8 != 0) {
            // Rounds up to the next multiple of 8: 13 bytes give (13 / 8 + 1) * 8 = 16; a length
            // already divisible by 8, including 0, is kept.
            size = (size / 8 + 1) * 8;
        }
        return encryptCipher.doFinal(Arrays.copyOf(buff, size));
    }

    private static <T> T decompressAndDeserialize(Class<? extends T> cls, byte[] bytes) throws IOException {
        try (
                ByteArrayInputStream resultStream = new ByteArrayInputStream(bytes);
                GZIPInputStream gzipInputStream = new GZIPInputStream(resultStream)
        ) {
            // The whole decompressed buffer is read first so it can be logged as UTF-8 text at
            // trace level before parsing.
            byte[] buff = IOUtils.toByteArray(gzipInputStream);
            if (LOG.isTraceEnabled()) {
                LOG.trace("deserializing entity: " + new String(buff, "UTF-8"));
            }
            return XMLConverter.INSTANCE.fromXmlStream(cls, new ByteArrayInputStream(buff));
        }
    }

    private static byte[] serializeAndCompress(Object data) throws IOException {
        String result = XMLConverter.INSTANCE.getXml(data);
        if (LOG.isTraceEnabled()) {
            LOG.trace("serializing entity: " + result);
        }
        byte[] buff = result.getBytes("UTF-8");
        try (
                ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(resultStream)
        ) {
            gzipOutputStream.write(buff);
            // finish writes the gzip trailer before the buffer is read; without it the returned
            // bytes would lack the trailer.
            gzipOutputStream.finish();
            gzipOutputStream.flush();
            return resultStream.toByteArray();
        }
    }

    @Override
    @Nullable
    public <T> T tryParseData(Class<? extends T> cls, byte[] bytes) {
        try {
            // Decryption, decompression and XML errors all land in the catch, are logged as a
            // warning and give null.
            bytes = decode(bytes);
            return decompressAndDeserialize(cls, bytes);
        } catch (Exception e) {
            LOG.warn.format(e, "Can't parse '%s':", cls.getName());
        }
        return null;
    }

    @Override
    @Nullable
    public <T> T tryParseFile(Class<? extends T> cls, File file) {
        try {
            byte[] bytes;
            synchronized (LICENSE_INFO_ACCESS) {
                // Only the raw read is locked; decryption and parsing in tryParseData run after
                // the lock is released.
                try (FileInputStream fileStream = new FileInputStream(file)) {
                    bytes = FileUtil.loadStream(fileStream);
                }
            }
            return tryParseData(cls, bytes);
        } catch (FileNotFoundException e) {
            // A missing file is logged without a stack trace as a possible first start; other read
            // errors keep theirs.
            LOG.warn.format("Can't parse file '%s' (it is first server start?): %s",
                    file.getPath(), RestoException.getAllCausesMessage(", ", e));
        } catch (Exception e) {
            LOG.warn.format(e, "Can't parse file '%s':", file.getPath());
        }
        return null;
    }

    @Override
    public void save(File file, Object data) {
        try {
            // serialize and encode
            byte[] buff = serializeAndCompress(data);
            // Encoding finishes before the lock is taken; FileOutputStream then truncates any
            // existing file, so old content is replaced only at write time.
            buff = encode(buff);

            synchronized (LICENSE_INFO_ACCESS) {
                try (FileOutputStream fs = new FileOutputStream(file)) {
                    fs.write(buff);
                    fs.flush();
                }
            }
        } catch (Exception e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Can not save license data", e);
            }
            // Any failure, encoding included, reaches callers as a DisplayableException with code
            // FATAL_LICENSE and the original cause.
            throw DisplayableException.message(RestoServerErrors.FailedToSaveServerSettings)
                    .code(Err.FATAL_LICENSE).cause(e);
        }
    }

    @Override
    public Iterator<File> iterateLicenseFiles(File directory, String extension) {
        // Lists only files directly in directory with the given extension, without descending into
        // subdirectories.
        return FileUtils.iterateFiles(directory, new String[]{extension}, false);
    }

}
