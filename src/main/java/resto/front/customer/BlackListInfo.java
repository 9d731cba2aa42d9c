/*
 * Holds an embeddable, immutable blacklist mark for a customer: a flag persisted with a false
 * default and an optional reason whose column length is MAX_REASON_LENGTH.
 */
package resto.front.customer;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;

@DataClassEntityField
@Embeddable
@AccessType("field")
public class BlackListInfo {

    public static final int MAX_REASON_LENGTH = 500;

    @Column
    @DefaultBool(false)
    private final boolean inBlackList;

    @Column(length = MAX_REASON_LENGTH)
    @Nullable
    private final String blackListReason;

    @SuppressWarnings("unused") /* Для Hibernate */
    protected BlackListInfo() {
        this.blackListReason = null;
        this.inBlackList = false;
    }

    public BlackListInfo(boolean inBlackList,
                         @Nullable String blackListReason) {
        this.inBlackList = inBlackList;
        this.blackListReason = blackListReason;
    }

    public boolean isInBlackList() {
        return inBlackList;
    }

    @Nullable
    public String getBlackListReason() {
        return blackListReason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlackListInfo that = (BlackListInfo) o;
        if (inBlackList != that.inBlackList) return false;
        // Compares reasons in a null-safe way: two null reasons match, but a null and a non-null
        // reason do not.
        return !(blackListReason != null ? !blackListReason.equals(that.blackListReason) : that.blackListReason != null);
    }

    @Override
    public int hashCode() {
        // For example, a record not in the blacklist with no reason hashes to 0, and one in the
        // blacklist with no reason hashes to 31.
        int result = (inBlackList ? 1 : 0);
        result = 31 * result + (blackListReason != null ? blackListReason.hashCode() : 0);
        return result;
    }
}
