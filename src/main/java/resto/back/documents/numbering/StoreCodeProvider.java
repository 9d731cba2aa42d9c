/*
 * Supplies the store code as one element of a document number, and reports whether that element
 * differs between two versions of a document, both through one shared helper.
 */
package resto.back.documents.numbering;

import com.google.common.collect.Iterables;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.back.store.AbstractStoreDocument;
import resto.back.store.Store;

/** Провайдер кода ресторана. Используется в нумераторах.
 * @see NumberElementValueProvider
 */
public class StoreCodeProvider implements NumberElementValueProvider {
    @Override
    @NotNull
    public String getValue(@NotNull final DocumentType documentType, @Nullable final AbstractDocument<?> document) {
        return getStoreCode(document);
    }

    @Override
    public boolean isValueChanged(@Nullable final AbstractDocument<?> prevDoc, @NotNull final AbstractDocument<?> currentDoc) {
        String storeCode1 = getStoreCode(prevDoc);
        String storeCode2 = getStoreCode(currentDoc);

        // A null or storeless previous document yields an empty code, so going from no store to
        // one store counts as a change.
        return !storeCode1.equals(storeCode2);
    }

    @NotNull
    private static String getStoreCode(final AbstractDocument<?> document) {
        String result = "";
        if (document instanceof AbstractStoreDocument) {
            final Set<Store> stores = ((AbstractStoreDocument<?>) document).getAllStores();
            // Documents with zero or several stores keep the empty code.
            if (stores.size() == 1) {
                result = Iterables.getOnlyElement(stores).getCode();
            }
        }

        return result;
    }
}
