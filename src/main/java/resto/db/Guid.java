/*
 * Immutable 128-bit identifier kept as two longs. It converts to and from UUID, its text form, and
 * a 16-byte big-endian array. New ids come from random UUIDs, a caller-supplied Random, or a hash
 * of a name that is stable across runs. Equality, hashing and ordering all work on the two longs.
 */
package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.UUID;

import resto.RestoException;

/**
 * Идентификатор сущности (128 бит, в текстовом виде — UUID).
 */
public final class Guid implements Serializable, Comparable<Guid> {

    private static final long serialVersionUID = 1L;

    /** Пустой идентификатор 00000000-0000-0000-0000-000000000000. */
    public static final Guid EMPTY = new Guid(0L, 0L);

    /**
     * High half, filled from bytes 0 to 7 in fromByteArray.
     */
    private final long mostSigBits;
    private final long leastSigBits;

    private Guid(long mostSigBits, long leastSigBits) {
        this.mostSigBits = mostSigBits;
        this.leastSigBits = leastSigBits;
    }

    public Guid(@NotNull UUID uuid) {
        this(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    /**
     * Surrounding whitespace is trimmed first. Text that is not a UUID throws
     * IllegalArgumentException from UUID.fromString.
     */
    public Guid(@NotNull String value) {
        this(UUID.fromString(value.trim()));
    }

    /** Новый случайный идентификатор. */
    @NotNull
    public static Guid next() {
        return new Guid(UUID.randomUUID());
    }

    /** Случайный идентификатор из заданного генератора. */
    @NotNull
    public static Guid randomGuid(@NotNull Random random) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        // Forces the version-4 and IETF-variant bits so the result is a valid random UUID. For
        // example, 0xff in byte 6 becomes 0x4f, and 0xff in byte 8 becomes 0xbf.
        bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x40);
        bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);
        return fromByteArray(bytes);
    }

    /** Постоянный идентификатор, вычисляемый по имени. */
    @NotNull
    public static Guid named(@NotNull String name) {
        // UUID.nameUUIDFromBytes builds a name-based UUID by hashing, so the same name always
        // gives the same id.
        return new Guid(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
    }

    /** Разбирает строку; null или пустая строка дают null, строка не в формате guid - RestoException. */
    @Nullable
    public static Guid parseUUID(@Nullable String value) {
        // Whitespace-only text is also treated as absent.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return new Guid(value);
        } catch (IllegalArgumentException e) {
            // Rethrows as RestoException with the offending text, so callers see the project's own
            // exception type.
            throw new RestoException("Not a guid: " + value, e);
        }
    }

    @Nullable
    public static String formatUUID(@Nullable Guid guid) {
        return guid == null ? null : guid.format();
    }

    @Nullable
    public static UUID toUUID(@Nullable Guid guid) {
        return guid == null ? null : guid.toUUID();
    }

    @Nullable
    public static Guid fromUUID(@Nullable UUID uuid) {
        return uuid == null ? null : new Guid(uuid);
    }

    @NotNull
    public static Guid fromByteArray(@NotNull byte[] bytes) {
        // ByteBuffer reads big-endian: bytes 0 to 7 form the high half. Arrays shorter than 16
        // bytes throw BufferUnderflowException, and extra bytes are ignored.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new Guid(buffer.getLong(), buffer.getLong());
    }

    @NotNull
    public UUID toUUID() {
        return new UUID(mostSigBits, leastSigBits);
    }

    /** Текстовый вид: xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx. */
    @NotNull
    public String format() {
        return toUUID().toString();
    }

    @Override
    public int compareTo(@NotNull Guid o) {
        // Comparison is signed, high half first. A high half with its top bit set sorts before one
        // starting with 0, so ids beginning "8..." sort before "0...", unlike their text order.
        int result = Long.compare(mostSigBits, o.mostSigBits);
        return result != 0 ? result : Long.compare(leastSigBits, o.leastSigBits);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Guid)) {
            return false;
        }
        Guid other = (Guid) o;
        return mostSigBits == other.mostSigBits && leastSigBits == other.leastSigBits;
    }

    @Override
    public int hashCode() {
        // Folds both halves into 32 bits by XOR, the same way UUID.hashCode does.
        long hilo = mostSigBits ^ leastSigBits;
        return ((int) (hilo >> 32)) ^ (int) hilo;
    }

    @Override
    public String toString() {
        return format();
    }
}
