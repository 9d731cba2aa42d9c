/*
 * Stores an access token per terminal: the constructor hashes a random secret with BCrypt, marks
 * it VALID and records the creator. Revoking, soft deleting and rehashing each bracket their
 * changes in updating()/update() and record who changed the token and when. Secrets become
 * dashless strings before hashing or checking, and checks pass only while the status is VALID.
 */
package resto.devices;

import com.google.common.base.MoreObjects;

import java.util.regex.Pattern;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.RandomUtils;

/**
 * Токен доступа терминала к серверу, привязанный к {@link Terminal}.
 *
 * <p> Секрет токена хранится только в виде BCrypt-хеша; {@link #status} показывает, действителен ли токен,
 * отозван или удалён. При отзыве хеш заменяется отметкой о времени и пользователе.
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@AccessType("field")

@DataClass(convert = false)
public final class TerminalToken extends CachedEntity
{

    /**
     * BCrypt log cost, so each encode or match runs 2^9 key-expansion rounds.
     */
    private final static int NUMBER_OF_ROUNDS = 9;

    /**
     * Shared encoder; the secure random supplies a fresh salt for every hash.
     */
    private final static PasswordEncoder PASSWORD_ENCODER = new BCryptPasswordEncoder(
            NUMBER_OF_ROUNDS, RandomUtils.NON_BLOCKING_SECURE_RANDOM);

    /**
     * Compiled once and used to strip dashes from secret strings.
     */
    private static final Pattern DASH_REGEX = Pattern.compile("-");

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Terminal terminal;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String secretHash;

    @NotNull
    @Type(type = "resto.devices.TerminalTokenStatusMapping")
    @Column(nullable = false, length = 32)
    @org.jetbrains.annotations.NotNull
    private TerminalTokenStatus status;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "modified")),
            @AttributeOverride(name = "user", column = @Column(name = "userModified"))
    })
    @DefaultNull
    private OperationInfo modifiedInfo;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "date", column = @Column(name = "created")),
            @AttributeOverride(name = "user", column = @Column(name = "userCreated"))
    })
    @DefaultNull
    private final OperationInfo createdInfo;

    @ConstructorWithoutArgs
    private TerminalToken() {
        // reflect instance creation
        terminal = null;
        secretHash = null;
        status = null;
        modifiedInfo = null;
        createdInfo = null;
    }

    /**
     * Package-private, so tokens are made within this package; a null user falls back to the
     * session user.
     */
    TerminalToken(@org.jetbrains.annotations.NotNull Terminal terminal,
            @org.jetbrains.annotations.NotNull Guid secret, @Nullable User user) {
        super(Guid.next());

        this.terminal = terminal;
        this.secretHash = hashSecret(secret);
        this.status = TerminalTokenStatus.VALID;
        this.createdInfo = new OperationInfo(TerminalSessionImpl.getOpDate(),
                user != null ? user : TerminalSessionImpl.getUserSafe());
    }

    public int getItemsCount() {
        return 0;
    }

    /**
     * The replacement text is not a BCrypt hash, so no secret can match it even if the status
     * changes back.
     */
    void revoke() {
        updating();

        this.status = TerminalTokenStatus.REVOKED;
        this.modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());
        String message = String.format("REVOKED ON %s BY %s",
                DateUtils.TIMESTAMP_FORMAT.format(modifiedInfo.getDate()), modifiedInfo.getUser());
        this.secretHash = message;

        update();
    }

    /**
     * The hash is kept, but the DELETED status makes matches() fail.
     */
    void softDelete() {
        updating();

        this.status = TerminalTokenStatus.DELETED;
        this.modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());

        update();
    }

    /**
     * Status is not changed, so rehashing a revoked or deleted token still leaves it failing
     * matches().
     */
    void updateSecretHash(@org.jetbrains.annotations.NotNull Guid secret) {
        updating();

        this.secretHash = hashSecret(secret);
        this.modifiedInfo = new OperationInfo(TerminalSessionImpl.getOpDate(), TerminalSessionImpl.getUserSafe());

        update();
    }

    public boolean isRevoked() {
        return status == TerminalTokenStatus.REVOKED;
    }

    public boolean isDeleted() {
        return status == TerminalTokenStatus.DELETED;
    }

    @org.jetbrains.annotations.NotNull
    static Guid generateSecret() {
        byte[] bytes = new byte[16];
        RandomUtils.NON_BLOCKING_SECURE_RANDOM.nextBytes(bytes);

        Guid secret = Guid.fromByteArray(bytes);

        // почистим следы от нашего секрета
        for (int i=0; i < bytes.length; i++) {
            bytes[i] = Byte.MIN_VALUE;
        }

        return secret;
    }

    /**
     * BCrypt salts each call, so hashing the same secret twice gives different strings; compare
     * via match(), never by equality.
     */
    static String hashSecret(@org.jetbrains.annotations.NotNull final Guid secret) {
        return PASSWORD_ENCODER.encode(convertToString(secret));
    }

    /**
     * Status is checked first, so non-VALID tokens fail without running BCrypt.
     */
    boolean matches(@org.jetbrains.annotations.NotNull Guid secret) {
        if (status != TerminalTokenStatus.VALID) {
            return false;
        }

        return match(secret, this.secretHash);
    }

    /**
     * Static so a secret can be checked against any stored hash without a token instance.
     */
    static boolean match(@org.jetbrains.annotations.NotNull final Guid secret,
            @org.jetbrains.annotations.NotNull final String secretHash) {
        return PASSWORD_ENCODER.matches(convertToString(secret), secretHash);
    }

    @org.jetbrains.annotations.NotNull
    private static String convertToString(@org.jetbrains.annotations.NotNull final Guid secret) {
        return DASH_REGEX.matcher(secret.toString()).replaceAll("");
    }

    @org.jetbrains.annotations.NotNull
    public Terminal getTerminal() {
        return terminal;
    }

    @org.jetbrains.annotations.NotNull
    String getSecretHash() {
        return secretHash;
    }

    @org.jetbrains.annotations.NotNull
    TerminalTokenStatus getStatus() {
        return status;
    }

    /**
     * Changes only the status and leaves modifiedInfo as it was.
     */
    void setStatus(@org.jetbrains.annotations.NotNull TerminalTokenStatus status) {
        updating();
        this.status = status;
        update();
    }

    @Override
    public String toStringOverride() {
        return String.format("%s {%s}", super.toStringOverride(),
                MoreObjects.toStringHelper(this).add("terminal", terminal).add("status", status).toString());
    }
    
}
