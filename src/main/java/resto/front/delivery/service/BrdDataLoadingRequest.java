/*
 * Carries the revisions a delivery agent already holds for customers and streets, in two forms per
 * kind: an Integer DB revision and a Long local revision. BrdDataLoadingService takes the DB
 * revision path when either Integer field is set and the local revision path otherwise. On the
 * chosen path, a null field for a kind means that kind is not loaded at all.
 */
package resto.front.delivery.service;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class BrdDataLoadingRequest {

    @Nullable
    private Integer customersRevision;

    @Nullable
    private Long customersLocalRevision;

    @Nullable
    private Integer streetsRevision;

    @Nullable
    private Long streetsLocalRevision;

    /**
     * Leaves every field null, so getAllBrdData takes the local revision path and returns an empty
     * response unless streetsLocalRevision is set afterwards.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected BrdDataLoadingRequest() {
    }

    /**
     * Any argument may be null; passing a customers or streets DB revision makes the service
     * ignore both local revisions.
     */
    public BrdDataLoadingRequest(@Nullable Integer customersRevision, @Nullable Long customersLocalRevision, 
                                 @Nullable Integer streetsRevision, @Nullable Long streetsLocalRevision) {
        this.customersRevision = customersRevision;
        this.customersLocalRevision = customersLocalRevision;
        this.streetsRevision = streetsRevision;
        this.streetsLocalRevision = streetsLocalRevision;
    }

    @Nullable
    public Integer getCustomersRevision() {
        return customersRevision;
    }

    @Nullable
    public Long getCustomersLocalRevision() {
        return customersLocalRevision;
    }

    @Nullable
    public Integer getStreetsRevision() {
        return streetsRevision;
    }

    @Nullable
    public Long getStreetsLocalRevision() {
        return streetsLocalRevision;
    }

    /**
     * Only the streets local revision can be changed after construction; the other three fields
     * are fixed once built.
     */
    public void setStreetsLocalRevision(@Nullable Long streetsLocalRevision) {
        this.streetsLocalRevision = streetsLocalRevision;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customersRevision", customersRevision)
                .add("customersLocalRevision", customersLocalRevision)
                .add("streetsRevision", streetsRevision)
                .add("streetsLocalRevision", streetsLocalRevision)
                .toString();
    }
}
