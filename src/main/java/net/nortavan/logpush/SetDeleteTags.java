package net.nortavan.logpush;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A utility class to set or delete multiple tags.
 */
final class SetDeleteTags {
    private final Map<String, Object> tags = new HashMap<>();
    private final Set<String> deleteTags = new HashSet<>();

    /**
     * Clears set or delete operations.
     */
    synchronized void clear() {
        tags.clear();
        deleteTags.clear();
    }

    /**
     * Deletes a tag.
     * @param tagName tag to delete
     */
    synchronized void deleteTag(String tagName) {
        // Removing from the other collection keeps the two disjoint, so the last call for a tag
        // name wins.
        deleteTags.add(tagName);
        tags.remove(tagName);
    }

    /**
     * Returns the live map without locking, so callers reading it race with the synchronized
     * mutators.
     */
    public Map<String, Object> getTags() {
        return tags;
    }

    public Set<String> getDeleteTags() {
        return deleteTags;
    }

    synchronized boolean isEmpty() {
        return tags.isEmpty() && deleteTags.isEmpty();
    }

    /**
     * Sets a tag to a specific string value.
     * @param tagName tag to set
     * @param stringValue string value to set
     */
    synchronized void setTag(String tagName, String stringValue) {
        // Putting a name here and removing it from deleteTags keeps a tag from being both set and
        // deleted.
        tags.put(tagName, stringValue);
        deleteTags.remove(tagName);
    }

    /**
     * Sets a tag to a specific date value.
     * @param tagName tag to set
     * @param date date value to set
     */
    synchronized void setTag(String tagName, Date date) {
        // Same disjointness rule as the string overload; only the stored value type differs.
        tags.put(tagName, date);
        deleteTags.remove(tagName);
    }
}
