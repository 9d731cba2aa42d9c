/*
 * Contract for a numbered row of a document: each item has an id and a position number, checks
 * itself through validateBeforeProcessing, and can be ordered by that number with NUM_COMPARATOR.
 */
package resto.back.documents;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

import resto.db.Entity;
import resto.db.Guid;
import resto.db.Sparse;
import resto.validate.SimpleValidationInfo;

@Sparse
public interface DocumentItem {
    public static final Comparator<DocumentItem> NUM_COMPARATOR = new NumComparator();

    Guid getId();

    int getNum();

    void setNum(int num);

    abstract void validateBeforeProcessing(@NotNull SimpleValidationInfo vi);

    abstract static class None extends Entity implements DocumentItem
    {
        private None() {}
    }

    class NumComparator implements Comparator<DocumentItem> {
        @Override
        public int compare(DocumentItem di1, DocumentItem di2) {
            // Integer.compare keeps the result correct for any pair of int values; items with
            // equal numbers compare as 0.
            return Integer.compare(di1.getNum(), di2.getNum());
        }
    }
}
