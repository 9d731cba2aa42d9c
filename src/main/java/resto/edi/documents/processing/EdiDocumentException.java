/*
 * Exception for EDI document processing that can carry the document it concerns, plus a guard that
 * refuses EDI operations on a replicating RMS server instance.
 */
package resto.edi.documents.processing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.brand.out.BrandInfo;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ServerInstance;

public class EdiDocumentException extends DisplayableException {

    /**
     * Null when the failure is not tied to a particular document, as with the constructors that
     * take no document.
     */
    @Nullable
    final AbstractDocument<?> document;

    public EdiDocumentException(String desc) {
        this(null, desc);
    }

    public EdiDocumentException(@Nullable AbstractDocument document, String desc) {
        super(desc);
        this.document = document;
    }

    public EdiDocumentException(String desc, Throwable e) {
        this(null, desc, e);
    }

    public EdiDocumentException(@Nullable AbstractDocument<?> document, String desc, Throwable e) {
        super(desc, e);
        this.document = document;
    }

    /**
     * Throws only when the current ServerInstance reports that it is replicating RMS. The
     * localized message becomes the displayed description, and a RestoException naming the
     * operation and the document is attached as the cause.
     */
    public static void checkNotReplicatedRms(@NotNull String operation, @NotNull AbstractDocument<?> document) {
        if (ServerInstance.getCurrent().isReplicatingRMS()) {
            throw new EdiDocumentException(document,
                    LocalizationUtil.getMessage(RestoServerErrors.ErrorToSendEdiDocumentFromReplicated,
                            BrandInfo.CHAIN_APP_WIN),
                    RestoException.format("Operation '%s' on EDI document is not permitted for replicating rms instance: %s",
                            operation, document));
        }
    }

    @Nullable
    public AbstractDocument<?> getDocument() {
        return document;
    }
}
