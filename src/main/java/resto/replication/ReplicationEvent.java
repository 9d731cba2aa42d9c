/*
 * Persisted log record of one replication run. It stores which config ran, the source, target and
 * initiating nodes, the revision range covered, the number of entities sent, the exchange time, a
 * success flag and an optional error text. The revision range comes either from a
 * ReplicationContext or from explicit numbers, while the nodes are copied out of a
 * SourceTargetPair. Rows have a clustered index on the date column, and this entity is loaded
 * without caching.
 */
package resto.replication;

import com.google.common.base.MoreObjects;

import java.util.Date;

import javax.persistence.Entity;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.core.EntityUtil;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.NonCachingHibernateEntityLoader;
import resto.event.RestoEvent;

@Entity
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = "date", clustered = true))
@RootCachedEntity(loader = NonCachingHibernateEntityLoader.class)
public class ReplicationEvent extends RestoEvent {

    /**
     * Property names used to query by field, matching the source, target and success fields below.
     */
    public static final Property<ServerNode> SOURCE_NODE = new Property<>("source");
    public static final Property<ServerNode> TARGET_NODE = new Property<>("target");
    public static final Property<Boolean> IS_SUCCESS = new Property<>("success");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ReplicationConfig config;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ServerNode source;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ServerNode target;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ServerNode initiator;

    /**
     * Bounds copied from the run. Nothing here checks that revisionFrom is not above revisionTo.
     */
    private int revisionFrom;

    private int revisionTo;

    /**
     * Boxed so that rows with null columns can load. The getters turn null into zero.
     */
    @DefaultNumber(0)
    private Integer entitiesCount;

    @DefaultNumber(0)
    private Integer exchangeTime;

    /**
     * Starts as true, so a run counts as successful unless setSuccess(false) is called.
     */
    private boolean success = true;

    @DefaultNull
    @Nullable
    @Type(type = "text")
    private String error;

    /**
     * No-argument constructor needed by Hibernate to build instances when loading rows.
     */
    protected ReplicationEvent() {
    }

    public ReplicationEvent(Guid id, Date date, ReplicationConfig config, ReplicationContext repCtx, SourceTargetPair srcTrtPair) {
        super(id, date);
        this.config = config;
        // Takes the revision range from the context but takes the nodes from the separate
        // srcTrtPair argument, not from repCtx.getSourceTargetPair().
        this.revisionTo = repCtx.getRevisionTo();
        this.revisionFrom = repCtx.getRevisionFrom();
        this.source = srcTrtPair.getSource();
        this.target = srcTrtPair.getTarget();
    }

    public ReplicationEvent(Guid id, Date date, ReplicationConfig config, int revisionFrom, int revisionTo, SourceTargetPair srcTrtPair) {
        super(id, date);
        this.config = config;
        this.revisionTo = revisionTo;
        this.revisionFrom = revisionFrom;
        this.source = srcTrtPair.getSource();
        this.target = srcTrtPair.getTarget();
    }

    public int getItemsCount() {
        // Always zero in this class.
        return 0;
    }

    public ServerNode getSource() {
        return source;
    }

    public ServerNode getTarget() {
        return target;
    }

    public SourceTargetPair getSourceTargetPair() {
        // Builds a new pair from the stored nodes on each call.
        return new SourceTargetPair(source, target);
    }

    public void setSourceTargetPair(SourceTargetPair sourceTargetPair) {
        this.source = sourceTargetPair.getSource();
        this.target = sourceTargetPair.getTarget();
    }

    public ServerNode getInitiator() {
        return initiator;
    }

    public void setInitiator(ServerNode initiator) {
        this.initiator = initiator;
    }

    public ReplicationConfig getConfig() {
        return config;
    }

    public void setConfig(ReplicationConfig config) {
        this.config = config;
    }

    public int getRevisionFrom() {
        return revisionFrom;
    }

    public void setRevisionFrom(int revisionFrom) {
        this.revisionFrom = revisionFrom;
    }

    public int getRevisionTo() {
        return revisionTo;
    }

    public void setRevisionTo(int revisionTo) {
        this.revisionTo = revisionTo;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getEntitiesCount() {
        return entitiesCount == null ? 0 : entitiesCount;
    }

    public void setEntitiesCount(int entitiesCount) {
        this.entitiesCount = entitiesCount;
    }

    public int getExchangeTime() {
        return exchangeTime == null ? 0 : exchangeTime;
    }

    public void setExchangeTime(long exchangeTime) {
        // Narrows to int with Math.toIntExact, which throws ArithmeticException when the value is
        // outside the int range.
        this.exchangeTime = Math.toIntExact(exchangeTime);
    }

    public String getError() {
        return error;
    }
    
    public void setError(@Nullable String error) {
        this.error = error;
    }

    @Override
    protected String toStringOverride() {
        // Prints referenced entities through EntityUtil.getIdSafe and shortens the error to at
        // most 80 characters, with an ellipsis, to keep the output short.
        return MoreObjects.toStringHelper(this).
            add("config", EntityUtil.getIdSafe(config)).
            add("source", EntityUtil.getIdSafe(source)).
            add("target", EntityUtil.getIdSafe(target)).
            add("initiator", EntityUtil.getIdSafe(initiator)).
            add("revisionFrom", revisionFrom).
            add("revisionTo", revisionTo).
            add("entitiesCount", entitiesCount).
            add("exchangeTime", exchangeTime).
            add("success", success).
            add("error", StringUtils.abbreviate(error, 80)).
            toString();
    }
}
