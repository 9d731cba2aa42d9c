/*
 * Immutable pair of a restriction id and its threshold value, compared by both fields and printed
 * by the threshold only.
 */
package resto.licensing;

import java.util.Date;
import java.util.Objects;

import resto.db.DataClass;

@DataClass(convert = false)
public class Restriction {
    private final int id;
    private final Object threshold;

    protected Restriction() {
        this.id = 0;
        this.threshold = null;
    }

    public Restriction(int id, Object threshold) {
        this.id = id;
        this.threshold = threshold;
    }

    public int getId() {
        return id;
    }

    public Object getThreshold() {
        return threshold;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: an equal id and threshold give equal hashes, and a null
        // threshold adds 0.
        return 31 * id
               + (threshold == null ? 0 : threshold.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Restriction)) return false;

        final Restriction that = (Restriction) o;

        if (this.id != that.id) return false;
        return Objects.equals(this.threshold, that.threshold);
    }

    @Override
    public String toString() {
        // Dates print as year-month-day then hour:minute:second, with %<tT reusing the same
        // argument; anything else goes through String.valueOf, so a null threshold prints null.
        return (threshold instanceof Date)
                ? String.format("%tF %<tT", (Date) threshold)
                : String.valueOf(threshold);
    }
}
