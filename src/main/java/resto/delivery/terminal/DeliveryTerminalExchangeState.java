/*
 * Persistent per-terminal exchange record: which DeliveryTerminal it concerns, the last revision
 * known for it, and when the last exchange happened. The terminal is stored twice over one column:
 * terminalId writes the column, and the read-only deliveryTerminal association reads it. For that
 * reason, both the constructor and setDeliveryTerminal assign both fields together. The table
 * index on terminalId supports lookups by terminal.
 */
package resto.delivery.terminal;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.utils.DateUtils;

/**
 * Состояние обмена DeliveryTerminal с сервером.
 */
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
@Entity
@AccessType("field")
@TableIndexes (
        @TableIndex(name = "deliveryTerminalExchangeState_terminal",
                    columnNames = "terminalId")
)
public class DeliveryTerminalExchangeState extends CachedEntity
{

    public int getItemsCount() {
        return 0;
    }

    /**
     * Идентификатор DeliveryTerminal.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid terminalId;
    // Queries on the terminalId column go through this handle. It matches the column that the
    // deliveryTerminal join reads.
    public static final Property<Guid> DELIVERY_TERMINAL_ID = new Property<Guid>("terminalId");

    /**
     * DeliveryTerminal
     */
    @NotNull
    @OneToOne
    @JoinColumn (name = "terminalId", updatable = false, insertable = false, referencedColumnName = "id")
    @org.jetbrains.annotations.NotNull
    private DeliveryTerminal deliveryTerminal;

    /**
     * Номер последней известной ревизии для DeliveryTerminal
     */
    private int knownRevision;

    /**
     * Время последнего обмена с DeliveryTerminal
     */
    @DefaultNull
    @Nullable
    private Date lastExchangeDate;

    @SuppressWarnings("unused")
    @ConstructorWithoutArgs
    protected DeliveryTerminalExchangeState()
    {
        super(Guid.next());
        // Marked ConstructorWithoutArgs; the association stays unset here until it is filled from
        // outside.
        deliveryTerminal = null;
    }

    public DeliveryTerminalExchangeState(@org.jetbrains.annotations.NotNull DeliveryTerminal deliveryTerminal)
    {
        super(Guid.next());
        this.deliveryTerminal = deliveryTerminal;
        // The join column is neither insertable nor updatable, so the id is written only through
        // terminalId. Skipping this assignment would leave the column null when the row is saved.
        this.terminalId = deliveryTerminal.getId();
    }

    @org.jetbrains.annotations.NotNull
    public DeliveryTerminal getDeliveryTerminal()
    {
        return deliveryTerminal;
    }

    public void setDeliveryTerminal(@org.jetbrains.annotations.NotNull DeliveryTerminal deliveryTerminal)
    {
        this.deliveryTerminal = deliveryTerminal;
        // Keeps terminalId in step with the new association, for the same reason as in the
        // constructor.
        this.terminalId = deliveryTerminal.getId();
    }

    public int getKnownRevision()
    {
        return knownRevision;
    }

    public void setKnownRevision(int knownRevision)
    {
        this.knownRevision = knownRevision;
    }

    @Nullable
    public Date getLastExchangeDate()
    {
        return lastExchangeDate;
    }

    public void setLastExchangeDate(@Nullable Date lastExchangeDate)
    {
        // The value passes through DateUtils.copyDate before it is stored. The getter returns the
        // stored field directly.
        this.lastExchangeDate = DateUtils.copyDate(lastExchangeDate);
    }
}
