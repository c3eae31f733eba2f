/*
 * Holds one batch read from the tag store: the last row id it covers and the tags to set and
 * delete. equals, hashCode and toString all use both fields. isFull reports whether the batch
 * reached a size cap, which SendTagTask takes as a sign to send again.
 */
package net.nortavan.logpush;

import java.util.Map;
import java.util.Set;

final class QueryResult {
    /**
     * isFull compares with >=, so a batch with 10 set tags, or with 10 delete tags, already counts
     * as full.
     */
    public static final int MAX_TAGS_SIZE = 10;
    public static final int MAX_DELETE_TAGS_SIZE = 10;
    private final int lastId;
    private final SetDeleteTags setDeleteTags;

    public QueryResult(int lastId, SetDeleteTags setDeleteTags) {
        this.lastId = lastId;
        this.setDeleteTags = setDeleteTags;
    }

    /**
     * An empty batch uses LPDbAdapter.MIN_ID as its last id and an empty SetDeleteTags.
     */
    static QueryResult createEmpty() { return new QueryResult(LPDbAdapter.MIN_ID, new SetDeleteTags()); }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof QueryResult)) return false;
        QueryResult other = (QueryResult) o;
        if (getLastId() != other.getLastId()) return false;
        Object this$setDeleteTags = getSetDeleteTags();
        Object other$setDeleteTags = other.getSetDeleteTags();
        // Compares setDeleteTags in a null-safe way: two nulls are equal, and one null against a
        // non-null is not.
        if (this$setDeleteTags == null ? other$setDeleteTags != null : !this$setDeleteTags.equals(other$setDeleteTags)) return false;
        return true;
    }

    Set<String> getDeleteTags() {
        return setDeleteTags.getDeleteTags();
    }

    public int getLastId() {
        return this.lastId;
    }

    public SetDeleteTags getSetDeleteTags() {
        return this.setDeleteTags;
    }

    Map<String, Object> getTags() {
        return setDeleteTags.getTags();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal results hash equally; a null setDeleteTags
        // contributes 43.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + getLastId();
        Object $setDeleteTags = getSetDeleteTags();
        result = result * PRIME + ($setDeleteTags == null ? 43 : $setDeleteTags.hashCode());
        return result;
    }

    boolean isEmpty() { return setDeleteTags.isEmpty(); }
    /**
     * Either cap is enough; for example, 3 tags with 10 delete tags is full, while 9 tags with 9
     * delete tags is not.
     */
    boolean isFull() { return getTags().size() >= MAX_TAGS_SIZE || getDeleteTags().size() >= MAX_DELETE_TAGS_SIZE; }

    @Override
    public String toString() {
        return "QueryResult(lastId=" + getLastId() + ", setDeleteTags=" + getSetDeleteTags() + ")";
    }
}
