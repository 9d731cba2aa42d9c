/*
 * Holds the fields shared by rows in a document list: identity, date, number, type, status flags,
 * who created and last modified the document and when, plus a comment, a conception and a text
 * summary. It is a @DataClass bean of plain getters and setters that subclasses extend with their
 * own fields. copyFrom fills this record from another record through ReflectionUtil.
 */
package resto.back.documents;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.config.Conception;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;
import resto.utils.reflect.ReflectionUtil;

@DataClass
public class AbstractDocumentListRecord {

    protected Guid documentID;
    protected Date date;
    protected String number;
    protected DocumentType type;
    protected boolean processed;
    protected boolean deleted;
    @Nullable
    protected Date dateCreated;
    @Nullable
    protected Date dateModified;
    @Nullable
    protected User userCreated;
    @Nullable
    protected User userModified;

    /**
     * Starts as an empty string rather than null, though setComment stores whatever it is given,
     * null included.
     */
    private String comment = "";

    @DefaultNull
    private Conception conception;

    /**
     * Empty until a caller sets it; AccountingDocumentListRecord builds it from the product names
     * of a document's items.
     */
    private String documentSummary = "";

    /**
     * Delegates the whole field-by-field transfer from rec into this record to
     * ReflectionUtil.unsafeDeepCopy, so no field is copied here by hand.
     */
    public void copyFrom(AbstractDocumentListRecord rec) {
        ReflectionUtil.unsafeDeepCopy(rec, this);
    }

    public Guid getDocumentID() {
        return documentID;
    }

    public void setDocumentID(Guid documentID) {
        this.documentID = documentID;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Every Date setter passes its value through DateUtils.copyDate, while the getters return the
     * stored Date object itself, so code that mutates a returned Date changes this record.
     */
    public void setDate(Date date) {
        this.date = DateUtils.copyDate(date);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public DocumentType getType() {
        return type;
    }

    public void setType(DocumentType type) {
        this.type = type;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Nullable
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(@Nullable Date dateCreated) {
        this.dateCreated = DateUtils.copyDate(dateCreated);
    }

    @Nullable
    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(@Nullable Date dateModified) {
        this.dateModified = DateUtils.copyDate(dateModified);
    }

    @Nullable
    public User getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(@Nullable User userCreated) {
        this.userCreated = userCreated;
    }

    @Nullable
    public User getUserModified() {
        return userModified;
    }

    public void setUserModified(@Nullable User userModified) {
        this.userModified = userModified;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Conception getConception() {
        return conception;
    }

    public void setConception(Conception conception) {
        this.conception = conception;
    }

    public String getDocumentSummary() {
        return documentSummary;
    }

    public void setDocumentSummary(String documentSummary) {
        this.documentSummary = documentSummary;
    }
}
