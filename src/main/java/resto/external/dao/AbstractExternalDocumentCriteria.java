/*
 * Holds the filter for loading external documents of one class: a date range, a flag for including
 * deleted documents and an optional set of departments. Subclasses fill it through the protected
 * constructor and implement loadDocuments to run the actual query, reading the stored values
 * through the getters.
 */
package resto.external.dao;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.external.AbstractExternalDocument;
import resto.external.AbstractExternalDocumentItem;
import resto.utils.DateUtils;

public abstract class AbstractExternalDocumentCriteria<TDocumentItem extends AbstractExternalDocumentItem,
        TDocument extends AbstractExternalDocument<TDocumentItem>> {

    @NotNull private Class<TDocument> documentClass;
    @NotNull private Date dateFrom;
    @NotNull private Date dateTo;
    private boolean includeDeleted = false;
    @Nullable private Collection<DepartmentEntity> departments;

    protected AbstractExternalDocumentCriteria(
            @NotNull Class<TDocument> documentClass,
            @NotNull Date dateFrom,
            @NotNull Date dateTo,
            boolean includeDeleted,
            @Nullable Collection<DepartmentEntity> departments) {
        this.documentClass = documentClass;
        // Both dates pass through DateUtils.copyDate instead of being stored as given.
        this.dateFrom = DateUtils.copyDate(dateFrom);
        this.dateTo = DateUtils.copyDate(dateTo);
        this.includeDeleted = includeDeleted;
        // The department collection is kept as the passed reference; null is allowed and comes
        // back unchanged from getDepartments.
        this.departments = departments;
    }

    /**
     * Never returns null, so an empty result is an empty list.
     */
    @NotNull
    public abstract List<TDocument> loadDocuments();

    @NotNull
    public Class<TDocument> getDocumentClass() {
        return documentClass;
    }

    @NotNull
    public Date getDateFrom() {
        // Returns the stored Date object itself, so a caller that mutates it changes this
        // criteria.
        return dateFrom;
    }

    @NotNull
    public Date getDateTo() {
        return dateTo;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    @Nullable
    public Collection<DepartmentEntity> getDepartments() {
        return departments;
    }

    @Override
    public String toString() {
        // Output starts with a comma separator and lists only these fields, for example ",
        // documentClass=..., includeDeleted=false, departments=null" when no departments are set.
        return ", documentClass=" + documentClass + ", dateFrom=" + dateFrom + ", dateTo=" + dateTo + ", includeDeleted=" + includeDeleted + ", departments=" + departments;
    }
}
